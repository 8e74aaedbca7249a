/*
 * Builds a JSONObject of battery, app heap and data partition figures, read fresh on every call.
 * JSONException comes from put.
 */
package ca.dalvenia.teleporte.service.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A snapshot of the phone's health for support reports: battery, memory and storage.
 */
public class PhoneVitals {

    private final Context context;

    public PhoneVitals(Context context) {
        this.context = context;
    }

    public JSONObject getJsonSummary() throws JSONException {
        JSONObject vitals = new JSONObject();

        // Registering a null receiver only returns the last sticky battery broadcast, without
        // registering anything. When that is null the battery keys are left out.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // The level is given as a percent, for example level 45 on scale 50 gives 90; -1 when
            // either extra is missing.
            vitals.put("battery_level", level >= 0 && scale > 0 ? level * 100 / scale : -1);
            // A full battery also counts as charging.
            vitals.put("battery_charging", status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL);
        }

        Runtime runtime = Runtime.getRuntime();
        // These are the app's Java heap figures from Runtime, not the device's memory.
        vitals.put("memory_free", runtime.freeMemory());
        vitals.put("memory_total", runtime.totalMemory());
        vitals.put("memory_max", runtime.maxMemory());

        // The figures are in bytes for the partition that holds Environment.getDataDirectory().
        StatFs storage = new StatFs(Environment.getDataDirectory().getPath());
        vitals.put("storage_available", storage.getAvailableBytes());
        vitals.put("storage_total", storage.getTotalBytes());
        return vitals;
    }
}
