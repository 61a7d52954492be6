/*
 * Asks for storage; a refusal opens the app's settings, and coming back checks again.
 */
package com.example.baselib.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

/**
 * The activity must forward its permission results to onRequestResult and its activity results to
 * onActivityResult. Storage is asked for again until it is granted.
 */
public class PermissionUtil {
    /**
     * Separate codes tell the permission dialog's answer apart from the return from the app
     * settings screen.
     */
    private static final int REQUEST_PERMISSION = 100;
    private static final int REQUEST_SETTINGS = 101;
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Activity activity;
    private final OnPermissionResultListener listener;

    public PermissionUtil(Activity activity, OnPermissionResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Both read and write storage must be granted; one missing counts as refused.
     */
    private boolean isAllGranted() {
        for (String permission : PERMISSIONS) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Either calls the listener at once or asks the user. The answer comes back through
     * onRequestResult.
     */
    public void check() {
        if (isAllGranted()) {
            listener.onPermissionAllAgree();
        } else {
            activity.requestPermissions(PERMISSIONS, REQUEST_PERMISSION);
        }
    }

    /**
     * The grant arrays are not read; the permissions are checked afresh, so null arrays work too.
     * Any refusal opens this app's details page, and other request codes are ignored.
     */
    public void onRequestResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION && isAllGranted()) {
            listener.onPermissionAllAgree();
        } else if (requestCode == REQUEST_PERMISSION) {
            activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null)), REQUEST_SETTINGS);
        }
    }

    /**
     * Returning from settings repeats check whatever the result code, so a permission that is
     * still missing is requested again.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SETTINGS) {
            check();
        }
    }

    public interface OnPermissionResultListener {
        void onPermissionAllAgree();
    }
}
