/*
 * Searches a server list by keyword, shows the matches in a list, and lets the user send an
 * exchange request for any row. Submitting a query runs TogertherTask, which posts to the gateway
 * and refills mChangeObjs. Tapping a row's button opens SelectMyCidActivity for a result, carrying
 * that row's position. The returned position and chosen own cid then drive SentTask, which posts
 * the request and marks that row as changed. Before each new task starts, and on destroy,
 * taskCancel stops both tasks, so at most one runs at a time.
 */
package com.zenmeza.hallo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zenmeza.hallo.ga.TrackerHelper;
import com.zenmeza.hallo.object.ChangeObj;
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

/**
 * The fragment is its own listener for search-view queries and for clicks on every row's change
 * button, which share one onClick.
 */
public class TogetherFragment extends Fragment implements SearchView.OnQueryTextListener, View.OnClickListener {
    /**
     * The backing list is shared by three users. The adapter holds this same instance,
     * TogertherTask replaces its contents, and SentTask replaces single entries by index. Every
     * change must therefore be followed by notifyDataSetChanged on the UI thread.
     */
    private ArrayList<ChangeObj> mChangeObjs = new ArrayList<ChangeObj>();
    private ChangeAdapter mChangeAdapter;
    private ListView lv_together;
    private RelativeLayout rl_progressBar;
    private TextView tv_msg;
    private TextView tv_count;
    private TogertherTask mTogertherTask;
    private SentTask mSentTask;
    private SearchView mSearchView;
    private MenuItem searchItem;
    /**
     * Matched in onActivityResult to recognise the result of SelectMyCidActivity.
     */
    private static final int REQUEST_CODE_CHANGE = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_together, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without this call onCreateOptionsMenu is never invoked, and the search view would not
        // appear.
        setHasOptionsMenu(true);

        tv_msg = (TextView) view.findViewById(R.id.tv_msg);
        tv_count = (TextView) view.findViewById(R.id.tv_count);

        rl_progressBar = (RelativeLayout) view.findViewById(R.id.rl_progressBar);

        lv_together = (ListView) view.findViewById(R.id.lv_together);
        // Resource ids of 0 are acceptable because getView is overridden and inflates its own row
        // layout.
        mChangeAdapter = new ChangeAdapter(getActivity(), 0, 0, mChangeObjs);
        lv_together.setAdapter(mChangeAdapter);

        getActivity().getActionBar().setTitle(getString(R.string.sidebar_together));
    }

    @Override
    public void onStart() {
        super.onStart();
        TrackerHelper.trackPageView(getString(R.string.ga_home), getString(R.string.ga_find_partner));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(4);
    }

    /**
     * AsyncTask.cancel makes the framework call onCancelled instead of onPostExecute. An older
     * search or send therefore cannot overwrite the list or hide the progress bar after a newer
     * task starts.
     */
    private void taskCancel() {
        if (mTogertherTask != null) {
            mTogertherTask.cancel(true);
        }
        if (mSentTask != null) {
            mSentTask.cancel(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.together, menu);
        super.onCreateOptionsMenu(menu, inflater);
        searchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) searchItem.getActionView();
        mSearchView.setOnQueryTextListener(this);
        // The hint is passed as HTML so it can carry its own font colour against the action bar.
        mSearchView.setQueryHint(Html.fromHtml("<font color = #E1E1E1>"
                + getResources().getString(R.string.together_searchview_hint) + "</font>"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_search:
                TrackerHelper.trackClickEvent(getString(R.string.ga_find_partner),
                        getString(R.string.ga_search_partner));
                break;
        }
        // Tracking does not consume the event, so the search action view still expands normally.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // A null or empty query shows a toast instead of searching; any other text replaces the
        // current results.
        if (query != null && !query.equals("")) {
            taskCancel();
            mTogertherTask = new TogertherTask();
            mTogertherTask.execute(query);
            tv_msg.setVisibility(View.GONE);
        } else {
            ToastUtil.showToast(getActivity(), getString(R.string.search_word));
        }
        // Returning false lets the SearchView perform its default submit handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_CHANGE:
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        // select_id is the row position put in by onClick, for example 3 becomes
                        // "3". If it is missing, the default -1 becomes "-1", which SentTask
                        // treats as nothing to send.
                        String selectId = Integer.toString(data.getIntExtra("select_id", -1));
                        String myCid = data.getStringExtra("mycid");
                        // Cancelling here keeps a pending search from replacing mChangeObjs while
                        // SentTask indexes into it.
                        taskCancel();
                        mSentTask = new SentTask();
                        mSentTask.execute(selectId, myCid);
                        break;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling on destroy stops task callbacks from touching views and getActivity after the
        // fragment is gone.
        taskCancel();

    }

    /**
     * Takes the search keyword as its single parameter and returns the raw gateway response.
     */
    private class TogertherTask extends AsyncTask<String, Void, String> {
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
                jObject.put("lang", HalloSP.getLang(getActivity()));
                jObject.put("token", HalloSP.getToken(getActivity()));
                // The query always asks for the first 100 matches from offset 0; there is no
                // paging.
                jObject.put("limit", "100");
                jObject.put("offset", "0");
                jObject.put("kd", params[0]);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The gateway response string is handed to onPostExecute; a null result is ignored
            // there and leaves the list unchanged.
            return HalloUtil.getPostFromGateway(HalloAPI.CORP_LIST, jObject.toString());
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (rl_progressBar != null) {
                rl_progressBar.setVisibility(View.GONE);
            }

            if (result != null) {
                try {

                    JSONObject jObj = new JSONObject(result);
                    // Syscode "100" is the only success case here. Any other code shows the
                    // server's Sysmsg and keeps the old results.
                    if (jObj.getString("Syscode").equals("100")) {
                        JSONArray jArr = jObj.getJSONArray("data");
                        // Clearing first makes each search replace, not append to, the previous
                        // results.
                        mChangeObjs.clear();
                        for (int i = 0; i < jArr.length(); i++) {
                            JSONObject jObjData = jArr.getJSONObject(i);
                            // Every new row starts with isChanged false, so its button shows the
                            // active change state.
                            mChangeObjs.add(new ChangeObj(jObjData.getString("cid"), jObjData.getString("code"), jObjData
                                    .getString("type"), jObjData.getString("name_ch"), jObjData.getString("name_en"),
                                    jObjData.getString("job_title"), jObjData.getString("comp_name"),
                                    jObjData.getString("dept_name"), false));
                        }

                        // The count uses the number of returned entries, so 12 entries fill the
                        // format's integer with 12.
                        tv_count.setText(String.format(getString(R.string.search_count), jArr.length()));
                        mChangeAdapter.notifyDataSetChanged();
                    } else {
                        ToastUtil.showToast(getActivity(), jObj.getString("Sysmsg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Binds ChangeObj rows to the item_change layout and uses a ViewHolder to avoid repeated
     * findViewById on recycled views.
     */
    private class ChangeAdapter extends ArrayAdapter<ChangeObj> {
        LayoutInflater inflater;
        AQuery aq;

        public ChangeAdapter(Context context, int resource, int textViewResourceId, List<ChangeObj> objects) {
            super(context, resource, textViewResourceId, objects);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Passing a null parent means the row root's layout params from XML are not
                // applied against the ListView.
                convertView = inflater.inflate(R.layout.item_change, null);
                holder = new ViewHolder();
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.tv_company = (TextView) convertView.findViewById(R.id.tv_company);
                holder.tv_change = (TextView) convertView.findViewById(R.id.tv_change);
                holder.iv_photo = (ImageView) convertView.findViewById(R.id.iv_photo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ChangeObj cObj = getItem(position);

            // A new AQuery is created on every bind and used only for the photo load below.
            aq = new AQuery(getActivity());

            holder.tv_name.setText(cObj.name_ch);
            holder.tv_title.setText(cObj.job_title);
            holder.tv_company.setText(cObj.comp_name);

            // isChanged decides whether the button shows the "changing" look or the clickable
            // change look with its selector background.
            if (cObj.isChanged) {
                holder.tv_change.setText(getString(R.string.changing));
                holder.tv_change.setTextColor(getResources().getColor(R.color.main_gray));
                holder.tv_change.setBackgroundResource(R.drawable.shape_changed);
            } else {
                holder.tv_change.setText(getString(R.string.change));
                holder.tv_change.setTextColor(getResources().getColor(R.color.action_bar_blue));
                holder.tv_change.setBackgroundResource(R.drawable.selector_change);
            }
            // The position tag is the only link from a clicked button back to its row. Tag and
            // listener are set on every bind because recycled views move between positions.
            holder.tv_change.setTag(position);
            holder.tv_change.setOnClickListener(TogetherFragment.this);
            aq.id(holder.iv_photo).image(HalloImgHelper.getMugShot(cObj.cid, cObj.code));

            return convertView;
        }
    }

    static class ViewHolder {
        public TextView tv_name;
        public TextView tv_title;
        public TextView tv_company;
        public TextView tv_change;
        private ImageView iv_photo;
    }

    /**
     * Shared by every row's change button; the row is identified by the Integer tag set in
     * getView.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_change:
                TrackerHelper.trackClickEvent(getString(R.string.ga_find_partner),
                        getString(R.string.ga_exchange_by_find_partner));
                // The row position goes out as the Integer extra select_id. onActivityResult reads
                // the same key back together with mycid.
                startActivityForResult(
                        new Intent(getActivity(), SelectMyCidActivity.class).putExtra("type", "together_change")
                                .putExtra("select_id", (Integer) v.getTag()), REQUEST_CODE_CHANGE);
                break;
        }
    }

    /**
     * Parameters are the row position as a string and the user's own cid. The parsed position is
     * kept in a field because onPostExecute needs it to update the row.
     */
    private class SentTask extends AsyncTask<String, String, String> {
        private int position = 0;
        private String mycid;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (rl_progressBar != null) {
                rl_progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                position = Integer.parseInt(params[0]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mycid = params[1];
            // A position of -1 returns null without posting; onPostExecute then only hides the
            // progress bar.
            if (position == -1) {
                return null;
            }

            JSONObject jObject = new JSONObject();
            try {
                jObject.put("lang", HalloSP.getLang(getActivity()));
                jObject.put("token", HalloSP.getToken(getActivity()));
                jObject.put("cid_self", mycid);
                // The target's cid and code are read from mChangeObjs at the stored position on
                // the background thread.
                jObject.put("cid_target", mChangeObjs.get(position).cid);
                jObject.put("code", mChangeObjs.get(position).code);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return HalloUtil.getPostFromGateway(HalloAPI.CORP_SENT, jObject.toString());
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (rl_progressBar != null) {
                rl_progressBar.setVisibility(View.GONE);
            }

            if (result != null) {
                try {

                    JSONObject jObj = new JSONObject(result);
                    // Syscode "100" and "406" both count as success, showing the same toast and
                    // marking the row.
                    if (jObj.getString("Syscode").equals("100") || jObj.getString("Syscode").equals("406")) {
                        ToastUtil.showToast(getActivity(), getString(R.string.changed_ok));
                        // The entry is rebuilt with isChanged true rather than edited in place,
                        // and the adapter refresh then switches its button to the changing look.
                        ChangeObj cObj = mChangeObjs.get(position);
                        mChangeObjs.set(
                                position,
                                new ChangeObj(cObj.cid, cObj.code, cObj.type, cObj.name_ch, cObj.name_en,
                                        cObj.job_title, cObj.comp_name, cObj.dept_name, true));
                        mChangeAdapter.notifyDataSetChanged();
                    } else {
                        ToastUtil.showToast(getActivity(), jObj.getString("Sysmsg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
