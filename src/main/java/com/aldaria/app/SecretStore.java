/*
 * Encrypts string values with AES-GCM and keeps them Base64-encoded in a private SharedPreferences
 * file. The key is a SHA-256 digest of a fixed prefix plus ANDROID_ID, built on first use and
 * cached only in memory. Each stored entry is a fresh 12-byte IV followed by ciphertext and its
 * 128-bit tag; save and del swallow every error, and get answers "" for a missing, malformed or
 * undecryptable entry.
 */
package com.aldaria.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM 加密存入 SharedPreferences；密钥由 ANDROID_ID 派生、仅存内存，不落盘。
 */
public abstract class SecretStore {

    private static final String FILE = "sec";
    /**
     * Volatile so a thread passing the unlocked null check sees a fully built key.
     */
    public static volatile SecretKey sKey;

    /** AES key 内存缓存，双重检查加锁初始化。 */
    public static SecretKey key(Context c) {
        if (sKey != null) return sKey;
        synchronized (SecretStore.class) {
            if (sKey == null) {
                try {
                    String aid = Settings.Secure.getString(c.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    // A 32-byte SHA-256 digest, so the key is AES-256; a different ANDROID_ID
                    // gives a different key and older entries then read as "".
                    sKey = new SecretKeySpec(md.digest(("SECRET_PREFIX_PLACEHOLDER::" + aid)
                            .getBytes("UTF-8")), "AES");
                } catch (Throwable e) {
                    // If even this fails the key stays null, cipher init then throws, save stores
                    // nothing and get returns "".
                    try {   // 派生失败时用固定串兜底，优于崩溃
                        MessageDigest md = MessageDigest.getInstance("SHA-256");
                        sKey = new SecretKeySpec(md.digest("SECRET_FALLBACK_PLACEHOLDER"
                                .getBytes("UTF-8")), "AES");
                    } catch (Throwable ignore) { sKey = null; }
                }
            }
            return sKey;
        }
    }

    /** 加密存；失败静默。 */
    public static void save(Context c, String name, String val) {
        try {
            // A new random IV per save; GCM must never reuse an IV with the same key.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cp = Cipher.getInstance("AES/GCM/NoPadding");
            cp.init(Cipher.ENCRYPT_MODE, key(c), new GCMParameterSpec(128, iv));
            // Null is stored as an empty string; the ciphertext is the plaintext length plus 16
            // tag bytes.
            byte[] ct = cp.doFinal((val == null ? "" : val).getBytes("UTF-8"));
            // Layout IV then ciphertext: "abc" gives 12 + 3 + 16 = 31 bytes, 44 Base64 characters.
            byte[] out = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            // apply writes asynchronously; a get right after still reads the new value from the
            // in-memory prefs.
            prefs(c).edit().putString(name, Base64.encodeToString(out, Base64.NO_WRAP)).apply();
        } catch (Throwable ignore) { }
    }

    public static String get(Context c, String name) {
        try {
            String b64 = prefs(c).getString(name, null);
            if (b64 == null || b64.isEmpty()) return "";
            byte[] raw = Base64.decode(b64, Base64.NO_WRAP);
            // At most 12 bytes leaves no ciphertext; a valid entry is at least 28 bytes, and
            // shorter ones fail the tag check.
            if (raw.length <= 12) return "";
            Cipher cp = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV; decryption also checks the tag, so a changed key or
            // altered entry throws and returns "".
            cp.init(Cipher.DECRYPT_MODE, key(c), new GCMParameterSpec(128, raw, 0, 12));
            return new String(cp.doFinal(raw, 12, raw.length - 12), "UTF-8");
        } catch (Throwable ignore) { return ""; }
    }

    public static void del(Context c, String name) {
        // Removing an absent name does nothing.
        try { prefs(c).edit().remove(name).apply(); } catch (Throwable ignore) { }
    }

    public static SharedPreferences prefs(Context c) {
        // Every method reaches the file through here, so all entries share one preferences file.
        return c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }
}
