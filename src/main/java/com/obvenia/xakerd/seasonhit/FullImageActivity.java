/*
 * Shows a serial's cover full screen. The address is built from the idSerial extra the caller
 * passes, and Picasso loads the image asynchronously into the layout's only ImageView.
 */
package com.obvenia.xakerd.seasonhit;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * The cover of the serial "idSerial", full screen.
 */
public class FullImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_image);
        Picasso.with(this).load("http://cdn.seasonvar.ru/oblojka/" + getIntent().getStringExtra("idSerial") + ".jpg")
                .into((ImageView) findViewById(R.id.full_image));
    }
}
