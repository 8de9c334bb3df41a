/*
 * Onboarding slideshow that loads one image per name in the DEMO_SCREENS string array into a
 * ViewFlipper and moves between them on horizontal swipes. numberActiveImage tracks the shown
 * image and drives the dot indicator built by UpdateDots. The button leading to MainActivity fades
 * in after a delay on the last image and hides again when the user swipes back.
 */
package com.talrofen.saler.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.talrofen.saler.R;
import com.talrofen.saler.adapters.Connector;

public class DemoActivity extends Activity
{
	private Context			context;
	private ViewFlipper		viewFlipper;
	/**
	 * Horizontal touch positions saved on ACTION_DOWN and ACTION_UP; their difference decides the
	 * swipe.
	 */
	private float			fromPosition, toPosition;
	private Button			btnGoToApp;
	private TextView		tvSlogan;
	private LinearLayout	llDots;
	/**
	 * Index of the shown image; it starts at 0, matching the flipper's first child, and stays
	 * between 0 and demoScreens.length-1.
	 */
	private int				numberActiveImage;
	private String[]		demoScreens;
	
	private final boolean	ACTION_SHOW = true;
	private final boolean	ACTION_HIDE = false;
	/**
	 * Delay in milliseconds before the button appears on the last image.
	 */
	private final int		delayShowingButton = 700;
	private Handler			handler;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) this.requestWindowFeature(Window.FEATURE_NO_TITLE);//hide title bar
		setContentView(R.layout.activity_demo);
		context = this;
		Connector.setConnector(context);

		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		btnGoToApp = (Button) findViewById(R.id.btnGoToApp);
		handler = new Handler();
		btnGoToApp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// CLEAR_TOP drops activities above MainActivity, and finishing removes the demo
				// from the back stack.
				context.startActivity(new Intent(DemoActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				((DemoActivity) context).finish();
			}
		});

		tvSlogan = (TextView) findViewById(R.id.tvDemoSlogan);
		tvSlogan.setMovementMethod(LinkMovementMethod.getInstance());
		tvSlogan.setText(Html.fromHtml(getString(R.string.TEXT_DEMO_SLOGAN)));
		demoScreens = getResources().getStringArray(R.array.DEMO_SCREENS);
		for (String screen : demoScreens) //Adding screens
		{
			ImageView iv = new ImageView(context);
			// Each array entry names a drawable, which is looked up by name at run time.
			iv.setImageResource(getResources().getIdentifier(screen, "drawable", getPackageName()));
			viewFlipper.addView(iv);
		}

		viewFlipper.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						fromPosition = event.getX();
						break;
					case MotionEvent.ACTION_UP:
						toPosition = event.getX();
						// A move shorter than 100 px is not a swipe. For example, down at x=400
						// and up at x=250 gives 150, and since from is greater than to the next
						// image is shown.
						if (Math.abs(toPosition - fromPosition) >= 100)
						{
							if (fromPosition > toPosition && numberActiveImage < demoScreens.length-1) //вправо
							{
								numberActiveImage++;
								viewFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.next_in));
								viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.next_out));
								viewFlipper.showNext();

								//show button only in last position
								if (numberActiveImage == demoScreens.length-1)
								{
									//show button - smoothly
									handler.postDelayed(ShowButtonGoToApp, delayShowingButton);
								}
								UpdateDots();
							}
							else if (fromPosition < toPosition && numberActiveImage > 0) //влево
							{
								numberActiveImage--;

								//hide button without delaying
								handler.removeCallbacks(ShowButtonGoToApp);
								ChangeButtonStatus(btnGoToApp, ACTION_HIDE);

								viewFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.prev_in));
								viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.prev_out));
								viewFlipper.showPrevious();
								UpdateDots();
							}
						}
						break;
				}
				// Returning true consumes ACTION_DOWN, which the flipper needs in order to receive
				// the matching ACTION_UP.
				return true;
			}
		});

		llDots = (LinearLayout) findViewById(R.id.llDots); //Indicator
		UpdateDots();
	}

	protected Runnable ShowButtonGoToApp = new Runnable()
	{
		@Override
		public void run()
		{
			ChangeButtonStatus(btnGoToApp, ACTION_SHOW);
		}
	};

	/**
	 * Showing always runs; hiding runs only while the button is visible, so its exit animation
	 * doesn't replay on a button already hidden.
	 */
	protected void ChangeButtonStatus(Button btn, boolean action)
	{
		if (action)
		{
			btn.setVisibility(View.VISIBLE);
			btn.setEnabled(true);
			btn.setAnimation(AnimationUtils.loadAnimation(context, R.anim.left_to_right));
		}
		else if (action == ACTION_HIDE && btn.getVisibility() == View.VISIBLE)
		{
			btn.setVisibility(View.INVISIBLE);
			btn.setEnabled(false);
			btn.setAnimation(AnimationUtils.loadAnimation(context, R.anim.right_to_out));
		}
	}

	private void UpdateDots()
	{
		// Removes all dots and rebuilds them, one per screen, with only the active index using the
		// hover image.
		llDots.removeAllViews();

		for (int i = 0; i < demoScreens.length; i++)
		{
			ImageView iv = new ImageView(context);
			if (i == numberActiveImage)
			{
				iv.setImageResource(R.drawable.btn_indicator_hover);
			}
			else
			{
				iv.setImageResource(R.drawable.btn_indicator_normal);
			}

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Margins are given in raw pixels: 5 on each side and 15 on top.
			lp.setMargins(5, 15, 5, 0);
			iv.setLayoutParams(lp);
			llDots.addView(iv);
		}
	}
}
