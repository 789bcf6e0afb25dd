/*
 * Lets the signed-in user change their account email address. A tap on the send button runs
 * checkData, and only if it passes does a ChangeTask start. The task shows the progress overlay,
 * builds a JSON body from the form and stored preferences on a background thread, posts it to the
 * gateway, then hides the overlay and reports the server's answer. The one running task is kept in
 * mChangeTask so it can be cancelled before a new one starts and when the activity is destroyed.
 */
package com.zenmeza.hallo.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zenmeza.hallo.BackActivity;
import com.zenmeza.hallo.R;
import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloAPI;
import com.zenmeza.hallo.util.HalloUtil;
import com.zenmeza.hallo.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeEmailActivity extends BackActivity implements View.OnClickListener {

	private EditText et_old_pwd;
	private EditText et_new_mail;
	private EditText et_new_mail_again;
	private ChangeTask mChangeTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_email);

		findViewById(R.id.tv_sent).setOnClickListener(this);
		et_old_pwd = (EditText) findViewById(R.id.et_old_pwd);
		et_new_mail = (EditText) findViewById(R.id.et_new_mail);
		et_new_mail_again = (EditText) findViewById(R.id.et_new_mail_again);
	}

	private boolean checkData() {
		boolean is = false;
		if (et_old_pwd.getText().length() > 0
				&& et_new_mail.getText().length() > 0
				&& et_new_mail_again.getText().length() > 0) {
			if (et_new_mail.getText().toString()
					.equals(et_new_mail_again.getText().toString())) {
				if (et_new_mail.getText().toString()
						.equals(HalloSP.getEmail(this))) {
					ToastUtil.showToast(this,
							getString(R.string.same_old_new_mail));
				} else {
					is = true;
				}
			} else {
				ToastUtil.showToast(this, getString(R.string.same_mail));
			}
		} else {
			ToastUtil.showToast(this, getString(R.string.not_empty));
		}
		return is;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_sent:
			if (checkData()) {
				// The previous task goes through cancelTask before it is replaced, so mChangeTask
				// always refers to the latest request.
				HalloUtil.cancelTask(mChangeTask);
				mChangeTask = new ChangeTask();
				mChangeTask.execute();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HalloUtil.cancelTask(mChangeTask);
	}

	private class ChangeTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Filled in doInBackground and read in onPostExecute. It stays null when the gateway call
		 * returns null, and then only the progress overlay is hidden.
		 */
		String buffer;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			HalloUtil.progressVisible(findViewById(R.id.rl_progressBar));
		}

		@Override
		protected Void doInBackground(Void... params) {
			JSONObject jObject = new JSONObject();
			try {
				jObject.put("lang", HalloSP.getLang(ChangeEmailActivity.this));
				// The password is sent as its stringToMD5 hash, while the new address is sent
				// exactly as typed.
				jObject.put("password",
						HalloUtil.stringToMD5(et_old_pwd.getText().toString()));
				jObject.put("newemail", et_new_mail.getText().toString());
				jObject.put("token", HalloSP.getToken(ChangeEmailActivity.this));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			buffer = HalloUtil.getPostFromGateway(HalloAPI.USER_MAIL,
					jObject.toString());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			HalloUtil.progressGone(findViewById(R.id.rl_progressBar));
			if (buffer != null) {
				try {
					JSONObject jObject = new JSONObject(buffer);
					// Only a Syscode of "100" counts as success, and the activity then returns
					// RESULT_OK to its caller and closes. Any other code shows the server's
					// Sysmsg, and unparsable JSON only prints a stack trace.
					if (jObject.getString("Syscode").equals("100")) {
						ToastUtil.showToast(ChangeEmailActivity.this,
								getString(R.string.change_mail_ok));
						setResult(RESULT_OK);
						finish();
					} else {
						ToastUtil.showToast(ChangeEmailActivity.this,
								jObject.getString("Sysmsg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
