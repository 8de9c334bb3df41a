/*
 * Builds a resizable comments panel for one sale inside the given RelativeLayout. It loads the
 * sale's comments from the server, shows them in a ListView with a count, and lets a registered
 * user with a network connection post a new one. One shared JsonHttpResponseHandler serves both
 * the first load and each post, so any successful response replaces the whole list with its
 * "items" array through UpdateList. The drag handle resizes the panel using lvHeight, which
 * UpdateList recomputes after each refresh.
 */
package com.talrofen.saler.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.talrofen.saler.R;
import com.talrofen.saler.activities.RegistrationActivity;
import com.talrofen.saler.adapters.Connector;
import com.talrofen.saler.adapters.ErrorOutputBuilder;
import com.talrofen.saler.adapters.ListAdapterComments;
import com.talrofen.saler.adapters.Settings;
import com.talrofen.saler.extras.ApiExtras;
import com.talrofen.saler.models.ModelComment;
import com.talrofen.saler.models.ModelSale;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The visible widgets are inflated into the passed layout rather than drawn by this view itself.
 */
public class DescriptionComments extends View {

	private RelativeLayout rlComments;
	private View view;
	private Context context;
	private ListAdapterComments listAdapterComments;
	private ArrayList<ModelComment> comments;
	private ListView lvComments;
	private ImageView btnAddComment;
	private EditText etComment;
	private AlertDialog.Builder registerDialog;
	private Settings set;
	private DialogInterface.OnClickListener dialogClickListener;
	private TextView tvCommentsCount;
	private RelativeLayout rlMove;
	/**
	 * Summed height of all rows, set after each list refresh; it stays 0 until the first response
	 * has been shown.
	 */
	private int lvHeight;
	/**
	 * Smallest panel height in pixels, 66 scaled pixels; with scaledDensity 2.0 it is 132.
	 */
	private int lvMinHeight;
	private float scaledDensity;
	/**
	 * Set just before a comment is posted so the next refresh scrolls to the first row, then
	 * cleared.
	 */
	private boolean needScroolToMyComment;

	public DescriptionComments(Context context, RelativeLayout rl, final ModelSale sale, final int workHeight) {
		super(context);
		rlComments = rl;
		this.context = context;
		set = new Settings(context);

		scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		lvMinHeight = (int) (66 * scaledDensity);

		needScroolToMyComment = false;

		view = View.inflate(context, R.layout.description_comments, rlComments);
		// init listView
		lvComments = (ListView) view.findViewById(R.id.lvDescriptionComments);
		comments = new ArrayList<ModelComment>();
		listAdapterComments = new ListAdapterComments(context, comments);
		lvComments.setAdapter(listAdapterComments);
		tvCommentsCount = (TextView) view.findViewById(R.id.tvCommentsCount);

		rlMove = (RelativeLayout) view.findViewById(R.id.rlOpenHideComments);
		rlMove.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only move events resize the panel. Returning true below also consumes the down
				// event, which Android needs in order to keep delivering the move events that
				// follow.
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					ViewGroup.LayoutParams params = rlComments.getLayoutParams();
					// getY is relative to the handle, so dragging above it gives a negative value
					// and grows the panel: height 300 with getY -50 gives 350.
					int newHeight = params.height - (int) event.getY();
					// The checks run in this order, so the content cap comes before the work-area
					// cap: with lvHeight 500, lvMinHeight 132 and workHeight 800, 700 becomes 632.
					// Before the first load lvHeight is 0, so any larger drag is held at
					// lvMinHeight.
					if (newHeight > lvHeight + lvMinHeight) {
						// new height is more than all content, which is held to the work area too
						params.height = Math.min(lvHeight + lvMinHeight, workHeight);
					} else if (newHeight > workHeight) {
						// new height of window bigger full work area
						params.height = workHeight;
					} else if (newHeight < lvMinHeight) {
						// new height of window less than min height
						params.height = lvMinHeight;
					} else {
						// all normal
						params.height = newHeight;
					}
					rlComments.setLayoutParams(params);
				}
				return true;
			}
		});

		// init comment editText
		etComment = (EditText) view.findViewById(R.id.etCommentMy);
		etComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action hides the keyboard; returning false keeps the default
				// handling of every action.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					etComment.clearFocus();
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0);
				}
				return false;
			}
		});
		// init register dialog
		dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button starts registration; the negative button just lets the
				// dialog close.
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					StartRegistration();
					break;

				default:
					break;
				}
			}
		};
		registerDialog = new AlertDialog.Builder(context);
		registerDialog.setMessage(context.getString(R.string.TEXT_NOT_REGISTERED))
				.setPositiveButton(context.getString(R.string.BTN_YES), dialogClickListener)
				.setNegativeButton(context.getString(R.string.BTN_NO), dialogClickListener);
		// init add button
		btnAddComment = (ImageView) view.findViewById(R.id.ivAddComment);
		btnAddComment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String comment = etComment.getText().toString();
				if (CommentValidate(comment)) {
					// all fields ok
					if (CheckNetworkState()) {
						// A missing REGISTERED setting counts as not registered.
						if (!set.Get("REGISTERED", false)) {
							// client is not registered
							registerDialog.show();
						} else {
							// create request query on server
							needScroolToMyComment = true;
							// The reply goes to the shared handler, which rebuilds the list and
							// uses the flag set above to scroll to the top.
							Connector.AddComment(sale.sale_id(), comment, response);
						}
					} else {
						// no connect to Internet
						ErrorOutputBuilder.Info(context, R.string.ERROR_NO_INTERNET, R.string.ERROR_TITLE_CAREFULL,
								R.string.BTN_OK, R.drawable.attention);
					}
				}
			}
		});

		// create request query on server
		Connector.GetComments(sale.sale_id(), response);
	}

	/**
	 * Shared by GetComments and AddComment. Only status OK or CREATED is handled; any other code
	 * leaves the list unchanged.
	 */
	private final JsonHttpResponseHandler response = new JsonHttpResponseHandler() {

		// Success callback
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			if (statusCode == ApiExtras.OK || statusCode == ApiExtras.CREATED) {
				// The input is cleared and the keyboard hidden on every success, including the
				// first load, before parsing starts.
				try {
					// when comment add, clear comment text
					etComment.setText("");
					// hide keyboard
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0);

					Gson gson = new GsonBuilder().create();
					// The items field is read as a string and parsed by Gson into an array; a
					// missing field or malformed JSON is printed and the current list stays as it
					// was.
					ModelComment[] newComments = gson.fromJson(response.getString("items"), new TypeToken<ModelComment[]>() {
					}.getType());
					UpdateList(newComments);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	};

	/**
	 * Clears and refills the same list object that was given to the adapter. A null array leaves
	 * it empty, and the count shows 0.
	 */
	private void UpdateList(ModelComment[] newComments) {
		lvComments.invalidate();
		comments.clear();
		if (newComments != null) {
			for (ModelComment comment : newComments) {
				comments.add(comment);
			}
		}
		tvCommentsCount.setText(String.valueOf(comments.size()));
		// update data in listView
		lvComments.post(new Runnable() {
			@Override
			public void run() {
				listAdapterComments.notifyDataSetChanged();
				lvHeight = getTotalHeightofListView(lvComments);
				
				// Only a refresh that follows a post scrolls to the top. The flag is reset first,
				// so later loads keep their position.
				if(needScroolToMyComment){
					needScroolToMyComment = false;
					lvComments.setSelection(0);
				}
			}
		});
	}

	/**
	 * Builds a fresh view for each row, measures it with no size limit and adds up the heights.
	 * Three rows of 100 px give 300, and an empty adapter gives 0; dividers and padding are not
	 * counted.
	 */
	public int getTotalHeightofListView(ListView listView) {
		ListAdapter mAdapter = listView.getAdapter();
		int totalHeight = 0;
		for (int i = 0; i < mAdapter.getCount(); i++) {
			View mView = mAdapter.getView(i, null, listView);
			mView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			totalHeight += mView.getMeasuredHeight();
		}
		return totalHeight;
	}

	/**
	 * Started registration activity
	 */
	private void StartRegistration() {
		context.startActivity(new Intent(context, RegistrationActivity.class));
	}

	/**
	 * All fields of comment are correct
	 * 
	 * @param comment
	 *            - comment
	 * @return - fields validate
	 */
	private boolean CommentValidate(String comment) {
		// Empty text and text over 400 characters are rejected with a message; exactly 400
		// characters passes.
		if (comment.length() == 0) {
			ErrorOutputBuilder.Info(context, R.string.ERROR_COMMENT0, R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK,
					R.drawable.attention);
			return false;
		} else if (comment.length() > 400) {
			ErrorOutputBuilder.Info(context, R.string.ERROR_COMMENT400, R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK,
					R.drawable.attention);
			return false;
		}
		return true;
	}

	/**
	 * Checking Internet connection
	 * 
	 * @return - network state
	 */
	protected boolean CheckNetworkState() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null result means no network is active, which counts as offline.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}
}
