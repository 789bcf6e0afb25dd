/*
 * Asks during onboarding whether to upload the phone's contacts. Confirm starts AccountTask, which
 * posts the JSON from HalloUtil.getContactJson to PUT_CONTACT, then opens MainActivity and
 * finishes whatever the reply. If the reply parses with code "100", a toast reports insCount; any
 * other code shows Sysmsg. Ignore opens MainActivity at once. Each button first logs a page view
 * through TrackerHelper.
 */
package com.zenmeza.hallo.free;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.zenmeza.hallo.MainActivity;
import com.zenmeza.hallo.R;
import com.zenmeza.hallo.ga.TrackerHelper;
import com.zenmeza.hallo.util.HalloAPI;
import com.zenmeza.hallo.util.HalloUtil;
import com.zenmeza.hallo.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactActivity extends Activity implements	View.OnClickListener {
	private AccountTask mAccountTask;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_contact);
		findViewById(R.id.tv_confirm).setOnClickListener(this);
		findViewById(R.id.tv_ignore).setOnClickListener(this);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_confirm:
			TrackerHelper.trackPageView(getString(R.string.ga_trial) ,
					getString(R.string.ga_get_started_use_phonebook));      
			// Cancels an upload still running so a second tap does not start two uploads.
			HalloUtil.cancelTask(mAccountTask);
			mAccountTask = new AccountTask();
			mAccountTask.execute();
			// the main screen opens when the upload replies
			break;
		case R.id.tv_ignore:
			TrackerHelper.trackPageView(getString(R.string.ga_trial) ,
					getString(R.string.ga_get_started_skip_phonebook));
			startActivity(new Intent(this, MainActivity.class));
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HalloUtil.cancelTask(mAccountTask);
	}
	
	private class AccountTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			HalloUtil.progressVisible(findViewById(R.id.rl_progressBar));
		}

		@Override
		protected String doInBackground(Void... params) {
			return HalloUtil.getPostFromGateway(HalloAPI.PUT_CONTACT,
					HalloUtil.getContactJson(ContactActivity.this));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			HalloUtil.progressGone(findViewById(R.id.rl_progressBar));
			// MainActivity is opened before the reply is checked, so a null or failed reply still
			// moves the user on.
			startActivity(new Intent(ContactActivity.this, MainActivity.class));
			finish();
			if (result == null) {
				return;
			}
			try {
				JSONObject jObject = new JSONObject(result);
				if (jObject.getString("Syscode").equals(
						"100")) {
					// insCount "0" shows the no-friends text; any other count is formatted into
					// contact_add, for example "3".
					if (jObject.getString("insCount").equals("0")) {
						ToastUtil.showToast(ContactActivity.this,
								getString(R.string.no_phone_friends));
					} else {
						ToastUtil.showToast(ContactActivity.this, String.format(
								getString(R.string.contact_add),
								jObject.getString("insCount")));
					}
				} else {
					ToastUtil.showToast(ContactActivity.this,
						jObject.getString("Sysmsg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
