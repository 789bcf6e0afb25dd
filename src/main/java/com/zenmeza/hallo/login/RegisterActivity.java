/*
 * Creates an account from an email, a password typed twice and a ticked terms checkbox. Tapping
 * register runs checkData, and only if it passes does it start a RegisterTask, cancelling any
 * earlier one. The task shows the overlay and posts the language, account, processed password and
 * stored euid to the register endpoint. It then hides the overlay and either confirms and closes
 * the screen or shows the server's message. A second listener toggles the checkbox and opens the
 * terms and privacy pages in an external browser.
 */
package com.zenmeza.hallo.login;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenmeza.hallo.BackTransparentActivity;
import com.zenmeza.hallo.R;
import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloAPI;
import com.zenmeza.hallo.util.HalloUtil;
import com.zenmeza.hallo.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

//註冊頁面
public class RegisterActivity extends BackTransparentActivity implements View.OnClickListener {
    private EditText et_email, et_pwd, et_pwd_check;
    /**
     * The checkbox state is the view's selected flag, flipped on each tap and read by checkData;
     * it starts unselected.
     */
    private ImageView iv_checkbox;      //註冊完成確認
    private RelativeLayout rl_progressBar;

    private RegisterTask mRegisterTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        findViewById(R.id.tv_register).setOnClickListener(this);
        et_email = (EditText) findViewById(R.id.et_email);
        et_pwd = (EditText) findViewById(R.id.et_pwd);
        et_pwd_check = (EditText) findViewById(R.id.et_pwd_check);
        iv_checkbox = (ImageView) findViewById(R.id.iv_checkbox);
        iv_checkbox.setOnClickListener(mOnClickListener);
        findViewById(R.id.tv_use_terms).setOnClickListener(mOnClickListener);
        findViewById(R.id.tv_privacy_policy).setOnClickListener(mOnClickListener);
        rl_progressBar = (RelativeLayout) findViewById(R.id.rl_progressBar);
    }

    /**
     * Kept apart from the activity's own onClick, which handles only the register button.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_checkbox:
                    iv_checkbox.setSelected(!iv_checkbox.isSelected());
                    break;
                case R.id.tv_use_terms:
                    openBrowser("http://www.app-site.example/terms.php");
                    break;
                case R.id.tv_privacy_policy:
                    openBrowser("http://www.app-site.example/privacy.php");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops a reply that arrives after teardown from showing a toast or finishing a
        // destroyed screen.
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_register:  //註冊帳號
                if (checkData()) {
                    if (mRegisterTask != null) {
                        mRegisterTask.cancel(true);
                    }
                    mRegisterTask = new RegisterTask();
                    mRegisterTask.execute();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Field checks run in order: empty fields, then email format, then matching passwords, with a
     * toast for the first check that fails. The checkbox test runs afterwards in every case. An
     * unticked box therefore adds a second toast after a field error, and it forces false even
     * when all fields pass. Example: valid, matching fields with the box unticked give only the
     * checkbox toast and a result of false.
     */
    private boolean checkData() {
        boolean is = false;
        //判斷註冊欄位是否填寫正確
        if (et_email.getText().length() > 0 && et_pwd.getText().length() > 0 && et_pwd_check.getText().length() > 0) {
            if (HalloUtil.isValidEmail(et_email.getText().toString())) {
                if (et_pwd.getText().toString().equals(et_pwd_check.getText().toString())) {
                    is = true;
                } else {
                    ToastUtil.showToast(this, getString(R.string.same_pwd));
                }
            } else {
                ToastUtil.showToast(this, getString(R.string.not_email));
            }
        } else {
            ToastUtil.showToast(this, getString(R.string.not_empty));
        }
        if (!iv_checkbox.isSelected()) {
            ToastUtil.showToast(this, getString(R.string.not_select_register_checkbox));
            is = false;
        }

        return is;
    }

    private class RegisterTask extends AsyncTask<Void, Void, Void> {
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
                jObject.put("lang", HalloSP.getLang(RegisterActivity.this));
                jObject.put("account", et_email.getText().toString());
                jObject.put("password", HalloUtil.stringToMD5(et_pwd.getText().toString()));
                // Email sign-in sends an empty euid, but registration sends the value stored in
                // HalloSP.
                jObject.put("euid", HalloSP.getEuid(RegisterActivity.this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            buffer = HalloUtil.getPostFromGateway(HalloAPI.REGISTER, jObject.toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (rl_progressBar != null) {
                rl_progressBar.setVisibility(View.GONE);
            }
            if (buffer != null) {
                try {
                    JSONObject jObject = new JSONObject(buffer);
                    // Success only shows a confirmation and finishes this screen; no token or
                    // account data is stored here, so nobody is signed in yet.
                    if (jObject.getString("Syscode").equals("100")) { //成功
                        ToastUtil.showToast(RegisterActivity.this, getString(R.string.register_ok));
                        finish();
                    } else {    //失敗
                        ToastUtil.showToast(RegisterActivity.this, jObject.getString("Sysmsg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Catches any failure to start the view intent, such as no installed app able to open the
     * link, and only logs it.
     */
    private void openBrowser(String url){
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
