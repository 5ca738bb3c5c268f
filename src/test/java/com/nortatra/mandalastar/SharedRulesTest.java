package com.nortatra.mandalastar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens rest on: names per language, the colour of a frequency, a failed request. */
@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void namesComeInTheChosenLanguageAndAMissingIdGivesNone() {
        TestSupport.copyDatabases();
        assertEquals("Pattern 11-1", SysFunc.getpatname(app, 0, "1101"));
        assertEquals("Motif 11-1", SysFunc.getpatname(app, 6, "1101"));
        assertEquals("Bibliothek 11", SysFunc.getlibname(app, 7, "11"));
        assertEquals("", SysFunc.getpatname(app, 0, "999999"));
        assertEquals("0", SysFunc.getColor(app, "999999"));
    }

    @Test
    public void aFrequencyGivesItsOwnColourAndANonNumberAPlainOne() {
        String low = SysFunc.frequencyToDynamicRGB(app, "396");
        String high = SysFunc.frequencyToDynamicRGB(app, "741");
        assertTrue(low.matches("#[0-9A-F]{6}"));
        assertNotEquals(low, high);
        assertNotEquals("#000000", high);
        assertEquals(low, SysFunc.frequencyToDynamicRGB(app, "792"));
        assertEquals("#808080", SysFunc.frequencyToDynamicRGB(app, "abc"));
    }

    @Test
    public void aPostThatCannotBeMadeGivesFail() throws Exception {
        TestSupport.useNoServer();
        assertEquals("fail", SysRequestHandler.sendPost("https://server.example/mandalastar/logincheck.php", new JSONObject().put("lang", "0")));
    }
}
