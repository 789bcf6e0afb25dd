/*
 * Signs a user in, either with an email and password or with a Facebook access token, then loads
 * the data the main screen needs before opening it. Either sign-in task keeps the returned token
 * in strToken and starts a fixed chain. InfoTask saves the user info, CategoryTask saves the
 * category list, and MyCardTask saves the card list, persists the token and opens MainActivity.
 * Each step starts the next only from its own onPostExecute after a Syscode of "100", so the steps
 * run strictly in order and all share strToken. The progress overlay shown at sign-in stays up
 * across the chain and is hidden on any failure or when MyCardTask finishes.
 */
package com.zenmeza.hallo.login;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.zenmeza.hallo.MainActivity;
import com.zenmeza.hallo.R;
import com.zenmeza.hallo.ga.TrackerHelper;
import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloAPI;
import com.zenmeza.hallo.util.HalloUtil;
import com.zenmeza.hallo.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

//登入
public class LoginActivity extends Activity implements View.OnClickListener {
    /**
     * Set in the callback's onSuccess just before LoginFBTask starts; that task reads it on its
     * background thread.
     */
    private AccessToken accessToken;  //FB Token
    CallbackManager callbackManager;
    /**
     * Server token from whichever sign-in succeeded. InfoTask, CategoryTask and MyCardTask all
     * send it, and MyCardTask persists it only after the whole chain succeeds. It starts as an
     * empty string until a sign-in reply fills it.
     */
    private String strToken = "";  //AccessTocken
    private RelativeLayout rl_progressBar;
    /**
     * One handle per task kind, so a repeated start can cancel the older run and onDestroy can
     * cancel them all.
     */
    private LoginTask mLoginTask;
    private InfoTask mInfoTask;
    private CategoryTask mCategoryTask;         //類別列表
    private MyCardTask mMyCardTask; //我的名片資訊
    private LoginFBTask mLoginFBTask;           //FB登入
    private EditText et_email, et_pwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialised before setContentView because the layout inflates its
        // LoginButton. The title feature must also be requested before the content view is set,
        // since Android rejects feature requests after that.
        FacebookSdk.sdkInitialize(getApplicationContext());
        //----刪除Title-----
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        // An existing Facebook session with a loaded profile is logged out, so a Facebook sign-in
        // here always goes through a fresh login and yields a new token for LoginFBTask.
        if (AccessToken.getCurrentAccessToken() != null) {
            if (Profile.getCurrentProfile() != null) {
                LoginManager.getInstance().logOut();
            }
        }

        callbackManager = CallbackManager.Factory.create();

        LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);
        // Asks for the profile and email read permissions, given as one comma-separated string.
        loginButton.setReadPermissions("public_profile,email");
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Each success replaces any running Facebook sign-in task, so only the newest
                // token is exchanged with the server.
                accessToken = loginResult.getAccessToken();
                if (mLoginFBTask != null) {
                    mLoginFBTask.cancel(true);
                }
                mLoginFBTask = new LoginFBTask();
                mLoginFBTask.execute();
            }

            @Override
            public void onCancel() {
                // Cancel and error only log. No task has started, so the overlay stays hidden and
                // no state changes.
                Log.d("FB", "onCancel");
            }

            @Override
            public void onError(FacebookException e) {
                e.printStackTrace();
            }
        });

        findViewById(R.id.tv_login).setOnClickListener(this);
        // This listener only adds the tracking call in onClick; the sign-in result itself arrives
        // through the callback registered above.
        findViewById(R.id.login_button).setOnClickListener(this);
        findViewById(R.id.tv_forget).setOnClickListener(this);
        findViewById(R.id.tv_register).setOnClickListener(this);

        rl_progressBar = (RelativeLayout) findViewById(R.id.rl_progressBar);
        et_email = (EditText) findViewById(R.id.et_email);
        et_pwd = (EditText) findViewById(R.id.et_pwd);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook login flow reports back through this activity result. Without forwarding it
        // to callbackManager, none of the callback methods above would run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        TrackerHelper.trackPageView(getString(R.string.ga_home), getString(R.string.ga_signup_signin));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_login: //登入按鈕
                TrackerHelper.trackClickEvent(getString(R.string.ga_signup_signin), getString(R.string.ga_signin));
                // The tracking event is sent even when validation fails. The sign-in task starts
                // only when both fields are non-empty, and it replaces any earlier run.
                if (checkData()) {
                    if (mLoginTask != null) {
                        mLoginTask.cancel(true);
                    }
                    mLoginTask = new LoginTask();
                    mLoginTask.execute();
                }
                break;
            case R.id.login_button:
                TrackerHelper.trackClickEvent(getString(R.string.ga_signup_signin_fb), getString(R.string.ga_signin));
                break;
            case R.id.tv_forget:    //忘記密碼
                TrackerHelper.trackClickEvent(getString(R.string.ga_signup_signin), getString(R.string.ga_forgot_password));
                startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
                break;
            case R.id.tv_register:  //註冊
                TrackerHelper.trackClickEvent(getString(R.string.ga_signup_signin), getString(R.string.ga_signup));
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every task in the chain, so no later step shows a toast, writes preferences or
        // opens MainActivity after the screen is gone.
        if (mLoginTask != null) {
            mLoginTask.cancel(true);
        }
        if (mInfoTask != null) {
            mInfoTask.cancel(true);
        }
        if (mCategoryTask != null) {
            mCategoryTask.cancel(true);
        }
        if (mMyCardTask != null) {
            mMyCardTask.cancel(true);
        }
        if (mLoginFBTask != null) {
            mLoginFBTask.cancel(true);
        }
    }


    /**
     * Checks only that both fields are non-empty, with no email format test. On failure it shows
     * one toast and returns false.
     */
    private boolean checkData() {
        boolean is = false;
        //判斷email欄位以及密碼欄位是否填寫
        if (et_email.getText().length() > 0 && et_pwd.getText().length() > 0) {
            is = true;
        } else {
            ToastUtil.showToast(this, getString(R.string.not_empty));
        }
        return is;
    }

    /**
     * Last step of the chain. It fetches the user's cards with strToken. On success it saves the
     * reply and the token, opens MainActivity, then finishes this screen so back does not return
     * to sign-in. The overlay is hidden first, whatever the outcome.
     */
    private class MyCardTask extends AsyncTask<Void, Void, Void> {
        String buffer;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("lang", HalloSP.getLang(LoginActivity.this));
                jObject.put("token", strToken);
                jObject.put("cid", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            buffer = HalloUtil.getPostFromGateway(HalloAPI.MYCARD_ITEM, jObject.toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            showProgressBar(false);
            if (buffer != null) {
                try {
                    JSONObject jObject = new JSONObject(buffer);
                    if (jObject.getString("Syscode").equals("100")) {
                        // Unlike the other steps, which store only a data field, this stores the
                        // whole reply text.
                        HalloSP.setAllMyCardsList(LoginActivity.this, buffer);
                        // The token is written only here, so a chain that stops at an earlier step
                        // does not store the token from this attempt, although type, email, user
                        // info and categories may already be saved.
                        HalloSP.setToken(LoginActivity.this, strToken);
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        finish();
                    } else {
                        ToastUtil.showToast(LoginActivity.this, jObject.getString("Sysmsg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Third step. It fetches the category list with strToken, stores the reply's data array as a
     * JSON string, then starts MyCardTask. A null reply, any other Syscode or unparsable JSON
     * hides the overlay and ends the chain.
     */
    private class CategoryTask extends AsyncTask<Void, Void, Void> {
        String buffer;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("lang", HalloSP.getLang(LoginActivity.this));
                jObject.put("token", strToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            buffer = HalloUtil.getPostFromGateway(HalloAPI.CATEGORY_LIST, jObject.toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (buffer != null) {
                try {
                    JSONObject jObject = new JSONObject(buffer);
                    if (jObject.getString("Syscode").equals("100")) {
                        // A reply that reports success but has no data array throws JSONException
                        // here, and the catch below hides the overlay.
                        HalloSP.setCategory(LoginActivity.this, jObject.getJSONArray("data").toString());
                        if (mMyCardTask != null) {
                            mMyCardTask.cancel(true);
                        }
                        mMyCardTask = new MyCardTask();
                        mMyCardTask.execute();
                    } else {
                        showProgressBar(false);
                        ToastUtil.showToast(LoginActivity.this, jObject.getString("Sysmsg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showProgressBar(false);
                }
            } else {
                showProgressBar(false);
            }
        }
    }

    /**
     * Second step, started by either sign-in task. It fetches user info with strToken, stores the
     * data object as a string, and starts CategoryTask; every failure path hides the overlay.
     */
    private class InfoTask extends AsyncTask<Void, Void, Void> {
        String buffer;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("lang", HalloSP.getLang(LoginActivity.this));
                jObject.put("token", strToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            buffer = HalloUtil.getPostFromGateway(HalloAPI.USER_INFO, jObject.toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (buffer != null) {
                try {
                    JSONObject jObject = new JSONObject(buffer);
                    if (jObject.getString("Syscode").equals("100")) {
                        JSONObject jObjData = jObject.getJSONObject("data");
                        HalloSP.setUserInfo(LoginActivity.this, jObjData.toString());
                        if (mCategoryTask != null) {
                            mCategoryTask.cancel(true);
                        }
                        mCategoryTask = new CategoryTask();
                        mCategoryTask.execute();
                    } else {
                        ToastUtil.showToast(LoginActivity.this, jObject.getString("Sysmsg"));
                        showProgressBar(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showProgressBar(false);
                }
            } else {
                showProgressBar(false);
            }
        }
    }

    /**
     * First step for email sign-in. It posts the account, the password passed through
     * HalloUtil.stringToMD5, and an empty euid, then keeps the returned token for the chain.
     */
    private class LoginTask extends AsyncTask<Void, Void, Void> {
        String buffer;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (rl_progressBar != null) {
                rl_progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("lang", HalloSP.getLang(LoginActivity.this));
                jObject.put("account", et_email.getText().toString());
                jObject.put("password", HalloUtil.stringToMD5(et_pwd.getText().toString()));
                jObject.put("euid", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            buffer = HalloUtil.getPostFromGateway(HalloAPI.GET_TOKEN, jObject.toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (rl_progressBar != null) {
                rl_progressBar.setVisibility(View.VISIBLE);
            }
            if (buffer != null) {
                try {
                    JSONObject jObject = new JSONObject(buffer);
                    if (jObject.getString("Syscode").equals("100")) {
                        // Type and email are saved now, before the rest of the chain runs, while
                        // strToken stays only in memory until MyCardTask succeeds.
                        strToken = jObject.getString("token");
                        HalloSP.setType(LoginActivity.this, jObject.getString("type"));
                        HalloSP.setEmail(LoginActivity.this, et_email.getText().toString());
                        if (mInfoTask != null) {
                            mInfoTask.cancel(true);
                        }
                        // The overlay stays visible while InfoTask and the later steps run. Only a
                        // failure or the end of MyCardTask hides it.
                        mInfoTask = new InfoTask();
                        mInfoTask.execute();
                    } else {
                        ToastUtil.showToast(LoginActivity.this, jObject.getString("Sysmsg"));
                        showProgressBar(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showProgressBar(false);
                }
            } else {
                showProgressBar(false);
            }
        }
    }

    /**
     * The null check covers a call made before onCreate has looked up the view. Every failure path
     * in the chain, and MyCardTask on completion, calls this with false.
     */
    private void showProgressBar(boolean isShow) {
        if (rl_progressBar != null) {
            if (isShow) {
                rl_progressBar.setVisibility(View.VISIBLE);
            } else {
                rl_progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * First step for Facebook sign-in. It exchanges the Facebook access token for a server token,
     * then continues exactly like LoginTask, except that the stored email is set to an empty
     * string because no address was typed.
     */
    private class LoginFBTask extends AsyncTask<Void, Void, Void> {
        String buffer;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (rl_progressBar != null) {
                rl_progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("lang", HalloSP.getLang(LoginActivity.this));
                // This task is created only inside onSuccess, right after accessToken is assigned,
                // so the field is set here.
                jObject.put("fb_token", accessToken.getToken().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            buffer = HalloUtil.getPostFromGateway(HalloAPI.GET_TOKEN_FB, jObject.toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (rl_progressBar != null) {
                rl_progressBar.setVisibility(View.VISIBLE);
            }
            if (buffer != null) {
                try {
                    JSONObject jObject = new JSONObject(buffer);
                    if (jObject.getString("Syscode").equals("100")) {
                        strToken = jObject.getString("token");
                        HalloSP.setType(LoginActivity.this, jObject.getString("type"));
                        HalloSP.setEmail(LoginActivity.this, "");
                        if (mInfoTask != null) {
                            mInfoTask.cancel(true);
                        }
                        mInfoTask = new InfoTask();
                        mInfoTask.execute();
                    } else {
                        ToastUtil.showToast(LoginActivity.this, jObject.getString("Sysmsg"));
                        showProgressBar(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showProgressBar(false);
                }
            } else {
                showProgressBar(false);
            }
        }
    }

}
