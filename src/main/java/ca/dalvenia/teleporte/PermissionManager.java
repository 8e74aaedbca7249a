/*
 * Collects Android permission names through its Builder, finds which of them the activity has been
 * denied, and requests those in one batch. Callers can pass the result of getMissingPermissions
 * straight to requestMissingPermission. The answer then comes back to the activity's
 * permission-result callback under PERMISSIONS_ESSENTIALS.
 */
package ca.dalvenia.teleporte;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

public class PermissionManager {

    /**
     * Request code passed to requestPermissions, so the result callback can tell this request
     * apart from others.
     */
    public static final int PERMISSIONS_ESSENTIALS = 1;

    private ArrayList<String> permissions = new ArrayList<String>();

    private PermissionManager(Builder builder) {
        this.permissions = builder.permissions;
    }

    public ArrayList<String> getMissingPermissions(Activity activity) {
        ArrayList<String> missingPermissions = new ArrayList<>();
        // Before Android 6.0 (M), permissions are granted at install and checkSelfPermission does
        // not exist, so the list stays empty and every permission counts as granted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission: permissions) {
                if(PackageManager.PERMISSION_DENIED == activity.checkSelfPermission(permission)) {
                    missingPermissions.add(permission);
                }
            }
        }
        return missingPermissions;
    }

    public boolean hasMissingPermissions(Activity activity) {
        ArrayList<String> missingPermissions = getMissingPermissions(activity);
        return missingPermissions.size() > 0;
    }

    public void requestMissingPermission(Activity activity, ArrayList<String> missingPermissions) {
        // An empty list or a pre-M device makes this a no-op.
        if(missingPermissions.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]), PERMISSIONS_ESSENTIALS);
        }
    }

    public boolean allGranted(Activity activity) {
        return getMissingPermissions(activity).size() == 0;
    }

    public static class Builder {

        private ArrayList<String> permissions = new ArrayList<String>();

        /**
         * Duplicates are kept, so a name added twice is checked twice and can appear twice in the
         * missing list.
         */
        public Builder setPermission(String permission) {
            permissions.add(permission);
            return this;
        }

        public PermissionManager build() {
            return new PermissionManager(this);
        }

    }

}
