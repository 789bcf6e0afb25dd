/*
 * Lets the user tick cards from a JSON card array passed in the intent and move them into another
 * category. onCreate reads the extras, builds parallel lists of target category names and ids from
 * the stored category JSON, and fills the card list through refreshCard. Tapping a row flips that
 * card's is_select flag. OK checks that at least one card is ticked, then shows a single-choice
 * dialog; confirming runs MoveTask, which posts the ticked cids with the chosen caid. On success
 * code "100" it starts CardDetailTask to reload the stored card list, sets RESULT_OK and finishes.
 */
package com.zenmeza.hallo.category;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zenmeza.hallo.BackActivity;
import com.zenmeza.hallo.R;
import com.zenmeza.hallo.object.CardSelectObj;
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

public class CategoryMoveActivity extends BackActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	private String strCaname;
	private String strCaid;
	/**
	 * Card array JSON from the intent; refreshCard parses it and writes back the re-serialized
	 * form.
	 */
	private String strCardArrJson;

	private TextView tv_cancel;
	private TextView tv_ok;
	/**
	 * Backing list shared by the adapter, onItemClick, checkCount and MoveTask; each item's
	 * is_select flag is the only record of the selection.
	 */
	private ArrayList<CardSelectObj> mCardSelectObj;
	private CardAdapter mCardAdapter;
	private ListView lv_card;

	/**
	 * Parallel to listCaid: the dialog row at index i moves cards to listCaid.get(i), so both
	 * lists must be added to together.
	 */
	private List<String> listCategoryName;
	private List<String> listCaid;

	private MoveTask mMoveTask;
	private CardDetailTask mCardDetailTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category_move);

		// read category id, category name and card data from the intent
		Intent intent = getIntent();
		// All three extras are required; if any is missing, finish() is called.
		if (intent != null && intent.hasExtra("caid") && intent.hasExtra("card_data") && intent.hasExtra("caname")) {
			strCaid = intent.getStringExtra("caid");
			strCaname = intent.getStringExtra("caname");
			strCardArrJson = intent.getStringExtra("card_data");
			getActionBar().setTitle(strCaname);
		} else {
			finish();
		}

		listCategoryName = new ArrayList<String>();
		listCaid = new ArrayList<String>();
		try {
			JSONArray jArr = new JSONArray(HalloSP.getCategory(this));
			for (int j = 0; j < jArr.length(); j++) {
				JSONObject jObj = jArr.getJSONObject(j);
				// Skips the entry whose name equals the localized "all" string and the current
				// category. Example: [All, Work caid 1, Friends caid 2] with strCaid "1" gives
				// names [Friends] and ids ["2"].
				if (jObj.getString("category_name").equals(getString(R.string.all))) {
					continue;
				}
				if (jObj.getString("caid").equals(strCaid)) {
					continue;
				}
				listCategoryName.add(jObj.getString("category_name"));
				listCaid.add(jObj.getString("caid"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mCardSelectObj = new ArrayList<CardSelectObj>();
		lv_card = (ListView) findViewById(R.id.lv_card);
		// Resource ids of 0 are passed because getView inflates item_card_select itself.
		mCardAdapter = new CardAdapter(this, 0, 0, mCardSelectObj);
		lv_card.setAdapter(mCardAdapter);
		lv_card.setOnItemClickListener(this);

		tv_ok = (TextView) findViewById(R.id.tv_ok);
		tv_cancel = (TextView) findViewById(R.id.tv_cancel);
		tv_ok.setOnClickListener(this);
		tv_cancel.setOnClickListener(this);
		refreshCard();
	}

	/**
	 * Rebuilds the card list from strCardArrJson with every is_select false, so any earlier
	 * selection is dropped; a JSONException at element i keeps elements before i.
	 */
	private void refreshCard() {
		mCardSelectObj.clear();
		try {
			JSONArray jArrData = new JSONArray(strCardArrJson);
			strCardArrJson = jArrData.toString();
			for (int i = 0; i < jArrData.length(); i++) {
				JSONObject jObjData = jArrData.getJSONObject(i);
				mCardSelectObj.add(new CardSelectObj(jObjData.getString("cid"), jObjData.getString("caid"), jObjData.getString("name_ch"),
						jObjData.getString("job_title"), jObjData.getString("comp_name"), jObjData.getString("modifytime"), jObjData.getString("code"),
						false));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		mCardAdapter.notifyDataSetChanged();
	}

	private class CardAdapter extends ArrayAdapter<CardSelectObj> {
		LayoutInflater inflater;
		AQuery aq;

		public CardAdapter(Context context, int resource, int textViewResourceId, List<CardSelectObj> objects) {
			super(context, resource, textViewResourceId, objects);
			inflater = LayoutInflater.from(context);
		}

		@SuppressWarnings("deprecation")
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_card_select, null);
				holder = new ViewHolder();

				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tv_company = (TextView) convertView.findViewById(R.id.tv_company);
				holder.iv_card = (ImageView) convertView.findViewById(R.id.iv_card);
				holder.iv_select = (ImageView) convertView.findViewById(R.id.iv_select);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			CardSelectObj cardSelectObj = getItem(position);
			aq = new AQuery(CategoryMoveActivity.this);

			holder.tv_name.setText(getItem(position).name_ch);
			holder.tv_title.setText(getItem(position).job_title);
			holder.tv_company.setText(getItem(position).comp_name);
			// The front image URL is built from cid, code and modifytime; in AQuery's image(url,
			// memCache, fileCache) the flags turn memory caching off and file caching on.
			aq.id(holder.iv_card).image(
					HalloImgHelper.getCardFront(cardSelectObj.cid, cardSelectObj.code, cardSelectObj.modifytime), false, true);
			if (cardSelectObj.is_select) {
				holder.iv_select.setBackgroundColor(getResources().getColor(R.color.action_bar_blue));
			} else {
				holder.iv_select.setBackgroundResource(R.drawable.shape_blue);
			}

			return convertView;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancel:
			finish();
			break;
		case R.id.tv_ok:
			// checkCount shows a toast and returns false when nothing is ticked, so the dialog
			// opens only with at least one card selected.
			if (checkCount()) {
				showCategorySelect();
			}
			break;
		default:
			break;
		}

	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mCardSelectObj.get(position).is_select = !mCardSelectObj.get(position).is_select;
		mCardAdapter.notifyDataSetChanged();
	}

	private void showCategorySelect() {
		String[] strarray = listCategoryName.toArray(new String[0]);
		// Checked index 0 preselects the first target, so OK moves there unless another is picked;
		// with no target nothing is preselected. With a null item listener, tapping an entry only
		// moves the check mark.
		new AlertDialog.Builder(this).setSingleChoiceItems(strarray, strarray.length > 0 ? 0 : -1, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The checked index refers to listCategoryName, which has the same order
						// as listCaid.
						int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
						// nothing is checked when there is no other category to move to
						if (position >= 0) {
							// Cancels any move still running before starting a new one.
							HalloUtil.cancelTask(mMoveTask);
							mMoveTask = new MoveTask();
							mMoveTask.execute(listCaid.get(position));
						}
						dialog.dismiss();
					}
				}).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HalloUtil.cancelTask(mMoveTask);
		HalloUtil.cancelTask(mCardDetailTask);
	}

	static class ViewHolder {
		public TextView tv_name;
		public TextView tv_title;
		public TextView tv_company;

		private ImageView iv_card;
		private ImageView iv_select;
	}

	/**
	 * Posts the move request; params[0] is the target caid.
	 */
	private class MoveTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			HalloUtil.progressVisible(findViewById(R.id.rl_progressBar));
		}

		@Override
		protected String doInBackground(String... params) {
			JSONObject jObject = new JSONObject();
			try {
				jObject.put("token", HalloSP.getToken(CategoryMoveActivity.this));
				jObject.put("lang", HalloSP.getLang(CategoryMoveActivity.this));
				JSONArray jArrData = new JSONArray();
				for (int i = 0; i < mCardSelectObj.size(); i++) {
					// Only ticked cards are sent. Example: cards A and B ticked and target "2"
					// give data [{cid:A,caid:"2"},{cid:B,caid:"2"}].
					if (mCardSelectObj.get(i).is_select) {
						JSONObject jObjData = new JSONObject();
						jObjData.put("cid", mCardSelectObj.get(i).cid);
						jObjData.put("caid", params[0]);
						jArrData.put(jObjData);
					}
				}
				jObject.put("data", jArrData);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return HalloUtil.getPostFromGateway(HalloAPI.CATEGORY_MOVE, jObject.toString());
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			HalloUtil.progressGone(findViewById(R.id.rl_progressBar));
			// A null reply hides the progress view and leaves the screen open without a message.
			if (result == null) {
				return;
			}
			try {
				JSONObject jObject = new JSONObject(result);
				// "100" is the success code; any other code shows the server's Sysmsg and keeps
				// the selection.
				if (jObject.getString("Syscode").equals("100")) {
					ToastUtil.showToast(CategoryMoveActivity.this, getString(R.string.change_ok));
					HalloUtil.cancelTask(mCardDetailTask);
					// Reloads the full card list in the background so the stored copy matches the
					// move; RESULT_OK lets the caller refresh.
					mCardDetailTask = new CardDetailTask();
					mCardDetailTask.execute();
					setResult(RESULT_OK);
					finish();
				} else {
					ToastUtil.showToast(CategoryMoveActivity.this, jObject.getString("Sysmsg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Requests card details with an empty cid and, on "100", stores the whole reply as the
	 * all-cards list; the reply is kept in buffer because the result type is Void.
	 */
	private class CardDetailTask extends AsyncTask<Void, Void, Void> {
		String buffer;

		@Override
		protected Void doInBackground(Void... params) {
			JSONObject jObject = new JSONObject();
			try {
				jObject.put("lang", HalloSP.getLang(CategoryMoveActivity.this));
				jObject.put("token", HalloSP.getToken(CategoryMoveActivity.this));
				jObject.put("cid", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			buffer = HalloUtil.getPostFromGateway(HalloAPI.CARD_DETAIL, jObject.toString());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (buffer == null) {
				return;
			}
			try {
				JSONObject jObject = new JSONObject(buffer);
				if (jObject.getString("Syscode").equals("100")) {
					HalloSP.setAllCardsList(CategoryMoveActivity.this, buffer);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Counts ticked cards; the move is allowed only when the count is above zero.
	 */
	private boolean checkCount() {
		int sum = 0;
		for (int i = 0; i < mCardSelectObj.size(); i++) {
			if (mCardSelectObj.get(i).is_select) {
				sum++;
			}
		}
		if (sum > 0) {
			return true;
		} else {
			ToastUtil.showToast(this, getString(R.string.select_move_card));
			return false;
		}
	}
}
