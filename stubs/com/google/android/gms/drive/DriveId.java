/*
 * Only a resource id, parcelled as one string. Unlike Play services, there is no equals, so two
 * ids of one file are unequal.
 */
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Google Play services' DriveId: the resource id of a file in the Drive folder
 * (see Drive). A Parcelable, and a plain object that Gson writes and reads back as JSON.
 */
public final class DriveId implements Parcelable {
    final String resourceId;

    DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resourceId);
    }

    public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel source) {
            return new DriveId(source.readString());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };

    @Override
    public String toString() {
        return "DriveId:" + resourceId;
    }
}
