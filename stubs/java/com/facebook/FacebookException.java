/*
 * Plain stand-in for the Facebook SDK (sign-in and feed, not rebuilt here): an SDK error.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
