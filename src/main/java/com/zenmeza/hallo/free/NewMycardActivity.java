/*
 * Form for creating the user's own card from a name and a company. Send checks that the name is
 * not empty, then runs AddTask, which posts a one-item data array with an empty cid to MYCARD_PUT.
 * On code "100" it sets the change flag, reads the returned cid and runs MyCardTask. MyCardTask
 * fetches MYCARD_ITEM for that cid, stores the reply as the my-cards list and opens MainActivity.
 * Up navigation returns to NewStartActivity, and onDestroy cancels both tasks.
 */
package com.zenmeza.hallo.free;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.zenmeza.hallo.BackTransparentActivity;
import com.zenmeza.hallo.MainActivity;
import com.zenmeza.hallo.R;
import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloAPI;
import com.zenmeza.hallo.util.HalloUtil;
import com.zenmeza.hallo.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewMycardActivity extends BackTransparentActivity implements View.OnClickListener {
	private EditText et_company;
	private EditText et_name;
	private AddTask mAddTask;
	private MyCardTask mMyCardTask;
	private RelativeLayout rl_progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_mycard);
        rl_progressBar = (RelativeLayout) findViewById(R.id.rl_progressBar);
        findViewById(R.id.tv_sent).setOnClickListener(this);
		et_company = (EditText) findViewById(R.id.et_company);
		et_name = (EditText) findViewById(R.id.et_name);

    }

	@Override
	protected void onDestroy() {
		super.onDestroy();		
		if (mAddTask != null) {
			mAddTask.cancel(true);
		}
		if (mMyCardTask != null) {
			mMyCardTask.cancel(true);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only the name is required; the company may be empty.
		if( et_name.getText().length() > 0){
			// Cancels an earlier add before starting a new one.
			if (mAddTask != null) {
				mAddTask.cancel(true);
			}
			mAddTask = new AddTask();
			mAddTask.execute();
		} else {
			ToastUtil.showToast(this, getString(R.string.need_name));
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSuccess;
		switch (item.getItemId()) {
		case android.R.id.home:
		    // NewStartActivity finished itself when it opened this screen, so Up starts it again
		    // explicitly.
		    startActivity(new Intent(this, NewStartActivity.class));
			finish();
			isSuccess = true;
			break;
		default:
			isSuccess = super.onOptionsItemSelected(item);
		}
		return isSuccess;
	}
	
	private class MyCardTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String cid = params[0];
			JSONObject jObject = new JSONObject();
			try {
				jObject.put("lang", HalloSP.getLang(NewMycardActivity.this));
				jObject.put("token", HalloSP.getToken(NewMycardActivity.this));
				jObject.put("cid", cid);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return HalloUtil.getPostFromGateway(HalloAPI.MYCARD_ITEM, jObject.toString());
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null) {
				return;
			}
			try {
				JSONObject jObject = new JSONObject(result);
				if (jObject.getString("Syscode").equals("100")) {
					// The whole reply is stored as the my-cards list before the main screen opens.
					HalloSP.setAllMyCardsList(NewMycardActivity.this, result);
					startActivity(new Intent(NewMycardActivity.this,MainActivity.class));
					finish();
				} else {
					ToastUtil.showToast(NewMycardActivity.this, jObject.getString("Sysmsg"));
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	private class AddTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The null check keeps the task from failing if the layout has no rl_progressBar.
			if (rl_progressBar != null) {
				rl_progressBar.setVisibility(View.VISIBLE);
			}

		}

		@Override
		protected String doInBackground(Void... params) {
			JSONObject jObject = new JSONObject();
			try {
				jObject.put("token", HalloSP.getToken(NewMycardActivity.this));
				
				JSONObject jObjData = new JSONObject();
				// The cid is sent empty; the server's cid comes back in the reply and is read
				// below.
				jObjData.put("cid", "");
				jObjData.put("name_ch", et_name.getText().toString());
				jObjData.put("comp_name", et_company.getText().toString());
				JSONArray jArrData = new JSONArray();
				jArrData.put(jObjData);
				
				jObject.put("data", jArrData);
				jObject.put("lang", HalloSP.getLang(NewMycardActivity.this));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return HalloUtil.getPostFromGateway(HalloAPI.MYCARD_PUT, jObject.toString());
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (rl_progressBar != null) {
				rl_progressBar.setVisibility(View.GONE);
			}
			if (result == null) {
				return;
			}
			try {
				JSONObject jObject = new JSONObject(result);
				if (jObject.getString("Syscode").equals("100")) {
					HalloSP.setIsChange(NewMycardActivity.this, true);
					// optString yields "" when the reply has no cid, and MyCardTask is then run
					// with that empty cid.
					String cid = jObject.optString("cid");
					// Cancels an earlier fetch so only the latest cid's reply is stored.
					if (mMyCardTask != null) {
						mMyCardTask.cancel(true);
					}
					mMyCardTask = new MyCardTask();
					mMyCardTask.execute(cid);
				} else {
					ToastUtil.showToast(NewMycardActivity.this, jObject.getString("Sysmsg"));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
