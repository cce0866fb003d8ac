/*
 * Contents carry either an open input stream or an output stream with its part file. Commit, or
 * DriveFolder.createFile through finish, renames the part file into the account folder. Unlike
 * Play services' DriveContents, there is no discard.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for Google Play services' DriveContents: a file's content opened for reading (its
 * stream), or for writing (a part file beside it that commit puts in its place). New contents
 * have no file yet: DriveFolder.createFile makes one of them.
 */
public final class DriveContents {
    private final DriveId driveId;
    private final InputStream in;
    private final OutputStream out;
    private final File part;

    DriveContents(DriveId driveId, InputStream in, OutputStream out, File part) {
        this.driveId = driveId;
        this.in = in;
        this.out = out;
        this.part = part;
    }

    /** Null unless opened for reading. */
    public InputStream getInputStream() {
        return in;
    }

    /** Null unless opened for writing. */
    public OutputStream getOutputStream() {
        return out;
    }

    /** Moves the written part file into place; an earlier close of the stream is allowed. */
    File finish(File target) throws IOException {
        out.close();
        if (!part.renameTo(target)) {
            throw new IOException("Cannot move " + part + " to " + target);
        }
        return target;
    }

    /** Makes what was written the file's content, then applies changeSet (which may be null). */
    public PendingResult<Status> commit(final GoogleApiClient client, final MetadataChangeSet changeSet) {
        return new PendingResult<Status>() {
            @Override
            protected Status produce() {
                if (driveId == null || out == null) {
                    return new Status(Status.DEVELOPER_ERROR);
                }
                File folder = Drive.accountFolder(client);
                try {
                    finish(new File(folder, driveId.resourceId));
                    if (changeSet != null) {
                        changeSet.applyTo(folder, driveId.resourceId);
                    }
                    return new Status(Status.SUCCESS);
                } catch (IOException e) {
                    return new Status(Status.INTERNAL_ERROR);
                }
            }
        };
    }
}
