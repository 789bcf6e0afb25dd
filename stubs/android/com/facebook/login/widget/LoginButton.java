// Stand-in for the Facebook Android SDK (not available here): only the members the app calls.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/** A button that logs in through the stand-in LoginManager; an app's own click listener runs first. */
public class LoginButton extends Button {
    private OnClickListener external;
    private String[] permissions = new String[0];

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Facebook");
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (external != null) {
                    external.onClick(v);
                }
                LoginManager.getInstance().logInWithReadPermissions((Activity) getContext(), Arrays.asList(permissions));
            }
        });
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        external = l;
    }

    public void setReadPermissions(String... permissions) {
        this.permissions = permissions;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }
}
