/*
 * Requests password recovery by email or SMS for a mobile number and zip code. Each click on a
 * toggle sets the other toggle to the opposite state, and email is checked at start.
 * recoverPassword sends one request for each checked mode. Replies arrive asynchronously and are
 * shown as toasts, while the activity finishes right after the requests go out.
 */
package de.talrerex.fonme;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class RecoverActivity.
 */
public class RecoverActivity extends Activity {

	/** The Constant TAG. */
	private final static String TAG = "RecoverActivity";

	/** The mail_toggle. */
	private ToggleButton mail_toggle = null;

	/** The sms_toggle. */
	private ToggleButton sms_toggle = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recover);

		this.mail_toggle = (ToggleButton) this.findViewById(R.id.mail_toggle);
		this.sms_toggle = (ToggleButton) this.findViewById(R.id.sms_toggle);
		
		this.mail_toggle.setChecked(true);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.recover, menu);
		return true;
	}

	/**
	 * Sets the toggle state.
	 * 
	 * @param v
	 *            the new toggle state
	 */
	public void setToggleState(View v) {
		if (v == this.mail_toggle) {
			this.sms_toggle.setChecked(!this.mail_toggle.isChecked());
		} else if (v == this.sms_toggle) {
			this.mail_toggle.setChecked(!this.sms_toggle.isChecked());
		}

	}

	/**
	 * Recover password action
	 * 
	 * @param v
	 *            the clicked view
	 */
	public void recoverPassword(View v) {
		// One JSON object serves both loop passes. A second pass overwrites method and sends the
		// other keys again.
		JSONObject newObject = new JSONObject();

		EditText mobilenumber_et = (EditText) this
				.findViewById(R.id.mobilenumber_et);
		EditText zip_et = (EditText) this.findViewById(R.id.zip_et);
		String msn = mobilenumber_et.getText().toString().trim();
		String zip = zip_et.getText().toString().trim();
		// Index 0 stands for email and index 1 for SMS, as the method value below shows.
		final boolean[] modes = { false, false };
		modes[0] = this.mail_toggle.isChecked();
		modes[1] = this.sms_toggle.isChecked();

		// Both fields are required. Otherwise nothing is sent and the activity stays open.
		if (msn.isEmpty() || zip.isEmpty()) {
			Toast.makeText(RecoverActivity.this,
					R.string.recover_input_error_msg, Toast.LENGTH_LONG).show();
		} else {

			int send_counter = 0;
			for (int i = 0; i < modes.length; i++) {
				if (modes[i]) {
					send_counter++;
					try {
						// Uses RegistrationActivity's static formatter, not the instance method in
						// MySettingsActivity.
						newObject
								.put("mobilenum",
										RegistrationActivity
												.formatPhoneNumberToInternational(msn));
						newObject.put("zip", zip);
						newObject.put("method", (i == 0) ? "email" : "sms");
						// Same fixed reseller id as the profile update.
						newObject.put("resellerid", "5100");

						RequestParams params = new RequestParams();
						params.put("postData", newObject.toString());
						ServerAPI.post("resetRecoveryPW2.php", params,
								new JsonHttpResponseHandler() {

									@Override
									public void onSuccess(JSONObject arg0) {
										super.onSuccess(arg0);
										Log.e(TAG,
												"onSuccess(JSONObject arg0) -> "
														+ arg0.toString());
										String status;
										try {
											status = arg0.getString("status");
											if (status.equals("ok")) {
												Toast.makeText(RecoverActivity.this, R.string.recover_state_ok, Toast.LENGTH_LONG).show();
											} else if (status.equals("unknown")){
												Toast.makeText(RecoverActivity.this,
														R.string.recover_state_unknown,
														Toast.LENGTH_LONG).show();
											} else if (status.equals("error")){
												// With a null fallback, the whole reply is shown
												// when it carries no error text.
												String e = arg0.optString("error", null);
												Toast.makeText(RecoverActivity.this,
														(e == null) ? arg0.toString() : e,
														Toast.LENGTH_LONG).show();
											}
										} catch (JSONException e) {
											Log.e(TAG, "JSONException" + e.getMessage());
										}
									}

									@Override
									public void onFailure(Throwable arg0,
											JSONObject arg1) {
										super.onFailure(arg0, arg1);
										Log.e(TAG,
												"onFailure(Throwable arg0, JSONObject arg1) -> "
														+ arg0.toString());
										Toast.makeText(
												RecoverActivity.this,
												R.string.recover_json_error_msg,
												Toast.LENGTH_LONG).show();
									}

									// Failures with a text body show the network error message,
									// while failures with a JSON body show the JSON error message
									// above.
									@Override
									public void onFailure(Throwable arg0,
											String arg1) {
										super.onFailure(arg0, arg1);
										Log.e(TAG, "onFailure=" + arg1);
										Toast.makeText(
												RecoverActivity.this,
												R.string.recover_network_error_msg,
												Toast.LENGTH_LONG).show();

									}

								}

						);

					} catch (JSONException e) {
						Log.e(TAG, "JSONException: " + e.getMessage());
					}
				}
			}

			// send_counter is nonzero whenever a toggle is checked, so the activity closes right
			// after sending, before any reply arrives.
			if (send_counter > 0) {
				finish();
			}
		}

	}
}
