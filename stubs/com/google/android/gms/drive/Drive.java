package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.io.File;

/**
 * Stand-in for Google Play services' Drive entry point: a small working replacement in which a
 * folder on this machine plays the account's Drive. The folder is named by the system property
 * "gms.drive.dir" (default: "gms-drive" under the app's files dir), with one subfolder per account
 * name. A file is kept there as its content under its resource id and its metadata beside it in
 * "<id>.properties".
 */
public final class Drive {
    public static final Api API = new Api("Drive.API");
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final DriveApi DriveApi = new DriveApi();

    static final String FOLDER_PROPERTY = "gms.drive.dir";

    private Drive() {
    }

    /** The folder of the client's account; the client must be connected with Drive.API. */
    static File accountFolder(GoogleApiClient client) {
        if (!client.hasConnectedApi(API)) {
            throw new IllegalStateException("GoogleApiClient is not connected with Drive.API");
        }
        String root = System.getProperty(FOLDER_PROPERTY);
        File base = root != null ? new File(root) : new File(client.getContext().getFilesDir(), "gms-drive");
        File folder = new File(base, client.getAccountName());
        folder.mkdirs();
        return folder;
    }
}
