/*
 * Finds the permissions the app's manifest requests that are not granted yet. If none are missing,
 * the action's onGranted runs at once. Otherwise the system is asked for just the missing ones,
 * and its answer goes to the activity's permission-result callback rather than to the action.
 */
package com.beldaza.gercgame.android.runtimepermissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/** Asks Android for the permissions that the app's manifest requests and that are not granted yet. */
public class PermissionsManager {
    private static final PermissionsManager INSTANCE = new PermissionsManager();

    public static PermissionsManager getInstance() {
        return INSTANCE;
    }

    public void requestAllManifestPermissionsIfNecessary(Activity activity, PermissionsResultAction action) {
        String[] requested;
        try {
            requested = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            // The package looked up is the app's own, so this failure is not expected; it is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
        List<String> missing = new ArrayList<>();
        for (String permission : requested) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            action.onGranted();
        } else {
            // Request code 1 marks this request in the activity's onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 1);
        }
    }
}
