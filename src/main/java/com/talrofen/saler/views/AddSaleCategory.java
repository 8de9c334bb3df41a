/*
 * Builds a category picker. Its button opens a title-less dialog listing one id per entry of the
 * CATEGORIES string array. Choosing an entry stores the id that ResourceGetter maps from the
 * entry's name, shows the chosen icon and name, closes the dialog, and notifies the listener.
 * selectedCategory() returns -1 until a choice is made.
 */
package com.talrofen.saler.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrofen.saler.R;
import com.talrofen.saler.adapters.ListAdapterAddCategory;
import com.talrofen.saler.adapters.ResourceGetter;
import com.talrofen.saler.listeners.OnCategorySelectListener;
import com.talrofen.saler.listeners.OnPublishEventListener;

import java.util.ArrayList;

public class AddSaleCategory extends View {
	
	private ResourceGetter rg;
	private ArrayList<Integer> categoriesId;
	private ListAdapterAddCategory listAdapterCategories;
	private ListView lvCategories;
	private Dialog dialogCategorySelect;
	private ImageButton btnSelectCategory;
	private TextView tvCategoryName;
	private View view;
	private Context context;
	/**
	 * Stays -1 until the adapter reports a choice.
	 */
	private int selectedCategory = -1;
	public int selectedCategory() {
		return selectedCategory;
	}

	public AddSaleCategory(Context context, RelativeLayout rl, final OnPublishEventListener listener) {
		super(context);
		this.context = context;
		view = View.inflate(context, R.layout.add_sale_category, rl);
		lvCategories = (ListView)view.findViewById(R.id.lvCategories);
		categoriesId = new ArrayList<Integer>();
		rg = new ResourceGetter(context);
		
		// Ids are the array positions, so an array of five names gives ids 0 to 4.
		for (int i = 0; i < context.getResources().getStringArray(R.array.CATEGORIES).length; i++)
			categoriesId.add(i);
		
		listAdapterCategories = new ListAdapterAddCategory(context, categoriesId, new OnCategorySelectListener() {
			
			@Override
			public void onCategorySelectListener(int resCategoryIcon, String categoryName) {
				// The stored id comes from a lookup of the name, not from the row's position.
				selectedCategory = rg.getCategoryIdByName(categoryName);
				btnSelectCategory.setImageResource(resCategoryIcon);
				tvCategoryName.setText(categoryName);
				tvCategoryName.setTextColor(context.getResources().getColor(R.color.WHITE));
				// Dismisses only a dialog that is open, so a selection arriving at another time
				// does not fail.
				if (dialogCategorySelect != null && dialogCategorySelect.isShowing())
					dialogCategorySelect.dismiss();
				// The listener is optional; with null only this view is updated.
				if (listener != null)
					listener.onCategorySelectListener();
			}
		});

		dialogCategorySelect = new Dialog(context);
		// requestFeature has to come before setContentView, or the window rejects it.
		dialogCategorySelect.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialogCategorySelect.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialogCategorySelect.setContentView(R.layout.add_category_list);
		// Rebinds lvCategories to the list inside the dialog, which is the list that receives the
		// adapter below.
		lvCategories = (ListView)dialogCategorySelect.findViewById(R.id.lvCategories);

		btnSelectCategory = (ImageButton)view.findViewById(R.id.btnCategory);
		btnSelectCategory.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dialogCategorySelect.show();
			}
		});
		
		tvCategoryName = (TextView)view.findViewById(R.id.tvCategoryName);
		
		lvCategories.setAdapter(listAdapterCategories);
	}
	
	/**
	 * Linear scan for an exact match against the CATEGORIES array. For an array of "A" and "B",
	 * "B" gives 1, and an unknown name gives -1. A null name throws on equals.
	 */
	public int getCategoryId(String catName)
	{
		for (int i = 0; i < context.getResources().getStringArray(R.array.CATEGORIES).length; i++)
			if (catName.equals(context.getResources().getStringArray(R.array.CATEGORIES)[i]))
				return i;
		return -1;
	}
}
