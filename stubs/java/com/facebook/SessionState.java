/*
 * Plain stand-in for the Facebook SDK (sign-in and feed, not rebuilt here): a session's state.
 */
package com.facebook;

/**
 * Only two states here; the Facebook SDK also has CREATED, OPENING and others.
 */
public enum SessionState {
    OPENED,
    CLOSED
}
