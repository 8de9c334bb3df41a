/*
 * Runs a form for creating a sale from a name, description, two prices with a currency, a discount
 * size, a category, an address, an end date and an optional photo. Helper views report changes
 * back through one shared OnPublishEventListener, and the address also comes back through
 * onActivityResult. CheckInputs turns the publish view on only when the required parts are set.
 * Price fields fill each other in and update the discount size when a field loses focus.
 * Publishing posts the sale as JSON, then uploads the photo under the returned sale id, and closes
 * the activity only after the requests succeed.
 */
package com.talrofen.saler.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.talrofen.saler.R;
import com.talrofen.saler.adapters.Connector;
import com.talrofen.saler.adapters.ErrorOutputBuilder;
import com.talrofen.saler.adapters.Settings;
import com.talrofen.saler.extras.ApiExtras;
import com.talrofen.saler.listeners.OnPublishEventListener;
import com.talrofen.saler.models.ModelLocation;
import com.talrofen.saler.models.ModelSale;
import com.talrofen.saler.views.AddSaleAddress;
import com.talrofen.saler.views.AddSaleCategory;
import com.talrofen.saler.views.AddSaleDateFinish;
import com.talrofen.saler.views.AddSalePhoto;
import com.talrofen.saler.views.AddSalePublish;
import com.talrofen.saler.views.AddSaleSize;
import com.talrofen.saler.views.LoadDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the focus listener of all four text fields, so every focus change goes through
 * updateStyles.
 */
public class AddActivity extends Activity implements View.OnFocusChangeListener {
	private Context context;
	private ImageView btnLogo;

	// Settings
	private ImageView btnSettings;
	private Button btnAbout, btnCancel, btnShowHelp;
	/**
	 * Both dialogs belong to this activity; the price-type dialog stays null until the currency
	 * icon is first tapped.
	 */
	private Dialog dialogSettings, dialogPriceType;
	private ImageView ivRub, ivPriceTypeRub, ivPriceTypeUsd, ivPriceTypeEur;
	private View.OnClickListener priceTypeClickListener;
	private EditText etPriceBase, etPriceDiscount, etName, etDescription;
	/**
	 * Holds one of "RUB", "USD" or "EUR"; setRubIcon compares against exactly these strings to
	 * choose the currency icon.
	 */
	private String priceType;

	private LoadDialog lDialog;
	private Resources res;
	private Settings set;

	/**
	 * Request codes matched in onActivityResult; ADDRESS_RESULT is also handed to AddSaleAddress
	 * when that view is created.
	 */
	private final int CAMERA_RESULT = 100, GALLERY_RESULT = 102,
			ADDRESS_RESULT = 103;
	/**
	 * Selectors for calculate, naming which field has just changed.
	 */
	private final int CALC_BASE = 601, CALC_DISC = 602, CALC_PERC = 603;
	/**
	 * Discount percentage shared by the seek bar, the price maths and the published sale; it
	 * starts at 1 and is capped at 99 when derived from two prices.
	 */
	private int discountSize = 1;
	/**
	 * Publish prerequisites set by the address result, the date listener and the category
	 * listener; none is ever reset to false here.
	 */
	private boolean isAddress = false, isDateFinish = false, isCategory = false;

	private AddSalePhoto salePhoto;
	private AddSaleCategory saleCategory;
	private AddSaleSize saleSize;
	private AddSaleAddress saleAddress;
	private AddSaleDateFinish saleDateFinish;
	private AddSalePublish salePublish;

	private OnPublishEventListener listener;
	private Dialog dialogHelp;
	private RelativeLayout rlHelp;

	/**
	 * ruLocation supplies the address text and coordinates of the sale, and enLocation supplies
	 * its geo tags.
	 */
	private ModelLocation ruLocation;
	private ModelLocation enLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Before Jelly Bean the title bar is dropped by code, and the window feature has to be
		// requested before setContentView.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView(R.layout.activity_add);

		context = this;
		res = context.getResources();

		set = new Settings(context);

		// The help overlay opens by itself only on the first visit, because the flag is stored as
		// true right after it is shown.
		if (!set.Get("HELP_ADD", false)) {
			ShowHelp();
			set.Set("HELP_ADD", true);
		}

		lDialog = new LoadDialog(context, false);

		btnLogo = (ImageView) findViewById(R.id.ivLogo);
		btnLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnSettings = (ImageView) findViewById(R.id.btnSettings);
		btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogSettings.show();
			}
		});

		// Built once and reused; it sits at the bottom of the screen, and clearing the dim flag
		// leaves the form behind it undimmed.
		dialogSettings = new Dialog(context,
				R.style.DialogSettings_MainScreen);
		dialogSettings.setContentView(R.layout.activity_add_settings);
		Window window = dialogSettings.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.BOTTOM;
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(wlp);

		btnAbout = (Button) dialogSettings.findViewById(R.id.btnAbout);
		btnAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close dialog
				if (dialogSettings != null && dialogSettings.isShowing()) {
					dialogSettings.dismiss();
				}
				// Show about activity
				Intent aboutIntent = new Intent(context, AboutActivity.class);
				startActivity(aboutIntent);
			}
		});

		btnCancel = (Button) dialogSettings.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close dialog
				if (dialogSettings != null && dialogSettings.isShowing()) {
					dialogSettings.dismiss();
				}
			}
		});

		btnShowHelp = (Button) dialogSettings.findViewById(R.id.btnShowHelp);
		btnShowHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialogSettings != null && dialogSettings.isShowing()) {
					dialogSettings.dismiss();
				}
				ShowHelp();
			}
		});

		// The default currency comes from the LANGUAGE string resource: "ru" gives RUB, and
		// anything else gives USD. The icon starts in its unselected style.
		priceType = getString(R.string.LANGUAGE).equals("ru") ? "RUB" : "USD";
		ivRub = (ImageView) findViewById(R.id.ivRub);

		if (priceType.equals("USD"))
			ivRub.setImageResource(R.drawable.price_type_usd);

		if (priceType.equals("RUB"))
			ivRub.setImageResource(R.drawable.price_type_rub);

		ivRub.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Built lazily on the first tap and kept afterwards, so the three icon listeners
				// are attached only once.
				if (dialogPriceType == null) {
					dialogPriceType = new Dialog(context);
					dialogPriceType.getWindow().requestFeature(
							Window.FEATURE_NO_TITLE);
					dialogPriceType.getWindow().setBackgroundDrawableResource(
							android.R.color.transparent);

					dialogPriceType.setContentView(R.layout.add_sale_price_type);

					ivPriceTypeEur = (ImageView) dialogPriceType
							.findViewById(R.id.priceTypeEur);
					ivPriceTypeRub = (ImageView) dialogPriceType
							.findViewById(R.id.priceTypeRub);
					ivPriceTypeUsd = (ImageView) dialogPriceType
							.findViewById(R.id.priceTypeUsd);

					priceTypeClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.priceTypeUsd:
								priceType = "USD";
								break;
							case R.id.priceTypeEur:
								priceType = "EUR";
								break;
							case R.id.priceTypeRub:
								priceType = "RUB";
								break;
							}

							// After a pick, the icon is redrawn in its selected style only if
							// either price field holds text.
							setRubIcon(priceIsEntered());

							dialogPriceType.dismiss();
						}
					};

					ivPriceTypeEur.setOnClickListener(priceTypeClickListener);
					ivPriceTypeRub.setOnClickListener(priceTypeClickListener);
					ivPriceTypeUsd.setOnClickListener(priceTypeClickListener);

				}

				// show dialog
				dialogPriceType.show();

			}
		});

		etPriceBase = (EditText) findViewById(R.id.etBase);
		etPriceBase.setOnFocusChangeListener(this);
		etPriceBase.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Clearing focus on the Done key fires onFocusChange, so prices are recalculated
				// without the user tapping elsewhere. Returning false lets the default editor
				// handling go on.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					etPriceBase.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etPriceBase.getWindowToken(), 0);
				}
				return false;
			}
		});

		etPriceDiscount = (EditText) findViewById(R.id.etDiscount);
		etPriceDiscount.setOnFocusChangeListener(this);
		etPriceDiscount
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							etPriceDiscount.clearFocus();
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									etPriceDiscount.getWindowToken(), 0);
						}
						return false;
					}
				});

		etName = (EditText) findViewById(R.id.etName);
		etName.setOnFocusChangeListener(this);
		etName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					etName.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etName.getWindowToken(), 0);
				}
				return false;
			}
		});

		etDescription = (EditText) findViewById(R.id.etDescription);
		etDescription.setOnFocusChangeListener(this);
		etDescription
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							etDescription.clearFocus();
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									etDescription.getWindowToken(), 0);
						}
						return false;
					}
				});

		// A single instance is passed to the category, size, publish and end-date views; every
		// callback that changes a prerequisite ends in CheckInputs.
		listener = new OnPublishEventListener() {
			@Override
			public void onSaleSizeChangeListener(int progress) {
				// The new percentage keeps the discounted price fixed and rewrites the base price,
				// but only when both price fields already hold text.
				discountSize = progress;
				calculate(CALC_PERC);
			}

			@Override
			public void onSaleDateFinishSelectListener(String dateFinish) {
				saleDateFinish.setDateFinish(dateFinish);
				isDateFinish = true;
				CheckInputs();
			}

			@Override
			public void onSaleAddressSelectListener(ModelLocation location) {
				ruLocation = location;
				CheckInputs();
			}

			@Override
			public void onCategorySelectListener() {
				isCategory = true;
				CheckInputs();
			}

			@Override
			public void onPublishListener() {
				try {
					lDialog.show();
					
					// Empty price fields are sent as -1, and an empty name or description is sent
					// as null.
					ModelSale sale = new ModelSale();
					sale.address(ruLocation.getAddress());
					sale.lat(ruLocation.lat());
					sale.lng(ruLocation.lng());
					sale.base_price(Integer.parseInt(etPriceBase.getText()
							.length() == 0 ? "-1" : etPriceBase.getText()
							.toString()));
					sale.discount_price(Integer.parseInt(etPriceDiscount
							.getText().length() == 0 ? "-1" : etPriceDiscount
							.getText().toString()));
					sale.description(etDescription.getText().length() == 0 ? null
							: etDescription.getText().toString());
					sale.name(etName.getText().length() == 0 ? null : etName
							.getText().toString());
					// Turns the picker's day/month/year text into a year-month-day string with a
					// midnight time, for example a picked day becomes that day with T00:00:00Z
					// appended.
					sale.expired_at(new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
							.format(new SimpleDateFormat("dd/MM/yyyy", Locale
									.getDefault())
									.parse(saleDateFinish.getDateFinish())));
					sale.size(discountSize);
					sale.category(saleCategory.selectedCategory());
					sale.geo_tags(enLocation.getGeoTagsSep());
					sale.price_type(priceType);

					// The whole sale is serialised as a UTF-8 JSON body, not as form parameters,
					// so the empty RequestParams carries nothing.
					final Gson json = new GsonBuilder().create();

					StringEntity params = new StringEntity(json.toJson(sale), "UTF-8");

					Connector.AddSale(params, new RequestParams(),
							new JsonHttpResponseHandler() {
								@Override
								protected void handleMessage(Message msg) {
									// Failure messages are caught before the normal dispatch to
									// show a connection warning and close the loader, and super
									// still dispatches every message afterwards.
									if (msg.what == JsonHttpResponseHandler.FAILURE_MESSAGE) {
										ErrorOutputBuilder.Info(context,
												R.string.ERROR_NO_INTERNET,
												R.string.ERROR_TITLE_CAREFULL,
												R.string.BTN_OK,
												R.drawable.attention);
										lDialog.dismiss();
									}
									super.handleMessage(msg);
								}

								@Override
								public void onSuccess(int statusCode,
										Header[] headers,
										JSONObject response) {
									// Only OK or CREATED go on; any other status just closes the
									// loader and leaves the form open with no message.
									if (statusCode == ApiExtras.OK || statusCode == ApiExtras.CREATED) {
										ModelSale newSale = new GsonBuilder()
												.create().fromJson(
														response.toString(),
														ModelSale.class);

										// The sale returned by the server supplies the id used for
										// the photo upload; with no photo or no parsed sale, the
										// activity closes at once.
										File f = salePhoto.getFile();
										if (f != null && newSale != null) {
											RequestParams params = new RequestParams();
											try {
												// Adding a file to RequestParams can throw if the
												// file cannot be opened. The sale is already created
												// at that point, so the warning appears and the form
												// stays open.
												params.put("file", f);
												Connector
														.AddSalePhoto(
																newSale.sale_id(),
																params,
																new JsonHttpResponseHandler() {
																	@Override
																	protected void handleMessage(
																			Message msg) {
																		if (msg.what == JsonHttpResponseHandler.FAILURE_MESSAGE) {
																			ErrorOutputBuilder.Info(
																					context,
																					R.string.ERROR_NO_INTERNET,
																					R.string.ERROR_TITLE_CAREFULL,
																					R.string.BTN_OK,
																					R.drawable.attention);
																			lDialog.dismiss();
																		}
																		super.handleMessage(msg);
																	}

																	@Override
																	public void onSuccess(
																			int statusCode,
																			Header[] headers,
																			JSONObject response) {
																		if (statusCode == ApiExtras.OK
																				|| statusCode == ApiExtras.CREATED) {
																			// Only a successful photo upload closes the
																			// activity; any other status leaves it open after
																			// closing the loader.
																			lDialog.dismiss();
																			finish();
																		} else {
																			lDialog.dismiss();
																		}
																	}
																});
											} catch (Exception e) {
												e.printStackTrace();
												ErrorOutputBuilder.Info(context,
														R.string.ERROR_UPLOAD_AVATAR,
														R.string.ERROR_TITLE_CAREFULL,
														R.string.BTN_OK,
														R.drawable.attention);
												lDialog.dismiss();
											}
										} else {
											lDialog.dismiss();
											finish();
										}
									} else {
										lDialog.dismiss();
									}
								};
							});
				} catch (Exception e) {
					// A price too large for a number or an unreadable end date: nothing is sent.
					e.printStackTrace();
					ErrorOutputBuilder.Info(context, R.string.ERROR_PARAMS,
							R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK,
							R.drawable.attention);
					lDialog.dismiss();
				}
			}
		};

		salePhoto = new AddSalePhoto(context,
				(RelativeLayout) findViewById(R.id.rlPhoto));
		saleCategory = new AddSaleCategory(context,
				(RelativeLayout) findViewById(R.id.rlCategory), listener);
		saleSize = new AddSaleSize(context,
				(RelativeLayout) findViewById(R.id.rlSeekBar), listener);

		// Address page
		saleAddress = new AddSaleAddress(context,
				(LinearLayout) findViewById(R.id.llAddress), ADDRESS_RESULT);
		// Publish page
		salePublish = new AddSalePublish(context,
				(RelativeLayout) findViewById(R.id.rlPublish), listener);
		saleDateFinish = new AddSaleDateFinish(context,
				(LinearLayout) findViewById(R.id.llDateFinish), listener);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so Connector is handed this activity before any
		// request is made from it.
		Connector.setConnector(context);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled result leaves the photo file as it is, and the photo row shows what it holds.
		if (resultCode == Activity.RESULT_CANCELED) {
			salePhoto.loadPhotoFromFile(null);
		} else if (resultCode == Activity.RESULT_OK) {
			// A camera result is read from the photo view's own file, since no URI is passed,
			// while a gallery result passes the chosen content URI.
			switch (requestCode) {
			case CAMERA_RESULT:
				salePhoto.loadPhotoFromFile(null);
				break;
			case GALLERY_RESULT:
				salePhoto.loadPhotoFromFile(intent.getData());
				break;
			case ADDRESS_RESULT:
				if (intent != null) {
					try {
						// Both language variants arrive as JSON strings in the extras. isAddress
						// is set only if both parse and the address is shown, yet CheckInputs runs
						// either way.
						ruLocation = new ModelLocation(new JSONObject(intent.getExtras().getString("ADDRESS_RU")));
						enLocation = new ModelLocation(new JSONObject(intent.getExtras().getString("ADDRESS_EN")));
						
						saleAddress.setAddress(ruLocation.getAddress());
						isAddress = true;
					} catch (JSONException e) {
						e.printStackTrace();
					}

					CheckInputs();
				}
				break;
			}
		}
	}

	/**
	 * Needs a non-empty name plus the address, end-date and category flags; the description and
	 * prices are optional for enabling publish.
	 */
	private void CheckInputs() {
		if (etName.getText().length() > 0 && isAddress && isDateFinish
				&& isCategory)
			salePublish.setEnabled(true);
		else
			salePublish.setEnabled(false);
	}

	@SuppressWarnings("deprecation")
	private void ShowHelp() {
		if (dialogHelp == null) {
			dialogHelp = new Dialog(context, R.style.DialogHelp);
			dialogHelp.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialogHelp.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);
			dialogHelp.setContentView(R.layout.activity_add_help);
			rlHelp = (RelativeLayout) dialogHelp.findViewById(R.id.rlHelpAdd);
			rlHelp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogHelp.dismiss();
				}
			});
		}
		dialogHelp.show();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		updateStyles(v, hasFocus);
	}

	/**
	 * Colours a field by state: focused, unfocused with text, or unfocused and empty. Price fields
	 * also trigger the cross-calculation when they lose focus with text in them.
	 */
	@SuppressWarnings("deprecation")
	private void updateStyles(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.etName:
		case R.id.etDescription: {
			EditText et = (EditText) v;

			// Runs on both gaining and losing focus, so a newly typed name enables publishing only
			// once focus moves.
			CheckInputs();

			if (hasFocus) {
				et.setBackgroundResource(R.drawable.btn_pole_hover);
				et.setTextColor(res.getColor(R.color.MAIN));
			} else
			// Doesn't have focus
			if (et.getText().length() > 0) {
				et.setBackgroundResource(R.drawable.btn_pole_selected);
				et.setTextColor(res.getColor(R.color.WHITE));
			} else {
				et.setBackgroundResource(R.drawable.btn_pole_normal);
				et.setTextColor(res.getColor(R.color.MAIN));
			}
		}
			break;
		case R.id.etDiscount: {
			EditText et = (EditText) v;
			if (hasFocus) {
				et.setBackgroundResource(R.drawable.btn_pole_hover);
				et.setTextColor(res.getColor(R.color.MAIN));
			} else
			// Doesn't have focus
			if (et.getText().length() > 0) {
				et.setBackgroundResource(R.drawable.btn_dab_skidka_selected);
				et.setTextColor(res.getColor(R.color.WHITE));
				// With base empty, CALC_DISC fills it in and calls updateStyles on the base field.
				// That call then runs CALC_BASE, which turns the two prices into a percentage:
				// discount 900 at size 10 gives base 1000, then percent 100 - 90 = 10.
				calculate(CALC_DISC);
				setRubIcon(true);
			} else {
				et.setBackgroundResource(R.drawable.btn_dab_skidka_normal);
				et.setTextColor(res.getColor(R.color.MAIN));
				// Emptying the discount field also empties and resets the base field, so the pair
				// is never left half-filled.
				etPriceBase.setBackgroundResource(R.drawable.btn_dab_bez_skid_normal);
				etPriceBase.setTextColor(res.getColor(R.color.MAIN));
				etPriceBase.setText("");
				setRubIcon(false);
			}
		}
			break;
		case R.id.etBase: {
			EditText et = (EditText) v;
			if (hasFocus) {
				et.setBackgroundResource(R.drawable.btn_pole_hover);
				et.setTextColor(res.getColor(R.color.MAIN));
			} else
			// Doesn't have focus
			if (et.getText().length() > 0) {
				et.setBackgroundResource(R.drawable.btn_dab_bez_skid_selected);
				et.setTextColor(res.getColor(R.color.WHITE));
				calculate(CALC_BASE);
				setRubIcon(true);
			} else {
				et.setBackgroundResource(R.drawable.btn_dab_bez_skid_normal);
				et.setTextColor(res.getColor(R.color.MAIN));
				// Emptying the base field also empties and resets the discount field.
				etPriceDiscount.setBackgroundResource(R.drawable.btn_dab_skidka_normal);
				etPriceDiscount.setTextColor(res.getColor(R.color.MAIN));
				etPriceDiscount.setText("");
				setRubIcon(false);
			}
		}
			break;
		}
	}

	// Derives the missing price, or the discount percentage, from the entered values
	private void calculate(int type) {
		switch (type) {
		// Keeps the discounted price and rebuilds the base from the percentage: 900 / (100 - 10) *
		// 100 = 1000 at size 10. The float maths is rounded to the nearest whole unit.
		case CALC_PERC: {
			String string_price_discount = etPriceDiscount.getText().toString();
			String string_price_base = etPriceBase.getText().toString();
			if (!string_price_discount.equals("")
					&& !string_price_base.equals("")) {
				long price_discount = Long.parseLong(string_price_discount);
				long price_base = Math.round(price_discount
						/ (100.0F - discountSize) * 100.0F);
				etPriceBase.setText(String.valueOf(price_base));
			}
		}
			break;
		case CALC_DISC: {
			String string_price_discount = etPriceDiscount.getText().toString();
			String string_price_base = etPriceBase.getText().toString();
			if (string_price_base.length() == 0) {
				long price_discount = Long.parseLong(string_price_discount);
				long price_base = Math.round(price_discount
						/ (100.0F - discountSize) * 100.0F);
				etPriceBase.setText(String.valueOf(price_base));
				updateStyles(etPriceBase, false);
			} else {
				// Both prices present: the percentage is 100 minus the discount's share of the
				// base, so base 1000 and discount 750 give round(100 - 75) = 25, which becomes the
				// seek bar position.
				long max = Long.parseLong(string_price_base);
				long price_discount = Long.parseLong(string_price_discount);

				int discount = (int) Math
						.round((100.0 - ((double) price_discount / max * 100.0)));
				saleSize.setProgress(discountSize = checkPercent(discount));
			}
		}
			break;
		case CALC_BASE: {
			String string_price_discount = etPriceDiscount.getText().toString();
			String string_price_base = etPriceBase.getText().toString();

			// Only the base is known, so the discount is base times (100 - size) / 100, for
			// example 1000 at size 10 gives 900. updateStyles then colours the filled field and
			// runs CALC_DISC, which recomputes the percentage from both values.
			if (string_price_discount.length() == 0) {
				long price_base = Long.parseLong(string_price_base);
				long price_discount = Math.round(price_base
						* (100.0F - discountSize) / 100.0F);
				etPriceDiscount.setText(String.valueOf(price_discount));
				updateStyles(etPriceDiscount, false);
			} else {
				long max = Long.parseLong(string_price_base);
				long price_discount = Long.parseLong(string_price_discount);

				int discount = (int) Math
						.round((100.0 - ((double) price_discount / max * 100.0)));
				saleSize.setProgress(discountSize = checkPercent(discount));
			}
		}
			break;
		}

	}

	/**
	 * Caps at 99 and warns, so a discount of 0 against any base (giving 100) becomes 99. Values
	 * below 100 pass through unchanged, including negatives such as -20 for 1200 against 1000.
	 */
	private int checkPercent(int discount) {
		if (discount > 99) {
			ErrorOutputBuilder.Info(context, R.string.ERROR_PERCENT,
					R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK,
					R.drawable.attention);
			discount = 99;
		}

		return discount;
	}

	/**
	 * True when either price holds text; it picks the selected or unselected currency icon after a
	 * currency change.
	 */
	private boolean priceIsEntered() {
		return etPriceBase.getText().length() != 0
				|| etPriceDiscount.getText().length() != 0;
	}

	/**
	 * The argument picks the selected (true) or unselected (false) icon set for the current
	 * priceType; any other priceType string leaves the icon as it was.
	 */
	private void setRubIcon(boolean type) {
		if (type) {
			if (priceType.equals("RUB"))
				ivRub.setImageResource(R.drawable.btn_rub_selected);

			if (priceType.equals("EUR"))
				ivRub.setImageResource(R.drawable.eur_selected);

			if (priceType.equals("USD"))
				ivRub.setImageResource(R.drawable.usd_selected);

		} else {
			if (priceType.equals("RUB"))
				ivRub.setImageResource(R.drawable.price_type_rub);

			if (priceType.equals("EUR"))
				ivRub.setImageResource(R.drawable.price_type_eur);

			if (priceType.equals("USD"))
				ivRub.setImageResource(R.drawable.price_type_usd);

		}
	}
}
