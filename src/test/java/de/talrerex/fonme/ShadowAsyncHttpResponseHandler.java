/*
 * A Robolectric shadow that runs the real constructor of every response handler and then records
 * the new instance in a static list. Because each handler stays strongly referenced from the list,
 * a collection cannot clear the library's weak reference before the reply is delivered.
 */
package de.talrerex.fonme;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * android-async-http reaches a response handler only through a WeakReference, so a garbage
 * collection before the main looper runs could drop a reply. This keeps every handler alive
 * until the test ends.
 */
@Implements(AsyncHttpResponseHandler.class)
public class ShadowAsyncHttpResponseHandler {

    /**
     * This list is only ever added to, and it is guarded by its own lock.
     */
    static final List<AsyncHttpResponseHandler> HANDLERS = new ArrayList<AsyncHttpResponseHandler>();

    @RealObject
    private AsyncHttpResponseHandler realHandler;

    @Implementation
    protected void __constructor__() {
        // The real constructor must still run first; otherwise the shadow would replace it and
        // leave the handler uninitialised.
        Shadow.invokeConstructor(AsyncHttpResponseHandler.class, realHandler);
        synchronized (HANDLERS) {
            HANDLERS.add(realHandler);
        }
    }
}
