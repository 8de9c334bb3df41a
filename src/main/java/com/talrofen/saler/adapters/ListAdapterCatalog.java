/*
 * Binds ModelSale rows to catalog cards: counters, discount size, category icon, a brand icon
 * fetched through ImageLoader, and how long ago the sale was created. When a positive-category row
 * is bound with 25 items still below it, the adapter asks OnLastItemListener for more. Tapping a
 * card opens DescriptionActivity for a result through the hosting CatalogActivity. The map button
 * opens WayActivity when a network connection is up and shows an error dialog otherwise.
 */
package com.talrofen.saler.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.talrofen.saler.R;
import com.talrofen.saler.activities.CatalogActivity;
import com.talrofen.saler.activities.DescriptionActivity;
import com.talrofen.saler.activities.WayActivity;
import com.talrofen.saler.listeners.OnLastItemListener;
import com.talrofen.saler.loader.ImageLoader;
import com.talrofen.saler.models.ModelSale;
import com.talrofen.saler.models.ValueMeassure;

import java.util.ArrayList;

public class ListAdapterCatalog extends ArrayAdapter<ModelSale> {
	private Context context;
	private OnLastItemListener listener;
	private ArrayList<ModelSale> values;
	private ImageLoader iLoader;
	private Resources res;
	/**
	 * Request code passed to startActivityForResult, so the host activity can recognise the result
	 * coming back from the description screen.
	 */
	private int DESCRIPTION_RESULT;

	public ListAdapterCatalog(Context context, OnLastItemListener listener, ArrayList<ModelSale> values, int description_result) {

		super(context, R.layout.template_catalog, values);
		this.context = context;
		this.values = values;
		res = context.getResources();
		this.listener = listener;
		iLoader = new ImageLoader(context);
		this.DESCRIPTION_RESULT = description_result;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		ViewHolder holder = null;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.template_catalog, parent, false);

			holder = new ViewHolder();
			holder.ivIcon = (ImageView) rowView.findViewById(R.id.ivIconCategory);
			holder.btnToMap = (ImageView) rowView.findViewById(R.id.btnToMap);
			holder.rlClick = (RelativeLayout) rowView.findViewById(R.id.rlClick);
			holder.ivIconBrand = (ImageView) rowView.findViewById(R.id.ivIconBrand);
			holder.tvName = (TextView) rowView.findViewById(R.id.tvSaleName);
			holder.tvDescription = (TextView) rowView.findViewById(R.id.tvSaleDescription);
			holder.tvLikes = (TextView) rowView.findViewById(R.id.tvLikeCount);
			holder.tvDislikes = (TextView) rowView.findViewById(R.id.tvDislikeCount);
			holder.tvReposts = (TextView) rowView.findViewById(R.id.tvRepostsCount);
			holder.tvComments = (TextView) rowView.findViewById(R.id.tvCommentsCount);
			holder.tvAddAgoNumber = (TextView) rowView.findViewById(R.id.tvAddAgoNumber);
			holder.tvAddAgoWord = (TextView) rowView.findViewById(R.id.tvAddAgoWord);
			holder.tvSaleSize = (TextView) rowView.findViewById(R.id.tvSaleSize);
			holder.dividerShort = rowView.findViewById(R.id.dividerShort);
			holder.dividerLong = rowView.findViewById(R.id.dividerLong);

			rowView.setTag(holder);
		}
		else {
			holder = (ViewHolder) rowView.getTag();
		}

		// Only the last row shows the long divider. Both visibilities are set on every bind
		// because a recycled view keeps whatever the previous row set.
		if (position == values.size() - 1) {
			holder.dividerShort.setVisibility(View.INVISIBLE);
			holder.dividerLong.setVisibility(View.VISIBLE);
		}
		else {
			holder.dividerShort.setVisibility(View.VISIBLE);
			holder.dividerLong.setVisibility(View.INVISIBLE);
		}

		final ModelSale sale = values.get(position);

		holder.tvName.setText(sale.name());
		holder.tvDescription.setText(sale.description());
		holder.tvLikes.setText(String.valueOf(sale.likes_count()));
		holder.tvDislikes.setText(String.valueOf(sale.dislikes_count()));
		holder.tvReposts.setText(String.valueOf(sale.repost_count()));
		holder.tvComments.setText(String.valueOf(sale.comments_count()));
		// A size of 30 is shown as "30%".
		holder.tvSaleSize.setText(String.valueOf(sale.size()) + "%");
		// Negative categories, the rows DBAdapter treats as saved, use their absolute value. For
		// example, -4 becomes "4" and resolves the drawable "kategory_icon4".
		if (sale.category() < 0)
			holder.ivIcon.setImageResource(getCategoryIcon(String.valueOf(sale.category() * -1)));
		else
			holder.ivIcon.setImageResource(getCategoryIcon(String.valueOf(sale.category())));
		// The brand icon is loaded only for a non-empty category_icon. Otherwise the view is
		// cleared, so a recycled row does not keep the previous sale's image.
		if (sale.category_icon() != null && !sale.category_icon().equals(""))
			iLoader.DisplayImage("http://catalog-host.example/uploads/sale/icon_" + sale.category_icon() + "_catalog.png", holder.ivIconBrand, false);
		else
			iLoader.ClearImage(holder.ivIconBrand);

		// ask for the next page when 25 items remain below this one
		if (sale.category() > 0)
			if (values.size() - position == 25)
				listener.onLastItemListener(position + 25);

		// GetCreatedTimeAgo may return null. Both fields are then emptied so that no stale text
		// remains from a recycled row.
		ValueMeassure time = sale.GetCreatedTimeAgo(context);
		if (time != null) {
			holder.tvAddAgoNumber.setText(time.valueString());
			holder.tvAddAgoWord.setText(time.meassure());
		}
		else {
			holder.tvAddAgoNumber.setText("");
			holder.tvAddAgoWord.setText("");
		}
		// The context is cast to CatalogActivity on tap, so the adapter must be built with that
		// activity or the tap throws ClassCastException.
		holder.rlClick.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((CatalogActivity) context).startActivityForResult(new Intent(context, DescriptionActivity.class).putExtra("sale", GetSaleAsString(sale)), DESCRIPTION_RESULT);
			}
		});
		// Connectivity is checked at tap time, not when the row is bound.
		holder.btnToMap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (CheckNetworkState())
					context.startActivity(new Intent(context, WayActivity.class).putExtra("type", "sale").putExtra("data", new GsonBuilder().create().toJson(sale)));
				else
					ErrorOutputBuilder.Info(context, R.string.ERROR_NO_INTERNET, R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK, R.drawable.attention);
			}
		});
		return rowView;
	}

	/**
	 * getIdentifier returns 0 when no drawable has that name.
	 */
	private int getCategoryIcon(String category_id) {
		return res.getIdentifier("kategory_icon" + category_id, "drawable", context.getPackageName());
	}

	private String GetSaleAsString(ModelSale sale) {
		return new GsonBuilder().create().toJson(sale);
	}

	/**
	 * Empty is judged from the values list alone.
	 */
	@Override
	public boolean isEmpty() {
		return values.size() == 0;
	}

	/**
	 * True only when an active network exists and reports itself connected.
	 */
	protected boolean CheckNetworkState() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		else {
			return false;
		}
	}

	static class ViewHolder {
		ImageView ivIcon;
		ImageView ivIconBrand;
		ImageView btnToMap;
		TextView tvName;
		TextView tvDescription;
		TextView tvLikes;
		TextView tvDislikes;
		TextView tvReposts;
		TextView tvComments;
		RelativeLayout rlClick;
		TextView tvAddAgoNumber;
		TextView tvAddAgoWord;
		TextView tvSaleSize;
		View dividerShort;
		View dividerLong;
	}

}
