/*
 * Shows the details of one sale passed in as JSON, lets the user like, dislike, save, share or
 * route to it, and returns the possibly updated sale when the screen closes. onCreate decodes the
 * sale, fills every view from it and wires the buttons; like, dislike and repost actions go to the
 * server through Connector, and socialResponse replaces the sale with the server's copy, stores it
 * in the database and redraws the counts. The sale field is the state all handlers share, and
 * finish serialises whatever it holds at that moment. Photos from the sale's album fill a
 * ViewFlipper that is swiped by touch, with a row of dots marking the image in view.
 */
package com.talrofen.saler.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.talrofen.saler.R;
import com.talrofen.saler.adapters.Connector;
import com.talrofen.saler.adapters.DBAdapter;
import com.talrofen.saler.adapters.ErrorOutputBuilder;
import com.talrofen.saler.adapters.ISO8601;
import com.talrofen.saler.adapters.ListAdapterAddresses;
import com.talrofen.saler.adapters.ResourceGetter;
import com.talrofen.saler.adapters.Settings;
import com.talrofen.saler.extras.ApiExtras;
import com.talrofen.saler.loader.ImageLoader;
import com.talrofen.saler.models.ModelSale;
import com.talrofen.saler.views.DescriptionComments;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class DescriptionActivity extends Activity {
	
		// Description Windows
				
			private ScrollView scrollView;
		
			private RelativeLayout rlMain;
	
			private ImageView ivRub;
			private TextView tvNoPrice;
			private TextView tvSaleSize, tvDiscountPrice, tvBasePrice;
			private TextView tvName, tvDescription;
			private TextView tvDateStart, tvDateFinish;
			private TextView tvLikesCount, tvDislikesCount, tvReposts;
			
			private ImageView btnLike, btnDislike;
			private ImageView btnSave;
			private ImageView btnToMap;
			private ImageView btnShare;
			private ImageView btnLogo;
			private ImageView btnSettings;
			
			private ImageView ivCategory;
			private TextView tvCategoryName;
			
			private ListView lvAddresses;
			
			private Dialog dialogHelp;
			private RelativeLayout rlHelp;
			
			private Dialog dialogSettings;
			private Button btnAbout, btnCancel, btnShowHelp;
			
			private ViewFlipper vf;
			
			/**
			 * Kept in a field so the layout callback can unregister itself by reference after its
			 * first run.
			 */
			private ViewTreeObserver.OnGlobalLayoutListener listener;
			
			private ListAdapterAddresses listAdapterAddresses;
			
			private LinearLayout llDots;
			
			private Context context;
			private ResourceGetter rg;
			private ImageLoader imageLoader;
			/**
			 * Replaced as a whole by each successful social response, so handlers must read it at
			 * click time rather than cache its values.
			 */
			private ModelSale sale = null;
			
			private static final int DESCRIPTION_RESULT = 111;
			
			private Settings set;
			
			// ViewFlipper params
			private ArrayList<ImageView> images;
			private ArrayList<String> imageUrls;
			/**
			 * Index of the album image in view; it starts at 0 and stays between 0 and album
			 * length minus 1 because swipes past either end are ignored.
			 */
			private int numberActiveImage;
			private float scaledDensity;
			/**
			 * X coordinates of the last finger down and finger up on the flipper; their difference
			 * decides between a tap and a swipe.
			 */
			private float fromPosition, toPosition;
			
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				
				// Remove title bar
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
					// Window features must be requested before setContentView; on JELLY_BEAN and
					// later no title feature is requested here.
					this.requestWindowFeature(Window.FEATURE_NO_TITLE);
				}
				
				DescriptionActivity.this.setContentView(R.layout.activity_description);
				
				context = this;
				
				rg = new ResourceGetter(context);
				imageLoader = new ImageLoader(context);
				
				// The launching Intent must carry a "sale" extra holding the sale as JSON; every
				// later step reads from this decoded object.
				sale = new GsonBuilder().create().fromJson(DescriptionActivity.this.getIntent().getExtras().getString("sale"), ModelSale.class);
				set = new Settings(context);
				
				rlMain = (RelativeLayout) findViewById(R.id.rlMain);
				
				scrollView = (ScrollView) findViewById(R.id.scrollView);
		    	
		    	lvAddresses = (ListView) findViewById(R.id.lvSaleAddresses);
		    	
					listAdapterAddresses = new ListAdapterAddresses(context, sale);
					
		    	lvAddresses.setAdapter(listAdapterAddresses);
		    	
		    	ivRub = (ImageView) findViewById(R.id.ivIconRub);
		    	
		    	// Only "USD" and "EUR" swap the currency icon; any other non-empty type, an empty
		    	// one or null leaves the layout's own image.
		    	if(sale.price_type() != null && sale.price_type().equals("") == false){
		    		if(sale.price_type().equals("USD")) ivRub.setImageResource(R.drawable.usd);
		    		if(sale.price_type().equals("EUR")) ivRub.setImageResource(R.drawable.eur);
		    	}
		    	
		    	tvNoPrice = (TextView) findViewById(R.id.tvNoPrice);
				
		    	tvSaleSize = (TextView) findViewById(R.id.tvSaleSize);
					tvSaleSize.setText(String.valueOf(sale.size()) + "%");
					
				tvDiscountPrice = (TextView) findViewById(R.id.tvDiscounPrice);
					
			    	// A discount price of 0 is treated as "no price": the currency icon is hidden
			    	// and the no-price label is shown instead.
			    	if(sale.discount_price() != 0){
			    		tvDiscountPrice.setText(String.valueOf(sale.discount_price()));
			    		ivRub.setVisibility(View.VISIBLE);
			    		tvNoPrice.setVisibility(View.INVISIBLE);
			    	}else{
			    		ivRub.setVisibility(View.INVISIBLE);
			    		tvNoPrice.setVisibility(View.VISIBLE);
			    	}
			    	
				tvBasePrice = (TextView) findViewById(R.id.tvBasePrice);
					// A base price of 0 shows as empty text; the strike-through flag is ORed in so
					// the view's other paint flags are kept.
					tvBasePrice.setText((sale.base_price() != 0) ? String.valueOf(sale.base_price()) : "");
	    			tvBasePrice.setPaintFlags(tvBasePrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	    			
				tvName = (TextView) findViewById(R.id.tvSaleName);
					tvName.setText(sale.name());
				tvDescription = (TextView) findViewById(R.id.tvSaleDescription);
					tvDescription.setText(sale.description());
					
		    	tvDateStart = (TextView) findViewById(R.id.tvDateStart);
		    		tvDateStart.setText(ISO8601.toString(sale.created_at()));
		    	
		    	tvDateFinish = (TextView) findViewById(R.id.tvDateFinish);
		    		tvDateFinish.setText(ISO8601.toString(sale.expired_at()));
		    		
		    	tvLikesCount = (TextView) findViewById(R.id.tvLikesCount);
		    		tvLikesCount.setText(String.valueOf(sale.likes_count()));
		    	tvDislikesCount = (TextView) findViewById(R.id.tvDislikesCount);
		    		tvDislikesCount.setText(String.valueOf(sale.dislikes_count()));
		    	tvReposts = (TextView) findViewById(R.id.tvRepostsCount);
		    	
		    	ivCategory = (ImageView) findViewById(R.id.ivCategoryIcon);
		    	tvCategoryName = (TextView) findViewById(R.id.tvSaleCategoryName);
		    		if(sale.category_icon().equals("")){
				    		// A negative category id is made positive before lookup, so -3 and 3
				    		// both resolve to the icon and name for "3".
				    		ivCategory.setImageResource(rg.getImageDescriptionIcon(String.valueOf(((sale.category() < 0) ? (sale.category() * -1) : sale.category()))));
				    		tvCategoryName.setText(rg.getCategoryName(String.valueOf(rg.getPositionById(((sale.category() < 0) ? (sale.category() * -1) : sale.category()))), false));
		    		}else{
				    	ivCategory.setScaleType(ImageView.ScaleType.FIT_XY);
			    		// With a custom icon name the image loader fetches it and stretches it to
			    		// fill the view; the category name text is not set on this path.
			    		imageLoader.DisplayImage("http://app-host.example/uploads/sale/icon_" + sale.category_icon() + "_catalog.png", ivCategory, false);
		    		}
		    		
		    	btnLike = (ImageView) findViewById(R.id.btnLike);
		    		btnLike.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The local sale flag picks the request to send; counts and button
								// states change only when the server replies through
								// socialResponse.
								if(sale.isLikedByMe()) SetUnlike();
								else SetLike();
							}
						});
		    	btnDislike = (ImageView) findViewById(R.id.btnDislike);
		    		btnDislike.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if(sale.isDislikedByMe()) SetUndislike();
								else SetDislike();
							}
						});
		    		
		    	btnSave = (ImageView) findViewById(R.id.btnSave);
					DBAdapter dba = new DBAdapter(context);
					// The save button's first look comes from whether the database already holds
					// this sale; the adapter is closed right after the check.
					if(dba.CheckOnSaveSale(sale)){
						btnSave.setBackgroundResource(R.drawable.btn_kat3_save_selected);
					}else{
						btnSave.setBackgroundResource(R.drawable.btn_kat3_save_normal);
					}
					dba.Close();
					
					btnSave.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Re-reads the stored state on each click and writes the opposite, so
							// repeated taps toggle saved and unsaved; the background then matches
							// the new state.
							DBAdapter dba = new DBAdapter(context);
							boolean saved = dba.CheckOnSaveSale(sale);
							
							dba.SaveSale(sale, !saved);
							btnSave.setBackgroundResource((saved) ? R.drawable.btn_kat3_save_normal : R.drawable.btn_kat3_save_selected);
							
							dba.Close();
						}
					});
		    		
		    	btnToMap = (ImageView) findViewById(R.id.btnToMap);
		    		btnToMap.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Routing needs a connection; without one an info dialog is shown
								// and nothing else happens.
								if(CheckNetworkState()){
									context.startActivity(new Intent(context, WayActivity.class).putExtra("type", "sale").putExtra("data", new GsonBuilder().create().toJson(sale)));
								}else{
									ErrorOutputBuilder.Info(context, R.string.ERROR_NO_INTERNET, R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK, R.drawable.attention);
								}
							}
						});
		    		
		    	btnShare = (ImageView) findViewById(R.id.btnShare);
		    		btnShare.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Sharing(sale.sale_id(), sale.category());
							}
						});
		    		
		    	btnLogo = (ImageView) findViewById(R.id.ivLogo);
		    		btnLogo.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								finish();
							}
						});
		    	
		    	btnSettings = (ImageView) findViewById(R.id.btnSettings);
		    		btnSettings.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialogSettings.show();
							}
						});
		    	
		    	// Built once here and only shown or dismissed later; it sits at the bottom of the
		    	// screen without dimming the activity behind it.
		    	dialogSettings = new Dialog(context, R.style.DialogSettings_MainScreen);
		    	dialogSettings.setContentView(R.layout.activity_description_settings);
		    
		    	Window window = dialogSettings.getWindow();
		    	WindowManager.LayoutParams lp = window.getAttributes();
		    	lp.gravity = Gravity.BOTTOM;
		    	lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		    	
		    	window.setAttributes(lp);
		    	
		    	btnAbout = (Button) dialogSettings.findViewById(R.id.btnAbout);
		    		btnAbout.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
				    			// The dialog is dismissed before leaving so it is not still open
				    			// when the user comes back.
				    			if (dialogSettings != null && dialogSettings.isShowing()) dialogSettings.dismiss();
								startActivity(new Intent(context, AboutActivity.class));
							}
						});
		    	btnCancel = (Button) dialogSettings.findViewById(R.id.btnCancel);
		    		btnCancel.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
				    			if (dialogSettings != null && dialogSettings.isShowing()) dialogSettings.dismiss();
							}
						});
		    	
		    	btnShowHelp = (Button) dialogSettings.findViewById(R.id.btnShowHelp);
		    		btnShowHelp.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
				    			if (dialogSettings != null && dialogSettings.isShowing()) dialogSettings.dismiss();
								ShowHelp();
							}
						});
					
					UpdateSocialParams();
					
					// Show Help Window once
					if(!set.Get("HELP_DESCRIPTION", false)){
						// The flag is stored before the help is shown, so the help appears on the
						// first visit only, even if it is closed at once.
						set.Set("HELP_DESCRIPTION", true);
						ShowHelp();
					}
		    	
		    	// Comments
			    	listener = new ViewTreeObserver.OnGlobalLayoutListener(){
							@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
							@Override
							public void onGlobalLayout() {
								// Runs after layout so rlMain reports its real height to the
								// comments view; the listener then removes itself, so the comments
								// view is built only once.
								new DescriptionComments(context, (RelativeLayout) findViewById(R.id.rlDescriptionComments), sale, rlMain.getHeight());
								
								if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
									rlMain.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
								}else{
									rlMain.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
								}
							}
						};
						// Registration only; the callback fires on the next global layout pass.
						rlMain.getViewTreeObserver().addOnGlobalLayoutListener(listener);
		    		
			     // ViewFlipper and photos
			    	if(sale.photo() != null && sale.photo().equals("") == false){
			    		
				    	// Each album entry becomes one ImageView in the flipper, with its URL kept
				    	// at the same index for the tap-to-open case.
				    	images = new ArrayList<ImageView>();
				    	imageUrls = new ArrayList<String>();
				    	
				    	llDots = (LinearLayout) findViewById(R.id.llDots);
				    	vf = (ViewFlipper) findViewById(R.id.vfSalePhoto);
				    	
				    	scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
				    	
				    	for(String imageUrl : sale.album()){
				  			ImageView iv = new ImageView(context);

				  			images.add(iv);
				  			vf.addView(iv);
				  			// The view is added first so the flipper assigns it layout params that
				  			// can then be changed; the height is 200 scaled pixels, for example
				  			// 400 px when scaledDensity is 2.0.
				  			ViewGroup.LayoutParams lpNew = iv.getLayoutParams();
					    	lpNew.height = (int) (200 * scaledDensity);
					    	lpNew.width = ViewGroup.LayoutParams.MATCH_PARENT;
					    	iv.setLayoutParams(lpNew);
					    	iv.setScaleType(ScaleType.CENTER_CROP);
				  			imageLoader.DisplayImage(imageUrl, iv, false);
		    				imageUrls.add(imageUrl);
				  		}
				    	
				    	// Events
				    	vf.setOnTouchListener(new View.OnTouchListener() {
				    		@SuppressLint("ClickableViewAccessibility")
								@Override
								public boolean onTouch(View view, MotionEvent event) {
									// Only finger down and finger up are handled; movement in
									// between is ignored and the swipe is judged from the two end
									// points alone.
									switch (event.getAction()) {
									  case MotionEvent.ACTION_DOWN: {
									  	fromPosition = event.getX();
									  	break;
									  }
									  case MotionEvent.ACTION_UP:
									  	toPosition = event.getX();
									  	
									  	// Under 100 px of travel counts as a tap and opens the
									  	// current image: down at x=300, up at x=340 gives 40 and
									  	// opens it, while down at 400, up at 250 gives 150 and
									  	// swipes.
									  	if(Math.abs(toPosition - fromPosition) < 100){
									  		DescriptionActivity.this.startActivity(new Intent(DescriptionActivity.this, ImageActivity.class).putExtra("TYPE", "URL").putExtra("DATA", imageUrls.get(numberActiveImage)));
									  	} else {
									  		if (fromPosition > toPosition) {
									  			// A swipe to the left moves forward only if this is
									  			// not the last image; at the end the gesture does
									  			// nothing.
									  			if(numberActiveImage < (sale.album().length - 1)){
										  			numberActiveImage++;
										  			vf.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.next_in));
										  			vf.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.next_out));
										  			vf.showNext();
										  			UpdateDots();
									  			}
									  		}else if(fromPosition < toPosition) { 
									  			if(numberActiveImage > 0){
										  			numberActiveImage--;
										  			vf.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.prev_in));
										  			vf.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.prev_out));
										  			vf.showPrevious();
										  			UpdateDots();
									  			}
									  		}
									  	}
									  	break;
									  default: break;
									}
									
									// Consuming every event keeps the finger-up event coming to
									// this listener after the finger-down.
									return true;
								}
							});
					    	
					    	
					    	// Set dots
					    	UpdateDots();
			    	}else{
				    	// Without photos the flipper shows a single placeholder image and gets no
				    	// touch handler or dots.
				    	vf =(ViewFlipper) findViewById(R.id.vfSalePhoto);
				    	ImageView iv = new ImageView(context);
				    	
				    	iv.setImageResource(R.drawable.no_photo);
				    	vf.addView(iv);
			    	}
		}
		
		/**
		 * Sizes the list to the sum of its rows so it shows every row at full height; returns
		 * false and changes nothing when no adapter is set.
		 */
		public boolean setListViewHeightBasedOnItems(ListView listView) {
			ListAdapter listAdapter = listView.getAdapter();

			if (listAdapter != null) {
				int numberOfItems = listAdapter.getCount();
				// Get total height of all items.
				int totalItemsHeight = 0;
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				int screenWidth = displaymetrics.widthPixels;
				
				for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
					// Each row is built and measured off screen with the screen width as its upper
					// bound and no height limit, giving its natural height.
					View item = listAdapter.getView(itemPos, null, listView);
				  	item.measure(MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				  	totalItemsHeight += item.getMeasuredHeight();
				}
				// Get total height of all item dividers.
				int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);
				
				// Set list height.
				ViewGroup.LayoutParams params = listView.getLayoutParams();
				// For example 3 rows of 60 px with a 2 px divider give 180 + 2 * 2 = 184 px.
				params.height = totalItemsHeight + totalDividersHeight;
				listView.setLayoutParams(params);
				listView.requestLayout();
				
				return true;
			}else{
				return false;
      }
		}
		
		public void scrollToBottom(final ScrollView scrollview) 
		{
			// Scrolls smoothly to offset 0,0, the top of the content.
			scrollview.smoothScrollTo(0, 0);
		}
		
		@Override
		public void onResume() {
			super.onResume();
			// On each return the address list is resized, the scroll position reset and the
			// Connector given this activity's context.
			setListViewHeightBasedOnItems(lvAddresses);
			
			scrollToBottom(scrollView);
			
			Connector.setConnector(context);
		}
		
		@Override
	  public void onPause() {
	    super.onPause();
	  }
		
		@Override
	  public void finish() {
	    Intent intent = new Intent();
	    // The result carries the latest sale, including any counts refreshed by server responses,
	    // under result code 111. It is set before finishing, which is when the result is taken.
	    intent.putExtra("sale", new GsonBuilder().create().toJson(sale));
	    setResult(DESCRIPTION_RESULT, intent);
	    super.finish();
	  }
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
		}
		
		// Social Buttons Actions
			private void Sharing(String saleId, int category){
				// Save Repost
				SetRepost();
				
				// The repost mark is sent before the chooser opens, so it is recorded whether or
				// not the user finishes sharing; the text is the API base string followed by
				// sale/sharing/<id>?cat=<category>, for example id 42 and category 7 give
				// sale/sharing/42?cat=7 after the base.
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("%ssale/sharing/%s?cat=%d", getString(R.string.API), saleId, category));
				startActivity(Intent.createChooser(sendIntent, getString(R.string.BTN_SHARE)));
			}
			
			private void SetRepost(){
				// All five mark requests share socialResponse, which handles each reply the same
				// way.
				Connector.SaleMark(sale.sale_id(), "repost", socialResponse);
			}
			
			private void SetLike(){		
				Connector.SaleMark(sale.sale_id(), "like", socialResponse);
			}
			
			private void SetUnlike(){		
				Connector.SaleMark(sale.sale_id(), "unlike", socialResponse);
			}
			
			private void SetDislike(){		
				Connector.SaleMark(sale.sale_id(), "dislike", socialResponse);
			}
			
			private void SetUndislike(){		
				Connector.SaleMark(sale.sale_id(), "undislike", socialResponse);
			}
	
		// Handler of sale mark responses
			private final JsonHttpResponseHandler socialResponse = new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					// Only statuses equal to ApiExtras.CREATED or ApiExtras.OK are used; other
					// replies leave the sale, database and screen unchanged.
					if(statusCode == ApiExtras.CREATED || statusCode == ApiExtras.OK){
						// The server's JSON replaces the whole sale, so counts and the liked and
						// disliked flags come from the server, then it is written to the database
						// as a one-item list.
						sale = new GsonBuilder().create().fromJson(response.toString(), ModelSale.class);
						
						DBAdapter dba = new DBAdapter(context);
						ArrayList<ModelSale> sales = new ArrayList<ModelSale>();
						sales.add(sale);
						dba.UpdateSales(sales);
						dba.Close();
						
						UpdateSocialParams();
					}
				}
			};
			
		/**
		 * Draws counts and the like and dislike button states from the current sale; called once
		 * in onCreate and after each successful server reply.
		 */
		private void UpdateSocialParams(){
			tvLikesCount.setText(String.valueOf(sale.likes_count()));
			tvDislikesCount.setText(String.valueOf(sale.dislikes_count()));
			tvReposts.setText(String.valueOf(sale.repost_count()));
			
			if(sale.isLikedByMe()){
				btnLike.setBackgroundResource(R.drawable.btn_kat3_like_selected);
				tvLikesCount.setTextColor(this.getResources().getColor(R.color.WHITE));
			}else{
				btnLike.setBackgroundResource(R.drawable.btn_kat3_like_normal);
				tvLikesCount.setTextColor(this.getResources().getColor(R.color.MAIN));
			}
			
			if(sale.isDislikedByMe()){
				btnDislike.setBackgroundResource(R.drawable.btn_kat3_dizlike_selected);
				tvDislikesCount.setTextColor(this.getResources().getColor(R.color.WHITE));
			}else{
				btnDislike.setBackgroundResource(R.drawable.btn_kat3_dizlike_normal);
				tvDislikesCount.setTextColor(this.getResources().getColor(R.color.MAIN));
			}
		}
		
		// Show Help Window
			private void ShowHelp(){
				// The help dialog is built on first use and reused afterwards; tapping anywhere on
				// its layout closes it.
				if(dialogHelp == null){
					dialogHelp = new Dialog(context, R.style.DialogHelp);
					// The no-title feature must be requested before setContentView on the dialog.
					dialogHelp.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
					dialogHelp.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
					dialogHelp.setContentView(R.layout.activity_description_help);
					
					rlHelp = (RelativeLayout) dialogHelp.findViewById(R.id.rlHelpDescription);
					rlHelp.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialogHelp.dismiss();
						}
					});
				}
				
				dialogHelp.show();
			}
		
		// Check Internet Connection
			protected boolean CheckNetworkState() {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				
				// True only when an active network exists and reports itself connected.
				return (netInfo != null && netInfo.isConnected());
			}
			
		// Update ViewFlipper Dots
			private void UpdateDots(){
				// The dot row is rebuilt from scratch on each call, one dot per album entry, with
				// the dot at numberActiveImage highlighted.
				llDots.removeAllViews();
				
				for(int i = 0; i < sale.album().length; i++){
		  		ImageView iv = new ImageView(context);
		  		
		  		if(i == numberActiveImage){
		  			iv.setImageResource(R.drawable.btn_indicator_hover);
		  		}else{
		  			iv.setImageResource(R.drawable.btn_indicator_normal);
		  		}
		  		
		  		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		  		
		  		// For example a scaledDensity of 1.5 gives 7.5, cut to 7 px on every side.
		  		int margin = (int) (5 * scaledDensity);
	  			lp.setMargins(margin, margin, margin, margin);
	  			iv.setLayoutParams(lp);
		  			
		  		llDots.addView(iv);
		  	}
				
			}
}
