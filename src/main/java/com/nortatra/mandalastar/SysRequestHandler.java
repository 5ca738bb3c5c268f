package com.nortatra.mandalastar;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Posts the fields of a JSONObject to the server as an HTML form
 * (application/x-www-form-urlencoded, each value as its text) and returns the reply's body.
 * Any failure (no connection, a reply other than 200) gives "fail", never null.
 *
 * The Java system property "mandalastar.server" (e.g. http://127.0.0.1:8080), when set, points
 * every URL at that server: the path is kept and the scheme and host are replaced, so
 * https://app-server.example/mandalastar/onlinepreset.php goes to
 * http://127.0.0.1:8080/mandalastar/onlinepreset.php. Without it the URLs stay as written.
 */
public class SysRequestHandler {
    private static final String SERVER_PROPERTY = "mandalastar.server";

    public static String sendPost(String r_url, JSONObject postDataParams) {
        HttpURLConnection conn = null;
        try {
            // A URL that can't be parsed, here or in serverUrl, throws and ends in "fail".
            URL url = new URL(serverUrl(r_url));
            conn = (HttpURLConnection) url.openConnection();
            // 15 s for the connection and 15 s for each read, so a silent server gives "fail"
            // rather than blocking forever.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

            // The body is UTF-8 bytes, to match the charset named in the header.
            byte[] body = encodeParams(postDataParams).getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }

            // Any status but 200 gives "fail" without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "fail";
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buff = new byte[4096];
                int n;
                while ((n = in.read(buff)) != -1) {
                    out.write(buff, 0, n);
                }
                // The reply is decoded as UTF-8, whatever charset the server names.
                return out.toString("UTF-8");
            }
        } catch (Exception e) {
            return "fail";
        } finally {
            if (conn != null) {
                // The connection is closed on every path, the failures included.
                conn.disconnect();
            }
        }
    }

    private static String serverUrl(String r_url) throws Exception {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return r_url;
        }
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        // getFile() keeps the path and the query; the scheme, host and port come from the
        // property.
        return server + new URL(r_url).getFile();
    }

    private static String encodeParams(JSONObject params) throws Exception {
        StringBuilder result = new StringBuilder();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (result.length() > 0) {
                result.append("&");
            }
            // URLEncoder gives form encoding: a space becomes "+" and "&" or "=" inside a key or
            // value is escaped.
            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            // Each value is sent as its toString(), so numbers and booleans go as their text.
            // Fields come in the JSONObject's own key order.
            result.append(URLEncoder.encode(params.get(key).toString(), "UTF-8"));
        }
        return result.toString();
    }
}
