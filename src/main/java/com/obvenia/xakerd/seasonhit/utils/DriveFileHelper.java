/*
 * Backs up a local zip to Google Drive and restores it from there, keeping the chosen account and
 * the file's DriveId in private preferences. A client is built for a stored or newly picked
 * account with this object as its listener. connectAndSync sets syncPending and connects, and
 * onConnected then either writes into the stored file through UploadTask or creates a new root
 * file through createContentsCallback, createFileCallback and uploadCompleteCallback. Otherwise
 * onConnected runs queryAndDownload, and downloadCallback saves /SeasonHit/DataBackup.zip, unzips
 * it and restores it through BackupUtils. The flows share fileName, driveFile and the caller's
 * progress dialog, which they hide when they end.
 */
package com.obvenia.xakerd.seasonhit.utils;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.drive.DriveId;
import com.google.gson.Gson;
import com.obvenia.xakerd.seasonhit.AppSettings;
import com.obvenia.xakerd.seasonhit.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Handles one Drive file, whose DriveId is keyed by fileTitle in the "GoogleDrive" preferences.
 * This object is registered as both listeners on the client it builds, so the callbacks below run
 * for that client.
 */
public class DriveFileHelper implements
        com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
        com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {

    /**
     * Set by the first constructor or by buildClient; it stays null when no account is stored and
     * none has been picked yet, and connectAndSync and queryAndDownload need it non-null.
     */
    public com.google.android.gms.common.api.GoogleApiClient apiClient;  // API Client
    private Context context; //context to get application resources

    /**
     * Read only in createContentsCallback, as the MIME type of a newly created Drive file.
     */
    private String mimeType;
    /**
     * Used three ways: as the key prefix of the stored id (fileTitle + "_driveId"), as the title
     * of a newly created Drive file, and as the title filter in queryAndDownload.
     */
    private final String fileTitle;
    private final String logTag = "DriveUtils";

    /**
     * Holds the "account" name and the "<fileTitle>_driveId" JSON.
     */
    private SharedPreferences preferences; //SharedPreferences to store Resource IDs

    /**
     * Supplied by the caller; this class only hides it, mostly at the end of a sync or restore.
     */
    private ProgressDialog progressDialog;
    /**
     * Set to true only when the constructor finds a saved account name.
     */
    private boolean hasStoredAccount = false;

    /**
     * Shared by the upload, create and download paths; it holds whichever file was handled last.
     */
    private com.google.android.gms.drive.DriveFile driveFile;

    /**
     * Uses the given client as it is and adds no listener to it, so the callbacks in this class
     * run for it only if it was built with this object.
     */
    public DriveFileHelper(Context c, ProgressDialog progressDialog, String fileTitle, String mimeType,
                           com.google.android.gms.common.api.GoogleApiClient client) {
        this.fileTitle = fileTitle;
        this.context = c;
        this.progressDialog = progressDialog;
        this.mimeType = mimeType;
        this.apiClient = client;
        this.preferences = context.getSharedPreferences("GoogleDrive", Context.MODE_PRIVATE);
    }

    /**
     * Resolves an account: a stored name builds a client at once. Without one, and with
     * GET_ACCOUNTS granted, the Google accounts are offered in a chooser. Without the permission
     * nothing happens and apiClient stays null.
     */
    public DriveFileHelper(Context c, ProgressDialog progressDialog, String fileTitle, String mimeType) {
        this.fileTitle = fileTitle;
        this.context = c;
        this.progressDialog = progressDialog;
        this.mimeType = mimeType;
        this.preferences = context.getSharedPreferences("GoogleDrive", Context.MODE_PRIVATE);
        // This constructor has not assigned apiClient yet, so the condition holds and the lookup
        // always runs.
        if (apiClient == null || !apiClient.isConnected() || !apiClient.isConnecting()) {
            String accountName = this.preferences.getString("account", null);
            if (accountName == null) {
                if (ContextCompat.checkSelfPermission(c, Manifest.permission.GET_ACCOUNTS)
                        == PackageManager.PERMISSION_GRANTED) {
                    AccountManager accountManager = AccountManager.get(context);
                    Account[] accounts = accountManager.getAccountsByType("com.google");

                    // With no Google account only a log line is written and no client is built.
                    if (accounts.length == 0) {
                        Log.i(logTag, "Must have a Google account installed");
                    } else {
                        // Copies the names in account order, so the chooser index maps back to the
                        // same account.
                        String[] names = new String[accounts.length];
                        for (int i = 0; i < names.length; i++) {
                            names[i] = accounts[i].name;
                        }
                        showAccountChooser(names);
                    }
                }
            } else {
                // isAccountSelected reports this to the caller.
                hasStoredAccount = true;
                buildClient(accountName);
            }
        }
    }

    /**
     * Choosing an account in the dialog saves the preference but does not set hasStoredAccount, so
     * it stays false for this instance.
     */
    public boolean isAccountSelected() {
        return hasStoredAccount;
    }

    /**
     * Dialog that cannot be dismissed outside its buttons; Cancel closes it without building a
     * client, and a pick saves, builds and syncs.
     */
    private void showAccountChooser(final String[] names) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle("Выберите учетную запись")
                .setCancelable(false)
                .setNeutralButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped index into names.
                        String accountName = names[which];
                        preferences.edit().putString("account", accountName).apply();
                        buildClient(accountName);
                        // Picking an account starts an upload of the fixed backup path straight
                        // away, not a restore.
                        connectAndSync("/SeasonHit/DataBackup.zip");
                        dialog.cancel();
                    }
                });
        builder.create();
        builder.show();
    }

    // Create the API client and bind it to an instance variable.
    // We use this instance as the callback for connection and connection failures.
    private void buildClient(String accountName) {
        // SCOPE_FILE limits access to files this app created or opened, which is enough for the
        // one backup file.
        apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(context)
                .addApi(com.google.android.gms.drive.Drive.API)
                .addScope(com.google.android.gms.drive.Drive.SCOPE_FILE)
                .setAccountName(accountName)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * Selects the branch taken in onConnected: true means upload, false means download and restore.
     * It is set only by connectAndSync and never reset to false.
     */
    private boolean syncPending;

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(logTag, "API client connected.");
        if (syncPending) {
            // An empty string means no file was created yet, so a new one is made; otherwise the
            // stored JSON is handed to the upload task.
            String result = getStoredDriveId();
            if (TextUtils.isEmpty(result)) {
                com.google.android.gms.drive.Drive.DriveApi.newDriveContents(apiClient).setResultCallback(createContentsCallback);
            } else {
                // UploadTask is needed because uploadFile blocks on await(), which must not run on
                // the main thread.
                new UploadTask().execute(result);
            }
        } else {
            // Without a pending sync, every onConnected call downloads and restores.
            queryAndDownload();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // No reconnect is attempted here.
        progressDialog.hide();
    }

    /**
     * Casts context to AppCompatActivity on both branches, so this helper must be built with such
     * an activity for failures to be shown or resolved.
     */
    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult result) {
        progressDialog.hide();
        Log.i(logTag, "GoogleApiClient connection failed: " + result.toString());
        if (!result.hasResolution()) {
            // show the localized error dialog.
            com.google.android.gms.common.GoogleApiAvailability.getInstance().getErrorDialog((AppCompatActivity) context, result.getErrorCode(), 0).show();
            return;
        }
        // The failure has a resolution. Resolve it.
        // Called typically when the app is not yet authorized, and an
        // authorization dialog is displayed to the user.
        try {
            // Request code 3 returns the result to the activity; nothing in this class reconnects
            // after the resolution.
            result.startResolutionForResult((AppCompatActivity) context, 3);
        } catch (IntentSender.SendIntentException e) {
            Log.e(logTag, "Exception while starting resolution activity", e);
        }
    }

    /**
     * Returns the Gson JSON of the DriveId, or "" when no file has been created for this title.
     */
    public String getStoredDriveId() {
        return this.preferences.getString(fileTitle + "_driveId", "");
    }

    /**
     * Serialized with Gson and read back by UploadTask and queryAndDownload through fromJson; the
     * key must match getStoredDriveId.
     */
    public void saveDriveId(DriveId id) {
        Gson gson = new Gson();
        String json = gson.toJson(id);

        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(fileTitle + "_driveId", json);
        editor.apply();
    }

    /**
     * Path relative to the external storage root, with a leading "/", as getAbsolutePath() +
     * fileName has no separator of its own.
     */
    private String fileName;

    /**
     * apiClient must be built first.
     */
    public void connectAndSync(String fileName) {
        // Set before apiClient.connect() so that onConnected takes the upload branch.
        syncPending = true;
        this.fileName = fileName;
        apiClient.connect();
    }

    /**
     * Called from onPostExecute and from result callbacks; it shows a success or failure toast and
     * hides the dialog.
     */
    private void showSyncComplete(boolean synced) {
        Toast.makeText(context, synced ? "Данные синхронизированы" : "Не удалось синхронизировать данные", Toast.LENGTH_SHORT).show();
        progressDialog.hide();
    }

    /**
     * Blocking upload into an existing Drive file, called only from UploadTask. An empty metadata
     * update checks the file is reachable, then it opens write-only, copies the local file and
     * commits; any failed step returns false.
     */
    private boolean uploadFile(DriveId driveId, File localFile) {
        // Apply an empty metadata change set to the file.
        com.google.android.gms.drive.MetadataChangeSet changeSet = new com.google.android.gms.drive.MetadataChangeSet.Builder().build();
        driveFile = driveId.asDriveFile();
        com.google.android.gms.drive.DriveResource.MetadataResult metadataResult =
                driveFile.updateMetadata(apiClient, changeSet).await();
        if (!metadataResult.getStatus().isSuccess()) {
            // Failed to update file's metadata, so cannot upload
            // the file contents either.
            return false;
        }

        if (localFile == null) {
            // Nothing to upload without a local file.
            return false;
        }

        // Open the file's contents for writing and write the local file into them.
        com.google.android.gms.drive.DriveApi.DriveContentsResult contentsResult =
                driveFile.open(apiClient, com.google.android.gms.drive.DriveFile.MODE_WRITE_ONLY, null).await();
        if (!contentsResult.getStatus().isSuccess()) {
            // Failed to open the file's content.
            return false;
        }
        // writeFileContents turns any failure into null.
        com.google.android.gms.drive.DriveContents driveContents = writeFileContents(contentsResult.getDriveContents(), localFile);
        if (driveContents == null) {
            return false;
        }

        // Finally, update file's contents in Drive.
        com.google.android.gms.common.api.Status status =
                driveContents.commit(apiClient, changeSet).await();
        return status.isSuccess();
    }

    /**
     * Copies localFile into the contents in 4096-byte chunks, flushing after each. Given null
     * contents it creates new ones with a blocking call, so it must run off the main thread.
     * Returns the contents, or null on failure.
     */
    private com.google.android.gms.drive.DriveContents writeFileContents(com.google.android.gms.drive.DriveContents driveContents, File localFile) {
        if (localFile == null) {
            return null;
        }
        try {
            // If the drive contents object is null, then we need to create one.
            if (driveContents == null) {
                com.google.android.gms.drive.DriveApi.DriveContentsResult result =
                        com.google.android.gms.drive.Drive.DriveApi.newDriveContents(apiClient).await();
                if (result.getStatus().isSuccess()) {
                    driveContents = result.getDriveContents();
                } else {
                    return null;
                }
            }
            if (driveContents != null) {
                // Note that this code has no special handling of mime types and assumes that the file to be written is text or binary.
                OutputStream out = driveContents.getOutputStream();
                // When getOutputStream returns null the contents are returned as they came.
                if (out != null) {
                    try (InputStream in = new FileInputStream(localFile)) {
                        byte[] buffer = new byte[4096];
                        int c;
                        while ((c = in.read(buffer, 0, buffer.length)) > 0) {
                            out.write(buffer, 0, c);
                            out.flush();
                        }
                    } finally {
                        // The stream is closed even when a read throws; that exception then
                        // reaches the catch below.
                        out.close();
                    }
                }
            }
            return driveContents;
        } catch (Exception e) {
            // Any exception, I/O or otherwise, becomes null, so uploadFile reports false.
            return null;
        }
    }

    /**
     * params[0] is the stored DriveId JSON. The completion toast tells whether uploadSucceeded.
     */
    private class UploadTask extends AsyncTask<String, Void, Void> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible on the main thread.
         */
        boolean uploadSucceeded = false;

        @Override
        protected Void doInBackground(String... params) {
            Gson gson = new Gson();
            // Its only caller passes the non-empty stored JSON.
            DriveId driveId = gson.fromJson(params[0], DriveId.class);
            // For fileName "/SeasonHit/DataBackup.zip" this is the storage root path followed by
            // that string.
            uploadSucceeded = uploadFile(driveId, new File(Environment.getExternalStorageDirectory().getAbsolutePath() + fileName));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread, where the toast and dialog must be touched.
            showSyncComplete(uploadSucceeded);
        }
    }


    /**
     * The query by fileTitle only feeds a log line, read when it has a match. The file actually
     * opened is the one whose DriveId is stored in preferences; without one nothing is restored.
     */
    public void queryAndDownload() {
        // Exact match on the Drive title equal to fileTitle.
        com.google.android.gms.drive.query.Query query = new com.google.android.gms.drive.query.Query.Builder()
                .addFilter(com.google.android.gms.drive.query.Filters.eq(com.google.android.gms.drive.query.SearchableField.TITLE, this.fileTitle))
                .build();

        com.google.android.gms.drive.Drive.DriveApi.query(apiClient, query)
                .setResultCallback(new com.google.android.gms.common.api.ResultCallback<com.google.android.gms.drive.DriveApi.MetadataBufferResult>() {
            @Override
            public void onResult(com.google.android.gms.drive.DriveApi.MetadataBufferResult metadataBufferResult) {
                Gson gson = new Gson();
                // The id is read when the query result arrives, not when the query starts.
                DriveId storedDriveId = gson.fromJson(preferences.getString(fileTitle + "_driveId", ""), DriveId.class);
                Log.i(logTag, "driveId put" + storedDriveId);
                // A failed query has no buffer, and one that finds no file (deleted in Drive) an empty one
                if (metadataBufferResult.getStatus().isSuccess()) {
                    if (metadataBufferResult.getMetadataBuffer().getCount() > 0)
                        Log.i(logTag, "fileSize in cloud " + metadataBufferResult.getMetadataBuffer().get(0).getFileSize());
                    // The buffer is released whenever the query succeeds, with or without a match.
                    metadataBufferResult.getMetadataBuffer().release();
                }
                // With no stored id ("" reads back as null) there is no file to open
                if (storedDriveId == null) {
                    progressDialog.hide();
                    return;
                }
                // Read-only open; the listener only logs bytes received against bytes expected.
                driveFile = storedDriveId.asDriveFile();
                driveFile.open(apiClient, com.google.android.gms.drive.DriveFile.MODE_READ_ONLY, new com.google.android.gms.drive.DriveFile.DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long bytesExpected) {
                        Log.e("Downloading..", bytesDownloaded + "/" + bytesExpected);
                    }
                }).setResultCallback(downloadCallback);
            }
        });
    }

    /**
     * First step of the new-file path: given fresh empty contents, it creates a starred file
     * titled fileTitle with mimeType in the root folder and passes on to createFileCallback.
     */
    private final com.google.android.gms.common.api.ResultCallback<com.google.android.gms.drive.DriveApi.DriveContentsResult> createContentsCallback =
            new com.google.android.gms.common.api.ResultCallback<com.google.android.gms.drive.DriveApi.DriveContentsResult>() {
                @Override
                public void onResult(com.google.android.gms.drive.DriveApi.DriveContentsResult result) {
                    if (!result.getStatus().isSuccess()) {
                        Log.e(logTag, "Error while trying to create new file contents");
                        showSyncComplete(false);
                    } else {
                        // Otherwise, we can write our data to the new contents.
                        com.google.android.gms.drive.MetadataChangeSet changeset = new com.google.android.gms.drive.MetadataChangeSet.Builder()
                                .setTitle(fileTitle)
                                .setMimeType(mimeType)
                                .setStarred(true)
                                .build();
                        // Create the file with these contents.
                        com.google.android.gms.drive.Drive.DriveApi.getRootFolder(apiClient)
                                .createFile(apiClient, changeset, result.getDriveContents())
                                .setResultCallback(createFileCallback);
                    }
                }
            };

    /**
     * The id is saved before any data is written, so the next sync uploads into this file even if
     * this write fails.
     */
    private final com.google.android.gms.common.api.ResultCallback<com.google.android.gms.drive.DriveFolder.DriveFileResult> createFileCallback =
            new com.google.android.gms.common.api.ResultCallback<com.google.android.gms.drive.DriveFolder.DriveFileResult>() {

                @Override
                public void onResult(com.google.android.gms.drive.DriveFolder.DriveFileResult result) {
                    if (!result.getStatus().isSuccess()) {
                        Log.v(logTag, "Error while trying to create the file");
                        showSyncComplete(false);
                    } else {
                        final DriveId driveId = result.getDriveFile().getDriveId();
                        Log.e(logTag, "Created a file with content: " + driveId);
                        saveDriveId(driveId);
                        Log.e(logTag, "driveId " + driveId);
                        driveFile = result.getDriveFile();
                        // Reopens the new file write-only so uploadCompleteCallback can fill it.
                        driveFile.open(apiClient, com.google.android.gms.drive.DriveFile.MODE_WRITE_ONLY, new com.google.android.gms.drive.DriveFile.DownloadProgressListener() {

                            @Override
                            public void onProgress(long bytesDownloaded, long bytesExpected) {
                                Log.e(logTag, "Creating backup file" + bytesDownloaded + "/" + bytesExpected);
                            }
                        }).setResultCallback(uploadCompleteCallback);
                    }
                }
            };

    /**
     * Last step of the new-file path: copies the local file at fileName into the opened contents
     * in 1024-byte chunks, then commits and reports the outcome.
     */
    private final com.google.android.gms.common.api.ResultCallback<com.google.android.gms.drive.DriveApi.DriveContentsResult> uploadCompleteCallback =
            new com.google.android.gms.common.api.ResultCallback<com.google.android.gms.drive.DriveApi.DriveContentsResult>() {
                @Override
                public void onResult(com.google.android.gms.drive.DriveApi.DriveContentsResult result) {
                    if (!result.getStatus().isSuccess()) {
                        Log.v(logTag, "Error opening file");
                        showSyncComplete(false);
                        return;
                    } else {
                        // Same path UploadTask uploads from.
                        final String localPath = Environment.getExternalStorageDirectory().getAbsolutePath() + fileName;
                        Log.e("DB FILE NAME---", "" + localPath);
                        com.google.android.gms.drive.DriveContents contents = result.getDriveContents();
                        byte[] buffer = new byte[1024];
                        int bytes_read = 0;

                        // The streams are closed (the output stream first flushed) when the copy ends or throws.
                        try (BufferedOutputStream dest = new BufferedOutputStream(contents.getOutputStream());
                             FileInputStream fis = new FileInputStream(localPath);
                             BufferedInputStream origin = new BufferedInputStream(fis)) {

                            // Keep reading from the file while there is any content
                            // when the end of the stream has been reached, -1 is returned.
                            while ((bytes_read = origin.read(buffer)) > 0) {
                                dest.write(buffer, 0, bytes_read);
                                Log.e("Backing up...", "Backup");
                            }
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            // A copy that failed is not committed
                            showSyncComplete(false);
                            return;
                        }

                        // A null change set leaves the metadata set at creation as it is.
                        contents.commit(apiClient, null)
                                .setResultCallback(new com.google.android.gms.common.api.ResultCallback<com.google.android.gms.common.api.Status>() {
                                    @Override
                                    public void onResult(com.google.android.gms.common.api.Status status) {
                                        Log.e("Backup completed!", "complete" + status);
                                        showSyncComplete(status.isSuccess());
                                    }
                                });
                    }
                }
            };

    /**
     * Always writes to /SeasonHit/DataBackup.zip on external storage whatever fileName holds, then
     * unzips it to /SeasonHit/Data and restores from there.
     */
    private com.google.android.gms.common.api.ResultCallback<com.google.android.gms.drive.DriveApi.DriveContentsResult> downloadCallback =
            new com.google.android.gms.common.api.ResultCallback<com.google.android.gms.drive.DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(com.google.android.gms.drive.DriveApi.DriveContentsResult downloadResult) {
            if (!downloadResult.getStatus().isSuccess()) {
                Log.e("Unable to open,try", "data");
                progressDialog.hide();
                return;
            }
            // GOT THE DATA
            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/SeasonHit");
            // mkdir creates only the SeasonHit level, directly under the storage root.
            if (!folder.exists())
                folder.mkdir();
            // The leading "/" in the child name still resolves inside folder.
            File file = new File(folder, "/DataBackup.zip");
            Log.e("FILE EXIST", "" + file.exists());
            if (!file.exists()) {
                try {
                    // A failure here is only printed; the FileOutputStream below creates the file
                    // when it is missing.
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            com.google.android.gms.drive.DriveContents contents = downloadResult.getDriveContents();
            // FileOutputStream truncates an existing file, so any earlier local zip is
            // replaced by the downloaded bytes. Both streams are closed when the copy ends or throws.
            try (FileOutputStream fileOutputStream = new FileOutputStream(file.getAbsolutePath());
                 BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
                 BufferedInputStream bis = new BufferedInputStream(contents.getInputStream())) {
                int count;
                byte[] b = new byte[1024];
                while ((count = bis.read(b)) > 0) {
                    bos.write(b, 0, count);
                    bos.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Nothing is restored from an archive the write cut short
                progressDialog.hide();
                return;
            }

            // Restore runs only from an archive that was downloaded and unzipped whole. The
            // restart prompt appears only when restoreData returns true.
            BackupUtils backupUtils = new BackupUtils(context);
            try {
                // destn receives the unzipped entries; source is the file just written above.
                String destn = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SeasonHit/Data";
                String source = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SeasonHit/DataBackup.zip";
                backupUtils.unzip(new File(source), new File(destn));
                Log.i(logTag, "unzip");
            } catch (Exception ex) {
                ex.printStackTrace();
                progressDialog.hide();
                return;
            }
            // The flag from AppSettings is passed on as it is; only a true return offers the
            // restart.
            if (backupUtils.restoreData(AppSettings.isDataPreferences))
                showRestartDialog();
            // Runs whether or not the restart dialog was shown.
            progressDialog.hide();
        }
    };

    /**
     * OK schedules MainActivity to start shortly and ends the process; Later only closes the
     * dialog.
     */
    private void showRestartDialog() {
        AlertDialog.Builder alerBuilder = new AlertDialog.Builder(this.context);
        alerBuilder.setTitle("Перезапустить программу");
        alerBuilder.setMessage("Некоторые настройки вступят в силу после перезапуска");
        alerBuilder.setPositiveButton("Ок",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(context, MainActivity.class);
                        // FLAG_CANCEL_CURRENT replaces any pending intent left under request code
                        // 123456.
                        PendingIntent pi = PendingIntent.getActivity(context, 123456, i,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager alm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // The 100 ms delay puts the launch after System.exit below.
                        alm.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pi);
                        // Ends the process at once; the alarm set above brings the app back.
                        System.exit(0);
                    }
                });
        alerBuilder.setNegativeButton("Позже", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alerBuilder.show();
    }
}
