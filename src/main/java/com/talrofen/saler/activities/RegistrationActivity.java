/*
 * Collects a name, birth date, gender and optional avatar, checks them, posts them as JSON through
 * Connector, and after that succeeds uploads the avatar if one was saved. The fields can be filled
 * by hand, from camera or gallery plus a square crop, or from a Facebook or VK profile; all these
 * paths write into the same views and the same temp avatar file. The state they share is `file`
 * (set by CheckExternal), `avatarSelected` (set only once SaveCroppedBitmap has written the image)
 * and `gender` (-1 until chosen). Results go into Settings keys such as REGISTERED, PROFILE and
 * AVATAR, and onCreate reads these keys back to prefill the form on later opens. Activity results
 * must be passed to the VK and Facebook helpers before the avatar request codes are handled.
 */
package com.talrofen.saler.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.talrofen.saler.R;
import com.talrofen.saler.adapters.Connector;
import com.talrofen.saler.adapters.ErrorOutputBuilder;
import com.talrofen.saler.adapters.Settings;
import com.talrofen.saler.listeners.OnImageLoadListener;
import com.talrofen.saler.loader.ImageLoader;
import com.talrofen.saler.models.ModelProfile;
import com.talrofen.saler.models.ModelUserFB;
import com.talrofen.saler.models.ModelUserVK;
import com.talrofen.saler.views.LoadDialog;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * When Settings holds REGISTERED, the same screen opens prefilled, so it serves both first
 * registration and later edits of the stored profile.
 */
public class RegistrationActivity extends Activity {

	/**
	 * Created only when the Facebook button is first tapped, so it is null until then; onResume
	 * and onActivityResult check for null before forwarding.
	 */
	private UiLifecycleHelper uiHelper;
	private VKSdkListener vkListener;

	/**
	 * Request codes that onActivityResult uses to tell apart camera, crop and gallery results;
	 * they must stay distinct from each other.
	 */
	private final int CAMERA_RESULT = 100;
	private final int CROP_RESULT = 101;
	private final int GALLERY_RESULT = 102;
	/**
	 * Side in pixels requested from the crop activity; with a 1:1 aspect the returned bitmap is
	 * meant to be 256 x 256.
	 */
	private final int AVATAR_SIZE = 256;

	/**
	 * Registration maps GENDER_MALE to the male API string and any other value to the female one;
	 * -1 (set in onCreate) means nothing chosen yet.
	 */
	private final int GENDER_MALE = 0;
	private final int GENDER_FEMALE = 1;

	private final String VK_APP_ID = "YOUR_VK_APP_ID";
	/**
	 * Fields requested from VK users.get; ModelUserVK reads them back through same-named
	 * accessors.
	 */
	private final String VK_FIELDS = "first_name, last_name, sex, photo_200, bdate";

	/**
	 * Temp avatar file, assigned by CheckExternal; null until external storage has been checked at
	 * least once.
	 */
	private File file;
	private File appDirectory;
	private int gender;

	private Context context;
	private Resources res;
	private LoadDialog lDialog;

	private Settings set;

	private ImageView ivLogo;

	private ImageView btnAva;
	private ImageView btnDeleteAva;
	private Dialog dialog;
	private ImageView btnDialogCamera;
	private ImageView btnDialogGallery;
	private Button btnDialogCancel;

	private RadioGroup rgGender;
	private TextView tvGender;
	private Button btnBDate;
	private EditText etName;
	private Button btnRegistration;

	private ImageView ivErrorName;
	private ImageView ivErrorBDate;
	private ImageView ivErrorGender;
	private RelativeLayout rlRadioGroup;

	/**
	 * Reused for every pick: only year, month and day are set, so the time of day stays as when
	 * the activity was created. Picking today therefore gives a moment earlier than now, and
	 * ValidateBDate accepts it.
	 */
	private final Calendar calendar = Calendar.getInstance();
	private DatePickerDialog.OnDateSetListener date;
	
	private ImageView btnSettings;
	private Dialog dialogSettings;
	private Button btnAbout;
	private Button btnShowHelp;
	private Button btnCancel;
	private ImageView btnRegFB;
	private ImageView btnRegVK;
	
	/**
	 * True only after a bitmap was written to `file`; SendUserData uploads the avatar only when
	 * this is true and `file` is non-null.
	 */
	private boolean avatarSelected;
	
	private Dialog dialogHelp;
	private RelativeLayout rlHelp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, which is why it comes first.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.activity_registration);
		context = this;
		res = context.getResources();

		avatarSelected = false;
		
		// Shown while the profile and avatar are sent; failure handlers and FinishActivity dismiss
		// it.
		lDialog = new LoadDialog(context, false);

		// The avatar source dialog is built once here and shown again on each tap of the avatar
		// image.
		dialog = new Dialog(context);
		// The no-title feature has to be requested before setContentView on the dialog below.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dialog.setContentView(R.layout.avatar_source);

		btnDialogCancel = (Button) dialog.findViewById(R.id.btnCancel);
		btnDialogCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		btnDialogCamera = (ImageView) dialog.findViewById(R.id.btnCamera);
		btnDialogCamera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// StartCamera and StartGallery first run CheckExternal, which assigns `file`; the
				// dialog closes whatever the outcome.
				StartCamera();
				dialog.dismiss();
			}
		});

		btnDialogGallery = (ImageView) dialog.findViewById(R.id.btnGalery);
		btnDialogGallery.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StartGallery();
				dialog.dismiss();
			}
		});

		ivLogo = (ImageView) findViewById(R.id.ivLogo);
		ivLogo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnAva = (ImageView) findViewById(R.id.ivAva);
		btnAva.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.show();
			}
		});

		btnDeleteAva = (ImageView) findViewById(R.id.ivDeleteAva);
		btnDeleteAva.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The `file` field stays set after deletion; clearing avatarSelected is what keeps
				// SendUserData from uploading it.
				if (file != null)
					file.delete();

				btnAva.setImageResource(R.drawable.btn_photo_selected);
				avatarSelected = false;
			}
		});

		gender = -1;
		rgGender = (RadioGroup) findViewById(R.id.radioGroupGender);
		// Also fires for programmatic check() calls from the prefill, the social profiles and the
		// label toggle, so those paths update `gender` and the label too.
		rgGender.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rbMale:
					tvGender.setText(R.string.TEXT_SEX_MALE);
					tvGender.setTextColor(res.getColor(R.color.MAIN));
					gender = GENDER_MALE;
					break;
				case R.id.rbFemale:
					tvGender.setText(R.string.TEXT_SEX_FEMALE);
					tvGender.setTextColor(res.getColor(R.color.MAIN));
					gender = GENDER_FEMALE;
					break;
				}
				// Runs after every change so the gender error marker clears as soon as a choice
				// exists.
				CheckSetGender();
			}
		});
		tvGender = (TextView) findViewById(R.id.tvGender);
		tvGender.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the label toggles the selected gender
				switch (rgGender.getCheckedRadioButtonId()) {
				case R.id.rbMale:
					rgGender.check(R.id.rbFemale);
					break;
				case R.id.rbFemale:
					rgGender.check(R.id.rbMale);
					break;
				default:
					rgGender.check(R.id.rbMale);
					break;
				}
			}
		});

		etName = (EditText) findViewById(R.id.etName);
		etName.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					etName.setCursorVisible(false);
				}
				// Returning false leaves the default Done handling in place; only the cursor is
				// hidden here.
				return false;
			}
		});
		etName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only non-empty text is rechecked, so erasing the name does not show the error
				// marker until Registration is pressed.
				if (etName.getText().length() > 0) {
					CheckSetName();
				}
			}
		});
		etName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				etName.setCursorVisible(true);
			}
		});

		btnBDate = (Button) findViewById(R.id.btnBDate);
		btnBDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker always opens at 1 January 1970 (month is 0-based), not at the date
				// already shown on the button.
				new DatePickerDialog(context, date, 1970, 0, 1).show();
			}
		});
		// Assigned after the click listener is built but before any click, and the click reads the
		// field when it runs, so this order works.
		date = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// Acts only while the picker view is still on screen; otherwise the date is left
				// unchanged.
				if (view.isShown()) {
					calendar.set(Calendar.YEAR, year);
					calendar.set(Calendar.MONTH, monthOfYear);
					calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					Date bdate = calendar.getTime();

					if (ValidateBDate(bdate)) {
						// Shown as dd.MM.yyyy, e.g. 5 March 1990 becomes "05.03.1990", the form
						// Registration parses back.
						btnBDate.setText(new SimpleDateFormat("dd.MM.yyyy",
								Locale.getDefault()).format(bdate));
						CheckSetBDate();
					} else {
						// A future date is rejected with a notice, and the button keeps its
						// previous text.
						ErrorOutputBuilder.Info(context,
								R.string.ERROR_DATE_FUTURE,
								R.string.ERROR_TITLE_CAREFULL,
								R.string.BTN_OK, R.drawable.attention);
					}
				}
			}
		};

		btnRegistration = (Button) findViewById(R.id.btnRegistration);
		btnRegistration.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The three checks run as separate statements rather than inside one && so every
				// field's marker is updated in a single press.
				boolean nameChanged = CheckSetName();
				boolean bdateChanged = CheckSetBDate();
				boolean genderChanged = CheckSetGender();

				if (nameChanged && bdateChanged && genderChanged) {
					// Posting to a Handler made on the UI thread runs Registration in a later pass
					// of the main loop, after this click handler returns.
					Handler handler = new Handler();
					handler.post(new Runnable() {
						@Override
						public void run() {
							Registration();
						}
					});
				}
			}
		});

		rlRadioGroup = (RelativeLayout) findViewById(R.id.rlRadioGroup);
		ivErrorBDate = (ImageView) findViewById(R.id.ivErrorBDate);
		ivErrorName = (ImageView) findViewById(R.id.ivErrorName);
		ivErrorGender = (ImageView) findViewById(R.id.ivErrorGender);
		
		btnSettings = (ImageView) findViewById(R.id.btnSettings);
		btnSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowSettings();
			}
		});
		
		// HELP_REG works as a first-run flag: the help dialog opens once and the flag is stored
		// right after.
		set = new Settings(context);
		if (!set.Get("HELP_REG", false)){
			ShowHelp();
			set.Set("HELP_REG", true);
		}
		
		// Prefill from the stored profile. A stored gender other than "male", including an empty
		// one, checks female.
		if (set.Get("REGISTERED", false)) {
			if (set.Get("AVATAR_UPLOADED", false)) {
				// The remote avatar is displayed only when the last upload succeeded.
				ImageLoader imageLoader = new ImageLoader(context);
				imageLoader.DisplayImage(
						set.Get("AVATAR", ""), btnAva, false);
			}

			etName.setText(set.Get("NAME", ""));
			if (set.Get("GENDER", "").equals("male"))
				rgGender.check(R.id.rbMale);
			else
				rgGender.check(R.id.rbFemale);
			btnBDate.setText(set.Get("BDATE", ""));
			btnBDate.setTextColor(res.getColor(R.color.MAIN));
		}
		
		btnRegFB = (ImageView) findViewById(R.id.btnRegFB);
		btnRegFB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new helper is made on each tap, bound to facebookCallback; onResume and
				// onActivityResult forward to whichever was made last.
				uiHelper = new UiLifecycleHelper((Activity) context,
						facebookCallback);
				
				// This LoginButton is never added to the layout; performClick only starts its
				// login flow when no open session exists.
				LoginButton tempFBButton = new LoginButton(context);
				tempFBButton.setApplicationId("YOUR_FACEBOOK_APP_ID");
				
				Session session = Session.getActiveSession();
				// An already open session skips login and goes straight to the profile request.
				if (session != null && session.isOpened()) {
					facebookProfileRequest(session);
				} else {
					tempFBButton.performClick();
				}
			}
		});
		
		btnRegVK = (ImageView) findViewById(R.id.btnRegVK);
		btnRegVK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for the "photos" scope; outcomes arrive through vkListener, which
				// VKSdk.initialize registers at the end of onCreate.
				VKSdk.authorize(new String[] { "photos" }, true, false);
			}
		});
		
		// All three failure callbacks show the same notice; both token callbacks lead to
		// GetVkData.
		vkListener = new VKSdkListener() {
			@Override
			public void onTokenExpired(VKAccessToken expiredToken) {
				ErrorOutputBuilder.Info(context,
						R.string.ERROR_SOCIAL,
						R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK,
						R.drawable.attention);
			}

			@Override
			public void onCaptchaError(VKError captchaError) {
				ErrorOutputBuilder.Info(context,
						R.string.ERROR_SOCIAL,
						R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK,
						R.drawable.attention);
			}

			@Override
			public void onAccessDenied(VKError authorizationError) {
				ErrorOutputBuilder.Info(context,
						R.string.ERROR_SOCIAL,
						R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK,
						R.drawable.attention);
			}

			@Override
			public void onReceiveNewToken(VKAccessToken newToken) {
				GetVkData(newToken);
			}

			@Override
			public void onAcceptUserToken(VKAccessToken token) {
				GetVkData(token);
			}
		};
		VKSdk.initialize(vkListener, VK_APP_ID);
	}

	/**
	 * On an open session, asks for public_profile if the session lacks it, otherwise fetches the
	 * profile. A closed session is only logged.
	 */
	private Session.StatusCallback facebookCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			if (state.isOpened()) {
				Log.d("FacebookSampleActivity", "Facebook session opened");

				List<String> permissions = session.getPermissions();
				if (!permissions.contains("public_profile")) {
					session.requestNewPublishPermissions(new Session.NewPermissionsRequest(
							(Activity) context, Arrays.asList("public_profile")));
				} else {
					facebookProfileRequest(session);
				}
			} else if (state.isClosed()) {
				Log.d("FacebookSampleActivity", "Facebook session closed");
			}
		}
	};

	/**
	 * Fetches the signed-in user asynchronously, maps the raw JSON of the result to ModelUserFB
	 * with Gson, then fills name, gender and avatar.
	 */
	private void facebookProfileRequest(Session session) {
		Request request = Request.newMeRequest(session,
				new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						GsonBuilder gsonBuilder = new GsonBuilder();
						Gson gson = gsonBuilder.create();
						ModelUserFB userFb = gson.fromJson(user
								.getInnerJSONObject().toString(),
								ModelUserFB.class);
						etName.setText(userFb.getName());
						// 1 checks female and 2 checks male; any other value leaves the radio
						// group as it was.
						switch (userFb.getGender()) {
						case 1:
							rgGender.check(R.id.rbFemale);
							break;
						case 2:
							rgGender.check(R.id.rbMale);
							break;
						}
						if (userFb.getAvatar() != null) {
							ImageLoader iLoader = new ImageLoader(context);
							iLoader.DisplayImage(userFb.getAvatar(), btnAva,
									false, new OnImageLoadListener() {
										@Override
										public void onImageLoadListener(
												Bitmap bitmap) {
											// The downloaded photo is kept as the avatar only once
											// it is written to the temp file. CheckExternal also
											// sets "file", which SaveCroppedBitmap writes to.
											if (bitmap != null && CheckExternal()) {
												SaveCroppedBitmap(bitmap);
											}
										}
									});
						}
						// This profile data sets no birth date, so this marks the date field if it
						// still shows the default label.
						CheckSetBDate();
					}
				});
		request.executeAsync();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The VK and Facebook helpers see every result, including cancelled ones, before the
		// avatar request codes are looked at.
		VKUIHelper.onActivityResult((RegistrationActivity) context, requestCode, resultCode, intent);
		if (uiHelper != null) {
            uiHelper.onActivityResult(requestCode, resultCode, intent);
		}

		if (resultCode == RESULT_CANCELED) {
			return;
		} else if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CAMERA_RESULT:
				// The camera wrote the photo into `file` through EXTRA_OUTPUT, so cropping starts
				// from that file.
				StartCrop(Uri.fromFile(file));
				break;
			case CROP_RESULT:
				// StartCrop asked for return-data, so the cropped bitmap comes back in the "data"
				// extra and is then written over `file`.
				Bitmap bitmap = intent.getExtras().getParcelable("data");
				btnAva.setImageBitmap(bitmap);
				SaveCroppedBitmap(bitmap);
				break;
			case GALLERY_RESULT:
				StartCrop(intent.getData());
				break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Connector.setConnector(context);
		VKUIHelper.onResume(this);
		if (uiHelper != null) {
            uiHelper.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Builds a ModelProfile from the form, serializes it with Gson, wraps it as a UTF-8 entity and
	 * passes it to SendUserData.
	 */
	private void Registration() {

		ModelProfile profile = new ModelProfile();
		profile.name(etName.getText().toString());
		try {
			// Converts the date shown on the button (dd.MM.yyyy) to the API form (yyyy-MM-dd),
			// e.g. "05.03.1990" becomes "1990-03-05". If the text does not parse, such as a VK
			// date without a year, the date is cleared and marked and nothing is sent.
			profile.birth(new SimpleDateFormat("yyyy-MM-dd", Locale
					.getDefault()).format((new SimpleDateFormat("dd.MM.yyyy",
					Locale.getDefault()))
					.parse(btnBDate.getText().toString())));
		} catch (java.text.ParseException e) {
			e.printStackTrace();
			btnBDate.setText(res.getString(R.string.BTN_BDATE));
			CheckSetBDate();
			return;
		}
		// Only reached after CheckSetGender passed, so `gender` is 0 or 1 here.
		profile.gender((gender == GENDER_MALE) ? getString(R.string.TEXT_SEX_MALE_API)
				: getString(R.string.TEXT_SEX_FEMALE_API));

		GsonBuilder gsonBuilder = new GsonBuilder();
		Gson gson = gsonBuilder.create();
		String json = gson.toJson(profile);

		StringEntity params;

		try {
			// UTF-8 keeps non-ASCII names intact in the request body.
			params = new StringEntity(json, org.apache.http.protocol.HTTP.UTF_8);
			SendUserData(params);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks the network, shows the loader and posts the profile. On HTTP 200 the returned profile
	 * is stored and the avatar upload follows; the loader stays up through that upload.
	 */
	private void SendUserData(StringEntity params) {

		if (!CheckNetworkState())
			ErrorOutputBuilder.Info(context,
					R.string.ERROR_NO_INTERNET,
					R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK,
					R.drawable.attention);
		else {
			lDialog.show();
			Connector.RegistrUser(params, null, new JsonHttpResponseHandler() {
				// Intercepts failure messages to show a notice and dismiss the loader, then passes
				// every message on so the normal callbacks still run.
				protected void handleMessage(android.os.Message msg) {
					switch (msg.what) {
					case FAILURE_MESSAGE:
						ErrorOutputBuilder.Info(context,
								R.string.ERROR_NO_INTERNET,
								R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK,
								R.drawable.attention);
						lDialog.dismiss();
						break;
					default:
						break;
					}
					super.handleMessage(msg);
				};

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						final JSONObject response) {
					if (statusCode == HttpStatus.SC_OK) {
						GsonBuilder gsonBuilder = new GsonBuilder();
						Gson gson = gsonBuilder.create();
						ModelProfile profile = gson.fromJson(
								response.toString(), ModelProfile.class);

						set.Set("NAME", profile.name());
						set.Set("BDATE", profile.getBirthISO());
						set.Set("GENDER", profile.gender());
						set.Set("PROFILE", profile.profile_id());
						set.Set("REGISTERED", true);
						// Cleared until SendAvatar succeeds, so the next prefill does not show a
						// previously uploaded avatar.
						set.Set("AVATAR_UPLOADED", false);

						if (avatarSelected && file != null) {
							SendAvatar();
						} else
							FinishActivity();

					} else {
						lDialog.dismiss();
						ErrorOutputBuilder.Info(context,
								R.string.ERROR_UPLOAD_USERDATA,
								R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK,
								R.drawable.attention);
					}
				}
			});
		}
	}

	/**
	 * Uploads `file` as the multipart part "file". On HTTP 200 stores the returned avatar address,
	 * deletes the temp file and clears the image cache; otherwise ErrorAvatar runs. Both outcomes
	 * end in FinishActivity.
	 */
	private void SendAvatar() {
		if (!CheckNetworkState()) {
			lDialog.dismiss();
			ErrorOutputBuilder.Info(context,
					R.string.ERROR_NO_INTERNET,
					R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK,
					R.drawable.attention);
		} else {
			// Set before the upload starts, whatever its outcome.
			set.Set("AVATAR_SELECTED", true);

			com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
			try {
				params.put("file", file);
				Connector.LoadAvatar(params, new JsonHttpResponseHandler() {
					protected void handleMessage(android.os.Message msg) {
						switch (msg.what) {
						case FAILURE_MESSAGE:
							ErrorOutputBuilder.Info(context,
									R.string.ERROR_NO_INTERNET,
									R.string.ERROR_TITLE_CAREFULL,
									R.string.BTN_OK, R.drawable.attention);
							lDialog.dismiss();
							break;
						default:
							break;
						}
						super.handleMessage(msg);
					};

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							final JSONObject response) {
						if (statusCode == HttpStatus.SC_OK) {
							GsonBuilder gsonBuilder = new GsonBuilder();
							Gson gson = gsonBuilder.create();
							ModelProfile profile = gson.fromJson(
									response.toString(), ModelProfile.class);

							set.Set("AVATAR_UPLOADED", true);
							set.Set("AVATAR", profile.avatar());

							file.delete();

							ImageLoader imageLoader = new ImageLoader(context);
							// Clearing the cache keeps ImageLoader from showing an older cached
							// image for the avatar.
							imageLoader.clearCache();
						} else {
							ErrorAvatar();
						}
						FinishActivity();
					}
				});
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// The profile is sent; a photo that is gone fails like an upload that fails.
				ErrorAvatar();
				FinishActivity();
			}
		}
	}

	/**
	 * Shows an upload error, then stores the local file path under AVATAR with AVATAR_UPLOADED
	 * false and closes the screen. It reads `file`, which SendAvatar reaches only when it is
	 * non-null.
	 */
	private void ErrorAvatar() {
		ErrorOutputBuilder.Info(context,
				R.string.ERROR_UPLOAD_AVATAR,
				R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK,
				R.drawable.attention);

		set.Set("AVATAR_UPLOADED", false);
		set.Set("AVATAR", file.getPath());

		finish();
	}

	/**
	 * CheckExternal prepares `file`, and the camera is told to write its photo there.
	 */
	private void StartCamera() {

		if (CheckExternal()) {
			try {
				Intent cameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
						MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				startActivityForResult(cameraIntent, CAMERA_RESULT);
			} catch (ActivityNotFoundException ex) {
				ErrorOutputBuilder.Info(context,
						R.string.ERROR_NO_CAMERA,
						R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK,
						R.drawable.attention);
			}
		} else
			ErrorOutputBuilder.Info(context,
					R.string.ERROR_NO_EXTERNAL,
					R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK,
					R.drawable.attention);

	}

	private void StartGallery() {

		if (CheckExternal()) {
			try {
				// Picks from external images; the returned Uri goes to StartCrop.
				Intent galleryIntent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(galleryIntent, GALLERY_RESULT);
			} catch (ActivityNotFoundException ex) {
				ErrorOutputBuilder.Info(context,
						R.string.ERROR_NO_GALLERY,
						R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK,
						R.drawable.attention);
			}
		} else
			ErrorOutputBuilder.Info(context,
					R.string.ERROR_NO_EXTERNAL,
					R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK,
					R.drawable.attention);
	}

	/**
	 * When storage is mounted, ensures the hidden app directory and the temp file exist and
	 * assigns both fields. Returns false when storage is unmounted or the file cannot be created.
	 * The path is the same on every call, so each new avatar overwrites the last.
	 */
	private boolean CheckExternal() {
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			appDirectory = new File(android.os.Environment
					.getExternalStorageDirectory()
					+ File.separator
					+ ".SALE'R");
			if (!appDirectory.exists())
				appDirectory.mkdir();
			file = new File(appDirectory.getPath() + File.separator
					+ getString(R.string.TEMP_AVATAR_NAME));
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
			return true;
		} else
			return false;
	}

	/**
	 * Sends the image Uri to an activity handling the CROP action with a 1:1 aspect and a
	 * 256-pixel output; if none exists, a notice is shown instead.
	 */
	private void StartCrop(Uri uri) {
		try {
			Intent cropIntent = new Intent("com.android.camera.action.CROP",
					null);
			cropIntent.setDataAndType(uri, "image/*");
			cropIntent.putExtra("crop", "true");
			cropIntent.putExtra("aspectX", 1);
			cropIntent.putExtra("aspectY", 1);
			cropIntent.putExtra("outputX", AVATAR_SIZE);
			cropIntent.putExtra("outputY", AVATAR_SIZE);
			cropIntent.putExtra("return-data", true);
			startActivityForResult(cropIntent, CROP_RESULT);
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
			ErrorOutputBuilder.Info(context,
					R.string.ERROR_NO_CROP,
					R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK,
					R.drawable.attention);
		}
	}

	/**
	 * PNG is lossless, so the quality value has no effect. avatarSelected becomes true only after
	 * close succeeds; any exception leaves it unchanged.
	 */
	private void SaveCroppedBitmap(Bitmap bitmap) {
		FileOutputStream fOut;
		try {
			fOut = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
			fOut.close();
			avatarSelected = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dates up to now, including today, are valid; only a date after the current moment fails.
	 */
	private boolean ValidateBDate(Date date) {
		Date currentDate = new Date();
		if (date.after(currentDate)) {
			return false;
		} else
			return true;
	}
	
	/**
	 * Empty text switches the field to the error size and shows the marker; whitespace-only text
	 * counts as filled. Returns whether the name passed.
	 */
	private boolean CheckSetName(){
		boolean correct = false;
		if (etName.getText().toString().equals("")) {
			LayoutParams params = etName.getLayoutParams();
			params.height = getResources().getDimensionPixelSize(
					R.dimen.REG_VIEW_HEIGHT_ERROR);
			params.width = getResources().getDimensionPixelSize(
					R.dimen.REG_VIEW_WIDTH_ERROR);
			etName.setLayoutParams(params);
			ivErrorName.setVisibility(View.VISIBLE);
		} else {
			LayoutParams params = etName.getLayoutParams();
			params.height = getResources().getDimensionPixelSize(
					R.dimen.REG_VIEW_HEIGHT_NORMAL);
			params.width = getResources().getDimensionPixelSize(
					R.dimen.REG_VIEW_WIDTH_NORMAL);
			etName.setLayoutParams(params);
			ivErrorName.setVisibility(View.INVISIBLE);
			correct = true;
		}
		
		return correct;
	}

	private boolean CheckSetBDate() {
		boolean correct = false;
		// A button still showing its default label means no date was chosen.
		if (btnBDate.getText().equals(res.getString(R.string.BTN_BDATE))) {
			LayoutParams params = btnBDate.getLayoutParams();
			params.height = getResources().getDimensionPixelSize(
					R.dimen.REG_VIEW_HEIGHT_ERROR);
			params.width = getResources().getDimensionPixelSize(
					R.dimen.REG_VIEW_WIDTH_ERROR);
			btnBDate.setLayoutParams(params);
			ivErrorBDate.setVisibility(View.VISIBLE);
			btnBDate.setTextColor(res.getColor(R.color.GREY));
		} else {
			LayoutParams params = btnBDate.getLayoutParams();
			params.height = getResources().getDimensionPixelSize(
					R.dimen.REG_VIEW_HEIGHT_NORMAL);
			params.width = getResources().getDimensionPixelSize(
					R.dimen.REG_VIEW_WIDTH_NORMAL);
			btnBDate.setLayoutParams(params);
			ivErrorBDate.setVisibility(View.INVISIBLE);
			btnBDate.setTextColor(res.getColor(R.color.MAIN));
			correct = true;
		}
		
		return correct;
	}

	private boolean CheckSetGender(){
		boolean correct = false;
		// For gender only the width switches between error and normal size, unlike the name and
		// date fields.
		if (gender < 0) {
			LayoutParams params = rlRadioGroup.getLayoutParams();
			params.width = getResources().getDimensionPixelSize(
					R.dimen.REG_VIEW_WIDTH_ERROR);
			rlRadioGroup.setLayoutParams(params);
			ivErrorGender.setVisibility(View.VISIBLE);
		} else {
			LayoutParams params = rlRadioGroup.getLayoutParams();
			params.width = getResources().getDimensionPixelSize(
					R.dimen.REG_VIEW_WIDTH_NORMAL);
			rlRadioGroup.setLayoutParams(params);
			ivErrorGender.setVisibility(View.INVISIBLE);
			correct = true;
		}
		
		return correct;
	}
	
	/**
	 * The help dialog is built once and reused; a tap anywhere in its layout closes it.
	 */
	private void ShowHelp(){
		if (dialogHelp == null){
			dialogHelp = new Dialog(context, R.style.DialogHelp);
			dialogHelp.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialogHelp.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);
			dialogHelp.setContentView(R.layout.activity_registration_help);
			rlHelp = (RelativeLayout) dialogHelp.findViewById(R.id.rlHelpReg);
			rlHelp.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dialogHelp != null && dialogHelp.isShowing())
						dialogHelp.dismiss();
					set.Get("HELP_REG", true);
				}
			});
		}
		dialogHelp.show();
	}
	
	/**
	 * Built once, anchored bottom-left, and shown only when not already showing, so repeated taps
	 * do not stack it.
	 */
	private void ShowSettings() {
		if (dialogSettings == null) {
			dialogSettings = new Dialog(context, R.style.DialogSettings_MainScreen);
			
			dialogSettings.setContentView(R.layout.activity_registration_settings);
			Window window = dialogSettings.getWindow();
		    WindowManager.LayoutParams lp = window.getAttributes();
		    lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
		    // Clearing FLAG_DIM_BEHIND leaves the screen behind the settings panel undimmed.
		    lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		    window.setAttributes(lp);
		    
			btnAbout = (Button) dialogSettings.findViewById(R.id.btnAbout);
			btnAbout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dialogSettings != null && dialogSettings.isShowing())
						dialogSettings.dismiss();
					startActivity(new Intent(context, AboutActivity.class));
				}
			});
			
			btnShowHelp = (Button) dialogSettings.findViewById(R.id.btnShowHelp);
			btnShowHelp.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dialogSettings != null && dialogSettings.isShowing())
						dialogSettings.dismiss();
					ShowHelp();
				}
			});
			
			btnCancel = (Button) dialogSettings.findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dialogSettings != null && dialogSettings.isShowing())
						dialogSettings.dismiss();
				}
			});
		}
		
		if (!dialogSettings.isShowing())
			dialogSettings.show();
	}
	
	/**
	 * The loader is dismissed before finishing so it is not left attached to a closing window.
	 */
	private void FinishActivity() {
		lDialog.dismiss();
		((RegistrationActivity) context).finish();
	}

	/**
	 * True only with an active, connected network; the server itself is not contacted.
	 */
	protected boolean CheckNetworkState() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Saves the token under "AT_VK", then requests the current user's fields and parses the first
	 * element of the "response" array into ModelUserVK. If parsing fails, the empty model keeps
	 * name, date and photo null, so those fields are skipped.
	 */
	private void GetVkData(VKAccessToken newToken) {
		newToken.saveTokenToSharedPreferences(context, "AT_VK");
		VKRequest request = VKApi.users().get(
				VKParameters.from(VKApiConst.FIELDS, VK_FIELDS));
		request.executeWithListener(new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				ModelUserVK user = new ModelUserVK();
				try {
					user = new GsonBuilder().create().fromJson(
							response.json.getJSONArray("response").getString(0), ModelUserVK.class);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (user.first_name() != null && user.last_name() != null)
					etName.setText(user.first_name() + " " + user.last_name());
				// The VK date text is placed on the button as received.
				if (user.bdate() != null)
					btnBDate.setText(user.bdate());
				switch (user.sex()) {
				case 1:
					rgGender.check(R.id.rbFemale);
					break;
				case 2:
					rgGender.check(R.id.rbMale);
					break;
				}
				if (user.photo_200() != null) {
					ImageLoader iLoader = new ImageLoader(context);
					iLoader.DisplayImage(user.photo_200(), btnAva, false, new OnImageLoadListener() {
						@Override
						public void onImageLoadListener(Bitmap bitmap) {
							if (bitmap != null && CheckExternal()) {
								SaveCroppedBitmap(bitmap);
							}
						}
					});
				}
				// Updates the date marker for whatever text the button now holds.
				CheckSetBDate();
			}
			@Override
			public void onError(VKError error) {
				ErrorOutputBuilder.Info(context, R.string.ERROR_SOCIAL, 
						R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK, R.drawable.attention);
			}
			@Override
			public void attemptFailed(VKRequest request, int attemptNumber,
					int totalAttempts) {
				// Shows the notice on each failed attempt, not only after the last one.
				ErrorOutputBuilder.Info(context, R.string.ERROR_SOCIAL, 
						R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK, R.drawable.attention);
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Lets the VK helper release its hold on this activity.
		VKUIHelper.onDestroy(this);
	}
}
