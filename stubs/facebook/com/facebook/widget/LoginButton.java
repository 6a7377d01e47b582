/*
 * Stand-in for com.facebook.widget.LoginButton of the Facebook Android SDK 3.x, written for this
 * project (the SDK is not served here). A plain button; a click starts the login activity for
 * result (request code 64206) from the activity it sits in, through the active session.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

    private static final String DEFAULT_TEXT = "Log in with Facebook";

    private List<String> readPermissions = new ArrayList<>();

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (TextUtils.isEmpty(getText())) {
            setText(DEFAULT_TEXT);
        }
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions != null ? new ArrayList<>(permissions) : new ArrayList<String>();
    }

    private void login() {
        Activity activity = findActivity(getContext());
        if (activity == null) {
            throw new IllegalStateException("LoginButton needs an Activity context");
        }
        Session.openActiveSessionWithLogin(activity, readPermissions);
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
