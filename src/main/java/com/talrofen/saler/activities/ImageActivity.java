/*
 * Shows one image from the intent across the whole screen, loaded through ImageLoader without
 * avatar cropping, and closes on any tap on the image.
 */
package com.talrofen.saler.activities;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.talrofen.saler.R;
import com.talrofen.saler.loader.ImageLoader;

/**
 * Shows one picture full screen, given as extras TYPE "URL" and DATA; a tap closes it.
 */
public class ImageActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Before Jelly Bean the title bar is dropped here, and requestWindowFeature has to run
		// before setContentView or Android throws.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.activity_image);

		ImageView img = (ImageView) findViewById(R.id.img);
		if ("URL".equals(getIntent().getStringExtra("TYPE")))
			new ImageLoader(this).DisplayImage(getIntent().getStringExtra("DATA"), img, false);
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
