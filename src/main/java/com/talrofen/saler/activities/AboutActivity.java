/*
 * Builds the about screen from string resources and the installed package version, turning the
 * logo into a close button and rendering two HTML texts with clickable links.
 */
package com.talrofen.saler.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrofen.saler.R;
import com.talrofen.saler.adapters.Connector;

/**
 * Shows the application version and the about and policy texts.
 * Tapping the logo closes the activity.
 */
public class AboutActivity extends Activity 
{
	private TextView tvTitle;
	private ImageView ivLogo;
	private TextView tvVersion;
	private TextView tvAbout;
	private TextView tvAboutPolicy;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The title bar is removed only on versions before Jelly Bean, and this request must come
		// before setContentView or the platform rejects it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.activity_about);

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(getString(R.string.TITLE_ABOUT));

		ivLogo = (ImageView) findViewById(R.id.ivLogo);
		ivLogo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AboutActivity.this.finish();
			}
		});

		tvVersion = (TextView) findViewById(R.id.tvVersion);
		String value = getString(R.string.TEXT_VERSION);
		try
		{
			// The version name is appended to the label text; if the package lookup fails, setText
			// is skipped and the view keeps its layout text.
			value += getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			tvVersion.setText(value);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		tvAbout = (TextView) findViewById(R.id.tvAbout);
		// Without LinkMovementMethod, links in the HTML would be displayed but would not respond
		// to taps.
		tvAbout.setMovementMethod(LinkMovementMethod.getInstance());
		tvAbout.setText(Html.fromHtml(getString(R.string.TEXT_ABOUT)));
		
		tvAboutPolicy = (TextView) findViewById(R.id.tvAboutPolicy);
		tvAboutPolicy.setMovementMethod(LinkMovementMethod.getInstance());
		tvAboutPolicy.setText(Html.fromHtml(getString(R.string.TEXT_ABOUT_POLICY)));

		Connector.setConnector(this);
	}
}
