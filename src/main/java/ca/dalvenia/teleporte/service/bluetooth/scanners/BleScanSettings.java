/*
 * Builds the platform ScanSettings for the Lollipop scanner, choosing a builder configuration by
 * the running SDK version. The Marshmallow branch sets callback type, match mode and number of
 * matches, which are builder options added in API 23. Older versions get only a balanced scan
 * mode.
 */
package ca.dalvenia.teleporte.service.bluetooth.scanners;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
abstract public class BleScanSettings
{
    public static ScanSettings getSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return getMarshmallowSettings();
        }
        else
        {
            return getLollipopSettings();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static ScanSettings getLollipopSettings()
    {
        return new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .build();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static ScanSettings getMarshmallowSettings()
    {
        // Scan mode is not set here, so the builder's default applies.
        return new ScanSettings.Builder()
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                .build();
    }
}
