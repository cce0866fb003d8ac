/*
 * onCreate keeps files and titles in the same order, so a tapped position finds its Metadata. An
 * unreadable folder closes the picker, which still answers RESULT_CANCELED, and subfolders are
 * never shown.
 */
package com.google.android.gms.drive;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Google Play services' Drive open-file picker: lists the files of the account folder
 * (see Drive) whose mime type was asked for, by title; a tap answers RESULT_OK with the file's
 * DriveId under OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID, back answers RESULT_CANCELED.
 * Started through OpenFileActivityBuilder.build.
 */
public class DrivePickerActivity extends ListActivity {
    static final String EXTRA_FOLDER = "com.google.android.gms.drive.FOLDER";
    static final String EXTRA_MIME_TYPES = "com.google.android.gms.drive.MIME_TYPES";

    private final List<Metadata> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Drive");
        setResult(RESULT_CANCELED);
        String[] mimeTypes = getIntent().getStringArrayExtra(EXTRA_MIME_TYPES);
        List<String> titles = new ArrayList<>();
        try {
            for (Metadata metadata : Metadata.listFolder(new File(getIntent().getStringExtra(EXTRA_FOLDER)))) {
                if (mimeTypes == null || Arrays.asList(mimeTypes).contains(metadata.getMimeType())) {
                    files.add(metadata);
                    titles.add(metadata.getTitle());
                }
            }
        } catch (IOException e) {
            finish();
            return;
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID,
                files.get(position).getDriveId()));
        finish();
    }
}
