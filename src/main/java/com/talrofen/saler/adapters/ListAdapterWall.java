/*
 * Binds a list of sales to wall rows, each with a swipeable photo album, prices, a category badge
 * and like, dislike, save, share and map buttons. getView inflates template_wall only for new rows
 * and caches its views in a ViewHolder kept as the row's tag, then rebinds every field and
 * listener for the current position. Like, dislike and repost clicks go through Connector.SaleMark
 * with one per-row response handler that replaces the sale in the list with the server's copy and
 * repaints the counters. Save state is checked and toggled through DBAdapter, and rows near the
 * end of the list ask OnLastItemListener for more sales.
 */
package com.talrofen.saler.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.talrofen.saler.R;
import com.talrofen.saler.activities.DescriptionActivity;
import com.talrofen.saler.activities.ImageActivity;
import com.talrofen.saler.activities.WayActivity;
import com.talrofen.saler.extras.ApiExtras;
import com.talrofen.saler.listeners.OnLastItemListener;
import com.talrofen.saler.loader.ImageLoader;
import com.talrofen.saler.models.ModelSale;
import com.talrofen.saler.models.ValueMeassure;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class ListAdapterWall extends ArrayAdapter<ModelSale> {
	private Context context;
	private ResourceGetter rg;
	/**
	 * Same list handed to the ArrayAdapter superclass, so values.set in the response handler
	 * changes the adapter's data in place.
	 */
	private ArrayList<ModelSale> values;
	private OnLastItemListener listener;
	
	private ImageLoader iLoader;
	/**
	 * Scale factor that turns the fixed photo height and dot margins into pixels.
	 */
	private float scaledDensity;

	public ListAdapterWall(Context context,
			OnLastItemListener listener,
			ArrayList<ModelSale> values)
	{
		super(context, R.layout.template_catalog, values);
		this.context = context;
		this.values = values;
		this.listener = listener;
		iLoader = new ImageLoader(context);
		rg = new ResourceGetter(context);
		scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
	}

	/**
	 * Per-row cache of views plus swipe state: fromPosition and toPosition hold the X of
	 * touch-down and touch-up, numberActiveImage the index shown in the flipper, imageUrls the
	 * album URLs in flipper order, and sale_id the sale the row currently shows.
	 */
	static class ViewHolder{
		float fromPosition, toPosition;
		ViewFlipper vf;
		LinearLayout llDots;
		int numberActiveImage;
		ArrayList<ImageView> images;
		ArrayList<String> imageUrls;

		String sale_id;

		ImageView btnLike,
				btnDislike,
				btnToMap,
				btnShare,
				ivCategory,
				ivIconRub,
				btnSave;

		TextView tvSaleCategoryName,
				tvSaleBase,
				tvSaleDiscount,
				tvSaleName,
				tvSaleSize,
				tvLikesCount,
				tvDislikesCount,
				tvShareCount,
				tvNoPrice,
				tvAddAgoNumber,
				tvAddAgoWord;
	}
	@Override
	public View getView(final int position, View rowView, ViewGroup parent)
	{
		final ViewHolder holder;
		// Inflating and finding views happens only for a new row; a recycled row reuses the holder
		// stored in its tag.
		if(rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.template_wall, parent, false);

			holder = new ViewHolder();
			holder.llDots = (LinearLayout)rowView.findViewById(R.id.llDots);

			holder.vf = (ViewFlipper)rowView.findViewById(R.id.vfSalePhoto);

			holder.btnLike = (ImageView)rowView.findViewById(R.id.btnLike);
			holder.btnDislike = (ImageView)rowView.findViewById(R.id.btnDislike);
			holder.btnToMap = (ImageView)rowView.findViewById(R.id.btnToMap);
			holder.btnShare = (ImageView)rowView.findViewById(R.id.btnShare);
			holder.ivCategory = (ImageView)rowView.findViewById(R.id.ivCategoryIcon);
			holder.ivIconRub = (ImageView)rowView.findViewById(R.id.ivIconRub);
			holder.btnSave = (ImageView)rowView.findViewById(R.id.btnSave);

			holder.tvSaleCategoryName = (TextView)rowView.findViewById(R.id.tvSaleCategoryName);
			holder.tvSaleBase = (TextView)rowView.findViewById(R.id.tvBasePrice);
			holder.tvSaleDiscount = (TextView)rowView.findViewById(R.id.tvDiscounPrice);
			holder.tvSaleName = (TextView)rowView.findViewById(R.id.tvSaleName);
			holder.tvSaleSize = (TextView)rowView.findViewById(R.id.tvSaleSize);
			holder.tvLikesCount = (TextView)rowView.findViewById(R.id.tvLikesCount);
			holder.tvDislikesCount = (TextView)rowView.findViewById(R.id.tvDislikesCount);
			holder.tvShareCount = (TextView)rowView.findViewById(R.id.tvRepostsCount);
			holder.tvNoPrice = (TextView)rowView.findViewById(R.id.tvNoPrice);
			holder.tvAddAgoNumber = (TextView)rowView.findViewById(R.id.tvAddAgoNumber);
			holder.tvAddAgoWord = (TextView)rowView.findViewById(R.id.tvAddAgoWord);

			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		// A recycled row still holds the previous sale's photos and dots, so both are emptied
		// before rebinding.
		holder.vf.removeAllViews();
		holder.llDots.removeAllViews();


		// A non-empty photo decides whether an album is built, but the images themselves come from
		// album(), one ImageView per entry.
		if(values.get(position).photo() != null &&
				!values.get(position).photo().equals("")) {
			holder.images = new ArrayList<ImageView>();
			holder.imageUrls = new ArrayList<String>();
			// the rebuilt flipper starts on its first image
			holder.numberActiveImage = 0;
			for (String imageUrl : values.get(position).album()) {
				ImageView iv = new ImageView(context);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.images.add(iv);
				holder.vf.addView(iv);
				ViewGroup.LayoutParams lpNew = iv.getLayoutParams();
				// With scaledDensity 2.0 each photo is 400 px tall.
				lpNew.height = (int) (200 * scaledDensity);
				lpNew.width = ViewGroup.LayoutParams.MATCH_PARENT;
				iv.setLayoutParams(lpNew);
				iLoader.DisplayImage(imageUrl, iv, false);
				holder.imageUrls.add(imageUrl);
			}
			final ViewHolder holderRef = holder;
			// a tap opens the current image, a horizontal swipe flips through the album
			holder.vf.setOnTouchListener(new View.OnTouchListener() {

				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							holderRef.fromPosition = event.getX();
							break;
						case MotionEvent.ACTION_UP:
							holderRef.toPosition = event.getX();
							// A horizontal move under 100 px counts as a tap and opens
							// ImageActivity on the image on screen. Example: down at x=300, up at
							// x=120 gives 180, and since 300 > 120 it is a left swipe that shows
							// the next image.
							if (Math.abs(holderRef.toPosition - holderRef.fromPosition) < 100) {
								context.startActivity(new Intent(context, ImageActivity.class)
										.putExtra("TYPE", "URL")
										.putExtra("DATA", holderRef.imageUrls.get(holderRef.numberActiveImage)));
							} else
							if (holderRef.fromPosition > holderRef.toPosition) {
								// The album does not wrap: a left swipe on the last image or a
								// right swipe on the first does nothing, which keeps
								// numberActiveImage inside imageUrls.
								if (holderRef.numberActiveImage < values.get(position).album().length - 1) {
									holderRef.numberActiveImage++;
									holderRef.vf.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.next_in));
									holderRef.vf.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.next_out));
									holderRef.vf.showNext();
									UpdateDots(holderRef.llDots, values.get(position).album().length, holderRef.numberActiveImage);
								}
							} else
							if (holderRef.fromPosition < holderRef.toPosition) {
								if (holderRef.numberActiveImage > 0) {
									holderRef.numberActiveImage--;
									holderRef.vf.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.prev_in));
									holderRef.vf.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.prev_out));
									holderRef.vf.showPrevious();
									UpdateDots(holderRef.llDots, values.get(position).album().length, holderRef.numberActiveImage);
								}
							}
							break;

						default:
							break;
					}
					// Consuming every event, ACTION_DOWN included, is what lets the matching
					// ACTION_UP reach this listener.
					return true;
				}
			});
			// Draws the indicator with the first dot highlighted, matching numberActiveImage 0.
			UpdateDots(holder.llDots, values.get(position).album().length, holder.numberActiveImage);
		} else {
			// Without photos the row shows a placeholder, and the touch listener left by a
			// previous sale is removed so taps and swipes do nothing.
			ImageView iv = new ImageView(context);
			iv.setImageResource(R.drawable.no_photo);
			holder.vf.addView(iv);
			holder.vf.setOnTouchListener(null);
		}

		// A discount price of 0 means no price: only tvNoPrice is shown. Otherwise both prices and
		// the currency icon are shown, with the base price struck through.
		if(values.get(position).discount_price()== 0){
			holder.tvNoPrice.setVisibility(View.VISIBLE);
			holder.tvSaleBase.setVisibility(View.INVISIBLE);
			holder.tvSaleDiscount.setVisibility(View.INVISIBLE);
			holder.ivIconRub.setVisibility(View.INVISIBLE);
		} else {
			holder.tvNoPrice.setVisibility(View.INVISIBLE);
			holder.tvSaleBase.setVisibility(View.VISIBLE);
			holder.tvSaleDiscount.setVisibility(View.VISIBLE);
			holder.ivIconRub.setVisibility(View.VISIBLE);
			holder.tvSaleDiscount.setText(String.valueOf(values.get(position).discount_price()));
			holder.tvSaleBase.setText(String.valueOf(values.get(position).base_price()));
			holder.tvSaleBase.setPaintFlags(holder.tvSaleBase.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}

		// The currency icon is picked by code; any other code leaves the image as it was.
		if (values.get(position).price_type() != null && !values.get(position).price_type().equals("")){
			if(values.get(position).price_type().equals("USD"))
				holder.ivIconRub.setImageResource(R.drawable.usd);
			if(values.get(position).price_type().equals("EUR"))
				holder.ivIconRub.setImageResource(R.drawable.eur);
			if(values.get(position).price_type().equals("RUB"))
				holder.ivIconRub.setImageResource(R.drawable.rub);
		}

		holder.tvSaleSize.setText(String.valueOf(values.get(position).size()) + "%");
		holder.tvLikesCount.setText(String.valueOf(values.get(position).likes_count()));
		holder.tvDislikesCount.setText(String.valueOf(values.get(position).dislikes_count()));
		holder.tvShareCount.setText(String.valueOf(values.get(position).repost_count()));

		holder.tvSaleName.setText(values.get(position).name());


		ValueMeassure timeAgo = values.get(position).GetCreatedTimeAgo(context);
		holder.tvAddAgoNumber.setText(timeAgo.valueString());
		holder.tvAddAgoWord.setText(timeAgo.meassure());

		// With no icon name the badge comes from a local drawable and the name from ResourceGetter
		// (id to position to short name). A negative category uses its absolute value, so category
		// -7 gives "btn_kat_k7_normal".
		if(values.get(position).category_icon().equals(""))
		{
			iLoader.ClearImage(holder.ivCategory);
			holder.ivCategory.setImageResource(
					context.getResources().getIdentifier("btn_kat_k"
									+ (values.get(position).category() < 0 ?
									values.get(position).category() * (-1)
									: values.get(position).category())
									+ "_normal",
							"drawable", context.getPackageName()));
			holder.ivCategory.setScaleType(ImageView.ScaleType.CENTER);
			holder.tvSaleCategoryName.setText(rg.getCategoryName(
					rg.getPositionById((values.get(position).category() < 0 ?
									values.get(position).category()*(-1) :
									values.get(position).category())),
					false));
		} else {
			// Otherwise the icon is loaded by URL built from category_icon, and the category name
			// is left blank.
			holder.ivCategory.setScaleType(ImageView.ScaleType.FIT_XY);
			holder.tvSaleCategoryName.setText("");
			iLoader.DisplayImage(
					"http://discounts.example/uploads/sale/icon_"
							+ values.get(position).category_icon()
							+ "_catalog.png",
					holder.ivCategory,
					false
			);
		}

		final ViewHolder holderRef = holder;
		// Recorded so the asynchronous response can tell whether this row still shows the same
		// sale.
		holder.sale_id = values.get(position).sale_id();

		final JsonHttpResponseHandler socialResponse = new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response){
				// Only OK or CREATED responses are used. The body is parsed as a full ModelSale
				// and stored at this position even when the row has moved on, so the next bind of
				// that position shows the server's state.
				if(statusCode == ApiExtras.OK || statusCode == ApiExtras.CREATED) {
					GsonBuilder gsonb = new GsonBuilder();
					ModelSale sale = gsonb.create().fromJson(response.toString(), ModelSale.class);
					values.set(position, sale);
					// A row recycled for another sale meanwhile keeps that sale's views.
					if(!sale.sale_id().equals(holderRef.sale_id))
						return;
					holderRef.tvLikesCount.setText(String.valueOf(sale.likes_count()));
					holderRef.tvDislikesCount.setText(String.valueOf(sale.dislikes_count()));
					holderRef.tvShareCount.setText(String.valueOf(sale.repost_count()));

					if(sale.isLikedByMe()){
						holderRef.btnLike.setBackgroundResource(R.drawable.btn_kat3_like_selected);
						holderRef.tvLikesCount.setTextColor(context.getResources().getColor(R.color.WHITE));
					} else {
						holderRef.btnLike.setBackgroundResource(R.drawable.btn_kat3_like_normal);
						holderRef.tvLikesCount.setTextColor(context.getResources().getColor(R.color.MAIN));
					}

					if(sale.isDislikedByMe()){
						holderRef.btnDislike.setBackgroundResource(R.drawable.btn_kat3_dizlike_selected);
						holderRef.tvDislikesCount.setTextColor(context.getResources().getColor(R.color.WHITE));
					} else {
						holderRef.btnDislike.setBackgroundResource(R.drawable.btn_kat3_dizlike_normal);
						holderRef.tvDislikesCount.setTextColor(context.getResources().getColor(R.color.MAIN));
					}
				}
			}
		};

		holder.btnLike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Whether to send like or unlike follows the liked flag held in the list, which
				// the response handler refreshes after each call.
				if(values.get(position).isLikedByMe()){
					Connector.SaleMark(values.get(position).sale_id(),
							"unlike", socialResponse);
				} else {
					Connector.SaleMark(values.get(position).sale_id(),
							"like", socialResponse);
				}
			}
		});

		holder.btnDislike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(values.get(position).isDislikedByMe()){
					Connector.SaleMark(values.get(position).sale_id(),
							"undislike", socialResponse);
				} else {
					Connector.SaleMark(values.get(position).sale_id(),
							"dislike", socialResponse);
				}
			}
		});

		// Save state is read once per bind, with a DBAdapter opened and closed around the check.
		DBAdapter dba = new DBAdapter(context);
		if(dba.CheckOnSaveSale(values.get(position)))
		{
			holder.btnSave.setBackgroundResource(R.drawable.btn_kat3_save_selected);
		}
		else{
			holder.btnSave.setBackgroundResource(R.drawable.btn_kat3_save_normal);
		}
		dba.Close();

		holder.btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DBAdapter dba = new DBAdapter(context);
				// Toggles the stored state and sets the button to the new state: saved becomes
				// unsaved and the reverse.
				boolean saved = dba.CheckOnSaveSale(values.get(position));
				dba.SaveSale(values.get(position), !saved);
				holderRef.btnSave.setBackgroundResource(saved ? R.drawable.btn_kat3_save_normal :
						R.drawable.btn_kat3_save_selected);
				dba.Close();
			}
		});

		holder.btnToMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		holder.btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The repost is sent and the share chooser opened together; sharing does not wait
				// for the server's answer.
				Connector.SaleMark(values.get(position).sale_id(),
						"repost", socialResponse);

				Sharing(values.get(position).sale_id(), values.get(position).category());
			}
		});


		// Initial like and dislike look, using the same drawables and colors as the response
		// handler.
		if(values.get(position).isLikedByMe()){
			holder.btnLike.setBackgroundResource(R.drawable.btn_kat3_like_selected);
			holder.tvLikesCount.setTextColor(context.getResources().getColor(R.color.WHITE));
		} else {
			holder.btnLike.setBackgroundResource(R.drawable.btn_kat3_like_normal);
			holder.tvLikesCount.setTextColor(context.getResources().getColor(R.color.MAIN));
		}

		if(values.get(position).isDislikedByMe()){
			holder.btnDislike.setBackgroundResource(R.drawable.btn_kat3_dizlike_selected);
			holder.tvDislikesCount.setTextColor(context.getResources().getColor(R.color.WHITE));
		} else {
			holder.btnDislike.setBackgroundResource(R.drawable.btn_kat3_dizlike_normal);
			holder.tvDislikesCount.setTextColor(context.getResources().getColor(R.color.MAIN));
		}

		// Name, discount size, both prices and the category icon all open the same description
		// screen.
		holder.tvSaleName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowDescription(values.get(position));
			}
		});

		holder.tvSaleSize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowDescription(values.get(position));
			}
		});

		holder.tvSaleBase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowDescription(values.get(position));
			}
		});

		holder.tvSaleDiscount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowDescription(values.get(position));
			}
		});

		holder.ivCategory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowDescription(values.get(position));
			}
		});

		// This listener replaces the one set above for btnToMap.
		holder.btnToMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The route screen opens only with a connected network and gets the sale as JSON;
				// otherwise an info dialog is shown.
				if(CheckNetworkState()){
					context.startActivity(new Intent(context,
							WayActivity.class)
							.putExtra("type", "sale")
							.putExtra("data", new GsonBuilder().create().toJson(values.get(position))));
				} else ErrorOutputBuilder.Info(context,
						R.string.ERROR_NO_INTERNET,
						R.string.ERROR_TITLE_CAREFULL,
						R.string.BTN_OK,
						R.drawable.attention);
			}
		});

		// ask for the next page when this row is 25 items from the end
		if((values.size() - position) == 25)
			listener.onLastItemListener(position + 25);

		return rowView;
	}

	/**
	 * Shares a text link built from the API string resource. Example: id "42", category 3 gives
	 * the API string followed by "sale/sharing/42?cat=3".
	 */
	private void Sharing(String id, int category){
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, String.format("%ssale/sharing/%s?cat=%d",
				context.getString(R.string.API), id, category));
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.BTN_SHARE)));

	}

	/**
	 * The sale is passed as JSON under the "sale" extra.
	 */
	private void ShowDescription(ModelSale sale) {
		context.startActivity(new Intent(context,
				DescriptionActivity.class)
				.putExtra("sale", new GsonBuilder()
						.create()
						.toJson(sale)));
	}

	/**
	 * True only when an active network exists and is connected.
	 */
	protected boolean CheckNetworkState(){
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connManager.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnected());
	}
	/**
	 * Rebuilds the indicator with count dots and activeNumber highlighted, each dot with a 5-unit
	 * margin. Example: count 3, activeNumber 1 highlights the middle dot. A count of 0 collapses
	 * the strip to height 0.
	 */
	private void UpdateDots(LinearLayout llDots, int count, int activeNumber){
		llDots.removeAllViews();
		ViewGroup.LayoutParams lpDots = llDots.getLayoutParams();
		if(count == 0){
			lpDots.height = 0;
		} else {
			lpDots.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			for(int i = 0; i < count; i++){
				ImageView iv = new ImageView(context);
				if(i == activeNumber) {
					iv.setImageResource(R.drawable.btn_indicator_hover);
				} else {
					iv.setImageResource(R.drawable.btn_indicator_normal);
				}
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.setMargins(
						(int)(5.0f * scaledDensity),
						(int)(5.0f * scaledDensity),
						(int)(5.0f * scaledDensity),
						(int)(5.0f * scaledDensity));
				iv.setLayoutParams(lp);
				llDots.addView(iv);
			}
		}

		llDots.setLayoutParams(lpDots);
	}

}
