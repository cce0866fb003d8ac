/*
 * applyTo loads the stored properties, sets only the non-null values and stores them all again, so
 * earlier keys survive. Play services' change set has many more fields than title, mime type and
 * starred.
 */
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Stand-in for Google Play services' MetadataChangeSet: the metadata a create, commit or update
 * sets; what it leaves unset stays as it was.
 */
public final class MetadataChangeSet {
    private final String title;
    private final String mimeType;
    private final Boolean starred;

    private MetadataChangeSet(Builder builder) {
        title = builder.title;
        mimeType = builder.mimeType;
        starred = builder.starred;
    }

    /** Writes the set values into the file's "<id>.properties" in the account folder. */
    void applyTo(File folder, String resourceId) throws IOException {
        Properties properties = Metadata.loadProperties(folder, resourceId);
        if (title != null) {
            properties.setProperty("title", title);
        }
        if (mimeType != null) {
            properties.setProperty("mimeType", mimeType);
        }
        if (starred != null) {
            properties.setProperty("starred", starred.toString());
        }
        OutputStream out = new FileOutputStream(Metadata.propertiesFile(folder, resourceId));
        try {
            properties.store(out, null);
        } finally {
            out.close();
        }
    }

    public static class Builder {
        private String title;
        private String mimeType;
        private Boolean starred;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setStarred(boolean starred) {
            this.starred = starred;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(this);
        }
    }
}
