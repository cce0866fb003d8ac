/*
 * MetadataResult here holds only a status, without Play services' getMetadata.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/** Stand-in for Google Play services' DriveResource: a file in the Drive folder (see Drive). */
public interface DriveResource {
    DriveId getDriveId();

    PendingResult<MetadataResult> updateMetadata(GoogleApiClient client, MetadataChangeSet changeSet);

    class MetadataResult implements Result {
        private final Status status;

        MetadataResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }
}
