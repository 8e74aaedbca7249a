/*
 * Builds JSON descriptions of the app and device: getEnvironment nests a "client" object and a
 * "locksmith" object that carry much the same data under different key names. Both hold the
 * package version, OS version, manufacturer and model, the service UUID, a root check and an
 * optional phone number. The root check runs once per instance and is cached in rootSuspected.
 */
package ca.dalvenia.teleporte.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.SupportPackage;

import com.scottyab.rootbeer.RootBeer;

import org.json.JSONException;
import org.json.JSONObject;

public class TeleporteEnvironment {
    private final String serviceUuid;
    private final Context context;
    /**
     * Null until isRootSuspected first runs; a boxed Boolean lets "not yet checked" be told apart
     * from false.
     */
    private Boolean rootSuspected;

    TeleporteEnvironment(String serviceUuid, Context context) {
        this.serviceUuid = serviceUuid;
        this.context = context;
    }

    public JSONObject getEnvironment(String phoneNumber) {
        JSONObject environment = new JSONObject();
        try {
            environment.put("client", getClientEnvironment(phoneNumber));
            // A null phone number goes to the client section unchanged but becomes "" here,
            // because getLocksmithEnvironment calls isEmpty on it.
            environment.put("locksmith", getLocksmithEnvironment(phoneNumber == null ? "" : phoneNumber));
        } catch (JSONException e) {
            // If putting the client section fails, the locksmith section is never added, yet the
            // object is still returned.
            Logger.error(this, "Failed to get environment: %s", e.getMessage());
        }

        return environment;
    }

    public JSONObject getClientEnvironment(String phoneNumber) {
        JSONObject environment = new JSONObject();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            new SupportPackage(context);
            environment.put("sw_name", packageInfo.packageName);
            environment.put("sw_version", packageInfo.versionName);
            environment.put("os_name", "android");
            environment.put("os_version", Build.VERSION.RELEASE);
            environment.put("hw_oem", Build.MANUFACTURER);
            environment.put("hw_version", Build.MODEL);
            environment.put("id", serviceUuid);
            environment.put("rooted", isRootSuspected());
            // With org.json, putting a null value removes the key, so a null phone number leaves
            // phone_number out.
            environment.put("phone_number", phoneNumber);
        } catch(JSONException e) {
            Logger.error(this, "Failed to create environment JSON object: %s", e.getMessage());
        } catch(PackageManager.NameNotFoundException e) {
            Logger.error(this, "Failed to obtain package info: %s", e.getMessage());
        }
        // On either exception the object is returned with whatever keys were put before the
        // failure.
        return environment;
    }

    public JSONObject getLocksmithEnvironment(String phoneNumber) {
        JSONObject environment = new JSONObject();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            TelephonyManager tMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            environment.put("version", packageInfo.versionName);
            environment.put("platform_name", "android");
            environment.put("platform_version", Build.VERSION.RELEASE);
            environment.put("platform_model", String.format("%s %s", Build.MANUFACTURER, Build.MODEL));
            environment.put("uuid", serviceUuid);
            environment.put("rooted", isRootSuspected());
            try {
                if(!phoneNumber.isEmpty()) {
                    environment.put("phone_number", phoneNumber);
                } else if(tMgr.getLine1Number() != null) {
                    environment.put("phone_number", tMgr.getLine1Number());
                }
            } catch(java.lang.SecurityException e) {
                // Reading the line number can throw SecurityException without phone permission;
                // catching it here keeps the fields already added.
                Logger.error(this, "Couldn't read device phone number: %s", e);
            }
        } catch(JSONException e) {
            Logger.error(this, "Failed to create environment JSON object: %s", e.getMessage());
        } catch(PackageManager.NameNotFoundException e) {
            Logger.error(this, "Failed to obtain package info: %s", e.getMessage());
        }
        return environment;
    }

    public boolean isRootSuspected() {
        // RootBeer runs only on the first call; later calls return the cached answer even if the
        // device state changes.
        if(rootSuspected == null) {
            RootBeer rootBeer = new RootBeer(context);
            rootSuspected = rootBeer.isRootedWithoutBusyBoxCheck();
        }
        return rootSuspected;
    }
}
