/*
 * Tells whether storage access is already granted. If it is not, it asks the system for all three
 * permissions at once, and the activity passed in receives the answer.
 */
package com.obvenia.xakerd.seasonhit.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Checks and asks for what backup and restore need. The answer comes to the activity's
 * onRequestPermissionsResult under request code 7, with the results in the order of PERMISSIONS.
 */
public class PermissionHelper {
    private static final int REQUEST_CODE = 7;
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS};

    private final Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public boolean hasStoragePermissions() {
        // Checks only the two storage permissions; GET_ACCOUNTS is requested but not needed for
        // true.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissions() {
        // All three are asked for even if some are granted; the system shows dialogs only for
        // those still missing.
        ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
    }
}
