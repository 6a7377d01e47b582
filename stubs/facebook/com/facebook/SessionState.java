/*
 * Stand-in for com.facebook.SessionState of the Facebook Android SDK 3.x, written for this project
 * (the SDK is not served here). The states a stand-in Session goes through.
 */
package com.facebook;

public enum SessionState {

    /** Built, no account yet. */
    CREATED(false, false),
    /** Built with an account saved by an earlier login; UiLifecycleHelper.onResume opens it. */
    CREATED_TOKEN_LOADED(false, false),
    /** The login activity was started and its result is awaited. */
    OPENING(false, false),
    /** Signed in: requests answer from the account. */
    OPENED(true, false),
    /** The login was cancelled or answered without a usable account. */
    CLOSED_LOGIN_FAILED(false, true),
    /** Closed after having been open. */
    CLOSED(false, true);

    private final boolean opened;
    private final boolean closed;

    SessionState(boolean opened, boolean closed) {
        this.opened = opened;
        this.closed = closed;
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isClosed() {
        return closed;
    }
}
