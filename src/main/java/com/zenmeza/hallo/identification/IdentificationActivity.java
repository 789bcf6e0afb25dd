/*
 * Lists identification cards from the gateway, either the user's own cards or the other kind, as
 * chosen by the "is_mycard" extra. onCreate starts CardTask, which posts lang, token and paging to
 * the list endpoint, saves the raw data array through HalloSP, and refills mIdentificationObjs.
 * That list is the same one the adapter shows, so changing it and calling notifyDataSetChanged
 * updates the screen. Tapping a row opens IdentificationDetailActivity for a result, and a
 * RESULT_OK carrying a cpid removes that card here. The close icon on a row runs DelTask, which
 * deletes on the server and removes the card locally when Syscode is "100".
 */
package com.zenmeza.hallo.identification;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zenmeza.hallo.BackActivity;
import com.zenmeza.hallo.R;
import com.zenmeza.hallo.object.IdentificationObj;
import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloAPI;
import com.zenmeza.hallo.util.HalloImgHelper;
import com.zenmeza.hallo.util.HalloUtil;
import com.zenmeza.hallo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdentificationActivity extends BackActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView lv_card;
	private RelativeLayout rl_progressBar;
	private CardTask mCardTask;
	private final int DETAIL = 0;
	private DelTask mDelTask;
	private ArrayList<IdentificationObj> mIdentificationObjs;
	private CardAdapter mCardAdapter;
	private String[] strArrIden;
	private boolean isMyCard = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_identification);
		Intent i = getIntent();
		if (i == null || !i.hasExtra("is_mycard")) {
			finish();
		} else {
			isMyCard = i.getBooleanExtra("is_mycard", false);
		}

		// Status labels, indexed by the numeric card status, give the text shown on each row.
		strArrIden = getResources().getStringArray(R.array.array_iden_status);
		lv_card = (ListView) findViewById(R.id.lv_card);
		rl_progressBar = (RelativeLayout) findViewById(R.id.rl_progressBar);

		mIdentificationObjs = new ArrayList<IdentificationObj>();
		// The adapter wraps mIdentificationObjs itself, not a copy, so the tasks edit the list
		// directly and then notify.
		mCardAdapter = new CardAdapter(this, 0, 0, mIdentificationObjs);
		lv_card.setAdapter(mCardAdapter);
		lv_card.setOnItemClickListener(this);

		if (mCardTask != null) {
			mCardTask.cancel(true);
		}
		mCardTask = new CardTask();
		mCardTask.execute();

	}

	/**
	 * Cached in each row view's tag so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		public TextView tv_title;
		private ImageView iv_card;
		private ImageView iv_close;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCardTask != null) {
			mCardTask.cancel(true);
		}
		HalloUtil.cancelTask(mDelTask);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_close:
			HalloUtil.cancelTask(mDelTask);
			// The tag holds the row position set in getView, used to find the card's cpid; any
			// earlier delete is cancelled first so only one runs.
			mDelTask = new DelTask(mIdentificationObjs.get((Integer) v.getTag()).cpid);
			mDelTask.execute();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The result comes back with request code DETAIL and the deleted cpid if the detail screen
		// removed the card.
		startActivityForResult(
				new Intent(this, IdentificationDetailActivity.class).putExtra(
						"cpid", mIdentificationObjs.get(position).cpid)
						.putExtra("statusMsg",
								mIdentificationObjs.get(position).StatusMsg)
						.putExtra("is_mycard", isMyCard), DETAIL);
	}

	private class CardAdapter extends ArrayAdapter<IdentificationObj> {
		LayoutInflater inflater;
		AQuery aq;

		public CardAdapter(Context context, int resource,
				int textViewResourceId, List<IdentificationObj> objects) {
			super(context, resource, textViewResourceId, objects);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.item_identification, null);
				holder = new ViewHolder();
				holder.tv_title = (TextView) convertView
						.findViewById(R.id.tv_title);
				holder.iv_card = (ImageView) convertView
						.findViewById(R.id.iv_card);
				holder.iv_close = (ImageView) convertView
						.findViewById(R.id.iv_close);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			aq = new AQuery(IdentificationActivity.this);
			IdentificationObj iObj = getItem(position);
			// Rows are recycled, so visibility is set in both branches; statuses "0" and "1" get
			// no close icon, and any other status gets one tagged with its position for onClick.
			if (iObj.Status.equals("1") || iObj.Status.equals("0")) {
				holder.iv_close.setVisibility(View.GONE);
			} else {
				holder.iv_close.setVisibility(View.VISIBLE);
				holder.iv_close.setOnClickListener(IdentificationActivity.this);
				holder.iv_close.setTag(position);
			}
			holder.tv_title.setText(iObj.StatusMsg);
			// The thumbnail is loaded by cpid from the cloud image helper.
			aq.id(holder.iv_card).image(
					HalloImgHelper.getCloudImageSmall(iObj.cpid),
					false, false);
			return convertView;
		}
	}

	/**
	 * Removes only the first card with a matching cpid; if none matches, the list is unchanged but
	 * still refreshed.
	 */
	private void delCard(String cpid) {
		for (int i = 0; i < mIdentificationObjs.size(); i++) {
			if (mIdentificationObjs.get(i).cpid.equals(cpid)) {
				mIdentificationObjs.remove(i);
				break;
			}
		}
		mCardAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful delete in the detail screen returns RESULT_OK, with the cpid of the
		// removed card.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case DETAIL:
				delCard(data.getStringExtra("cpid"));
				break;
			}
		}
	}

	private class DelTask extends AsyncTask<Void, Void, String> {

		String cpid;

		private DelTask(String cpid) {
			this.cpid = cpid;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (null != rl_progressBar)
				rl_progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			JSONObject jObject = new JSONObject();
			try {
				jObject.put("lang", HalloSP.getLang(IdentificationActivity.this));
				jObject.put("token",
						HalloSP.getToken(IdentificationActivity.this));
				// Own cards are sent under the key "cmpid" and others under "cpid"; the endpoint
				// is chosen by the same flag.
				jObject.put(isMyCard ? "cmpid" : "cpid", cpid);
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
			if (null != rl_progressBar)
				rl_progressBar.setVisibility(View.GONE);
			// A null result means no response came back; the progress bar is already hidden and
			// nothing else changes.
			if (result != null) {
				try {
					JSONObject jObject = new JSONObject(result);
					// "100" is the success code; any other code shows the server's Sysmsg as a
					// toast.
					if (jObject.getString("Syscode").equals("100")) {
						delCard(cpid);
					} else {
						ToastUtil.showToast(IdentificationActivity.this,
								jObject.getString("Sysmsg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class CardTask extends AsyncTask<Void, Void, Void> {
		String buffer;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (null != rl_progressBar)
				rl_progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			JSONObject jObject = new JSONObject();
			try {
				jObject.put("lang", HalloSP.getLang(IdentificationActivity.this));
				jObject.put("token",
						HalloSP.getToken(IdentificationActivity.this));
				// Only the first 100 cards are requested.
				jObject.put("offset", 0);
				jObject.put("limit", 100);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			buffer = HalloUtil
					.getPostFromGateway(isMyCard ? HalloAPI.PROCESS_MYLIST
							: HalloAPI.PROCESS_LIST, jObject.toString());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (null != rl_progressBar)
				rl_progressBar.setVisibility(View.GONE);
			if (buffer != null) {
				try {
					JSONObject jObject = new JSONObject(buffer);
					if (jObject.getString("Syscode").equals("100")) {
						// The list is cleared only after a success code, so a failed reload leaves
						// the earlier rows in place.
						mIdentificationObjs.clear();
						JSONArray jArrData = jObject.getJSONArray("data");
						// The full array is stored, including status "1" cards that the loop below
						// leaves out.
						if (isMyCard) {
							HalloSP.setIdentificationMyCards(
									IdentificationActivity.this,
									jArrData.toString());
						} else {
							HalloSP.setIdentificationCards(
									IdentificationActivity.this,
									jArrData.toString());
						}
						for (int i = 0; i < jArrData.length(); i++) {
							JSONObject jObjData = jArrData.getJSONObject(i);
							// Cards with status 1 are not listed.
							if (!jObjData.getString("Status").equals("1")) {
								// The label comes from the status number; for example, Status "2"
								// becomes strArrIden[2]. Both branches of the cpid choice read the
								// same key.
								mIdentificationObjs.add(new IdentificationObj(
										isMyCard ? jObjData.getString("cpid")
												: jObjData.getString("cpid"),
										jObjData.getString("Status"),
										strArrIden[HalloUtil
												.string2int(jObjData
														.getString("Status"))]));
							}
						}
						mCardAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
