// Stand-in for the app's servers (licence checks, basic presets, shared online presets), for
// tries and tests on this machine only. It serves the 16 paths the app posts to, keeps what it
// is sent in one JSON data file, and always refuses both licence checks: activation.php answers
// stat "0" and logincheck.php answers vnstar "0".
//
// Start:    java stubs/server/PresetServer.java [port]      (port 8080 by default, on 127.0.0.1)
// Data:     <folder>/presets.json, folder = -Dmandalastar.serverdata=... or data/ beside this
//           file; made at the first change from seed.json beside this file.
// Requests: form-encoded POST bodies (a JSON-object body is read too). Answers: one line of JSON
//           whose values are strings; lists are JSON-array text inside string fields.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PresetServer {

    private static Path dataFile;
    // The whole store: dbver, nextid, anu (text per language), basic (the basic preset set) and
    // shared (the shared presets). Every value in it is a string, a list or a map.
    private static Map<String, Object> db;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path here = Path.of(System.getProperty("jdk.launcher.sourcefile",
                "stubs/server/PresetServer.java")).toAbsolutePath().getParent();
        Path folder = Path.of(System.getProperty("mandalastar.serverdata", here.resolve("data").toString()));
        dataFile = folder.resolve("presets.json");
        Path from = Files.exists(dataFile) ? dataFile : here.resolve("seed.json");
        db = map(new Json(Files.readString(from)).value());

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", PresetServer::handle);
        server.start();
        System.out.println("PresetServer on http://127.0.0.1:" + port + "/ , data " + dataFile + " (read from " + from + ")");
    }

    private static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String answer;
        try {
            Map<String, String> in = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (PresetServer.class) {
                answer = answer(ex.getRequestURI().getPath(), in);
            }
        } catch (NotFound e) {
            status = 404;
            answer = json(obj("error", e.getMessage()), null);
        } catch (Exception e) {
            status = 400;
            answer = json(obj("error", String.valueOf(e)), null);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + status);
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static String answer(String path, Map<String, String> in) throws Exception {
        String presetid = in.getOrDefault("presetid", "");
        switch (path) {
            case "/appdatasync/activation.php":
                // The licence check always refuses.
                return json(obj("stat", "0", "clientnameserver", "", "userclass", "0"), null);
            case "/mandalastar/logincheck.php":
                // Device type 2 is always refused; the announcement and dbver are the stored ones.
                return json(obj("anu", byLang(db.get("anu"), in.get("lang")), "vnstar", "0",
                        "dbver", (String) db.get("dbver")), null);
            case "/mandalastar/downloadbasicpre.php":
                return basicSet(in.get("lang"));
            case "/mandalastar/onlinepreset.php":
            case "/onlinepreset/onlinepreset.php":
                return listing(in.getOrDefault("devtype", ""), null);
            case "/mandalastar/onlinepresetmy.php":
                return listing(in.getOrDefault("devtype", ""), in.getOrDefault("servercode", ""));
            case "/mandalastar/onlinepatternpullingdn.php":
            case "/mandalastar/onlinepatternpulling.php":
            case "/onlinepreset/downloadprogram.php":
                return detail(presetid);
            case "/mandalastar/onlineaddpreset.php":
            case "/onlinepreset/addpreset.php":
                return confirm(add(in));
            case "/mandalastar/updatetimedn.php":
            case "/onlinepreset/updatedownloadtime.php": {
                Map<String, Object> p = find(presetid);
                if (p != null) {
                    p.put("download", String.valueOf(Integer.parseInt((String) p.get("download")) + 1));
                    save();
                }
                return confirm(p != null);
            }
            case "/mandalastar/onlinepresetdel.php":
            case "/onlinepreset/delpreset.php": {
                Map<String, Object> p = find(presetid);
                if (p != null) {
                    list(db.get("shared")).remove(p);
                    save();
                }
                return confirm(p != null);
            }
            case "/onlinepreset/uploadtobasic.php":
                return confirm(toBasic(find(presetid)));
            default:
                throw new NotFound("no endpoint " + path);
        }
    }

    /** The basic preset set in the language asked for: four parallel preset arrays, five pattern arrays. */
    private static String basicSet(String lang) {
        List<String> baid = new ArrayList<>(), batype = new ArrayList<>(), name = new ArrayList<>(), des = new ArrayList<>();
        List<String> patbaid = new ArrayList<>(), patid = new ArrayList<>(), patlaser = new ArrayList<>(),
                patmin = new ArrayList<>(), patsec = new ArrayList<>();
        for (Object o : list(db.get("basic"))) {
            Map<String, Object> b = map(o);
            baid.add((String) b.get("id"));
            batype.add((String) b.get("type"));
            name.add(byLang(b.get("name"), lang));
            des.add(byLang(b.get("des"), lang));
            for (Object r : list(b.get("pat"))) {
                Map<String, Object> row = map(r);
                patbaid.add((String) b.get("id"));
                patid.add((String) row.get("id"));
                patlaser.add((String) row.get("laser"));
                patmin.add((String) row.get("min"));
                patsec.add((String) row.get("sec"));
            }
        }
        return json(obj("baidarr", json(baid, null), "batypearr", json(batype, null), "namearr", json(name, null),
                "desarr", json(des, null), "patbaid", json(patbaid, null), "patid", json(patid, null),
                "patlaser", json(patlaser, null), "patmin", json(patmin, null), "patsec", json(patsec, null)), null);
    }

    /** Shared presets of one device type, all of them or only those of one owner code. */
    private static String listing(String devtype, String ownercode) {
        String[] keys = {"id", "ownercode", "ownername", "name", "des", "download"};
        List<List<String>> cols = new ArrayList<>();
        for (String k : keys) {
            cols.add(new ArrayList<>());
        }
        for (Object o : list(db.get("shared"))) {
            Map<String, Object> p = map(o);
            if (devtype.equals(p.get("devtype")) && (ownercode == null || ownercode.equals(p.get("ownercode")))) {
                for (int k = 0; k < keys.length; k++) {
                    cols.get(k).add((String) p.get(keys[k]));
                }
            }
        }
        return json(obj("presetid", json(cols.get(0), null), "ownercode", json(cols.get(1), null),
                "ownername", json(cols.get(2), null), "presetname", json(cols.get(3), null),
                "presetdes", json(cols.get(4), null), "presetdownload", json(cols.get(5), null)), null);
    }

    /** One shared preset's name, description and patterns; reading it does not count a download. */
    private static String detail(String presetid) throws NotFound {
        Map<String, Object> p = find(presetid);
        if (p == null) {
            throw new NotFound("no preset " + presetid);
        }
        List<String> id = new ArrayList<>(), min = new ArrayList<>(), sec = new ArrayList<>(), laser = new ArrayList<>();
        for (Object r : list(p.get("pat"))) {
            Map<String, Object> row = map(r);
            id.add((String) row.get("id"));
            min.add((String) row.get("min"));
            sec.add((String) row.get("sec"));
            laser.add((String) row.get("laser"));
        }
        return json(obj("prename", p.get("name"), "predes", p.get("des"), "pattid", json(id, null),
                "pattmin", json(min, null), "pattsec", json(sec, null), "pattlaser", json(laser, null)), null);
    }

    /** Stores an uploaded preset; false when the name or device type is missing or the arrays differ in length. */
    private static boolean add(Map<String, String> in) throws IOException {
        List<String> id = strings(in.get("juppatid")), laser = strings(in.get("juppatlaser")),
                min = strings(in.get("juppatmin")), sec = strings(in.get("juppatsec"));
        List<String> color = in.containsKey("juppatcolor") ? strings(in.get("juppatcolor")) : null;
        int n = id.size();
        if (!in.containsKey("presetname") || !in.containsKey("devtype") || laser.size() != n || min.size() != n
                || sec.size() != n || (color != null && color.size() != n)) {
            return false;
        }
        List<Object> pat = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Map<String, Object> row = obj("id", id.get(i), "laser", laser.get(i), "min", min.get(i), "sec", sec.get(i));
            if (color != null) {
                row.put("color", color.get(i));
            }
            pat.add(row);
        }
        list(db.get("shared")).add(obj("id", nextId(), "devtype", in.get("devtype"),
                "ownercode", in.getOrDefault("servercode", ""), "ownername", in.getOrDefault("servername", ""),
                "name", in.get("presetname"), "des", in.getOrDefault("presetdes", ""), "download", "0", "pat", pat));
        save();
        return true;
    }

    /** Copies a shared preset into the basic set (type = its device type) and raises dbver. */
    private static boolean toBasic(Map<String, Object> p) throws IOException {
        if (p == null) {
            return false;
        }
        List<Object> pat = new ArrayList<>();
        for (Object r : list(p.get("pat"))) {
            Map<String, Object> row = map(r);
            pat.add(obj("id", row.get("id"), "laser", row.get("laser"), "min", row.get("min"), "sec", row.get("sec")));
        }
        list(db.get("basic")).add(obj("id", nextId(), "type", p.get("devtype"),
                "name", obj("0", p.get("name")), "des", obj("0", p.get("des")), "pat", pat));
        db.put("dbver", String.valueOf(Integer.parseInt((String) db.get("dbver")) + 1));
        save();
        return true;
    }

    private static Map<String, Object> find(String presetid) {
        for (Object o : list(db.get("shared"))) {
            if (presetid.equals(map(o).get("id"))) {
                return map(o);
            }
        }
        return null;
    }

    private static String nextId() {
        String id = (String) db.get("nextid");
        db.put("nextid", String.valueOf(Integer.parseInt(id) + 1));
        return id;
    }

    /** A text per language ("0".."7") falls back to language "0". */
    private static String byLang(Object texts, String lang) {
        Map<String, Object> m = map(texts);
        Object t = m.containsKey(lang) ? m.get(lang) : m.get("0");
        return t == null ? "" : (String) t;
    }

    private static String confirm(boolean done) {
        return json(obj("confirmvalue", done ? "1" : "0"), null);
    }

    private static void save() throws IOException {
        Files.createDirectories(dataFile.getParent());
        Path tmp = dataFile.resolveSibling("presets.json.tmp");
        Files.writeString(tmp, json(db, "") + "\n");
        Files.move(tmp, dataFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Form fields (key=value&...), or the string fields of a JSON object body. */
    private static Map<String, String> params(String body) {
        Map<String, String> in = new HashMap<>();
        body = body.trim();
        if (body.startsWith("{")) {
            for (Map.Entry<String, Object> e : map(new Json(body).value()).entrySet()) {
                if (e.getValue() != null) {
                    in.put(e.getKey(), e.getValue() instanceof String ? (String) e.getValue() : json(e.getValue(), null));
                }
            }
        } else if (!body.isEmpty()) {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                in.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return in;
    }

    /** A JSON-array text as strings (null elements become ""); a missing field is an empty list. */
    private static List<String> strings(String text) {
        List<String> out = new ArrayList<>();
        if (text != null) {
            for (Object o : list(new Json(text).value())) {
                out.add(o == null ? "" : o instanceof String ? (String) o : json(o, null));
            }
        }
        return out;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        if (o instanceof List) {
            return (List<Object>) o;
        }
        throw new IllegalArgumentException("not a JSON array: " + o);
    }

    /** JSON text of maps, lists and strings; indent null gives one line, otherwise nested lines. */
    private static String json(Object o, String indent) {
        StringBuilder b = new StringBuilder();
        write(b, o, indent);
        return b.toString();
    }

    private static void write(StringBuilder b, Object o, String indent) {
        if (o instanceof Map || o instanceof List) {
            boolean isMap = o instanceof Map;
            Iterable<?> items = isMap ? ((Map<?, ?>) o).entrySet() : (List<?>) o;
            boolean nested = false;
            for (Object v : isMap ? ((Map<?, ?>) o).values() : (List<?>) o) {
                nested = nested || v instanceof Map || v instanceof List;
            }
            // Nested maps and lists go on lines of their own; rows of plain strings stay on one line.
            String inner = indent == null || !nested ? null : indent + "  ";
            b.append(isMap ? '{' : '[');
            boolean first = true;
            for (Object item : items) {
                b.append(first ? "" : inner == null && indent != null ? ", " : ",");
                first = false;
                if (inner != null) {
                    b.append('\n').append(inner);
                }
                if (isMap) {
                    quote(b, (String) ((Map.Entry<?, ?>) item).getKey(), indent == null);
                    b.append(indent == null ? ":" : ": ");
                    write(b, ((Map.Entry<?, ?>) item).getValue(), inner == null ? indent : inner);
                } else {
                    write(b, item, inner == null ? indent : inner);
                }
            }
            if (inner != null && !first) {
                b.append('\n').append(indent);
            }
            b.append(isMap ? '}' : ']');
        } else if (o == null) {
            b.append("null");
        } else {
            quote(b, o.toString(), indent == null);
        }
    }

    /** A JSON string; on the wire (ascii) everything outside printable ASCII is escaped, so no charset can garble it. */
    private static void quote(StringBuilder b, String s, boolean ascii) {
        b.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20 || (ascii && c > 0x7e)) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        b.append('"');
    }

    private static class NotFound extends Exception {
        NotFound(String message) {
            super(message);
        }
    }

    /** A small JSON reader: objects become maps, arrays lists, strings strings, null null, other words their text. */
    private static class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                char close = c == '{' ? '}' : ']';
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                while (s.charAt(i) != close) {
                    if (c == '{') {
                        String k = string();
                        skip();
                        expect(':');
                        m.put(k, value());
                    } else {
                        l.add(value());
                    }
                    skip();
                    if (s.charAt(i) == ',') {
                        i++;
                        skip();
                    }
                }
                i++;
                return c == '{' ? m : l;
            }
            if (c == '"') {
                return string();
            }
            int start = i;
            while (i < s.length() && ",:]} \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(start, i);
            if (word.isEmpty()) {
                throw new IllegalArgumentException("bad JSON at " + start);
            }
            return word.equals("null") ? null : word;
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c == '\\') {
                    char e = s.charAt(i++);
                    if (e == 'u') {
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    } else {
                        b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                    }
                } else {
                    b.append(c);
                }
            }
            return b.toString();
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) {
                throw new IllegalArgumentException("bad JSON at " + i + ", expected " + c);
            }
            i++;
        }
    }
}
