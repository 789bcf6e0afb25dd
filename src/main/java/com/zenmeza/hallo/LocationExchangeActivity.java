package com.zenmeza.hallo;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmeza.hallo.object.ChangeObj;
import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloAPI;
import com.zenmeza.hallo.util.HalloImgHelper;
import com.zenmeza.hallo.util.HalloUtil;
import com.zenmeza.hallo.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The cards found nearby (extra "data", from SYNC_LOCATION). "Change" on a row exchanges my card
 * ("mycid", "mycode") with it. Closing the screen posts LEAVE_LOCATION.
 */
public class LocationExchangeActivity extends BackActivity implements View.OnClickListener {

    private String mycid;
    private String mycode;
    private final List<ChangeObj> mChangeObjs = new ArrayList<ChangeObj>();
    private ChangeAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_exchange);
        Intent i = getIntent();
        mycid = i.getStringExtra("mycid");
        mycode = i.getStringExtra("mycode");
        try {
            JSONArray jArr = new JSONArray(i.getStringExtra("data"));
            for (int n = 0; n < jArr.length(); n++) {
                JSONObject o = jArr.getJSONObject(n);
                mChangeObjs.add(new ChangeObj(o.getString("cid"), o.getString("code"), o.optString("type"), o.optString("name_ch"),
                        o.optString("name_en"), o.optString("job_title"), o.optString("comp_name"), o.optString("dept_name"), false));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAdapter = new ChangeAdapter(this, mChangeObjs);
        ((ListView) findViewById(R.id.lv_change)).setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        if (!mChangeObjs.get(position).isChanged) {
            new ExchangeTask(position).execute();
        }
    }

    @Override
    protected void onStop() {
        if (isFinishing()) {
            new LeaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        super.onStop();
    }

    private class ChangeAdapter extends ArrayAdapter<ChangeObj> {
        ChangeAdapter(Context context, List<ChangeObj> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_change, null);
            }
            ChangeObj cObj = getItem(position);
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(cObj.name_ch);
            ((TextView) convertView.findViewById(R.id.tv_title)).setText(cObj.job_title);
            ((TextView) convertView.findViewById(R.id.tv_company)).setText(cObj.comp_name);
            TextView tv_change = (TextView) convertView.findViewById(R.id.tv_change);
            tv_change.setText(getString(cObj.isChanged ? R.string.changed : R.string.change));
            tv_change.setTextColor(getResources().getColor(cObj.isChanged ? R.color.main_gray : R.color.action_bar_blue));
            tv_change.setBackgroundResource(cObj.isChanged ? R.drawable.shape_changed : R.drawable.selector_change);
            tv_change.setTag(position);
            tv_change.setOnClickListener(LocationExchangeActivity.this);
            return convertView;
        }
    }

    private class ExchangeTask extends AsyncTask<Void, Void, String> {
        private final int position;

        ExchangeTask(int position) {
            this.position = position;
        }

        @Override
        protected String doInBackground(Void... params) {
            ChangeObj cObj = mChangeObjs.get(position);
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("token", HalloSP.getToken(LocationExchangeActivity.this));
                jObject.put("lang", HalloSP.getLang(LocationExchangeActivity.this));
                jObject.put("cid", cObj.cid);
                jObject.put("code", cObj.code);
                jObject.put("mycid", mycid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return HalloUtil.getPostFromGateway(HalloAPI.QR_EXCHANGE, jObject.toString());
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                return;
            }
            try {
                JSONObject jObject = new JSONObject(result);
                if (jObject.getString("Syscode").equals("100")) {
                    ChangeObj c = mChangeObjs.get(position);
                    mChangeObjs.set(position, new ChangeObj(c.cid, c.code, c.type, c.name_ch, c.name_en, c.job_title, c.comp_name, c.dept_name, true));
                    mAdapter.notifyDataSetChanged();
                    startActivity(new Intent(LocationExchangeActivity.this, ExchangeCardAnimationActivity.class)
                            .putExtra("type", "send")
                            .putExtra("url", HalloImgHelper.getCardFront(mycid, mycode, "")));
                } else {
                    ToastUtil.showToast(LocationExchangeActivity.this, jObject.getString("Sysmsg"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class LeaveTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("lang", HalloSP.getLang(LocationExchangeActivity.this));
                jObject.put("token", HalloSP.getToken(LocationExchangeActivity.this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return HalloUtil.getPostFromGateway(HalloAPI.LEAVE_LOCATION, jObject.toString());
        }
    }
}
