/*
 * Checks that SharedPreferencesHandler gives back what it stored, with -1 and false before
 * anything is stored; getUniqueId reports only whether a unique id was set.
 */
package com.veldezo.mykireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.veldezo.mykireader.utility.SharedPreferencesHandler;

import org.junit.Test;

public class SharedPreferencesHandlerTest extends AppTestBase {

    @Test
    public void storedValuesComeBackAndAreNotPlain() {
        assertEquals(-1, SharedPreferencesHandler.getLoggedInUserId(app));
        assertFalse(SharedPreferencesHandler.getUniqueId(app));

        SharedPreferencesHandler.setLoggedInUserId(app, 42);
        SharedPreferencesHandler.setUniqueId(app, 10);

        assertEquals(42, SharedPreferencesHandler.getLoggedInUserId(app));
        assertTrue(SharedPreferencesHandler.getUniqueId(app));
        // Reads the raw preference entry directly to check that the user id is not kept as the
        // plain text "42".
        String stored = app.getSharedPreferences("", Context.MODE_PRIVATE).getString("CARROT", "");
        assertFalse(stored.isEmpty() || stored.equals("42"));
    }
}
