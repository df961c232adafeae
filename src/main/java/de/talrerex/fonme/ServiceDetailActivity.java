/*
 * Shows one service: it takes the detail map passed in the launching intent, posts the stored
 * customer credentials plus the service's phone number to getShortDetails2.php, and fills the
 * title and a WebView from the reply. The request runs asynchronously, so the UI is changed only
 * from Runnables posted in the response callbacks. An array reply sets the title, an
 * online/offline flag and an HTML description with an optional image. An object reply is only
 * checked for an error status. openCall hands the same detail map to a broadcast for placing the
 * call.
 */
package de.talrerex.fonme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDetailActivity extends Activity
{
    /**
     * Detail map from the intent's "detail" extra; name, serviceDescription and phoneNumber are
     * read from it, and openCall forwards the whole map.
     */
    private HashMap<String, String> detailInfo;
    protected static final String TAG = "ServiceDetailActivity";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_detail);

        // Get the detailed infos
        this.detailInfo = (HashMap<String, String>) this.getIntent().getExtras().get("detail");
        Log.e("DETAIL", "details -> " + this.detailInfo );

        // getDetails runs only after detailInfo is set because it reads phoneNumber from it; a
        // JSONException while building the request is only logged, leaving the view as inflated.
        try
        {
            this.getDetails();
        }
        catch (JSONException ex)
        {
            Log.e(TAG, "JSONException: " + ex.getMessage());
        }
    }

    public void openCall(View view)
    {
        // setPackage limits the broadcast to receivers in this app's package, and the map goes out
        // unchanged as the callData extra.
        Intent intent = new Intent("MYHOMEZONE24_OPENOUTGOINGCALL");
        intent.putExtra("callData", this.detailInfo);
        intent.setPackage(getPackageName());
        this.sendBroadcast(intent);
    }

    public void getDetails() throws JSONException
    {
        // Credentials come from the private MYHOME24 preferences; org.json removes a key whose
        // value is null, so a missing preference leaves that field out of postData instead of
        // sending null.
        SharedPreferences preferences = getSharedPreferences("MYHOME24", Context.MODE_PRIVATE);
        final JSONObject newObject = new JSONObject();
        newObject.put("mobilenum", preferences.getString("MYHOME24_MOBILENUM", null));
        newObject.put("custid", preferences.getString("MYHOME24_CUSTID", null));
        newObject.put("sectoken", preferences.getString("MYHOME24_SECTOKEN", null));
        newObject.put("short", this.detailInfo.get("phoneNumber"));
        newObject.put("resellerid", "5100");

        RequestParams params = new RequestParams();
        // The whole JSON object is sent as a single form field named postData.
        params.put("postData", newObject.toString());

        // Only log the requested short number, not the credentials
        Log.e(TAG, "MAP: short=" + newObject.optString("short"));
        ServerAPI.post("getShortDetails2.php", params, new JsonHttpResponseHandler()
        {
            @Override
            public void onFailure(Throwable arg0, JSONObject arg1)
            {
                super.onFailure(arg0, arg1);
                Log.i(TAG, "getDetails - onFailure(Throwable arg0, JSONObject arg1) -> " + arg0.toString());
                Toast.makeText(ServiceDetailActivity.this, "Error: " + arg1.toString(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(JSONArray arg0)
            {
                Log.i(TAG, "getDetails - onSuccess(JSONArray arg0) -> " + arg0.length());
                String img = "";

                for (int i = 0; i < arg0.length(); i++)
                {
                    try
                    {
                        Log.i(TAG, arg0.getString(i));
                        // Each element is reparsed from its string form, so it may be an object or
                        // a JSON string; a missing status throws and skips just that element.
                        final JSONObject service = new JSONObject(arg0.getString(i));
                        final String status = service.getString("status");
                        // A record without an image still gets its title and status flag.
                        JSONObject imgTmp = new JSONObject(service.optString("image", "{}"));
                        // optString returns a nested object's JSON text, so image and android
                        // parse whether stored as objects or strings, and the "{}" defaults make a
                        // record with no image yield img == "". Each element overwrites img, so
                        // the last element that got this far decides the picture.
                        img = new JSONObject(imgTmp.optString("android", "{}")).optString("xhdpi");

                        final TextView titleView = (TextView) ServiceDetailActivity.this.findViewById(R.id.serviceTitleView);
                        // The title update is posted to the UI thread with a 500 ms delay; status
                        // is captured as a final local so the Runnable can read it.
                        titleView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.e(TAG, "status=" + status);
                                Drawable img = null;
                                // offline maps to the red flag and online to green; none, empty or
                                // any other value leaves img null, which clears the right-hand
                                // drawable.
                                if (status != null && !status.isEmpty() && (!status.equals("none"))) {
                                    if (status.equals("offline")) {
                                        img = getResources().getDrawable(R.drawable.flag_red);
                                    } else if (status.equals("online")) {
                                        img = getResources().getDrawable(R.drawable.flag_green);
                                    }

                                    Log.e(TAG, "XXXXXXX img=" + img);
                                    if (img != null) {
                                        // setCompoundDrawables draws using the drawable's own
                                        // bounds, so without this 48x48 box the flag would have no
                                        // size.
                                        img.setBounds(0, 0, 48, 48);
                                    }
                                }

                                titleView.setText("" + detailInfo.get("name"));
                                titleView.setCompoundDrawables(null, null, img, null);

                            }
                        }, 500);
                    }
                    catch (JSONException ex)
                    {
                        Log.e(TAG, "JSONException: " + ex.getMessage());
                    }
                }

                // An empty image path gives an empty URL, which the Runnable below turns into no
                // img tag at all.
                String image = (img != null && !img.isEmpty()) ? "https://live.example/HZV1/" + img : "";
                Log.e(TAG, "LIVE: https://live.example/HZV1/" + img);
                Log.e(TAG, "DEV: http://dev.example/HomeZoneDev/" + img);

                final WebView webView = (WebView) ServiceDetailActivity.this.findViewById(R.id.webView);
                webView.setBackgroundColor(Color.TRANSPARENT);

                Log.e(TAG, detailInfo.get("name"));
                Log.e(TAG, detailInfo.get("serviceDescription"));

                // Copied into a final local so the anonymous Runnable can read it.
                final String imageUrl = image;
                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        String titleAndDescription = detailInfo.get("name") + detailInfo.get("serviceDescription");
                        String data = "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" /></head>";
                        data += "<body style=\"background-color: transparent;font-family: verdana;\">";
                        String width = "170";
                        data += !imageUrl.isEmpty() ? "<img src=\""+TextUtils.htmlEncode(imageUrl)+"\" width=\""+width+"\" style=\"float:left; padding:5px;\"/>" : "";
                        // The description is HTML-escaped first and only then has its umlauts
                        // turned into entities; the reverse order would escape the entities'
                        // ampersands to &amp;.
                        data += "<p style=\"margin-left:5px; margin-top:10px;\">" + mutatedVowelReplace(TextUtils.htmlEncode(detailInfo.get("serviceDescription"))) + "<p>";
                        data += "</BODY></HTML>";
                        webView.loadData(data, "text/html", "UTF-8");

                    }
                };
                webView.post(r);

                super.onSuccess(arg0);
            }

            @Override
            public void onFailure(Throwable arg0, String arg1)
            {
                Log.i(TAG, "getDetails - onFailure(Throwable arg0, String arg1) -> " + arg1 + ", message=" + arg0.getMessage());
                super.onFailure(arg0, arg1);
                Toast.makeText(ServiceDetailActivity.this, "onFailure: " + arg1, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(JSONObject arg0)
            {
                // An object reply carries no service data, and only status "error" is reported. A
                // missing status key makes get throw, leaving status null, so no toast appears.
                super.onSuccess(arg0);
                Log.i(TAG, "getDetails - onSuccess(JSONObject arg0) -> " + arg0.toString());

                String status = null;
                try
                {
                    status = arg0.get("status").toString();
                }
                catch (JSONException ex)
                {
                    Log.e(TAG, "onSuccess::JSONException: " + ex.getMessage() );
                }

                if (status != null && status.equals("error"))
                {
                    Toast.makeText(ServiceDetailActivity.this, "API Error: " + arg0.toString(), Toast.LENGTH_LONG).show();
                }
            }


        });


    }

    /**
     * Replaces German umlauts and ß with named HTML entities so the markup holds them as ASCII.
     * Each replacement only adds ASCII, so the order of the calls doesn't matter. A null argument
     * throws NullPointerException.
     */
    static String mutatedVowelReplace(String replaceString) {
        replaceString = replaceString.replace("ä", "&auml;");
        replaceString = replaceString.replace("Ä", "&Auml;");
        replaceString = replaceString.replace("ö", "&ouml;");
        replaceString = replaceString.replace("Ö", "&Ouml;");
        replaceString = replaceString.replace("ü", "&uuml;");
        replaceString = replaceString.replace("Ü", "&Uuml;");
        replaceString = replaceString.replace("ß", "&szlig;");
        return replaceString;
    }
}
