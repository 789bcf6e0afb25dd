/*
 * Lists the user's own cards, read from a JSON string kept in HalloSP, and hands the chosen card
 * on according to the "type" extra. "qr" opens QREncoderActivity, "gps" opens SearchActivity with
 * cid and code, and "together_change" returns the cid with the caller's select_id as the result.
 * When the stored list holds exactly one card, the choice is made at once without the user. Rows
 * are drawn by ChangeAdapter, whose change label carries the row position as its tag; a click on
 * it makes the choice and closes the screen.
 */
package com.zenmeza.hallo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zenmeza.hallo.object.ChangeObj;
import com.zenmeza.hallo.qrcode.QREncoderActivity;
import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloImgHelper;
import com.zenmeza.hallo.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectMyCidActivity extends BackActivity implements View.OnClickListener{
	
	private ListView lv_card;
	private ChangeAdapter mChangeAdapter;
	private ArrayList<ChangeObj> mChangeObj;
	// cids of the cards whose stored entry has a head photo (cardshead "1").
	private final Set<String> mPhotoCids = new HashSet<String>();
	
	private String strType;
	/**
	 * Defaults to -1 when absent; it is only echoed back in the together_change result.
	 */
	private int mSelectId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_my_cid);
		
		Intent i = getIntent();
		if (i != null && i.hasExtra("type")) {
			strType = i.getStringExtra("type");
			mSelectId = i.getIntExtra("select_id", -1);
		}
		else
			finish();
		
		lv_card = (ListView) findViewById(R.id.lv_maycard);
		mChangeObj = new ArrayList<ChangeObj>();
		// The adapter wraps mChangeObj itself, so showCardList fills that list and calls
		// notifyDataSetChanged rather than building a new adapter. The 0 ids are never used,
		// because getView inflates its own row layout.
		mChangeAdapter = new ChangeAdapter(this, 0, 0, mChangeObj);
		lv_card.setAdapter(mChangeAdapter);
		
		showCardList();
	}

	private void showCardList() {
		// Nothing is listed unless isAllMyCards is true; the stored string is parsed like a
		// gateway reply, with Syscode, Sysmsg and a data array.
		boolean allMyCards = HalloSP.isAllMyCards(this);
		JSONObject jObject;
		try {
			if (allMyCards) {
				jObject = new JSONObject(HalloSP.getAllMyCardsList(this));
				if (jObject.getString("Syscode").equals("100")) {
					mChangeObj.clear();
					
					JSONArray jArrData = jObject.getJSONArray("data");
					for (int i = 0; i < jArrData.length(); i++) {
						JSONObject jObjData = jArrData.getJSONObject(i);
						// Every card starts with isChanged false. getString throws if any listed
						// key is missing, which ends the whole parse in the catch below, with the
						// cards read so far kept.
						mChangeObj.add(new ChangeObj(
								jObjData.getString("cid"),
								jObjData.getString("code"),
								jObjData.getString("type"),
								jObjData.getString("name_ch"),
								jObjData.getString("name_en"),
								jObjData.getString("job_title"),
								jObjData.getString("comp_name"),
								jObjData.getString("dept_name"),
								false));
						// optString does not throw on a missing cardshead key, so such a card is
						// simply left out of mPhotoCids.
						if (jObjData.optString("cardshead").equals("1")) {
							mPhotoCids.add(jObjData.getString("cid"));
						}
					}
					// With exactly one card the screen forwards at once for the given type. For qr
					// and gps an empty cid keeps the list on screen; together_change returns the
					// cid without that check.
					if (mChangeObj.size() == 1) {
						if (strType != null && strType.equals("qr")) {
							if (!TextUtils.isEmpty(mChangeObj.get(0).cid)) {
								startActivity(new Intent(
										this, QREncoderActivity.class)
										.putExtra("mycid", mChangeObj.get(0).cid));
								finish();
							}
						}
						else if (strType != null && strType.equals("gps")) {
							if (!TextUtils.isEmpty(mChangeObj.get(0).cid)) {
								startActivity(new Intent(this, SearchActivity.class)
										.putExtra("mycid", mChangeObj.get(0).cid)
										.putExtra("mycode", mChangeObj.get(0).code));
								finish();
							}
						}
						else if (strType != null && strType.equals("together_change")) {
							setResult(RESULT_OK, new Intent()
									.putExtra("select_id", mSelectId)
									.putExtra("mycid", mChangeObj.get(0).cid));
							finish();
						}
					}
					// Also reached after a single-card forward, because finish does not return
					// from this method.
					mChangeAdapter.notifyDataSetChanged();
				}
				else if (jObject.getString("Syscode").equals("200"))
					ToastUtil.showToast(this, jObject.getString("Sysmsg"));
				else
					ToastUtil.showToast(this, jObject.getString("Sysmsg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// The tag set in getView is the row position and indexes mChangeObj. With a null or
		// unknown type nothing is started, but the screen still closes.
		if (strType != null) {
			if (strType.equals("qr"))
				startActivity(new Intent(this, QREncoderActivity.class)
					.putExtra("mycid", mChangeObj.get((Integer) v.getTag()).cid));
			else if (strType.equals("gps"))
				startActivity(new Intent(this, SearchActivity.class)
					.putExtra("mycid", mChangeObj.get((Integer) v.getTag()).cid)
					.putExtra("mycode", mChangeObj.get((Integer) v.getTag()).code));
			else if (strType.equals("together_change"))
				setResult(RESULT_OK, new Intent()
						.putExtra("select_id", mSelectId)
						.putExtra("mycid", mChangeObj.get((Integer) v.getTag()).cid));
		}
		finish();
	}
	
	/**
	 * Holds a row's looked-up views; it is stored as the row's tag so that a recycled convertView
	 * skips the findViewById calls.
	 */
	static class ViewHolder {
		public TextView tv_name;
		public TextView tv_title;
		public TextView tv_company;
		public TextView tv_change;
		
		private ImageView iv_photo;
		private ImageView iv_photo_mask;
		private ImageView iv_type;
	}
	
	private class ChangeAdapter extends ArrayAdapter<ChangeObj> {
		LayoutInflater inflater;
		AQuery aq;
		
        public ChangeAdapter(Context context, int resource,
                int textViewResourceId, List<ChangeObj> objects) {
            super(context, resource, textViewResourceId, objects);
            inflater = LayoutInflater.from(context);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;
        	
        	if (convertView == null) {
        		convertView = inflater.inflate(R.layout.item_change, null);
        		holder = new ViewHolder();
        		holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
        		holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
        		holder.tv_company = (TextView) convertView.findViewById(R.id.tv_company);
        		holder.tv_change = (TextView) convertView.findViewById(R.id.tv_change);
        		
        		holder.iv_photo = (ImageView) convertView.findViewById(R.id.iv_photo);
        		holder.iv_photo_mask = (ImageView) convertView.findViewById(R.id.iv_photo_mask);
        		holder.iv_type = (ImageView) convertView.findViewById(R.id.iv_type);
        		convertView.setTag(holder);
        	} 
        	else 
        		holder = (ViewHolder) convertView.getTag();

        	ChangeObj cObj = getItem(position);
        	// A new AQuery bound to the activity is created on every row bind and used for the
        	// icon and photo below.
        	aq = new AQuery(SelectMyCidActivity.this);
        	
    		//set text
        	holder.tv_name.setText(cObj.name_ch);
        	holder.tv_title.setText(cObj.job_title);
        	holder.tv_company.setText(cObj.comp_name);
        	
    		// Both branches set text, colour and background, so a recycled row never keeps the
    		// other state.
    		if (cObj.isChanged) {
    			holder.tv_change.setText(getString(R.string.changed));
    			holder.tv_change.setTextColor(getResources().getColor(R.color.main_gray));
    			holder.tv_change.setBackgroundResource(R.drawable.shape_changed);
			}
			else {
	        	holder.tv_change.setText(getString(R.string.change));
	        	holder.tv_change.setTextColor(getResources().getColor(R.color.action_bar_blue));
	        	holder.tv_change.setBackgroundResource(R.drawable.selector_change);
			}
    		// The position tag is reset on every bind because recycled views move between
    		// positions; onClick reads it to pick the card.
    		holder.tv_change.setTag(position);
    		holder.tv_change.setOnClickListener(SelectMyCidActivity.this);
        	/*
        	 * type 
        	 * 1: 大廈
        	 * 2: 機構
        	 */
    		//set image
			if (cObj.type.equals("1")) {
				aq.id(holder.iv_type).image(R.drawable.icon_build);
				holder.iv_type.setVisibility(View.VISIBLE);
			}
			else if (cObj.type.equals("2")) {
				aq.id(holder.iv_type).image(R.drawable.icon_logo);
				holder.iv_type.setVisibility(View.VISIBLE);
			}
			else
				holder.iv_type.setVisibility(View.GONE);

    		//download image
    		boolean hasPhoto = mPhotoCids.contains(cObj.cid);
			// The mask is shown and the mugshot loaded only when the stored card has a head photo,
			// so no row waits on the network.
			if (hasPhoto) {
				// The two false arguments turn off AQuery's memory and file caching, so the
				// mugshot URL built from cid and code is requested again on each bind.
				holder.iv_photo_mask.setVisibility(View.VISIBLE);
				aq.id(holder.iv_photo).image(
						HalloImgHelper.getMugShot(cObj.cid, cObj.code), 
						false, 
						false);
			}
			else
				holder.iv_photo_mask.setVisibility(View.INVISIBLE);
        	return convertView;
        }
	}
}
