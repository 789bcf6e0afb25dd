/*
 * Shows a two-tab notice screen: one tab lists news items and the other lists incoming card-share
 * requests, both fetched from the gateway by background tasks. NewsTask and ShareTask each post
 * lang, token, offset and limit, parse the reply into their own list, put the item count in their
 * tab label and call setList. setList copies whichever list matches TYPE into mList, the list the
 * adapter shows. Tab clicks change TYPE, recolour the tabs and refetch that tab's data. Tapping a
 * row opens a link, shows the text inline or opens CardDetailActivity, and a successful return
 * from a share detail reloads the shares.
 */
package com.zenmeza.hallo.notice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmeza.hallo.CardDetailActivity;
import com.zenmeza.hallo.MainActivity;
import com.zenmeza.hallo.R;
import com.zenmeza.hallo.ga.TrackerHelper;
import com.zenmeza.hallo.object.NewsObj;
import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloAPI;
import com.zenmeza.hallo.util.HalloUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TYPE decides which source list setList copies into the rows and which tab setTabColor draws as
 * selected.
 */
public class NoticeFragment extends Fragment implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * onActivityResult acts only on REQUEST_CODE_SHARE, so results returned for REQUEST_CODE_NEWS
     * are ignored.
     */
    private static final int REQUEST_CODE_NEWS = 1;
    private static final int REQUEST_CODE_SHARE = 2;

    private final int NEWS = 0;
    private final int SHARE = 1;
    private final int NEWS_DETAIL = 2;
    /**
     * TYPE starts as NEWS, so the news rows and the news tab styling are the default until the
     * share tab is tapped.
     */
    private int TYPE = NEWS;

    private String mParam1;
    private String mParam2;

    private NewsTask mNewsTask;
    private ShareTask mShareTask;
    private ArrayList<NewsObj> mNewsList;
    private ArrayList<NewsObj> mShareList;
    /**
     * mList is the list the adapter was built over, so setList clears and refills it in place;
     * assigning a new list to this field would not change what the ListView shows.
     */
    private ArrayList<NewsObj> mList;

    private NoticeAdapter mNoticeAdapter;

    private TextView tv_news;
    private TextView tv_share;
    private RelativeLayout rl_progressBar;
    private ListView lv_notice;

    private LinearLayout ll_notice_content;
    private TextView tv_notice_detail;

    /**
     * The strings go into the argument Bundle so that onCreate can read them back, including when
     * the system recreates the fragment.
     */
    public static NoticeFragment newInstance(String param1, String param2) {
        NoticeFragment fragment = new NoticeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public NoticeFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // The three lists are created here, before onViewCreated builds the adapter over mList and
        // starts the tasks that fill mNewsList and mShareList.
        mNewsList = new ArrayList<NewsObj>();
        mShareList = new ArrayList<NewsObj>();
        mList = new ArrayList<NewsObj>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notice, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tv_news = (TextView) view.findViewById(R.id.tv_news);
        tv_share = (TextView) view.findViewById(R.id.tv_share);
        tv_news.setOnClickListener(this);
        tv_share.setOnClickListener(this);
        rl_progressBar = (RelativeLayout) view.findViewById(R.id.rl_progressBar);
        lv_notice = (ListView) view.findViewById(R.id.lv_notice);
        // Both resource ids are 0 because getView inflates its own row layout and never uses them.
        mNoticeAdapter = new NoticeAdapter(getActivity(), 0, 0, mList);
        lv_notice.setAdapter(mNoticeAdapter);
        lv_notice.setOnItemClickListener(this);

        // Both tasks start together so both tab counts get filled. Each calls setList when it
        // finishes, and setList picks its source by TYPE, so the order in which they finish does
        // not change which rows appear.
        if (mNewsTask != null)
            mNewsTask.cancel(true);
        mNewsTask = new NewsTask();
        mNewsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if (mShareTask != null)
            mShareTask.cancel(true);
        mShareTask = new ShareTask();
        mShareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // These two views make up the inline pane that replaces the list when a news item with no
        // url is tapped.
        ll_notice_content = (LinearLayout) view.findViewById(R.id.tv_notice_content);
        tv_notice_detail = (TextView) view.findViewById(R.id.tv_notice_detail);

        //set action bar title
        getActivity().getActionBar().setTitle(getString(R.string.sidebar_notice));
    }

    /**
     * The host is cast to MainActivity, so attaching this fragment to any other activity throws
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(3);
    }

    @Override
    public void onStart() {
        super.onStart();
        //track page view
        TrackerHelper.trackPageView(getString(R.string.ga_home), getString(R.string.ga_notifications));
    }

    @Override
    public void onDestroy() {
        // Cancelling with true means onPostExecute is not called for these tasks, so they do not
        // update views after the fragment is destroyed.
        super.onDestroy();
        if (mNewsTask != null)
            mNewsTask.cancel(true);
        if (mShareTask != null)
            mShareTask.cancel(true);
    }

    /**
     * Tapping the tab that is already selected does not refetch. Example: with TYPE SHARE, tapping
     * tv_news sets TYPE to NEWS, recolours the tabs and restarts NewsTask. The share rows stay on
     * screen until that task's onPostExecute calls setList.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_news:
                TrackerHelper.trackClickEvent(getString(R.string.ga_notifications), getString(R.string.ga_news));
                // The inline pane is only opened while TYPE is NEWS, so this check closes it and
                // brings the list back.
                if (TYPE == NEWS) {
                    ll_notice_content.setVisibility(View.GONE);
                    lv_notice.setVisibility(View.VISIBLE);
                }
                if (TYPE != NEWS) {
                    TYPE = NEWS;
                    setTabColor();
                    if (mNewsTask != null)
                        mNewsTask.cancel(true);
                    mNewsTask = new NewsTask();
                    mNewsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            case R.id.tv_share:
                TrackerHelper.trackClickEvent(getString(R.string.ga_notifications), getString(R.string.ga_requests));
                if (TYPE == NEWS) {
                    ll_notice_content.setVisibility(View.GONE);
                    lv_notice.setVisibility(View.VISIBLE);
                }
                if (TYPE != SHARE) {
                    TYPE = SHARE;
                    setTabColor();
                    if (mShareTask != null)
                        mShareTask.cancel(true);
                    mShareTask = new ShareTask();
                    mShareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the share detail screen restarts ShareTask to reload the requests.
        // Any other request code or result code is ignored.
        switch (requestCode) {
            case REQUEST_CODE_SHARE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (mShareTask != null)
                            mShareTask.cancel(true);
                        mShareTask = new ShareTask();
                        mShareTask
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Any TYPE other than NEWS selects mShareList. Items are copied one by one into mList, and
     * then the adapter is told to redraw.
     */
    private void setList() {
        ArrayList<NewsObj> lists;
        if (TYPE == NEWS)
            lists = mNewsList;
        else
            lists = mShareList;

        mList.clear();
        for (int i = 0; i < lists.size(); i++) {
            mList.add(lists.get(i));
        }
        mNoticeAdapter.notifyDataSetChanged();
    }

    /**
     * The selected tab gets a selector background and the state-list text colour. The other tab
     * gets a plain white shape with action_bar_blue text.
     */
    private void setTabColor() {
        if (TYPE == NEWS) {
            tv_share.setBackgroundResource(R.drawable.shape_right_white);
            tv_news.setBackgroundResource(R.drawable.selector_left);
            tv_share.setTextColor(getResources().getColor(R.color.action_bar_blue));
            tv_news.setTextColor(getResources().getColorStateList(R.color.selector_color_white2blue));
        } else {
            tv_news.setBackgroundResource(R.drawable.shape_left_white);
            tv_share.setBackgroundResource(R.drawable.selector_right);
            tv_news.setTextColor(getResources().getColor(R.color.action_bar_blue));
            tv_share.setTextColor(getResources().getColorStateList(R.color.selector_color_white2blue));
        }
    }

    /**
     * News with cid "0" shows its content inline when url is null or empty, and otherwise opens
     * url in a browser. News with any other cid opens CardDetailActivity with that cid and mycard
     * false. Share rows open the same activity with is_share and the sid.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The item is read from mList, the list the rows show. Share items carry their sid in the
        // nid field, which is why the else branch reads nid.
        if (mList.get(position).is_news) {
            String cid = mList.get(position).cid;
            // equals is called on cid, so cid must not be null here; NewsTask fills it with
            // getString, which returns a value or throws.
            if (cid.equals("0")) {
                String url = mList.get(position).url;
                if (url == null || url.equals("")) {
                    // TYPE is set to NEWS so that the next tap on the news tab passes onClick's
                    // check and closes this pane.
                    TYPE = NEWS;
                    lv_notice.setVisibility(View.GONE);
                    tv_notice_detail.setText(mList.get(position).content);
                    ll_notice_content.setVisibility(View.VISIBLE);
                } else {
                    if (!url.startsWith("https://") && !url.startsWith("http://"))
                        url = "http://" + url;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            } else
                startActivityForResult(new Intent(getActivity(), CardDetailActivity.class)
                        .putExtra("mycard", false)
                        .putExtra("cid", cid)
                        .putExtra("is_news", true), REQUEST_CODE_NEWS);
        } else {
            String sid = mList.get(position).nid;
            startActivityForResult(new Intent(getActivity(), CardDetailActivity.class)
                    .putExtra("is_share", true)
                    .putExtra("sid", sid), REQUEST_CODE_SHARE);
        }
    }

    /**
     * buffer carries the raw reply from doInBackground to onPostExecute on the UI thread. When it
     * is null, the lists and the tab label are left as they were.
     */
    private class NewsTask extends AsyncTask<Void, Void, Void> {
        String buffer;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // rl_progressBar is only assigned in onViewCreated, hence the null check.
            if (rl_progressBar != null)
                rl_progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A JSONException while building the request is only logged, and whatever was put
            // before it is still sent.
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("lang", HalloSP.getLang(getActivity()));
                jObject.put("token", HalloSP.getToken(getActivity()));
                jObject.put("offset", 0);
                // The request asks for one page from offset 0 with a limit of 200, and no later
                // page is requested.
                jObject.put("limit", 200);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            buffer = HalloUtil.getPostFromGateway(HalloAPI.NEWS_LIST,
                    jObject.toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (rl_progressBar != null)
                rl_progressBar.setVisibility(View.GONE);
            // The list is rebuilt only when Syscode equals "100". If the reply is malformed or
            // missing a key, the exception is only logged. Because clear runs before the loop, a
            // bad field partway through leaves mNewsList partly refilled, while setList is skipped
            // and mList keeps its old rows.
            if (buffer != null) {
                try {
                    JSONObject jObject = new JSONObject(buffer);
                    if (jObject.getString("Syscode").equals("100")) {
                        mNewsList.clear();
                        JSONArray jArrData = jObject.getJSONArray("data");
                        for (int i = 0; i < jArrData.length(); i++) {
                            JSONObject jObjData = jArrData.getJSONObject(i);
                            mNewsList.add(new NewsObj(jObjData.getString("content"),
                                    jObjData.getString("createtime"),
                                    jObjData.getString("nid"),
                                    jObjData.getString("title"),
                                    jObjData.getString("url"),
                                    true,
                                    jObjData.getString("cid")));
                        }
                        // The label is the news string followed by the count in brackets. For
                        // example, 3 entries give "(3)" after the text.
                        tv_news.setText(getString(R.string.news)+"("+jArrData.length()+")");
                        setList();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the same request and applies the same Syscode and exception handling as NewsTask, but
     * posts to SHARE_LIST and fills mShareList.
     */
    private class ShareTask extends AsyncTask<Void, Void, Void> {
        String buffer;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (rl_progressBar != null)
                rl_progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("lang", HalloSP.getLang(getActivity()));
                jObject.put("token", HalloSP.getToken(getActivity()));
                jObject.put("offset", 0);
                jObject.put("limit", 200);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            buffer = HalloUtil.getPostFromGateway(HalloAPI.SHARE_LIST,
                    jObject.toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (rl_progressBar != null)
                rl_progressBar.setVisibility(View.GONE);
            if (buffer != null) {
                try {
                    JSONObject jObject = new JSONObject(buffer);
                    if (jObject.getString("Syscode").equals("100")) {
                        mShareList.clear();
                        JSONArray jArrData = jObject.getJSONArray("data");
                        for (int i = 0; i < jArrData.length(); i++) {
                            JSONObject jObjData = jArrData.getJSONObject(i);
                            // Each share row becomes a NewsObj with is_news false. The sid goes
                            // into the nid slot, the title is name_sent followed by
                            // want_to_change_card, and content, url and cid are empty strings.
                            mShareList.add(new NewsObj("", jObjData
                                    .getString("createtime"), jObjData
                                    .getString("sid"), jObjData
                                    .getString("name_sent")
                                    + getString(R.string.want_to_change_card),
                                    "", false, ""));
                        }
                        // Same count label as the news tab. For example, 2 requests put "(2)"
                        // after the receive_share text.
                        tv_share.setText(getString(R.string.receive_share)+"("+jArrData.length()+")");
                        setList();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rows use the item_account layout and show only each item's title, read through getItem from
     * the shared mList.
     */
    private class NoticeAdapter extends ArrayAdapter<NewsObj> {
        LayoutInflater inflater;

        public NoticeAdapter(Context context, int resource,
                             int textViewResourceId, List<NewsObj> objects) {
            super(context, resource, textViewResourceId, objects);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The holder is stored in the tag when a row is first inflated, so recycled
            // convertViews skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_account, null);
                holder = new ViewHolder();
                holder.tv_title = (TextView) convertView
                        .findViewById(R.id.tv_title);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();
            holder.tv_title.setText(getItem(position).title);
            return convertView;
        }
    }

    /**
     * Declared static so each holder keeps no reference to the enclosing fragment.
     */
    static class ViewHolder {
        public TextView tv_title;
    }
}
