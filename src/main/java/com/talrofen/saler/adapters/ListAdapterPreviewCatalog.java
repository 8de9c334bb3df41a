/*
 * Binds each ModelSale in the values list to a catalog row and opens other screens from it.
 * getView reuses rows through a ViewHolder kept in the view tag. It fills the texts, counters,
 * category icon, brand image and time-ago pair, then sets two listeners. Tapping the row opens
 * DescriptionActivity and the map button opens WayActivity, both passing the sale as Gson JSON
 * built at tap time.
 */
package com.talrofen.saler.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.talrofen.saler.R;
import com.talrofen.saler.activities.DescriptionActivity;
import com.talrofen.saler.activities.WayActivity;
import com.talrofen.saler.loader.ImageLoader;
import com.talrofen.saler.models.ModelSale;
import com.talrofen.saler.models.ValueMeassure;

import java.util.ArrayList;

/**
 * Adapter for products preview based on categories.
 **/
@SuppressLint("InflateParams") 
public class ListAdapterPreviewCatalog extends ArrayAdapter<ModelSale> {
		
	/** Used for refferencing to this activity contex; used for inflater and passing context.*/
	private Context context;
	
	/** The collection of the current products.*/
	private ArrayList<ModelSale> values;
	
	/** Used for getting resources by theyr's id.*/
	private Resources res;
	
	/** Downloads images from network.*/
	private ImageLoader iLoader;
	
	public ListAdapterPreviewCatalog(Context context, ArrayList<ModelSale> values) {
		super(context, R.layout.template_catalog, values);
		this.context = context;
		this.values = values;
		res = context.getResources(); 
		// One ImageLoader serves the brand icons of every row of this adapter.
		iLoader = new ImageLoader(context);
	}
		
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		
		final ViewHolder viewHolder;
		final ViewHolder holderRef;
		
		// With no recycled view, the row is inflated and its children are cached in a new
		// ViewHolder stored as the tag. A recycled view brings its holder back through getTag.
		if(v == null){
			LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = mLayoutInflater.inflate(R.layout.template_catalog, parent, false);
			
			viewHolder = new ViewHolder();
			viewHolder.ivIcon = (ImageView) v.findViewById(R.id.ivIconCategory);
			viewHolder.btnToMap = (ImageView) v.findViewById(R.id.btnToMap);
			viewHolder.rlClick = (RelativeLayout) v.findViewById(R.id.rlClick);
			viewHolder.ivIconBrand = (ImageView) v.findViewById(R.id.ivIconBrand);
			viewHolder.tvName = (TextView) v.findViewById(R.id.tvSaleName);
			viewHolder.tvDescription = (TextView) v.findViewById(R.id.tvSaleDescription);
			viewHolder.tvLikes = (TextView) v.findViewById(R.id.tvLikeCount);
			viewHolder.tvDislikes = (TextView) v.findViewById(R.id.tvDislikeCount);
			viewHolder.tvReposts = (TextView) v.findViewById(R.id.tvRepostsCount);
			viewHolder.tvComments = (TextView) v.findViewById(R.id.tvCommentsCount);		
			viewHolder.tvAddAgoNumber = (TextView) v.findViewById(R.id.tvAddAgoNumber);
			viewHolder.tvAddAgoWord = (TextView) v.findViewById(R.id.tvAddAgoWord);
			viewHolder.tvSaleSize = (TextView) v.findViewById(R.id.tvSaleSize);
			v.setTag(viewHolder);
		}
		else{
			viewHolder = (ViewHolder) v.getTag();
		}
		
		holderRef = viewHolder;
		
		final ModelSale sale = values.get(position);
		
		holderRef.tvName.setText(sale.name());			
		holderRef.tvDescription.setText(sale.description());
		holderRef.tvLikes.setText(String.valueOf(sale.likes_count()));
		holderRef.tvDislikes.setText(String.valueOf(sale.dislikes_count()));
		holderRef.tvReposts.setText(String.valueOf(sale.repost_count()));
		holderRef.tvComments.setText(String.valueOf(sale.comments_count()));
		// Sale size is shown as a percentage, so 30 becomes "30%".
		holderRef.tvSaleSize.setText(sale.size()+"%");
		holderRef.ivIcon.setImageResource(getCategoryIcon(String.valueOf(sale.category())));
		
		// Rows without a category_icon clear the brand image, because a recycled row may still
		// show the previous sale's image. Otherwise the URL is built from the icon name, so "abc"
		// gives icon_abc_catalog.png.
		if(sale.category_icon() != null && !sale.category_icon().isEmpty()){
			iLoader.DisplayImage("http://saler.example/uploads/sale/icon_" + sale.category_icon() + "_catalog.png", holderRef.ivIconBrand, false);	
		} else {
			iLoader.ClearImage(holderRef.ivIconBrand);
		}
		// The time-ago value is split into a number and a unit word, each in its own view.
		ValueMeassure vm = sale.GetCreatedTimeAgo(context);
		
		holderRef.tvAddAgoNumber.setText(vm.valueString());
		holderRef.tvAddAgoWord.setText(vm.meassure());
		
		// Each bind replaces the listeners, so a recycled row always opens the sale it now shows.
		holderRef.rlClick.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context, DescriptionActivity.class).putExtra("sale", GetSaleAsString(sale)));
			}
		});
		
		holderRef.btnToMap.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// WayActivity receives the extra type set to "sale" and the sale JSON under data.
				context.startActivity(new Intent(context, WayActivity.class).putExtra("type", "sale").putExtra("data",  new GsonBuilder().create().toJson(sale)));
			}
		});
		
		return v;
	}

	/**
	 * Gets the drawable id of a category icon.
	 * @param catId
	 * ID of the current category
	 * */
	private int getCategoryIcon(String catId) {				
		// The resource name is "kategory_icon" plus the id, so "3" gives kategory_icon3.
		// getIdentifier returns 0 when no drawable has that name.
		return res.getIdentifier("kategory_icon" + catId, "drawable", context.getPackageName());		
	}
		
	/**
	 * Gets JSON object of a sale.
	 * @param sale
	 * the current sale.
	 * @return
	 * Sale object in JSON format.
	 * */
	private String GetSaleAsString(final ModelSale sale){
		// Builds a new Gson on each call and serializes the whole sale with default settings.
		return new GsonBuilder().create().toJson(sale);
	}
	
	/**
	 * Class for optimisation.
	 * */
	static class ViewHolder{
		/**
		 * These are the children of one inflated row, looked up once.
		 */
		ImageView ivIcon;			
		ImageView btnToMap;
		RelativeLayout rlClick;
		ImageView ivIconBrand;
		TextView tvName;
		TextView tvDescription;
		TextView tvLikes;
		TextView tvDislikes;
		TextView tvReposts;
		TextView tvComments;
		TextView tvAddAgoNumber;
		TextView tvAddAgoWord;
		TextView tvSaleSize;
	}
}
