/*
 * Static helpers shared across the app: an upgrade check, DES encryption of short strings for
 * stored preferences, hex formatting of bytes, keyboard hiding and a repeating refresh alarm. The
 * upgrade check combines an in-memory flag with the id persisted by SharedPreferencesHandler.
 * encrypt and decrypt are a pair: encrypt swaps '+' and '/' for '-' and '_' after Base64 encoding,
 * and decrypt swaps them back before decoding. Both alarm methods build the same PendingIntent for
 * the update service, so cancelAlarm removes what setAlarm scheduled.
 */
package com.veldezo.mykireader.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;

import com.veldezo.mykireader.DaoSingleton;
import com.veldezo.mykireader.gen.User;
import com.veldezo.mykireader.service.MykiUpdateService;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Utility {
    public final static int BILLING_REQUEST_CODE = 10;

    /**
     * Set through setIsUpgraded and kept only in memory for the life of the process, which is why
     * isIsUpgraded also checks the stored id.
     */
    private static boolean isUpgraded = false;
    private static String cryptoPass = "MykiPlusPrefsKey";

    public static boolean isIsUpgraded(Context context) {
        boolean isUp = false;
        if (isUpgraded || SharedPreferencesHandler.getUniqueId(context))
            isUp = true;
        return isUp;
    }

    public static void setIsUpgraded(boolean isUpgraded) {
        Utility.isUpgraded = isUpgraded;
    }

    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");

        String s = null;

        // Null or empty input skips the loop and returns null, not an empty string.
        if (src != null && src.length > 0) {

            char[] buffer = new char[2];

            for (int i = 0; i < src.length; i++) {

                // Each byte becomes two lowercase hex digits; for 0xA3 the sign-extended int is
                // shifted and masked to 0xA, the low nibble gives 0x3, producing "a3".
                buffer[0] = Character.forDigit(
                        (src[i] >>> 4) & 0x0F, 16);

                buffer[1] = Character.forDigit(src[i]
                        & 0x0F, 16);

                System.out.println(buffer);

                stringBuilder.append(buffer);
            }

            s = stringBuilder.toString();
        }

        return s;
    }

    public static String encrypt(String value) {
        String encodedValue = "";
        try {
            // DESKeySpec uses the first eight bytes of the passphrase, so encrypt and decrypt
            // derive the same key on every call.
            DESKeySpec keySpec = new DESKeySpec(cryptoPass.getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);

            byte[] clearText = value.getBytes("UTF8");
            // Cipher is not thread safe
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            encodedValue = Base64.encodeToString(cipher.doFinal(clearText), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any exception leaves an empty string; trim drops the newline Base64.DEFAULT appends, and
        // the swaps keep '+' and '/' out of the result.
        return encodedValue.trim().replace('+', '-').replace('/', '_');
    }

    public static void closeKeyboard(Context c, IBinder windowToken) {
        InputMethodManager mgr = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(windowToken, 0);
    }
    public static String getApplicationKey(){
        return "";
    }

    public static String decrypt(String value) {
        // The input as passed in is kept as the fallback, so a value that fails to decode or
        // decrypt is returned unchanged.
        String decryptedValue = value;
        value = value.replace('-', '+').replace('_', '/');
        try {
            DESKeySpec keySpec = new DESKeySpec(cryptoPass.getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);
            // cipher is not thread safe
            byte[] encrypedPwdBytes = Base64.decode(value, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decrypedValueBytes = (cipher.doFinal(encrypedPwdBytes));

            decryptedValue = new String(decrypedValueBytes);

        } catch (Exception e) {
            e.printStackTrace();
        }


        return decryptedValue;
    }

    public static String getUpgradeSKU() {
        return "myki_plus_upgrade";
    }

    private static PendingIntent getUpdatePendingIntent(Context context) {
        DaoSingleton dao = DaoSingleton.getSingletonInstance(context);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the one matching PendingIntent and
        // refreshes its user extra, which is also what lets cancelAlarm match the alarm setAlarm
        // made.
        User user = dao.getUserDao().load(SharedPreferencesHandler.getLoggedInUserId(context));

        Intent i = new Intent(context, MykiUpdateService.class);
        i.putExtra(MykiUpdateService.USER, user);
        return PendingIntent.getService(context, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void setAlarm(Context context) {
        // Scheduling is skipped when no user is stored (id -1). The first run is due immediately,
        // then every two hours (7,200,000 ms). RTC does not wake the device, and calling this
        // again replaces the earlier alarm because the PendingIntent matches.
        if (SharedPreferencesHandler.getLoggedInUserId(context) != -1) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), AlarmManager.INTERVAL_HOUR * 2, getUpdatePendingIntent(context));
        }
    }


    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getUpdatePendingIntent(context));
    }
}
