/*
 * Offers two account actions: changing the password and requesting a password reset. A tap on the
 * send button runs checkData and then starts a ChangeTask, which posts the stored account address,
 * MD5 hashes of the old and new passwords and the stored token. A tap on the forgot-password text
 * starts a ForgetTask, which posts only the language and the stored address and shows a dialog
 * when the request succeeds. Both tasks share rl_progressBar: each shows it before its request and
 * hides it afterwards. Each task is kept in its own field so it can be cancelled before being
 * replaced and in onDestroy.
 */
package com.zenmeza.hallo.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmeza.hallo.BackActivity;
import com.zenmeza.hallo.R;
import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloAPI;
import com.zenmeza.hallo.util.HalloUtil;
import com.zenmeza.hallo.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwdActivity extends BackActivity implements
		View.OnClickListener {

	private EditText et_old_pwd;
	private EditText et_new_pwd;
	private EditText et_new_pwd_check;
	private TextView tv_email;
	private TextView tv_forget_password;

	private ChangeTask mChangeTask;
	private ForgetTask mForgetTask;
	/**
	 * Both tasks null-check this overlay before changing its visibility.
	 */
	private RelativeLayout rl_progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pwd);

		findViewById(R.id.tv_sent).setOnClickListener(this);
		rl_progressBar = (RelativeLayout) findViewById(R.id.rl_progressBar);
		et_old_pwd = (EditText) findViewById(R.id.et_old_pwd);
		et_new_pwd = (EditText) findViewById(R.id.et_new_pwd);
		et_new_pwd_check = (EditText) findViewById(R.id.et_new_pwd_check);
		tv_email = (TextView) findViewById(R.id.tv_email);
		// The address shown here is the same stored value both tasks send as "account".
		tv_email.setText(HalloSP.getEmail(this));
		tv_forget_password = (TextView) findViewById(R.id.tv_forget_password);
		tv_forget_password.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_sent:
			if (checkData()) {
				// cancel(true) on the earlier request keeps just one change request tracked at a
				// time. A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the
				// new task's own onPostExecute is what hides the overlay.
				if (mChangeTask != null) {
					mChangeTask.cancel(true);
				}
				mChangeTask = new ChangeTask();
				mChangeTask.execute();
			}
			break;
		// The reset request skips validation because it uses no typed input, only stored
		// preferences.
		case R.id.tv_forget_password:
			if (mForgetTask != null) {
				mForgetTask.cancel(true);
			}
			mForgetTask = new ForgetTask();
			mForgetTask.execute();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling here means a pending task gets onCancelled rather than onPostExecute, so it
		// never shows a toast, shows a dialog or calls finish on a destroyed activity.
		if (mChangeTask != null)
			mChangeTask.cancel(true);
		if (mForgetTask != null)
			mForgetTask.cancel(true);
	}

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
				jObject.put("lang", HalloSP.getLang(ChangePwdActivity.this));
				jObject.put("account", HalloSP.getEmail(ChangePwdActivity.this));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The response string is returned directly and arrives as the result parameter of
			// onPostExecute, unlike ChangeTask, which keeps it in a field.
			return HalloUtil.getPostFromGateway(HalloAPI.USER_FORGET_PWD,
					jObject.toString());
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
					// On Syscode "100" a dialog with a single close button confirms the request.
					// Other codes toast the server's Sysmsg, and a null or unparsable response
					// only hides the overlay.
					if (jObject.getString("Syscode").equals("100")) {
						AlertDialog.Builder dialogForgetPassword = new AlertDialog.Builder(
								ChangePwdActivity.this);
						dialogForgetPassword
								.setMessage(R.string.dialog_forget_password);
						dialogForgetPassword.setNeutralButton(R.string.close,
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();

									}
								});
						dialogForgetPassword.show();
					} else {
						ToastUtil.showToast(ChangePwdActivity.this,
								jObject.getString("Sysmsg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class ChangeTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Written on the background thread and read in onPostExecute. A null value skips all
		 * feedback apart from hiding the overlay.
		 */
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
				jObject.put("lang", HalloSP.getLang(ChangePwdActivity.this));
				jObject.put("account", HalloSP.getEmail(ChangePwdActivity.this));
				// Both old and new passwords go out only as stringToMD5 hashes, alongside the
				// token stored in preferences.
				jObject.put("password",
						HalloUtil.stringToMD5(et_old_pwd.getText().toString()));
				jObject.put("newpassword",
						HalloUtil.stringToMD5(et_new_pwd.getText().toString()));
				jObject.put("token", HalloSP.getToken(ChangePwdActivity.this));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			buffer = HalloUtil.getPostFromGateway(HalloAPI.USER_PWD,
					jObject.toString());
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
					// On success the activity returns RESULT_OK and closes. Otherwise the server's
					// Sysmsg is shown and the form stays open for another try.
					if (jObject.getString("Syscode").equals("100")) {
						ToastUtil.showToast(ChangePwdActivity.this,
								getString(R.string.change_pwd_ok));
						setResult(RESULT_OK);
						finish();
					} else {
						ToastUtil.showToast(ChangePwdActivity.this,
								jObject.getString("Sysmsg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns true only when all three fields are filled, the new password equals its
	 * confirmation, and it differs from the old one. For example, old "abc", new "abc" and confirm
	 * "abc" pass the first two tests but fail the third, showing same_old_new_pwd. Comparisons are
	 * on the plain typed text, before any hashing.
	 */
	private boolean checkData() {
		boolean is = false;
		if (et_old_pwd.getText().length() > 0
				&& et_new_pwd.getText().length() > 0
				&& et_new_pwd_check.getText().length() > 0) {
			if (et_new_pwd.getText().toString()
					.equals(et_new_pwd_check.getText().toString())) {
				if (et_new_pwd.getText().toString()
						.equals(et_old_pwd.getText().toString())) {
					ToastUtil.showToast(this,
							getString(R.string.same_old_new_pwd));
				} else {
					is = true;
				}
			} else {
				ToastUtil.showToast(this, getString(R.string.same_pwd));
			}
		} else {
			ToastUtil.showToast(this, getString(R.string.not_empty));
		}
		return is;
	}

}
