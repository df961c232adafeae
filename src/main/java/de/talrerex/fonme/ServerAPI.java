/*
 * Sends every app request through one shared asynchronous client, whose reply reaches the caller's
 * response handler later. The client and its one-thread pool are set up once when the class loads,
 * before any post can run.
 */
package de.talrerex.fonme;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The service's HTTP API. Every request is a POST of the form field "postData" to BASE_URL plus
 * the endpoint name. The system property "fonme.server" sets the base URL; the default is this
 * machine.
 */
public class ServerAPI {

    /**
     * Read once at class load, so the property must be set before the class is first used. post
     * appends endpoint names directly, so a value given here needs its trailing slash.
     */
    private static final String BASE_URL = System.getProperty("fonme.server", "http://127.0.0.1:8765/");

    private static AsyncHttpClient client = new AsyncHttpClient();

    static {
        // The library shares one HttpContext between all requests, so two running at once can
        // pick up each other's connection and fail. Requests therefore run one at a time.
        client.setThreadPool((ThreadPoolExecutor) Executors.newFixedThreadPool(1));
    }

    /**
     * url is only the endpoint name, e.g. "loadSettings2.php", appended to BASE_URL. The call
     * returns at once, and the single worker runs queued requests one after another.
     */
    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(BASE_URL + url, params, responseHandler);
    }
}
