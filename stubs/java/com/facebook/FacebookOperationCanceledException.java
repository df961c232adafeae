/*
 * Plain stand-in for the Facebook SDK (sign-in and feed, not rebuilt here): the user cancelled.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
