package com.beldaza.gercgame.android.runtimepermissions;

/** Told by {@link PermissionsManager} what is decided about the permissions it asked for. */
public abstract class PermissionsResultAction {
    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
