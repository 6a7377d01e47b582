/*
 * Stand-in for com.facebook.LoginActivity of the Facebook Android SDK 3.x, written for this
 * project (the SDK is not served here). The login button starts it for result; there is no
 * sign-in service behind it, so the host answers the login (a test or the start run delivers the
 * result with the account). Should it really be launched, it finishes at once: with the account
 * when its intent already carries one ("com.facebook.account"), else cancelled.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String account = getIntent().getStringExtra(Session.EXTRA_ACCOUNT);
        if (account != null) {
            setResult(RESULT_OK, new Intent().putExtra(Session.EXTRA_ACCOUNT, account));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
