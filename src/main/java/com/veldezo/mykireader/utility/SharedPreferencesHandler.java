/*
 * Stores and reads a few app values in one private SharedPreferences file. The logged-in user id
 * and a second numeric id are kept as strings encrypted with Utility.encrypt. Two plain
 * millisecond timestamps are set to the current time on demand. Each setter opens its own editor
 * and commits synchronously, so the value is written before the call returns.
 */
package com.veldezo.mykireader.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SharedPreferencesHandler {


    /////////////////////////
    //region Prefs Constants

    private static final String APP_SETTINGS = "";
    private static final String LOGGED_IN_USER_ID = "CARROT";
    private static final String UNIQUE_ID = "UNIQUE_ID";
    private static final String LAST_UPDATED = "LAST_UPDATED";
    private static final String LAST_MYKI_SWITCH = "LAST_MYKI_SWITCH";

    //endregion
    /////////////////////////

    private SharedPreferencesHandler() {
    }

    /**
     * Every getter and setter goes through here, so all values share the same file, opened in
     * private mode.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(APP_SETTINGS,
                Context.MODE_PRIVATE);
    }

    public static long getLoggedInUserId(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        // When the key is absent, the plain "-1" default reaches Utility.decrypt, which returns
        // its input unchanged if decryption throws, so the result parses to -1; Utility.setAlarm
        // treats -1 as no user.
        return Long.parseLong(Utility.decrypt(prefs.getString(LOGGED_IN_USER_ID, "-1")));
    }

    public static void setLoggedInUserId(Context context, long newValue) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(LOGGED_IN_USER_ID, Utility.encrypt(Long.toString(newValue)));
        editor.commit();
    }

    public static boolean getUniqueId(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        // True only for a stored number above zero; a missing key, 0 or -1 all give false.
        return Long.parseLong(Utility.decrypt(prefs.getString(UNIQUE_ID, "-1"))) > 0;
    }

    public static void setUniqueId(Context context, long newValue) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(UNIQUE_ID, Utility.encrypt(Long.toString(newValue)));
        editor.commit();
    }

    public static long getLastUpdated(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getLong(LAST_UPDATED, 0);
    }

    public static void setLastUpdated(Context context) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putLong(LAST_UPDATED, System.currentTimeMillis());
        editor.commit();
    }

    public static String getLastUpdatedDate(Context context) {
        long data = getLastUpdated(context);
        // The pattern gives the day, abbreviated month name, year and 12-hour time with an AM/PM
        // marker, in the default locale and time zone; a never-set value of 0 formats as the epoch
        // instant.
        DateFormat formatter = new SimpleDateFormat("dd MMM yyyy h:mm a");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(data);
        return formatter.format(calendar.getTime());
    }

    public static void setSwitchedMykiDate(Context context) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putLong(LAST_MYKI_SWITCH, System.currentTimeMillis());
        editor.commit();
    }

    public static long getSwitchedMykiDate(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getLong(LAST_MYKI_SWITCH, 0);
    }
}
