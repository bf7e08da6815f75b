/*
 * Keeps the device's pairing state in private SharedPreferences: server base URL, unit id, access
 * token, tracker id, profile, tracking limit, last position and a server-ended flag. Only the
 * token is encrypted, with AES-GCM under a key held in the Android Keystore under a fixed alias.
 * The ciphertext and its IV are stored as Base64 beside the other values. save writes a new
 * pairing, clearPairing removes it while keeping the profile and the ended flag, and the workers
 * read the values through the accessors. Each instance only wraps the preferences, so any number
 * can be created and all see the same data.
 */
package org.lorrovio.resqforces.security;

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

public final class TokenStore {
    private static final String PREFS = "device-registration";
    private static final String ALIAS = "resqforces-device-token";
    private final SharedPreferences prefs;

    public TokenStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Encrypt mode is initialised without an IV, so the cipher picks a fresh one; that IV must be
     * stored because token() needs it to decrypt.
     */
    public void save(String baseUrl, String unitId, String token) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        prefs.edit()
                .putString("base_url", baseUrl)
                .putString("unit_id", unitId)
                .putString("token", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .remove("tracker_id")
                .apply();
    }

    public boolean isRegistered() {
        // Only checks that the keys exist, not that the token still decrypts.
        return prefs.contains("token") && prefs.contains("unit_id");
    }

    public String baseUrl() { return prefs.getString("base_url", ""); }
    public String unitId() { return prefs.getString("unit_id", ""); }
    /**
     * An empty string means "no tracker yet", which the workers test with isBlank.
     */
    public String trackerId() { return prefs.getString("tracker_id", ""); }
    public void saveTrackerId(String trackerId) { prefs.edit().putString("tracker_id", trackerId).apply(); }
    public void saveProfile(String name, String group) { prefs.edit().putString("person_name", name).putString("local_group", group).apply(); }
    public String personName() { return prefs.getString("person_name", ""); }
    public String localGroup() { return prefs.getString("local_group", ""); }
    /**
     * For a name "N" and a group "G" this gives "N (G)"; with no profile saved it gives " ()".
     */
    public String trackerName() { return personName() + " (" + localGroup() + ")"; }
    public void markEndedByServer() { prefs.edit().putBoolean("ended_by_server", true).apply(); }
    /**
     * Read-once flag: true is returned a single time, then the key is removed, so later calls
     * return false.
     */
    public boolean consumeEndedByServer() {
        boolean ended = prefs.getBoolean("ended_by_server", false);
        if (ended) prefs.edit().remove("ended_by_server").apply();
        return ended;
    }
    public void saveTrackingLimit(long endsAt, String label) {
        prefs.edit().putLong("tracking_ends_at", endsAt).putString("tracking_duration_label", label).apply();
    }
    /**
     * 0 when no limit has been saved.
     */
    public long trackingEndsAt() { return prefs.getLong("tracking_ends_at", 0); }
    public String trackingDurationLabel() { return prefs.getString("tracking_duration_label", "Bis Einsatzende"); }

    public void clearPairing() {
        // Profile keys and ended_by_server are not removed, so the name survives re-pairing and
        // the end reason can still be consumed.
        prefs.edit().remove("base_url").remove("unit_id").remove("token").remove("iv")
                .remove("tracker_id").remove("last_latitude").remove("last_longitude")
                .remove("has_last_position").remove("tracking_ends_at").remove("tracking_duration_label").apply();
    }
    // Doubles are kept as their raw long bits, since preferences have no double type
    public void saveLastPosition(double latitude, double longitude) {
        prefs.edit()
                .putLong("last_latitude", Double.doubleToRawLongBits(latitude))
                .putLong("last_longitude", Double.doubleToRawLongBits(longitude))
                .putBoolean("has_last_position", true)
                .apply();
    }
    /**
     * Needed because the coordinate getters return 0.0 both when nothing is stored and for a real
     * 0.0.
     */
    public boolean hasLastPosition() { return prefs.getBoolean("has_last_position", false); }
    public double lastLatitude() { return Double.longBitsToDouble(prefs.getLong("last_latitude", 0)); }
    public double lastLongitude() { return Double.longBitsToDouble(prefs.getLong("last_longitude", 0)); }

    public String token() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] iv = Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP);
        // Uses the IV saved by save and a 128-bit authentication tag; doFinal throws if the
        // ciphertext or the key no longer match.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        byte[] encrypted = Base64.decode(prefs.getString("token", ""), Base64.NO_WRAP);
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }

    private SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded, with a null parameter, before entries can be
        // queried.
        keyStore.load(null);
        // The key is created on first use, so save on a fresh install generates it and later calls
        // reuse it.
        if (!keyStore.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // GCM with no padding is required here, matching the "AES/GCM/NoPadding"
            // transformation used by save and token().
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        // The key material never leaves the keystore; if the entry is deleted, a new key is
        // generated and tokens stored earlier can no longer be decrypted.
        return ((KeyStore.SecretKeyEntry) keyStore.getEntry(ALIAS, null)).getSecretKey();
    }
}
