/*
 * Lets a user ask the server to send a password-reset mail for an account email. A tap on the send
 * button checks the email field, then runs a ForgetTask. The task shows the progress overlay and
 * posts the language and account to the gateway's forget-password endpoint off the main thread.
 * When the reply arrives it hides the overlay, then either confirms and closes the screen or shows
 * the server's message.
 */
package com.zenmeza.hallo.login;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.zenmeza.hallo.BackTransparentActivity;
import com.zenmeza.hallo.R;
import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloAPI;
import com.zenmeza.hallo.util.HalloUtil;
import com.zenmeza.hallo.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

//忘記密碼的頁面
public class ForgotPasswordActivity extends BackTransparentActivity implements View.OnClickListener {
    private EditText et_mail;

    private ForgetTask mForgetTask;
    private RelativeLayout rl_progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        //忘記密碼
        findViewById(R.id.tv_sent).setOnClickListener(this);
        et_mail = (EditText) findViewById(R.id.et_mail);
        rl_progressBar = (RelativeLayout)findViewById(R.id.rl_progressBar);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_sent:  //寄出EMail
                //判斷email欄位是否填寫正確
                if (HalloUtil.checkEmail(this, et_mail.getText().toString())) {
                    // A task still running from an earlier tap is cancelled first, so only the
                    // newest request can report back; a cancelled AsyncTask gets onCancelled
                    // instead of onPostExecute.
                    if (mForgetTask != null) {
                        mForgetTask.cancel(true);
                    }
                    mForgetTask = new ForgetTask();
                    mForgetTask.execute();
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops a reply that arrives after teardown from showing a toast or
        // calling finish on a destroyed screen.
        if (mForgetTask != null) {
            mForgetTask.cancel(true);
        }
    }

    /**
     * The String parameters are unused. The account is read from et_mail when the background work
     * runs, so it is whatever the field holds at that moment.
     */
    private class ForgetTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (rl_progressBar != null) {
                rl_progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("lang", HalloSP.getLang(ForgotPasswordActivity.this));
                jObject.put("account", et_mail.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Returns the raw response text, which may be null; onPostExecute then only hides the
            // overlay and shows nothing.
            return HalloUtil.getPostFromGateway(HalloAPI.USER_FORGET_PWD, jObject.toString());
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (rl_progressBar != null) {
                rl_progressBar.setVisibility(View.GONE);
            }
            if (result != null) {
                try {
                    JSONObject jObject = new JSONObject(result);
                    // Only a Syscode of "100" counts as success. Any other code shows the server's
                    // Sysmsg and keeps the screen open so the address can be corrected. A reply
                    // with no Syscode throws JSONException, which is only logged.
                    if (jObject.getString("Syscode").equals("100")) {   //成功
                        ToastUtil.showToast(ForgotPasswordActivity.this, getString(R.string.forgetpwd_mail));
                        finish();
                    } else {    //失敗
                        ToastUtil.showToast(ForgotPasswordActivity.this, jObject.getString("Sysmsg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
