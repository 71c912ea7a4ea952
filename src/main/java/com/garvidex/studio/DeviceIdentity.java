/*
 * Gives this installation a stable device id and secret for each platform origin. Both are
 * generated once, sealed with an AES-GCM key held in the Android keystore, and saved in
 * preferences. Later runs decrypt and validate them. proof() and enrollment() build the JSON
 * bodies, and headers() adds the same pair to requests.
 */
package com.garvidex.studio;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class DeviceIdentity {
    final String id;
    final String secret;

    DeviceIdentity(LocalStore store, String origin) throws Exception {
        // The SHA-256 hex of the origin, 64 characters long, keys both the keystore alias and the
        // preference entry, so each origin gets its own identity.
        String scope = hex(MessageDigest.getInstance("SHA-256").digest(origin.getBytes("UTF-8")));
        String alias = "capture-installation-" + scope;
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The key is created only when the alias is absent, and it is never exported.
        if (!keyStore.containsAlias(alias)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        SecretKey key = (SecretKey) keyStore.getKey(alias, null);
        String prefsKey = "device-" + scope;
        JSONObject stored;
        String encoded = store.prefs.getString(prefsKey, null);
        // First run: a 32-hex-character id and a 32-byte secret are created, then sealed.
        if (encoded == null) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            stored = new JSONObject().put("id", UUID.randomUUID().toString().replace("-", ""))
                    .put("secret", Base64.encodeToString(random, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] sealed = cipher.doFinal(stored.toString().getBytes("UTF-8"));
            byte[] iv = cipher.getIV();
            // Stored value is the IV followed by the ciphertext
            byte[] value = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, value, 0, iv.length);
            System.arraycopy(sealed, 0, value, iv.length, sealed.length);
            // commit() writes synchronously, and a failed write throws so an unsaved identity is
            // never used.
            if (!store.prefs.edit().putString(prefsKey, Base64.encodeToString(value, Base64.NO_WRAP)).commit()) {
                throw new SecurityException("设备凭据未保存");
            }
        } else {
            byte[] value = Base64.decode(encoded, Base64.NO_WRAP);
            // The 29-byte minimum is a 12-byte IV, a 16-byte tag and at least one ciphertext byte.
            if (value.length < 29) throw new SecurityException("设备凭据损坏");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key,
                    new GCMParameterSpec(128, Arrays.copyOfRange(value, 0, 12)));
            stored = new JSONObject(new String(cipher.doFinal(
                    Arrays.copyOfRange(value, 12, value.length)), "UTF-8"));
        }
        id = stored.getString("id");
        secret = stored.getString("secret");
        // The id must be a dashless UUID (32 lowercase hex). The secret must be 32 bytes in
        // unpadded URL-safe Base64, which is 43 characters.
        if (!id.matches("[a-f0-9]{32}") || !secret.matches("[A-Za-z0-9_-]{43}")) {
            throw new SecurityException("设备凭据格式不正确");
        }
    }

    JSONObject proof() throws Exception {
        return new JSONObject().put("id", id).put("secret", secret);
    }

    JSONObject enrollment() throws Exception {
        return proof().put("kind", "phone").put("name", Build.MANUFACTURER + " " + Build.MODEL);
    }

    void headers(HttpsURLConnection connection) {
        connection.setRequestProperty("X-Tool-Device", id);
        connection.setRequestProperty("X-Tool-Device-Proof", secret);
    }

    /**
     * Writes each byte as two lowercase hex digits, so 32 bytes give 64 characters.
     */
    static String hex(byte[] value) {
        StringBuilder builder = new StringBuilder();
        for (byte item : value) {
            builder.append(String.format(Locale.ROOT, "%02x", item & 0xFF));
        }
        return builder.toString();
    }
}
