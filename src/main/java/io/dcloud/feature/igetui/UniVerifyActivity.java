/*
 * Builds the one-tap login screen from a JSON style passed in the intent and ends it with a result
 * intent. onCreate reads the fullScreen flag, inflates the layout and parses the style. applyStyle
 * then reshapes the views and adds one button per third-party provider. Finally it wires the
 * login, close and switch buttons. Every exit goes through finishWith, so the caller always gets
 * RESULT_OK and reads the outcome from "login_result". A login also carries the SDK response. A
 * third-party button only sends a local broadcast and leaves the screen open.
 */
package io.dcloud.feature.igetui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.g.gysdk.GYManager;
import com.g.gysdk.GYResponse;
import com.g.gysdk.GyCallBack;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The one-tap login screen, built from the style it is given ("uni_verify_style", "fullScreen").
 * It finishes with "login_result" 10 and the SDK's answer in "gy_response" after a login, 11 when
 * it is closed, 12 when the user picks another way to log in.
 */
public class UniVerifyActivity extends Activity {
	/**
	 * These are values of the "login_result" extra, not activity result codes.
	 */
	public static final int RESULT_LOGIN = 10;
	public static final int RESULT_CLOSE = 11;
	public static final int RESULT_OTHER_LOGIN = 12;
	/**
	 * The checkbox is set in onCreate, so getPrivacyTermsCheckState must not be called before
	 * then.
	 */
	private CheckBox mPrivacy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the extra is absent the default is false, which keeps the status bar.
		if (getIntent().getBooleanExtra("fullScreen", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.uni_verify_activity);
		mPrivacy = findViewById(R.id.uni_verify_privacy);
		JSONObject style = new JSONObject();
		try {
			// A missing extra (null) or malformed JSON throws here. The catch keeps the empty
			// object, so applyStyle leaves every default in place.
			style = new JSONObject(getIntent().getStringExtra("uni_verify_style"));
		} catch (Exception e) {
			// no style: the plain screen
		}
		applyStyle(style);
		// Success and failure both finish with RESULT_LOGIN and the response. The caller tells
		// them apart by the response's own code.
		findViewById(R.id.uni_verify_login).setOnClickListener(v -> GYManager.getInstance().eAccountLogin(new GyCallBack() {
			@Override
			public void onSuccess(GYResponse response) {
				finishWith(RESULT_LOGIN, response);
			}

			@Override
			public void onFailed(GYResponse response) {
				finishWith(RESULT_LOGIN, response);
			}
		}));
		// Close and switch carry no response, so "gy_response" is absent for them.
		findViewById(R.id.uni_verify_close).setOnClickListener(v -> finishWith(RESULT_CLOSE, null));
		findViewById(R.id.uni_verify_switch).setOnClickListener(v -> finishWith(RESULT_OTHER_LOGIN, null));
	}

	private void applyStyle(JSONObject style) {
		// Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB". Any other string throws,
		// and nothing here catches it.
		String bg = style.optString("backgroundColor");
		if (!TextUtils.isEmpty(bg)) {
			findViewById(R.id.uni_verify_root).setBackgroundColor(Color.parseColor(bg));
		}
		// The image is applied after the colour, so when both are given the image replaces the
		// colour.
		Drawable background = image(style.optString("backgroundImage"));
		if (background != null) {
			findViewById(R.id.uni_verify_root).setBackground(background);
		}
		JSONObject icon = style.optJSONObject("icon");
		Drawable logo = icon != null ? image(icon.optString("path")) : null;
		if (logo != null) {
			((ImageView) findViewById(R.id.uni_verify_icon)).setImageDrawable(logo);
		}
		JSONObject closeIcon = style.optJSONObject("closeIcon");
		Drawable close = closeIcon != null ? image(closeIcon.optString("path")) : null;
		// The text is cleared so that only the image shows on the close button.
		if (close != null) {
			Button closeButton = findViewById(R.id.uni_verify_close);
			closeButton.setText("");
			closeButton.setBackground(close);
		}
		JSONObject authButton = style.optJSONObject("authButton");
		if (authButton != null && !TextUtils.isEmpty(authButton.optString("title"))) {
			((Button) findViewById(R.id.uni_verify_login)).setText(authButton.optString("title"));
		}
		JSONObject otherLogin = style.optJSONObject("otherLoginButton");
		// The button is hidden only when "visible" is explicitly false; a missing key counts as
		// true.
		if (otherLogin != null && !otherLogin.optBoolean("visible", true)) {
			findViewById(R.id.uni_verify_switch).setVisibility(View.GONE);
		}
		JSONObject privacy = style.optJSONObject("privacyTerms");
		if (privacy != null) {
			// optBoolean gives false when the key is missing, so the box starts unchecked by
			// default.
			mPrivacy.setChecked(privacy.optBoolean("defaultCheckBoxState"));
			Drawable checked = image(privacy.optString("checkedImage"));
			Drawable unchecked = image(privacy.optString("uncheckedImage"));
			// With neither image given, the checkbox keeps its own drawable untouched.
			if (checked != null || unchecked != null) {
				// A state without its own image keeps the checkbox's usual look.
				Drawable usual = mPrivacy.getButtonDrawable();
				StateListDrawable states = new StateListDrawable();
				// StateListDrawable uses the first state that matches. The checked entry must come
				// first, because the empty state set after it matches everything.
				states.addState(new int[] { android.R.attr.state_checked }, checked != null ? checked : usual);
				states.addState(new int[0], unchecked != null ? unchecked : usual);
				mPrivacy.setButtonDrawable(states);
			}
		}
		JSONObject buttons = style.optJSONObject("buttons");
		JSONArray list = buttons != null ? buttons.optJSONArray("list") : null;
		LinearLayout row = findViewById(R.id.uni_verify_buttons);
		// A missing "buttons" or "list" leaves list null, which ends the loop before its first
		// pass.
		for (int i = 0; list != null && i < list.length(); i++) {
			final String provider = list.optJSONObject(i).optString("provider");
			String iconPath = list.optJSONObject(i).optString("iconPath");
			Button button = new Button(this);
			button.setText(provider);
			Drawable iconImage = image(iconPath);
			if (iconImage != null) {
				button.setBackground(iconImage);
			}
			// The provider name is sent through LocalBroadcastManager under the action
			// "3rd_party_login_click", and the screen stays open.
			button.setOnClickListener(v -> LocalBroadcastManager.getInstance(this)
					.sendBroadcast(new Intent("3rd_party_login_click").putExtra("3rd_party_login_click", provider)));
			row.addView(button);
		}
	}

	/** The image at the path, or null when no path is given or its file does not exist. */
	private Drawable image(String path) {
		// A path that is empty or names no existing file gives null. Every caller then keeps the
		// view's current look.
		if (TextUtils.isEmpty(path) || !new File(path).exists()) {
			return null;
		}
		return new BitmapDrawable(getResources(), BitmapFactory.decodeFile(path));
	}

	@Override
	public void onBackPressed() {
		// Back acts exactly like the close button.
		finishWith(RESULT_CLOSE, null);
	}

	private void finishWith(int loginResult, GYResponse response) {
		Intent data = new Intent().putExtra("login_result", loginResult);
		if (response != null) {
			data.putExtra("gy_response", response);
		}
		// The result code is RESULT_OK in every case; the outcome lives only in the extras.
		setResult(RESULT_OK, data);
		finish();
	}

	/** Whether the user agreed to the privacy terms. */
	public boolean getPrivacyTermsCheckState() {
		return mPrivacy.isChecked();
	}
}
