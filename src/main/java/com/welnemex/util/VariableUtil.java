/*
 * Keeps one random 64-byte key per install in private shared preferences and loads it into a
 * static field that getRealmKey hands out, so setupKeys must run first. parseSerial derives an
 * instrument serial from a Bluetooth device's advertised name.
 */
package com.welnemex.util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

public final class VariableUtil {
    private static byte[] realmKey;

    private VariableUtil() {
    }

    /**
     * Loads the install's 64-byte Realm encryption key, creating and storing it (Base64, in
     * private preferences) on first run.
     */
    public static synchronized void setupKeys(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("variable_sdk_keys", Context.MODE_PRIVATE);
        String stored = preferences.getString("realm_key", null);
        // Only the first run generates a key; later runs decode the stored string, so the key
        // stays the same across launches.
        if (stored == null) {
            byte[] key = new byte[64];
            new SecureRandom().nextBytes(key);
            stored = Base64.encodeToString(key, Base64.NO_WRAP);
            // commit writes synchronously, so the key is stored before setupKeys returns.
            preferences.edit().putString("realm_key", stored).commit();
        }
        realmKey = Base64.decode(stored, Base64.NO_WRAP);
    }

    /**
     * @return a copy of the Realm encryption key; setupKeys must have run
     */
    public static synchronized byte[] getRealmKey() {
        if (realmKey == null) {
            throw new IllegalStateException("VariableUtil.setupKeys has not been called");
        }
        // Returning a clone keeps callers from altering the shared key.
        return realmKey.clone();
    }

    /**
     * Instruments advertise as "<prefix>-<serial>"; the serial is the part after the last '-'
     * (a name without '-' is the serial itself). A device without a name falls back to its address.
     */
    public static String parseSerial(BluetoothDevice device) {
        String name = device.getName();
        if (name == null || name.trim().isEmpty()) {
            return device.getAddress();
        }
        name = name.trim();
        // With no '-', lastIndexOf gives -1 and the whole trimmed name is kept: "X-Y-123" gives
        // "123" and "ABC" gives "ABC".
        return name.substring(name.lastIndexOf('-') + 1);
    }
}
