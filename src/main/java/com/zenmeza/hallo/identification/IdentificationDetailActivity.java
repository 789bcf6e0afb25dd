/*
 * Shows one card's large image and its status text, taken from the "cpid", "is_mycard" and
 * "statusMsg" extras. The activity finishes if any of the three is missing. The upload button logs
 * a click and opens CameraActivity in the same mode. The delete button logs a click and runs
 * DelTask, which posts lang, token and cpid to the delete endpoint for the mode. On Syscode "100"
 * it returns RESULT_OK with the cpid and finishes, so the list screen can drop that card; other
 * codes show Sysmsg as a toast.
 */
package com.zenmeza.hallo.identification;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zenmeza.hallo.BackActivity;
import com.zenmeza.hallo.CameraActivity;
import com.zenmeza.hallo.R;
import com.zenmeza.hallo.ga.TrackerHelper;
import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloAPI;
import com.zenmeza.hallo.util.HalloImgHelper;
import com.zenmeza.hallo.util.HalloUtil;
import com.zenmeza.hallo.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentificationDetailActivity extends BackActivity implements
		View.OnClickListener {
	private AQuery aq;
	private TextView mTvSatusMsg;
	private DelTask mDelTask;
	private String cpid;
	private boolean isMyCard = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_identification_detail);

		Intent i = getIntent();
		if (i == null || !i.hasExtra("cpid") || !i.hasExtra("is_mycard")
				|| !i.hasExtra("statusMsg")) {
			finish();
		} else {
			cpid = i.getStringExtra("cpid");
			isMyCard = i.getBooleanExtra("is_mycard", false);
			findViewById(R.id.ll_upload).setOnClickListener(this);
			findViewById(R.id.ll_del).setOnClickListener(this);

			aq = new AQuery(this);
			aq.id(R.id.iv_card).image(HalloImgHelper.getCloudImageBig(cpid),
					false, false);
			String statusMsg = i.getStringExtra("statusMsg");
			mTvSatusMsg = (TextView) findViewById(R.id.tv_status_msg);
			mTvSatusMsg.setText(statusMsg);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_upload:
			TrackerHelper.trackClickEvent(
					getString(R.string.ga_my_cards),
					getString(R.string.ga_cards_processing_upload_again));

			startActivity(new Intent(this, CameraActivity.class).putExtra(
					"is_mycard", isMyCard));
			break;

		case R.id.ll_del:
			TrackerHelper.trackClickEvent(getString(R.string.ga_my_cards),
					getString(R.string.ga_cards_processing_delete));
			// Any pending delete is cancelled so only the latest request runs.
			HalloUtil.cancelTask(mDelTask);
			mDelTask = new DelTask();
			mDelTask.execute();
			break;
		}
	}

	private class DelTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			HalloUtil.progressVisible(findViewById(R.id.rl_progressBar));
		}

		@Override
		protected String doInBackground(Void... params) {
			JSONObject jObject = new JSONObject();
			try {
				jObject.put("lang",
						HalloSP.getLang(IdentificationDetailActivity.this));
				jObject.put("token",
						HalloSP.getToken(IdentificationDetailActivity.this));
				// The key is "cpid" in both modes; only the endpoint changes with isMyCard.
				jObject.put("cpid", cpid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return HalloUtil.getPostFromGateway(
					isMyCard ? HalloAPI.PROCESS_MYDEL : HalloAPI.PROCESS_DEL,
					jObject.toString());
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			HalloUtil.progressGone(findViewById(R.id.rl_progressBar));
			// A null result means no response; the progress bar is already hidden, so the screen
			// just stays open.
			if (null == result)
				return;
			try {
				JSONObject jObject = new JSONObject(result);
				if (jObject.getString("Syscode").equals("100")) {
					// The calling list reads this cpid in onActivityResult to remove the card from
					// its rows.
					setResult(RESULT_OK, new Intent().putExtra("cpid",
							IdentificationDetailActivity.this.cpid));
					IdentificationDetailActivity.this.finish();
				} else {
					ToastUtil.showToast(IdentificationDetailActivity.this,
							jObject.getString("Sysmsg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a delete still in flight so it does not finish against a destroyed activity.
		HalloUtil.cancelTask(mDelTask);
	}
}
