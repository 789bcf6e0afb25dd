/*
 * Lets the user type a problem report and post it, with the device's build details, to the
 * gateway's user-report endpoint. A click on the submit button checks the network and a minimum
 * length, then starts a ReportTask. That task shows the progress overlay and builds the JSON body
 * off the main thread. On a "100" Syscode reply it shows a toast, returns RESULT_OK and closes the
 * screen. Only one task is held in mReportTask: a new submit cancels the earlier one, and
 * onDestroy cancels whatever is left.
 */
package com.zenmeza.hallo;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.zenmeza.hallo.ga.TrackerHelper;
import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloAPI;
import com.zenmeza.hallo.util.HalloUtil;
import com.zenmeza.hallo.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ProblemReportActivity extends BackActivity implements View.OnClickListener{

	private ReportTask mReportTask;
	private RelativeLayout rl_progressBar;
	private EditText ed_report;
	private ImageButton ib_submit;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_problem_report);
		TrackerHelper.start(this);
		
		//initial
		rl_progressBar = (RelativeLayout) findViewById(R.id.rl_progressBar);
		ed_report = (EditText) findViewById(R.id.ed_report);
		ib_submit = (ImageButton) findViewById(R.id.ib_submit);
		
		// The submit button image follows the stored language value; for any value other than "1",
		// "2" or "3" the image set by the layout stays.
		if (HalloSP.getLang(this).equals("1"))
			ib_submit.setImageResource(R.drawable.submit_report_zn);
		else if (HalloSP.getLang(this).equals("2"))
			ib_submit.setImageResource(R.drawable.submit_report_cn);
		else if (HalloSP.getLang(this).equals("3"))
			ib_submit.setImageResource(R.drawable.submit_report_en);
		
		ib_submit.setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// With cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so a task that
		// finishes after destroy never toasts, sets a result or calls finish on this activity.
		if (mReportTask != null)
			mReportTask.cancel(true);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_submit:
			String strReport = ed_report.getText().toString();
			if (HalloUtil.isNetworkAvailable(this, true)) {
				// Reports shorter than four characters are refused with a toast: "abc" (length 3)
				// is rejected, while "abcd" (length 4) is sent.
				if (strReport.length() < 4)
					ToastUtil.showToast(this, this.getResources().getString(R.string.problem_report_check));
				else {
					// The earlier task is cancelled before the field is replaced, so only the
					// newest task can run its onPostExecute.
					if (mReportTask != null) 
						mReportTask.cancel(true);

					mReportTask = new ReportTask();
					mReportTask.execute(ed_report.getText().toString());
				}
			}
			break;
		}
	}

	private class ReportTask extends AsyncTask<String, Void, String> {
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        if (rl_progressBar != null)
				rl_progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			JSONObject jObject = new JSONObject();
			try {
				jObject.put("lang", HalloSP.getLang(ProblemReportActivity.this));
				jObject.put("token", HalloSP.getToken(ProblemReportActivity.this));
				jObject.put("report", params[0]);
				
				// These Build values are static constants describing the device, added next to the
				// report text so the server gets both in one body.
				jObject.put("board", android.os.Build.BOARD);
				jObject.put("brand", android.os.Build.BRAND);
				jObject.put("cpu", android.os.Build.CPU_ABI);
				jObject.put("device", android.os.Build.DEVICE);
				jObject.put("display", android.os.Build.DISPLAY);
				jObject.put("fingerprint", android.os.Build.FINGERPRINT);
				jObject.put("host", android.os.Build.HOST);
				jObject.put("id", android.os.Build.ID);
				jObject.put("manufacturer", android.os.Build.MANUFACTURER);
				jObject.put("model", android.os.Build.MODEL);
				jObject.put("product", android.os.Build.PRODUCT);
				jObject.put("tags", android.os.Build.TAGS);
				jObject.put("type", android.os.Build.TYPE);
				jObject.put("user", android.os.Build.USER);
			} catch (JSONException e) {
				// A JSONException from put is only logged, and the post below still goes out with
				// the keys added up to that point.
				e.printStackTrace();
			}

			return  HalloUtil.getPostFromGateway(
    				HalloAPI.USER_REPORT,
    				jObject.toString());
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (rl_progressBar != null)
				rl_progressBar.setVisibility(View.GONE);
			
			// A null reply only hides the overlay and leaves the screen open, so the user can
			// submit again. A Syscode other than "100" shows the server's Sysmsg. A reply that is
			// not JSON or lacks these keys is only logged.
			if (result != null) {
				JSONObject jObject;
				try {
					jObject = new JSONObject(result);
					if (jObject.getString("Syscode").equals("100")) {
						ToastUtil.showToast(ProblemReportActivity.this, 
        						ProblemReportActivity.this.getResources().getString(R.string.problem_report_sent));
						ProblemReportActivity.this.setResult(RESULT_OK);
						ProblemReportActivity.this.finish();
					}
					else
						ToastUtil.showToast(ProblemReportActivity.this, 
								jObject.getString("Sysmsg"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
