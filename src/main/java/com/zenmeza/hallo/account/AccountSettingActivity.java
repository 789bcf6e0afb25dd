/*
 * Shows the account settings screen and runs its server and contacts work on background tasks.
 * Official members get rows to change email or password, upload phone contacts and export cached
 * cards to the device; other users get a register row. onCreate starts InfoTask, which stores the
 * user info, sets the card privacy switch and only then opens the switch listener, so a user
 * toggle can go to the server through SetSelfPublicTask. Linking Facebook goes login callback,
 * then LoginFBRegisterTask, then a rerun of InfoTask that restarts the screen. Each task field is
 * cancelled before it is replaced and again in onDestroy.
 */
package com.zenmeza.hallo.account;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zenmeza.hallo.BackActivity;
import com.zenmeza.hallo.R;
import com.zenmeza.hallo.ga.TrackerHelper;
import com.zenmeza.hallo.login.RegisterActivity;
import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloAPI;
import com.zenmeza.hallo.util.HalloUtil;
import com.zenmeza.hallo.util.ToastUtil;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountSettingActivity extends BackActivity implements View.OnClickListener {
    /**
     * Request code shared by the change email and change password screens; onActivityResult
     * finishes this screen with RESULT_OK when either one returns RESULT_OK under this code.
     */
    private final int LOGOUT = 6;
    private LinearLayout ll_email, ll_pwd, ll_register, ll_fblink;
    private TextView tv_email, tv_fbname, tv_fblink, tv_use_card_number;
    private RelativeLayout rl_progressBar;

    private InfoTask mInfoTask;
    private AccountTask mAccountTask;
    private ExportTask mExportTask;
    private SetSelfPublicTask mSetSelfPublicTask;
    private LoginFBRegisterTask mLoginFBRegisterTask;

    /**
     * Gate for the privacy switch listener. It stays false until InfoTask has applied the server
     * value, so setting the switch from loaded data posts no update; SetSelfPublicTask also lowers
     * it briefly while it reverts the switch.
     */
    private boolean mIsShowSelfPublicToast = false;
    /**
     * Set only after a successful Facebook link; the next successful InfoTask then restarts this
     * activity so every view is rebuilt from the new stored info.
     */
    private boolean mIsUserInfoRefresh = false;

    private Switch switch_card;
    private String email;

    CallbackManager callbackManager;
    /**
     * Written by the login onSuccess callback before LoginFBRegisterTask is started, and read in
     * that task's doInBackground.
     */
    private AccessToken accessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised before the Graph request and LoginManager calls below use it.
        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.activity_account_setting);

        ll_email = (LinearLayout) findViewById(R.id.ll_email);
        ll_pwd = (LinearLayout) findViewById(R.id.ll_pwd);
        ll_fblink = (LinearLayout) findViewById(R.id.ll_fblink);

        // Only official members get listeners for the email, password, export and contact upload
        // rows; for everyone else the member section is hidden and the register row is shown in
        // its place.
        if (HalloSP.isOfficialMember(this)) {
            ll_email.setOnClickListener(this);
            ll_pwd.setOnClickListener(this);

            findViewById(R.id.ll_export).setOnClickListener(this);
            findViewById(R.id.ll_hallo).setOnClickListener(this);
        } else {
            findViewById(R.id.ll_member).setVisibility(View.GONE);
            ll_register = (LinearLayout) findViewById(R.id.ll_register);
            ll_register.setVisibility(View.VISIBLE);
            ll_register.setOnClickListener(this);
        }


        rl_progressBar = (RelativeLayout) findViewById(R.id.rl_progressBar);
        switch_card = (Switch) findViewById(R.id.switch_card);
        switch_card.setOnCheckedChangeListener(mSelfPublicOnCheckedChangeListener);
        findViewById(R.id.iv_self_public).setOnClickListener(this);
        findViewById(R.id.iv_add_friend).setOnClickListener(this);

        // InfoTask fetches the user info; only its successful result sets the privacy switch and
        // enables the switch listener.
        HalloUtil.cancelTask(mInfoTask);
        mInfoTask = new InfoTask();
        mInfoTask.execute();

        // An empty stored email hides the email and password rows and drops the listeners set
        // above, even for official members.
        email = HalloSP.getEmail(this);
        if (email.equals("")) {
            ll_email.setOnClickListener(null);
            ll_pwd.setOnClickListener(null);
            ll_email.setVisibility(View.GONE);
            ll_pwd.setVisibility(View.GONE);
        } else {
            tv_email = (TextView) findViewById(R.id.tv_email);
            tv_email.setText(HalloSP.getEmail(this));
        }

        tv_use_card_number = (TextView) findViewById(R.id.tv_use_card_number);
        // Shows used cards over the limit, e.g. 12 used of 50 allowed gives "12/50".
        tv_use_card_number.setText(HalloSP.getUsedCardsCount(this) + "/" + HalloSP.getMaxUserCount(this));

        tv_fblink = (TextView) findViewById(R.id.tv_fblink);
        // A binding value of 0 leaves the row clickable to start linking; any other value hides
        // the arrow, greys the label, attaches no click listener and looks up the linked profile
        // name.
        if (HalloSP.getFBBinding(this) == 0) {
            tv_fblink.setText(getString(R.string.fb_unlink));
            ll_fblink.setOnClickListener(this);
        } else {
            findViewById(R.id.iv_fbArrow).setVisibility(View.INVISIBLE);
            tv_fblink.setTextColor(getResources().getColor(android.R.color.darker_gray));
            tv_fblink.setText(getString(R.string.fb_link));
            tv_fbname = (TextView) findViewById(R.id.tv_fbname);
            // The callback runs after the request finishes; a null object or a missing "name"
            // field leaves the name label empty.
            GraphRequest request = GraphRequest.newMeRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(
                                JSONObject object,
                                GraphResponse response) {
                            if (object != null) {
                                try {
                                    tv_fbname.setText(object.getString("name"));
                                } catch (JSONException e) {
                                    tv_fbname.setText("");
                                }
                            } else {
                                tv_fbname.setText("");
                            }
                        }
                    });
            request.executeAsync();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A page view is recorded every time the activity starts, including when it returns from
        // the screens opened below.
        TrackerHelper.trackPageView(getString(R.string.ga_home), getString(R.string.ga_account_setting),
                getString(R.string.ga_settings));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_email:
                TrackerHelper.trackClickEvent(getString(R.string.ga_settings), getString(R.string.ga_change_email));
                // The change screen's result comes back through onActivityResult under the LOGOUT
                // request code.
                startActivityForResult(new Intent(this, ChangeEmailActivity.class), LOGOUT);
                break;
            case R.id.ll_pwd:
                TrackerHelper.trackClickEvent(getString(R.string.ga_settings), getString(R.string.ga_change_password));
                startActivityForResult(new Intent(this, ChangePwdActivity.class), LOGOUT);
                break;
            case R.id.iv_self_public:
                AlertDialog.Builder dialogSelfPublic = new AlertDialog.Builder(this);
                dialogSelfPublic.setMessage(R.string.dialog_self_public);
                dialogSelfPublic.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogSelfPublic.show();
                break;
            case R.id.ll_hallo:
                // Uploads the phone's contacts; AccountTask reports how many friends were added.
                HalloUtil.cancelTask(mAccountTask);
                mAccountTask = new AccountTask();
                mAccountTask.execute();
                break;
            case R.id.iv_add_friend:
                TrackerHelper.trackClickEvent(getString(R.string.ga_settings), getString(R.string.ga_import_phonebook));
                AlertDialog.Builder dialogAddFriend = new AlertDialog.Builder(this);
                dialogAddFriend.setMessage(R.string.dialog_add_friend);
                dialogAddFriend.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogAddFriend.show();
                break;
            case R.id.ll_export:
                TrackerHelper.trackClickEvent(getString(R.string.ga_settings), getString(R.string.ga_export_phonebook));
                HalloUtil.cancelTask(mExportTask);
                mExportTask = new ExportTask();
                mExportTask.execute();
                break;
            case R.id.ll_fblink:
                // A new CallbackManager is made on each tap and a callback is registered on the
                // LoginManager singleton. The login result reaches it through onActivityResult,
                // and on success any running register task is cancelled before a new one starts.
                callbackManager = CallbackManager.Factory.create();
                LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        accessToken = loginResult.getAccessToken();
                        if (mLoginFBRegisterTask != null) {
                            mLoginFBRegisterTask.cancel(true);
                        }
                        mLoginFBRegisterTask = new LoginFBRegisterTask();
                        mLoginFBRegisterTask.execute();
                    }

                    @Override
                    public void onCancel() {
                        Log.d("FB", "onCancel");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        e.printStackTrace();
                    }
                });
                // Asks for the public_profile and email read permissions; the result arrives later
                // through onActivityResult.
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
                break;
            case R.id.ll_register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only created once the Facebook link flow has been started
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        // Only RESULT_OK under the LOGOUT request code finishes the screen; Facebook results pass
        // through this same switch and finish it only if their request code equals LOGOUT.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case LOGOUT:
                        setResult(RESULT_OK);
                        finish();
                        break;
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every background task this screen may have started, because their callbacks
        // touch this activity's views.
        HalloUtil.cancelTask(mInfoTask);
        HalloUtil.cancelTask(mAccountTask);
        HalloUtil.cancelTask(mExportTask);
        HalloUtil.cancelTask(mSetSelfPublicTask);
        HalloUtil.cancelTask(mLoginFBRegisterTask);
    }

    /**
     * Reads SelfPublic from the cached user info, defaulting to "1" when the key is absent: "1"
     * checks the switch, "0" or any other value unchecks it. A parse failure leaves the switch
     * unchanged. When the gate is open, a change made here fires the listener.
     */
    private void getSelfPublic() {
        try {
            String selfPublic = (new JSONObject(HalloSP.getUserInfo(this))).optString("SelfPublic", "1");
            if (selfPublic.equals("0")) {
                switch_card.setChecked(false);
            } else if (selfPublic.equals("1")) {
                switch_card.setChecked(true);
            } else {
                switch_card.setChecked(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a toggle to the server only after the gate is open; for example, switching on sends
     * "1".
     */
    private CompoundButton.OnCheckedChangeListener mSelfPublicOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mIsShowSelfPublicToast) {
                TrackerHelper.trackClickEvent(getString(R.string.ga_settings), getString(R.string.ga_pricacy_of_my_card));
                setSelfPublic(isChecked);
            }
        }
    };

    /**
     * Maps true to "1" and false to "0", and cancels any earlier update so only the latest choice
     * is sent.
     */
    private void setSelfPublic(boolean status) {
        HalloUtil.cancelTask(mSetSelfPublicTask);
        mSetSelfPublicTask = new SetSelfPublicTask();
        mSetSelfPublicTask.execute(status ? "1" : "0");
    }

    /**
     * Does nothing when the progress layout was not found.
     */
    private void showProgressBar(boolean is) {
        if (rl_progressBar != null) {
            if (is) {
                rl_progressBar.setVisibility(View.VISIBLE);
            } else {
                rl_progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inserts an empty raw contact only to obtain its id, then adds three data rows tied to that
     * id: the given name, a mobile phone number and a home email. ExportTask calls it on its
     * background thread once for each card.
     */
    public void insertContent(String name, String tel, String email) {
        ContentValues values = new ContentValues();
        Uri rawContactUri = getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
        long rawContactId = ContentUris.parseId(rawContactUri);
        values.clear();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, name);
        getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        values.clear();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, tel);
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        values.clear();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Email.DATA, email);
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
        getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /**
     * Posts lang, the session token and the Facebook token to REGISTER_FB; buffer holds the raw
     * response for onPostExecute.
     */
    private class LoginFBRegisterTask extends AsyncTask<Void, Void, Void> {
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
                jObject.put("lang", HalloSP.getLang(AccountSettingActivity.this));
                jObject.put("token", HalloSP.getToken(AccountSettingActivity.this));
                // accessToken was set by the login callback just before this task was executed.
                jObject.put("fb_token", accessToken.getToken().toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A null buffer means no response came back; onPostExecute then only hides the
            // progress bar.
            buffer = HalloUtil.getPostFromGateway(HalloAPI.REGISTER_FB, jObject.toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (rl_progressBar != null) {
                rl_progressBar.setVisibility(View.VISIBLE);
            }

            // Syscode "100" marks success in every response on this screen. On success the
            // progress bar stays up while InfoTask refreshes the user info and restarts the
            // screen; otherwise Sysmsg is shown and the bar is hidden.
            if (buffer != null) {
                try {
                    JSONObject jObject = new JSONObject(buffer);
                    if (jObject.getString("Syscode").equals("100")) {
                        mIsUserInfoRefresh = true;
                        HalloUtil.cancelTask(mInfoTask);
                        mInfoTask = new InfoTask();
                        mInfoTask.execute();
                    } else {
                        ToastUtil.showToast(AccountSettingActivity.this, jObject.getString("Sysmsg"));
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
     * Posts lang and token to USER_INFO and, on success, stores the "data" object through
     * HalloSP.setUserInfo before reading the privacy flag from it.
     */
    private class InfoTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            HalloUtil.progressVisible(findViewById(R.id.rl_progressBar));
        }

        @Override
        protected String doInBackground(Void... params) {
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("lang", HalloSP.getLang(AccountSettingActivity.this));
                jObject.put("token", HalloSP.getToken(AccountSettingActivity.this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return HalloUtil.getPostFromGateway(HalloAPI.USER_INFO, jObject.toString());
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            HalloUtil.progressGone(findViewById(R.id.rl_progressBar));
            try {
                if (result != null) {
                    JSONObject jObject = new JSONObject(result);
                    if (jObject.getString("Syscode").equals("100")) {
                        JSONObject jObjData = jObject.getJSONObject("data");
                        HalloSP.setUserInfo(AccountSettingActivity.this, jObjData.toString());
                        // After a Facebook link, a fresh copy of this screen is started and this
                        // one finishes, so onCreate rereads the binding and email. The lines below
                        // still run on this instance before it is destroyed.
                        if (mIsUserInfoRefresh) {
                            startActivity(new Intent(AccountSettingActivity.this, AccountSettingActivity.class));
                            finish();
                        }

                        // The gate is still false while the switch is set here, so loading sends
                        // nothing to the server; it opens only after a successful load. A null or
                        // failed result leaves it closed, so later toggles are not sent.
                        String selfPublic = jObjData.optString("SelfPublic", "1");
                        if (selfPublic.equals("0")) {
                            switch_card.setChecked(false);
                        } else if (selfPublic.equals("1")) {
                            switch_card.setChecked(true);
                        } else {
                            switch_card.setChecked(false);
                        }
                        mIsShowSelfPublicToast = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs only when the all-cards flag is set and the cached list has Syscode "100". It inserts
     * one device contact per entry from name_ch, tel1 and email1. A JSONException, for example a
     * missing key in one entry, stops the loop but keeps the entries already inserted. The output
     * toast is shown in every case.
     */
    private class ExportTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            HalloUtil.progressVisible(findViewById(R.id.rl_progressBar));
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (HalloSP.isAllCard(AccountSettingActivity.this)) {
                try {
                    JSONObject jObject = new JSONObject(HalloSP.getAllCardsList(AccountSettingActivity.this));
                    if (jObject.getString("Syscode").equals("100")) {
                        JSONArray jArrData = jObject.getJSONArray("data");
                        for (int i = 0; i < jArrData.length(); i++) {
                            JSONObject jObjData = jArrData.getJSONObject(i);
                            insertContent(jObjData.getString("name_ch"), jObjData.getString("tel1"), jObjData.getString("email1"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            HalloUtil.progressGone(findViewById(R.id.rl_progressBar));
            ToastUtil.showToast(AccountSettingActivity.this, getString(R.string.output));
        }
    }

    /**
     * Posts the JSON from getContactJson to PUT_CONTACT. An insCount of "0" shows the no-friends
     * toast; any other count is put into the contact_add message, e.g. "3".
     */
    private class AccountTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            HalloUtil.progressVisible(findViewById(R.id.rl_progressBar));
        }

        @Override
        protected String doInBackground(Void... params) {
            return HalloUtil.getPostFromGateway(HalloAPI.PUT_CONTACT, HalloUtil.getContactJson(AccountSettingActivity.this));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            HalloUtil.progressGone(findViewById(R.id.rl_progressBar));
            if (result != null) {
                try {
                    JSONObject jObject = new JSONObject(result);
                    if (jObject.getString("Syscode").equals("100")) {
                        if (jObject.getString("insCount").equals("0")) {
                            ToastUtil.showToast(AccountSettingActivity.this, getString(R.string.no_phone_friends));
                        } else {
                            ToastUtil.showToast(AccountSettingActivity.this, String.format(getString(R.string.contact_add), jObject.getString("insCount")));
                        }
                    } else {
                        ToastUtil.showToast(AccountSettingActivity.this, jObject.getString("Sysmsg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Takes "1" or "0" as its only parameter and keeps it in status so onPostExecute knows which
     * value was asked for.
     */
    private class SetSelfPublicTask extends AsyncTask<String, Void, String> {
        private String status;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            HalloUtil.progressVisible(findViewById(R.id.rl_progressBar));
        }

        @Override
        protected String doInBackground(String... params) {
            status = params[0];
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("lang", HalloSP.getLang(AccountSettingActivity.this));
                jObject.put("token", HalloSP.getToken(AccountSettingActivity.this));
                jObject.put("SelfPublic", status);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return HalloUtil.getPostFromGateway(HalloAPI.USER_SETUP, jObject.toString());
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            HalloUtil.progressGone(findViewById(R.id.rl_progressBar));
            try {
                if (result != null) {
                    boolean checkStatus;
                    // "0" means unchecked; any other status counts as checked.
                    if (status.equals("0")) {
                        checkStatus = false;
                    } else {
                        checkStatus = true;
                    }

                    JSONObject jObject = new JSONObject(result);
                    if (jObject.getString("Syscode").equals("100")) {
                        // The switch already shows the value the user chose, so this setChecked
                        // normally changes nothing and fires no listener.
                        switch_card.setChecked(checkStatus);
                        ToastUtil.showToast(AccountSettingActivity.this, getString(R.string.change_ok));
                    } else {
                        // Puts the switch back to its previous value. The listener is held off, so
                        // the revert sends no new update.
                        mIsShowSelfPublicToast = false;
                        switch_card.setChecked(!checkStatus);
                        mIsShowSelfPublicToast = true;
                        ToastUtil.showToast(AccountSettingActivity.this, jObject.getString("Sysmsg"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
