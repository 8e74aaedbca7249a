/*
 * Stores and reads user-chosen lock nicknames in the private "nicknames" shared preferences. Each
 * key is "nickname_" followed by the decimal hardware id. The Lock-based lookup gives status
 * labels priority over any stored nickname, and the id-based lookups fall back to a supplied name
 * when nothing is stored.
 */
package ca.dalvenia.teleporte;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import ca.dalvenia.teleporte.service.locks.Lock;

import java.util.Locale;

/**
 * Set and get lock labels
 */
public class LockLabelManager {

    private final Activity activity;

    public LockLabelManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Checks in this order: a null lock gives "", needsUpdate wins over needsFlash, and only a
     * lock with neither gets its stored nickname, falling back to the lock's own name.
     */
    public String getUserLabel(Lock lock) {
        String label;

        if (lock == null) {
            label = "";
        } else if (lock.needsUpdate()) {
            label = activity.getString(R.string.setup_lock_name_new);
        } else if (lock.needsFlash()) {
            label = activity.getString(R.string.bootloader_lock_name);
        } else {
            label = getUserLabel(lock.getHardwareId(), lock.getName());
        }

        return label;
    }

    /**
     * Falls back to the generic nickname string instead of a lock name.
     */
    public String getUserLabel(long hardwareId) {
        return getUserLabel(hardwareId, activity.getString(R.string.nickname));
    }

    public String getUserLabel(long hardwareId, String name) {
        // Locale.US keeps the digits ASCII whatever the device locale is, so hardware id 4660
        // always maps to "nickname_4660".
        String key = String.format(Locale.US, "nickname_%d", hardwareId);
        SharedPreferences storage = activity.getSharedPreferences("nicknames", Context.MODE_PRIVATE);
        return storage.getString(key, name);
    }

    public void setUserLabel(long hardwareId, String name) {
        String key = String.format(Locale.US, "nickname_%d", hardwareId);
        SharedPreferences storage = activity.getSharedPreferences("nicknames", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();
        editor.putString(key, name);
        // commit writes synchronously and blocks until the value is stored; its boolean result is
        // not checked.
        editor.commit();
    }
}
