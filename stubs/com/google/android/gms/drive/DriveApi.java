package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' DriveApi (Drive.DriveApi): new contents, the root folder, a
 * query over the account's files and the open-file picker, all on the Drive folder (see Drive).
 */
public final class DriveApi {
    DriveApi() {
    }

    /** Contents to write before DriveFolder.createFile makes a file of them. */
    public PendingResult<DriveContentsResult> newDriveContents(final GoogleApiClient client) {
        return new PendingResult<DriveContentsResult>() {
            @Override
            protected DriveContentsResult produce() {
                try {
                    File part = File.createTempFile("new", ".part", Drive.accountFolder(client));
                    return new DriveContentsResult(new Status(Status.SUCCESS),
                            new DriveContents(null, null, new FileOutputStream(part), part));
                } catch (IOException e) {
                    return new DriveContentsResult(new Status(Status.INTERNAL_ERROR), null);
                }
            }
        };
    }

    /**
     * The client is ignored here, unlike Play services, whose root folder is that of the client's
     * account.
     */
    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder();
    }

    /** The account's files that match the query. */
    public PendingResult<MetadataBufferResult> query(final GoogleApiClient client, final Query query) {
        return new PendingResult<MetadataBufferResult>() {
            @Override
            protected MetadataBufferResult produce() {
                try {
                    List<Metadata> found = new ArrayList<>();
                    for (Metadata metadata : Metadata.listFolder(Drive.accountFolder(client))) {
                        if (query.matches(metadata)) {
                            found.add(metadata);
                        }
                    }
                    return new MetadataBufferResult(new Status(Status.SUCCESS), new MetadataBuffer(found));
                } catch (IOException e) {
                    return new MetadataBufferResult(new Status(Status.INTERNAL_ERROR), null);
                }
            }
        };
    }

    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }

    public static class DriveContentsResult implements Result {
        private final Status status;
        private final DriveContents driveContents;

        DriveContentsResult(Status status, DriveContents driveContents) {
            this.status = status;
            this.driveContents = driveContents;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return driveContents;
        }
    }

    public static class MetadataBufferResult implements Result {
        private final Status status;
        private final MetadataBuffer metadataBuffer;

        MetadataBufferResult(Status status, MetadataBuffer metadataBuffer) {
            this.status = status;
            this.metadataBuffer = metadataBuffer;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public MetadataBuffer getMetadataBuffer() {
            return metadataBuffer;
        }
    }
}
