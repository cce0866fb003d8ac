/*
 * A DriveFile names a resource id in the account folder. Open either reads that file or writes a
 * fresh .part file beside it, and updateMetadata rewrites its properties. Both answer
 * RESOURCE_NOT_AVAILABLE when the content file is absent.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for Google Play services' DriveFile: one file of the Drive folder (see Drive), opened
 * for reading or for writing, and its metadata updated.
 */
public final class DriveFile implements DriveResource {
    public static final int MODE_READ_ONLY = 268435456;
    public static final int MODE_WRITE_ONLY = 536870912;
    /** The status code of a file that is not there. */
    static final int RESOURCE_NOT_AVAILABLE = 1502;

    private final DriveId driveId;

    DriveFile(DriveId driveId) {
        this.driveId = driveId;
    }

    @Override
    public DriveId getDriveId() {
        return driveId;
    }

    /**
     * MODE_READ_ONLY or MODE_WRITE_ONLY. Reading reports the whole file to listener (which may be
     * null) as downloaded at once.
     */
    public PendingResult<DriveApi.DriveContentsResult> open(final GoogleApiClient client, final int mode,
                                                            final DownloadProgressListener listener) {
        return new PendingResult<DriveApi.DriveContentsResult>() {
            @Override
            protected DriveApi.DriveContentsResult produce() {
                File content = new File(Drive.accountFolder(client), driveId.resourceId);
                if (!content.exists()) {
                    return new DriveApi.DriveContentsResult(new Status(RESOURCE_NOT_AVAILABLE), null);
                }
                try {
                    if (mode == MODE_READ_ONLY) {
                        if (listener != null) {
                            listener.onProgress(content.length(), content.length());
                        }
                        return new DriveApi.DriveContentsResult(new Status(Status.SUCCESS),
                                new DriveContents(driveId, new FileInputStream(content), null, null));
                    }
                    if (mode == MODE_WRITE_ONLY) {
                        File part = File.createTempFile(driveId.resourceId, ".part", content.getParentFile());
                        return new DriveApi.DriveContentsResult(new Status(Status.SUCCESS),
                                new DriveContents(driveId, null, new FileOutputStream(part), part));
                    }
                    // Play services also has MODE_READ_WRITE; here any mode but the two above
                    // gives DEVELOPER_ERROR.
                    return new DriveApi.DriveContentsResult(new Status(Status.DEVELOPER_ERROR), null);
                } catch (IOException e) {
                    return new DriveApi.DriveContentsResult(new Status(Status.INTERNAL_ERROR), null);
                }
            }
        };
    }

    @Override
    public PendingResult<MetadataResult> updateMetadata(final GoogleApiClient client, final MetadataChangeSet changeSet) {
        return new PendingResult<MetadataResult>() {
            @Override
            protected MetadataResult produce() {
                File folder = Drive.accountFolder(client);
                if (!new File(folder, driveId.resourceId).exists()) {
                    return new MetadataResult(new Status(RESOURCE_NOT_AVAILABLE));
                }
                try {
                    changeSet.applyTo(folder, driveId.resourceId);
                    return new MetadataResult(new Status(Status.SUCCESS));
                } catch (IOException e) {
                    return new MetadataResult(new Status(Status.INTERNAL_ERROR));
                }
            }
        };
    }

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }
}
