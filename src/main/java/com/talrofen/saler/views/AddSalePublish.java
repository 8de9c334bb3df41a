/*
 * Shows a publish button row whose look follows setEnabled. A tap anywhere in the supplied
 * container calls the listener's onPublishListener only while enabled, first switching the icon to
 * its selected image.
 */
package com.talrofen.saler.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrofen.saler.R;
import com.talrofen.saler.listeners.OnPublishEventListener;

public class AddSalePublish extends View {
	
	private RelativeLayout rlPublish;
	private ImageView ivIcon;
	private TextView tvText;
	private View view;
	private Context context;
	/**
	 * Starts false, so taps do nothing until setEnabled(true) is called.
	 */
	private boolean enabled = false;

	/**
	 * Keeps its own flag and does not call the superclass, so View's own enabled state is left as
	 * it was.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (enabled) {
			rlPublish.setBackgroundColor(context.getResources().getColor(R.color.MAIN));
			ivIcon.setImageResource(R.drawable.btn_bod_opublicov_normal);
			tvText.setTextColor(context.getResources().getColor(R.color.WHITE));
		}
		else {
			rlPublish.setBackgroundColor(context.getResources().getColor(R.color.ADD_PUBLISH_BACK));
			ivIcon.setImageResource(R.drawable.btn_bod_opublicov_hover);
			tvText.setTextColor(context.getResources().getColor(R.color.MAIN));
		}
	}


	public AddSalePublish(Context context, RelativeLayout rl, final OnPublishEventListener listener) {
		super(context);
		view = View.inflate(context, R.layout.add_sale_publish, rl);
		this.context = context;
		ivIcon = (ImageView)view.findViewById(R.id.ivPublish);
		tvText = (TextView)view.findViewById(R.id.tvPublish);
		tvText.setText(context.getString(R.string.TEXT_ADD_PUBLISH));
		rlPublish = (RelativeLayout)view.findViewById(R.id.rlPub);
		
		// The click listener is set on the passed container rather than on the inflated row, so
		// the whole area reacts.
		rl.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (enabled)
				{
					ivIcon.setImageResource(R.drawable.btn_bod_opublicov_selected);
					// The listener must be non-null whenever the view is enabled, or this call
					// throws.
					listener.onPublishListener();
				}
			}
		});
	}
	
}
