/*
 * Fills a list of category rows and reacts to taps on them. getView reuses each row's cached
 * ViewHolder, resets the row to its idle look and binds the icon, name, sale count and subscribe
 * state from the shared values list. Tapping the subscribe icon flips that category's flag and
 * stores it in Settings. Tapping the row goes through AnimateTap, which highlights the row and
 * opens the catalog for that category 300 ms later.
 */
package com.talrofen.saler.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrofen.saler.R;
import com.talrofen.saler.activities.CatalogActivity;
import com.talrofen.saler.activities.CategoriesActivity;
import com.talrofen.saler.models.ModelCategories;

import java.util.ArrayList;

/**
 * Adapter for catrgories preview.
 **/
@SuppressLint("InflateParams") 
public class ListAdapterCategories extends ArrayAdapter<ModelCategories> {

	/** Used for refferencing to this activity contex; used for setting resources (AnimateTap method), passing contex to setting template, etc.*/
	private Context context;
	
	/** Categories collection.*/
	private ArrayList<ModelCategories> values;
	
	/** Resource getter for getting static elements getters.*/
	private ResourceGetter rg;
	
	/** Resources, for getiing resources bu theyr id.*/
	private Resources res;
	
	/** For getting sets.*/
	private Settings set;	
	
	/**
	 * values is held directly, so the subscribe changes made in the click listener land on the
	 * caller's ModelCategories objects.
	 */
	public ListAdapterCategories(Context context, ArrayList<ModelCategories> values) {
		super(context, R.layout.template_categories, values);
		this.context = context;
		this.values = values;
		res = context.getResources();
		set = new Settings(context);		
		rg = new ResourceGetter(context);
	}
		
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		
		ViewHolder viewHolder = null;
		// A final copy of viewHolder, so the anonymous click listeners below can capture it.
		final ViewHolder holderRef;
		
		// A null v means there is no recycled row: inflate one and cache its child views in a
		// ViewHolder stored as the tag. A recycled view returns that holder through getTag.
		if(v == null){
			LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = mLayoutInflater.inflate(R.layout.template_categories, parent, false);
			
			viewHolder = new ViewHolder();
			viewHolder.ivIcon = (ImageView) v.findViewById(R.id.ivCategoryIcon);
			viewHolder.ivBack = (ImageView) v.findViewById(R.id.ivCategoryBack);
			viewHolder.ivSubscribe = (ImageView) v.findViewById(R.id.btnSubscrible);
			viewHolder.tvCatName = (TextView) v.findViewById(R.id.tvCategoryName);
			viewHolder.tvCountSales = (TextView) v.findViewById(R.id.tvCountSales);
			viewHolder.rlTemplate = (RelativeLayout) v.findViewById(R.id.rlCatTemplate);
			viewHolder.dividerShort = v.findViewById(R.id.dividerShort);
			viewHolder.dividerLong = v.findViewById(R.id.dividerLong);
			v.setTag(viewHolder);
		}
		else{
			viewHolder = (ViewHolder) v.getTag();
		}
		
		holderRef = viewHolder;
		
		// Only the last row shows the long divider. For example, with 5 categories position 4 gets
		// dividerLong and positions 0 to 3 get dividerShort. Both branches set both dividers
		// because a recycled row keeps its old visibility.
		if(position == values.size()-1){
			holderRef.dividerShort.setVisibility(View.INVISIBLE);
			holderRef.dividerLong.setVisibility(View.VISIBLE);
		}
		else{
			holderRef.dividerShort.setVisibility(View.VISIBLE);
			holderRef.dividerLong.setVisibility(View.INVISIBLE);
		}
		
		final ModelCategories cat = values.get(position);
		
		// The false flag picks the idle icon. The name is looked up by cat.position(), not by the
		// adapter position.
		holderRef.ivIcon.setImageResource(rg.getImageCategoryIcon(cat.category(), false));			
		holderRef.tvCatName.setText(rg.getCategoryName(cat.position(), true));	
		holderRef.tvCatName.setTextColor(res.getColor(R.color.GREY));	
		holderRef.tvCountSales.setText(String.valueOf(cat.count()));
		// Undoes the tapped look that AnimateTap may have left on a recycled row.
		holderRef.ivBack.setVisibility(View.INVISIBLE);
		holderRef.ivSubscribe.setVisibility(View.VISIBLE);				
		holderRef.ivSubscribe.setImageResource(rg.getSubscribeResId(cat.subscribe()));

		holderRef.ivSubscribe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				// Flips the flag first, because the next two lines read it. The new value is
				// stored under "SUBSCRIBE" plus the category id, and the icon is redrawn from it.
				values.get(position).subscribe(!cat.subscribe());
				set.Set("SUBSCRIBE" + cat.category(), cat.subscribe());
				holderRef.ivSubscribe.setImageResource(rg.getSubscribeResId(cat.subscribe()));
			}
		});
		
		holderRef.rlTemplate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {										
				
				// isEmptyCategory is true only when the category's count is 0.
				AnimateTap(holderRef, position, cat.category(), cat.count() == 0);
			}
		});		
		
		return v;
	}

	/**
	 * Method for animate clicked element and at the end call launch method.
	 * @param viewHolder
	 * elements view holder.
	 * @param pos
	 * possition of this element in the collection.
	 * @param categoryId
	 * category id for launch activity.
	 * @param isEmptyCategory
	 * true if tis category is empty.
	 * */
	private void AnimateTap(final ViewHolder viewHolder, final int pos, final String categoryId, final boolean isEmptyCategory){												
		
		viewHolder.ivBack.setVisibility(View.VISIBLE);
		viewHolder.ivBack.startAnimation(AnimationUtils.loadAnimation(context, R.anim.left_to_right));
		viewHolder.ivSubscribe.setVisibility(View.INVISIBLE);				
		viewHolder.ivIcon.setImageResource(rg.getImageCategoryIcon(categoryId,true));			
		viewHolder.tvCatName.setTextColor(res.getColor(R.color.WHITE));			
		
		// The Handler posts to the calling thread's looper, so the catalog starts 300 ms after the
		// tap and the animation can run first. The cast requires this adapter to be built with a
		// CategoriesActivity as its context; any other context throws ClassCastException.
		Handler hand = new Handler();
		hand.postDelayed(new Runnable() {				
			public void run() {
				context.startActivity(new Intent((CategoriesActivity)context, CatalogActivity.class).putExtra("category", categoryId).putExtra("empty", isEmptyCategory));
			}
		}, 300);
	}
	
	/**
	 * Class for optimisation -> will be used one point of references.
	 * */
	static class ViewHolder{
		/**
		 * Child views are looked up once per inflated row, so later binds skip findViewById.
		 */
		ImageView ivIcon;
		ImageView ivBack;
		RelativeLayout rlTemplate;
		ImageView ivSubscribe;
		TextView tvCatName;
		TextView tvCountSales;
		View dividerShort;
		View dividerLong;
	}
}
