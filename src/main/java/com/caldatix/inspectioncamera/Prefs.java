/*
 * Wraps one private SharedPreferences file for app settings and keeps the access token encrypted
 * with AES-GCM under a key held in the Android Keystore. saveToken writes the ciphertext and its
 * IV as Base64 strings, and token reverses this. token returns an empty string when either value
 * is missing or decryption fails, so ready() and Api.call treat an unreadable token like no token.
 */
package com.caldatix.inspectioncamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class Prefs {
    private static final String FILE = "settings";
    private static final String KEY_ALIAS = "inspection_camera_token";

    static SharedPreferences sp(Context c) { return c.getSharedPreferences(FILE, Context.MODE_PRIVATE); }
    /**
     * Missing keys read as empty strings, and getLong gives 0.
     */
    static String get(Context c, String k) { return sp(c).getString(k, ""); }
    /**
     * apply returns at once and writes to disk in the background.
     */
    static void put(Context c, String k, String v) { sp(c).edit().putString(k, v).apply(); }
    /** Synchronous write. */
    static void putNow(Context c, String k, String v) { sp(c).edit().putString(k, v).commit(); }
    static long getLong(Context c, String k) { return sp(c).getLong(k, 0); }
    static void putLong(Context c, String k, long v) { sp(c).edit().putLong(k, v).apply(); }

    static String backendUrl(Context c) { return get(c, "backend"); }
    static boolean ready(Context c) { return backendUrl(c).length() > 0 && token(c).length() > 0; }

    static void saveToken(Context c, String token) {
        try {
            Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
            // Encrypt mode lets the cipher pick a fresh random IV, which must be stored for
            // decryption.
            ci.init(Cipher.ENCRYPT_MODE, key());
            byte[] enc = ci.doFinal(token.getBytes(StandardCharsets.UTF_8));
            // The IV and ciphertext are written by two separate apply calls, and token() needs
            // both.
            put(c, "tok_iv", Base64.encodeToString(ci.getIV(), Base64.NO_WRAP));
            put(c, "tok", Base64.encodeToString(enc, Base64.NO_WRAP));
        } catch (Exception e) { throw new RuntimeException("Could not save the code on this phone", e); }
    }

    static String token(Context c) {
        String iv = get(c, "tok_iv"), tok = get(c, "tok");
        if (iv.isEmpty() || tok.isEmpty()) return "";
        try {
            Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag is checked. A changed value or a replaced key fails authentication and
            // yields the empty string.
            ci.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            return new String(ci.doFinal(Base64.decode(tok, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) { return ""; }
    }

    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // The existing key is reused by alias. Otherwise a 256-bit AES key for GCM with no padding
        // is generated inside the Keystore and used there.
        if (ks.containsAlias(KEY_ALIAS)) return ((KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null)).getSecretKey();
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        g.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256).build());
        return g.generateKey();
    }
}
