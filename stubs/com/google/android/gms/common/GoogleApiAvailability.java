package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Stand-in for Google Play services' GoogleApiAvailability: its error dialog is a plain dialog
 * that names the error code (there is no service to update or enable here).
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** requestCode would be the resolution's; the stand-in's dialog only closes. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        // Unlike Play services, whose dialog can lead the user to update or enable the service,
        // this dialog only shows the code.
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Connection failed (error " + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
