/*
 * build passes the account folder's path and mime types to the picker. Request code 0 with
 * FLAG_UPDATE_CURRENT makes each build replace earlier extras.
 */
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play services' OpenFileActivityBuilder: builds the IntentSender of the
 * open-file picker (DrivePickerActivity), which answers RESULT_OK with the picked file's DriveId
 * under EXTRA_RESPONSE_DRIVE_ID.
 */
public final class OpenFileActivityBuilder {
    public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";

    private String[] mimeTypes;

    OpenFileActivityBuilder() {
    }

    /** Only files of these types are offered; all files without it. */
    public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
        this.mimeTypes = mimeTypes;
        return this;
    }

    /** The client must be connected with Drive.API: the picker lists its account's files. */
    public IntentSender build(GoogleApiClient client) {
        Context context = client.getContext();
        Intent intent = new Intent(context, DrivePickerActivity.class)
                .putExtra(DrivePickerActivity.EXTRA_FOLDER, Drive.accountFolder(client).getAbsolutePath())
                .putExtra(DrivePickerActivity.EXTRA_MIME_TYPES, mimeTypes);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender();
    }
}
