/*
 * Handles an incoming link. With a query parameter s it fetches that service's details from
 * getShortDetails2.php and opens ServiceDetailActivity with them; with n it opens DialerActivity
 * to dial that number; without data it just closes. The detail map and number are static, so their
 * values persist across launches within the process. On each link the map is refilled with hotline
 * defaults before either path runs. The activity always finishes in onCreate, so any detail screen
 * is started later from the network callback.
 */
package de.talrerex.fonme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class URLActivity extends Activity	{
	private static final String TAG = "URLActivity";
	/**
	 * Service short number from the s parameter; the callback reads it to fill dst and
	 * phoneNumber.
	 */
	private String dienst = "";
	private static String number = "";
	private static HashMap<String, String> detailInfo = new HashMap<String, String>();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		Uri data = getIntent().getData();
		// A launch without a URI has nothing to act on and closes at once.
		if (data == null)
		{
			finish();
		}
		else
		{
			// These defaults describe the customer hotline; the s path overwrites them per reply,
			// while the n path sends them to the dialer with toDial added.
			detailInfo.put("id", "160");
			detailInfo.put("short", "1");
			detailInfo.put("dst", "9002");
			detailInfo.put("category", "MyHomeZone");
			detailInfo.put("name", "Kunden-Hotline");
			detailInfo.put("phoneNumber", "9002");
			detailInfo.put("serviceDescription", "Fragen? Hier wird Dir geholfen!");

			String passa = data.getPath();

			Log.e(TAG, "fonme-URL found: "+passa);

			data = this.getIntent().getData();
			String scheme = data.getScheme();
			String host = data.getHost();
			dienst = data.getQueryParameter("s");

			// A non-empty s takes precedence: n is read only when s is absent or empty.
			if(dienst!= null && !dienst.isEmpty()) {
				Log.e(TAG, "Fonme-URL mit Dienst: "+ scheme + " " + host + " " + dienst);
				SharedPreferences preferences = getSharedPreferences("MYHOME24", Context.MODE_PRIVATE);
				final JSONObject newObject = new JSONObject();
				try {
					// put with a null preference drops the key; a JSONException is logged and the
					// request still goes out with whatever fields were set.
					newObject.put("mobilenum", preferences.getString("MYHOME24_MOBILENUM", null));
					newObject.put("custid", preferences.getString("MYHOME24_CUSTID", null));
					newObject.put("sectoken", preferences.getString("MYHOME24_SECTOKEN", null));
					newObject.put("short", dienst);
					newObject.put("resellerid", "5100");
				} catch (JSONException ex) {
					Log.e(TAG, "JSONException: " + ex.getMessage());
				}

				RequestParams params2 = new RequestParams();
				params2.put("postData", newObject.toString());
				// Only log the requested short number, not the credentials
				Log.e(TAG, "MAP: short=" + newObject.optString("short"));
				// The post is asynchronous: onCreate continues and finishes the activity before
				// any of these callbacks run.
				ServerAPI.post("getShortDetails2.php", params2, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(Throwable arg0, JSONObject arg1) {
						super.onFailure(arg0, arg1);
						Log.i(TAG, "getDetails - onFailure(Throwable arg0, JSONObject arg1) -> " + arg0.toString());

					}

					@Override
					public void onSuccess(JSONArray arg0) {
						Log.i(TAG, "getDetails1 - onSuccess(JSONArray arg0) -> " + arg0.length());

						// Every array element that has status, category, name and description
						// overwrites the shared map and starts its own ServiceDetailActivity; a
						// missing field throws and skips that element. id and short stay fixed,
						// while dst and phoneNumber come from the link.
						for (int i = 0; i < arg0.length(); i++) {
							try {
								Log.i(TAG, arg0.getString(i));
								final JSONObject service = new JSONObject(arg0.getString(i));
								final String status = service.getString("status");

								URLActivity.detailInfo.put("id", "160");
								URLActivity.detailInfo.put("short", "1");
								URLActivity.detailInfo.put("dst", dienst);
								URLActivity.detailInfo.put("category", service.getString("category"));
								URLActivity.detailInfo.put("name", service.getString("name"));
								URLActivity.detailInfo.put("serviceDescription", service.getString("description"));
								URLActivity.detailInfo.put("phoneNumber", dienst);

								Log.i(TAG, "onSuccess - Werte gesetzt!");
								Log.i(TAG, "Intent wird ausgelöst...!");
								final Intent intent = new Intent(URLActivity.this, ServiceDetailActivity.class);
								intent.putExtra("detail", URLActivity.detailInfo);
								startActivity(intent);

							} catch (JSONException ex) {
								Log.e(TAG, "JSONException: " + ex.getMessage());
							}
						}

						super.onSuccess(arg0);
					}

					@Override
					public void onFailure(Throwable arg0, String arg1) {
						Log.i(TAG, "getDetails - onFailure(Throwable arg0, String arg1) -> " + arg1 + ", message=" + arg0.getMessage());
						super.onFailure(arg0, arg1);
					}

					@Override
					public void onSuccess(JSONObject arg0) {
						super.onSuccess(arg0);
						Log.i(TAG, "getDetails2 - onSuccess(JSONObject arg0) -> " + arg0.toString());
					}


				});

			} else {
				number = data.getQueryParameter("n");
			}

			// Also reached after the s branch, where number keeps the value left by earlier
			// launches.
			if(number!= null && !number.isEmpty()) {
				Log.e(TAG, "Fonme-URL mit Nummer: "+ scheme + " " + host + " " + number);

				URLActivity.detailInfo.put("toDial", number);

				// Cleared right after use so a later link without n doesn't dial this number
				// again.
				number = null;

				Intent i = new Intent(this, DialerActivity.class);
				i.putExtra("detail", detailInfo);
				startActivity(i);
			}

			// Finishing here leaves no screen of this activity; the dialer or, later, the detail
			// screen takes over.
			finish();
		}

	}
}
