/*
 * Checks that the JSON wrapper's typed getters coerce values and return defaults for missing or
 * mistyped keys instead of throwing, and that NetUtil.json2map flattens an object to text.
 */
package com.selvavex.app.util;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONTest {
    /**
     * Unreadable or missing dates fall back to the current time, so the check allows a five-second
     * window rather than an exact value.
     */
    private static void assertNow(java.util.Date d) {
        assertTrue(Math.abs(System.currentTimeMillis() - d.getTime()) < 5000);
    }

    @Test
    public void readsCoerceAndFallBackInsteadOfThrowing() {
        // The text uses unquoted keys and single quotes, and the constructor accepts it.
        JSON j = new JSON("{s:'5',d:5.9,t:'x',b:'true',o:{k:1},a:[{k:2},3],at:'2013-10-10T08:00:00+0800'}");
        // "5" reads as 5 and 5.9 truncates to 5; the +0800 offset is applied, so the expected
        // milliseconds are eight hours before that wall time in UTC.
        assertEquals(asList(5, 5, true, 1, 1381363200000L), asList(j.getInt("s"), j.getInt("d"), j.getBoolean("b"),
                j.getJSON("o").getInt("k"), j.getDate("at").getTime()));
        // missing or mistyped keys
        assertEquals(asList(0, 0, false, false, "", false, false, 0, 0), asList(j.getInt("t"), j.getInt("none"),
                j.getBoolean("t"), j.getBoolean("none"), j.getString("none"), j.getJSON("t").has("k"),
                j.getJSONObject("none").has("k"), j.getJSONArray("o").length(), j.getJSONArray("none").length()));
        assertNow(j.getDate("t"));
        assertNow(j.getDate("none"));

        JSON.Array a = j.getJSONArray("a");
        // Index 1 holds the number 3 and index 2 is one past the end, yet both give an empty
        // object rather than throwing; index 9 behaves the same.
        assertEquals(asList(2, 2, false, false, false), asList(a.length(), a.getJSON(0).getInt("k"), a.getJSON(1).has("k"),
                a.getJSONObject(2).has("k"), a.getJSONObject(9).has("k")));

        // Text that does not parse yields an empty object or array.
        assertFalse(new JSON("not json").has("s"));
        assertEquals(0, new JSON.Array("not json").length());
    }

    @Test
    public void json2mapTurnsEveryValueIntoText() throws Exception {
        Map<String, String> m = NetUtil.json2map(new JSONObject("{n:1,s:'x',o:{k:'v'},z:null}"));
        // The nested object's exact text is not pinned, so its own entry is reused and checked by
        // parsing it back below; a JSON null becomes the text "null".
        assertEquals(Map.of("n", "1", "s", "x", "z", "null", "o", m.get("o")), m);
        assertEquals("v", new JSONObject(m.get("o")).getString("k"));
    }
}
