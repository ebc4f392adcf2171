/*
 * Static helpers: AES encryption of strings with a random IV prepended, preference reads and
 * writes for the PIN lock, a screen ratio and a firmware label. encrypt and decrypt are inverses
 * when given the same Base64 key. isPinCheckRequired reads the stored PIN through getPinCode and
 * the timestamp saved by saveLastVisibleTime.
 */
package telvetor.mobicar2.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import telvetor.mobicar2.R;
import telvetor.mobicar2.library.models.ble.CoreInfo;
import telvetor.mobicar2.library.models.ble.FwVersion;

public class AppUtils {

    public static String encrypt(String valueToEnc, String encryptionKeyEncoded) {
        // The key is Base64 text; once decoded it must be 16, 24 or 32 bytes for AES, or init
        // throws InvalidKeyException.
        byte[] key = Base64.decode(encryptionKeyEncoded, Base64.DEFAULT);
        byte[] toEncrypt = valueToEnc.getBytes(Charset.forName("UTF-8"));

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            int blockSize = cipher.getBlockSize();
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            // Initialization vector
            byte[] iv = new byte[blockSize];
            // A fresh random IV on each call means the same text and key give a different output
            // each time.
            SecureRandom.getInstance("SHA1PRNG").nextBytes(iv);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            // Actual encryption
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            byte[] encryptedBytes = cipher.doFinal(toEncrypt);

            // The IV is prepended to the ciphertext
            byte[] result = new byte[iv.length + encryptedBytes.length];
            System.arraycopy(iv, 0, result, 0, blockSize);
            System.arraycopy(encryptedBytes, 0, result, blockSize, encryptedBytes.length);

            return Base64.encodeToString(result, Base64.DEFAULT);
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException("key argument does not contain a valid AES key");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unexpected exception during encryption", e);
        }
    }

    public static String decrypt(String valueToDec, String encryptionKeyEncoded) {
        byte[] key = Base64.decode(encryptionKeyEncoded, Base64.DEFAULT);
        byte[] toDecrypt = Base64.decode(valueToDec, Base64.DEFAULT);

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            int blockSize = cipher.getBlockSize();
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            // Initialization vector
            byte[] iv = new byte[blockSize];
            // Reads back the layout written by encrypt: the first block is the IV and the rest is
            // the ciphertext. Input shorter than one block makes arraycopy throw an unchecked
            // exception that is not caught here.
            System.arraycopy(toDecrypt, 0, iv, 0, blockSize);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            byte[] message = new byte[toDecrypt.length - blockSize];
            System.arraycopy(toDecrypt, blockSize, message, 0, message.length);

            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            // A ciphertext whose length is not a whole number of blocks raises
            // IllegalBlockSizeException, which is reported as IllegalStateException below.
            byte[] decryptedBytes = cipher.doFinal(message);
            return new String(decryptedBytes, Charset.forName("UTF-8"));
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException("key argument does not contain a valid AES key");
        } catch (BadPaddingException e) {
            // Decryption failed, e.g. wrong key
            return null;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unexpected exception during decryption", e);
        }
    }

    public static float getScreenAspectRatio(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Height over width in pixels: 2340 by 1080 gives about 2.17, and a zero width yields
        // Infinity or NaN from the float division.
        return (float) displayMetrics.heightPixels / displayMetrics.widthPixels;
    }

    // The pause delay preference is stored in seconds
    public static boolean isPinCheckRequired(Context context) {
        // The same default preferences file that saveLastVisibleTime writes and getPinCode reads.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // True only when the check is enabled, a PIN is stored and the delay has passed since the
        // last visible time. With delay "30" and last time T, now must exceed T + 30000 ms. With no
        // saved time (0), the check is required. A non-numeric delay throws NumberFormatException.
        return preferences.getBoolean(context.getString(R.string.pref_check_pin_code_on_start), false) && getPinCode(context) != null &&
                Integer.parseInt(preferences.getString(context.getString(R.string.pref_pin_code_pause_delay), "30"))*1000 + preferences.getLong(context.getString(R.string.pref_last_app_visible_time), 0L) < System.currentTimeMillis();
    }

    public static void saveLastVisibleTime(Context context, long newTime) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong(context.getString(R.string.pref_last_app_visible_time), newTime)
                .apply();
    }

    public static String getPinCode(Context context) {
        // Null when no PIN is stored; isPinCheckRequired treats null as no lock.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_pin_code), null);
    }

    public static String formatFirmwareInfo(CoreInfo coreInfo) {
        if (coreInfo == null)
            return "--";

        FwVersion version = coreInfo.getVersion();
        // Day, month and the two-digit year are printed in hex while the build stays decimal, so
        // day 18, month 3, year 36 and build 7 give 12.03.2024 - rev.7.
        return String.format(Locale.getDefault(), "%02x.%02x.20%02x - rev.%d", version.getDay(), version.getMonth(), version.getYear(), coreInfo.getBuild());
    }
}
