/*
 * The one folder is the account folder. createFile names each new file by a random UUID, moves the
 * part file there and stores changeSet. Play services' DriveFolder also has createFolder and
 * queryChildren.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' DriveFolder: the root folder of the account's Drive, which is
 * the account's folder on this machine (see Drive).
 */
public final class DriveFolder {
    DriveFolder() {
    }

    /** A new file with the written contents, titled and typed as changeSet says. */
    public PendingResult<DriveFileResult> createFile(final GoogleApiClient client, final MetadataChangeSet changeSet,
                                                     final DriveContents contents) {
        return new PendingResult<DriveFileResult>() {
            @Override
            protected DriveFileResult produce() {
                File folder = Drive.accountFolder(client);
                DriveId driveId = new DriveId(UUID.randomUUID().toString());
                try {
                    contents.finish(new File(folder, driveId.resourceId));
                    changeSet.applyTo(folder, driveId.resourceId);
                    return new DriveFileResult(new Status(Status.SUCCESS), new DriveFile(driveId));
                } catch (IOException e) {
                    return new DriveFileResult(new Status(Status.INTERNAL_ERROR), null);
                }
            }
        };
    }

    public static class DriveFileResult implements Result {
        private final Status status;
        private final DriveFile driveFile;

        DriveFileResult(Status status, DriveFile driveFile) {
            this.status = status;
            this.driveFile = driveFile;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveFile getDriveFile() {
            return driveFile;
        }
    }
}
