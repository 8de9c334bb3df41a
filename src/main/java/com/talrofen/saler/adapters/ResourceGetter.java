/*
 * Maps category ids to their positions in the CATEGORIES_IDS string array and back, and builds
 * drawable resource ids from category ids. The constructor parses each entry of that array into a
 * ModelResource that pairs the id with its index. Name lookups index CATEGORIES or CATEGORIES_FULL
 * by that position, so those arrays must be in the same order as CATEGORIES_IDS.
 */
package com.talrofen.saler.adapters;

import android.content.Context;
import android.content.res.Resources;

import com.talrofen.saler.R;
import com.talrofen.saler.models.ModelResource;

public class ResourceGetter {
	private Resources res;
	private int count;
	private String packageName;
	private ModelResource[] accords;
	
	public int count(){
		return this.count;
	}
	public void count(int value){ 
		this.count = value;
	}
	
	public ResourceGetter(Context context){
		res  = context.getResources();
		this.count = res.getStringArray(R.array.CATEGORIES_IDS).length;
		packageName = context.getPackageName();
		
		accords = new ModelResource[count];
		 
		
		for(int i = 0; i < count(); i++)
			accords[i] = new ModelResource(Integer.parseInt(res.getStringArray(R.array.CATEGORIES_IDS)[i]), i);
	}
	
	/**
	 * A position at or past count gives -1: with count 10, position 10 returns -1.
	 */
	public int getIdByPosition(int position){
		return position < count ? accords[position].id() : -1;
	}
	
	public int getIdByPosition(String position){
		int tempPosition = Integer.parseInt(position);
		return tempPosition < count ? accords[tempPosition].id() : -1;
	}
	
	/**
	 * Linear scan that returns the first match, or -1 for an unknown id.
	 */
	public int getPositionById(int id){
		for(ModelResource accord : accords){
			if(accord.id() == id)
				return accord.position();
		} return -1;
	}
	
	/**
	 * The id here is an array position, not a category id.
	 */
	public String getCategoryName(String id, boolean needFullName){ 
		return res.getStringArray(needFullName ? R.array.CATEGORIES_FULL : R.array.CATEGORIES)[Integer.parseInt(id)];
	}
	
	public String getCategoryName(int id, boolean needFullName){
		return res.getStringArray(needFullName ? R.array.CATEGORIES_FULL : R.array.CATEGORIES)[id];
	}
	
	/**
	 * Goes from short name to position to category id, giving -1 when no name matches.
	 */
	public int getCategoryIdByName(String name){
		for(int i = 0; i < res.getStringArray(R.array.CATEGORIES).length; i++)
			if(name.equals(res.getStringArray(R.array.CATEGORIES)[i]))
				return getIdByPosition(i);
		return -1;
	}
	
	/**
	 * getIdentifier returns 0 when no drawable has the built name. Example: id "4" with state true
	 * looks up "btn_kat_k4_selected".
	 */
	public int getImageCategoryIcon(String id, boolean state)
	{
		return res.getIdentifier("btn_kat_k" + id + (state ? "_selected" : "_normal") , "drawable", packageName);
	}
	
	public int getSubscribeResId(boolean state){
		return state ? res.getIdentifier("btn_subscribe_selected", "drawable", packageName) : 
				res.getIdentifier("btn_subscribe_normal", "drawable", packageName);
	}
	
	public int getImageDescriptionIcon(String id){
		return res.getIdentifier("btn_kat_k" + id + "_normal", "drawable", packageName);
	}
	
	public int getMapCategoryIcon(int id, boolean state){
		return res.getIdentifier("btn_k" + id + (state ? "_selected" : "_normal"), "drawable", packageName);
	}
}
