/*
 * A Robolectric shadow of the platform context that skips service-intent validation when the app
 * targets an SDK below 21, and otherwise keeps Robolectric's normal check.
 */
package de.talrerex.fonme;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part: a device lets an app that targets an SDK below 21 start a service with an
 * implicit intent (MainActivity.registerC2DM does), where Robolectric always refuses it.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowDeviceContextImpl extends ShadowContextImpl {

    @Implementation
    @Override
    protected void validateServiceIntent(Intent service) {
        // LOLLIPOP is API 21, so targets of 21 or higher still get Robolectric's refusal of
        // implicit intents, and lower targets skip it.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
