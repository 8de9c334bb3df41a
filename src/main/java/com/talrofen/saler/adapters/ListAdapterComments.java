package com.talrofen.saler.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrofen.saler.R;
import com.talrofen.saler.loader.ImageLoader;
import com.talrofen.saler.models.ModelComment;
import com.talrofen.saler.models.ValueMeassure;

import java.util.ArrayList;

/**
 * Adapter for showing comments to product.
 **/
@SuppressLint("InflateParams") 
public class ListAdapterComments extends ArrayAdapter<ModelComment> {
			
	/** Used for referencing to this activity context; used for inflater and passing context.*/
	private Context						mContext;

	/** Product comments (treads).*/
	private ArrayList<ModelComment>		mTreads;

	/** Application settings.*/
	private Settings					mSettings;

	/** Downloads image from internet.*/
	private ImageLoader					mImageLoader;
	
	public ListAdapterComments(final Context context, final ArrayList<ModelComment> treads) {
		super(context, R.layout.template_categories, treads);
		mContext		= context;
		mTreads 		= treads;
		mSettings 		= new Settings(context);
		mImageLoader	= new ImageLoader(context); 
	}

	/**
	 * A fresh row is inflated on every call and convertView is never reused, because the layout
	 * depends on who wrote the comment and a recycled row could be of the other kind. A comment
	 * counts as "my" only when the stored PROFILE equals creator_profile.
	 */
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
	
		//Elements from the current trend interface.
		final ViewHolder viewHolder = new ViewHolder();
		
		//The time of creation of the current treads.
		final ValueMeassure dtValues 	= mTreads.get(position).GetCreatedTimeAgo();
		
		//The current element layout.
		final LayoutInflater inflater	= (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		//If the authorized user wrote this comment, it is shown as "my", otherwise as "their".
		if(mSettings.Get("PROFILE", "").equals(mTreads.get(position).creator_profile())) 
			convertView = inflater.inflate(R.layout.template_comment_my, parent, false);
		else
			convertView = inflater.inflate(R.layout.template_comment_their, parent, false);
		convertView.setTag(viewHolder);
		
		//Name.
		viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvCommentName);
		viewHolder.tvName.setText(mTreads.get(position).creator_name());
		
		//Comment text.
		viewHolder.tvText = (TextView) convertView.findViewById(R.id.tvCommentText);
		viewHolder.tvText.setText(mTreads.get(position).comment());
		
		//Time of post.
		viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tvCommentTime);
		// Shows the number, a space, then the unit word from meassure().
		viewHolder.tvTime.setText(dtValues.valueString() + " " + dtValues.meassure());
		
		//Avatar of the commentator.
		viewHolder.ivAva = (ImageView) convertView.findViewById(R.id.ivCommentAvatar);
		// The avatar address is the comment's creator_avatar plus ".jpg" under the avatar uploads
		// path.
		mImageLoader.DisplayImage("http://saler.example/uploads/avatar/" + mTreads.get(position).creator_avatar() + ".jpg", viewHolder.ivAva, true);
		
		return convertView;
	}
		
	/**
	 * Holder references to elements.
	 * */
	static class ViewHolder{
		
		/** commentator name*/
		private TextView		tvName;
		/** comment text*/
		private TextView		tvText;
		/** time of creation comment*/
		private TextView		tvTime;
		/** the avatar of the profile*/
		private ImageView		ivAva;
	}
}
