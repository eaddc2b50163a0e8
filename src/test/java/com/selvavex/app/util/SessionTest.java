/*
 * Checks Session, which keeps the login fields in the "Session" shared preferences. save stores
 * only when all required keys are present, check reads the stored values afresh, and isCard and
 * isTeacher test the length of the stored ids.
 */
package com.selvavex.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Each test gets its own instance, so it starts with a fresh activity and session.
     */
    private final Activity a = Robolectric.buildActivity(Activity.class).get();
    private final Session s = new Session(a);

    @Test
    public void saveNeedsIdAndTokenAndStoresTheFiveFields() throws Exception {
        String rest = "name:'n',card_id:'c',teacher_id:'t'";
        // The first save lacks the token and the second lacks the id, so neither stores anything.
        s.save(new JSONObject("{_id:'i'," + rest + "}"));
        s.save(new JSONObject("{authenticity_token:'k'," + rest + "}"));
        s.save(new JSONObject("{_id:'i',authenticity_token:'k',name:'n'}")); // card_id missing: nothing at all
        // The failed saves left the preferences empty.
        assertFalse(s.check());
        assertNull(s.get("name"));

        // A complete object with an extra key is saved.
        s.save(new JSONObject("{_id:'i',authenticity_token:'k',other:'o'," + rest + "}"));
        assertTrue(s.check());
        assertEquals(Map.of("_id", "i", "authenticity_token", "k", "name", "n", "card_id", "c", "teacher_id", "t"), s.get());
        // Only the five known keys are written; the extra key is dropped.
        assertNull(a.getSharedPreferences("Session", 0).getString("other", null));

        // Removing the token straight from the preferences makes check fail, so check reads the
        // stored values rather than a cached state.
        a.getSharedPreferences("Session", 0).edit().remove("authenticity_token").commit();
        assertFalse(s.check());
    }

    @Test
    public void cardAndTeacherIdsMustBeLongerThanSevenCharacters() {
        // With nothing stored, both checks are false.
        assertFalse(s.isCard());
        assertFalse(s.isTeacher());
        // An 8-character id passes and a 7-character one fails; the second edit swaps the lengths
        // to test each check both ways.
        a.getSharedPreferences("Session", 0).edit().putString("card_id", "12345678").putString("teacher_id", "1234567").commit();
        assertTrue(s.isCard());
        assertFalse(s.isTeacher());
        a.getSharedPreferences("Session", 0).edit().putString("card_id", "1234567").putString("teacher_id", "12345678").commit();
        assertFalse(s.isCard());
        assertTrue(s.isTeacher());
    }
}
