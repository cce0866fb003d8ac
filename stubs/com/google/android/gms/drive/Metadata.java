/*
 * listFolder makes one Metadata per .properties file in the account folder, sized by the content
 * file of the same id (0 when that is absent). Unlike Play services, starred is stored but no
 * getter reads it.
 */
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for Google Play services' Drive Metadata: what the Drive folder (see Drive) keeps about
 * one file, read from its "<id>.properties" and its content's size.
 */
public final class Metadata {
    static final String SUFFIX = ".properties";

    private final DriveId driveId;
    private final Properties properties;
    private final long fileSize;

    private Metadata(DriveId driveId, Properties properties, long fileSize) {
        this.driveId = driveId;
        this.properties = properties;
        this.fileSize = fileSize;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return properties.getProperty("title");
    }

    public String getMimeType() {
        return properties.getProperty("mimeType");
    }

    public long getFileSize() {
        return fileSize;
    }

    static File propertiesFile(File folder, String resourceId) {
        return new File(folder, resourceId + SUFFIX);
    }

    /** The stored properties of a file, empty when it has none yet. */
    static Properties loadProperties(File folder, String resourceId) throws IOException {
        Properties properties = new Properties();
        File file = propertiesFile(folder, resourceId);
        if (file.exists()) {
            InputStream in = new FileInputStream(file);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        }
        return properties;
    }

    /** Every file of the account folder. */
    static List<Metadata> listFolder(File folder) throws IOException {
        List<Metadata> list = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.endsWith(SUFFIX)) {
                    String resourceId = name.substring(0, name.length() - SUFFIX.length());
                    list.add(new Metadata(new DriveId(resourceId), loadProperties(folder, resourceId),
                            new File(folder, resourceId).length()));
                }
            }
        }
        return list;
    }
}
