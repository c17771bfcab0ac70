/*
 * Shows one picture from the "image_url" extra. Ion loads it asynchronously, showing the launcher
 * icon until the bitmap arrives.
 */
package com.lanvelor.myanmardatingsite;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.ImageView;

import com.koushikdutta.ion.Ion;

public class PhotoViewActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);

        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        // Ion downloads and decodes the image away from the main thread and sets it into imageView
        // when done.
        Ion.with(this)
                .load(getIntent().getStringExtra("image_url"))
                .withBitmap()
                .placeholder(R.drawable.ic_launcher)
                .intoImageView(imageView);
    }
}
