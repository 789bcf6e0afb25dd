/*
 * Shows a pull-to-refresh list of cards fetched from the gateway, with text search, a
 * nearest-first mode, and entry points to add, photograph, exchange or group cards. Fetches run in
 * AsyncTasks that post JSON to the gateway and save the raw reply in HalloSP. showCardList or
 * showLbsCardList then rebuild mCardListObjs from that saved copy under the current query.
 * mCardListObjs is the same list the adapter wraps, so each rebuild ends in notifyDataSetChanged.
 * mIsLbsCardList picks which of the two paths refreshes, searches and returning screens use, while
 * lifecycle callbacks start and cancel the tasks.
 */
package com.zenmeza.hallo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zenmeza.hallo.category.CategoryActivity;
import com.zenmeza.hallo.ga.TrackerHelper;
import com.zenmeza.hallo.identification.IdentificationActivity;
import com.zenmeza.hallo.listview.XListView;
import com.zenmeza.hallo.object.CardListObj;
import com.zenmeza.hallo.object.GPSulit;
import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloAPI;
import com.zenmeza.hallo.util.HalloImgHelper;
import com.zenmeza.hallo.util.HalloUtil;
import com.zenmeza.hallo.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, SearchView.OnQueryTextListener, XListView.IXListViewListener {
    /**
     * Request codes for startActivityForResult; onActivityResult treats both the same way,
     * refreshing whichever list mode is active, and only on RESULT_OK.
     */
    private final int DETAIL = 1;
    private final int ADD = 2;

    /**
     * Created in onAttach before the view exists; the adapter built in onViewCreated wraps this
     * same list, so code fills it in place (clear then add) rather than assigning a new list.
     */
    private ArrayList<CardListObj> mCardListObjs;
    private XListView lv_card;
    private CardAdapter mCardAdapter;
    private RelativeLayout rl_explain;
    private SearchView mSearchView;
    /**
     * Filter text used by both show methods; starting empty means every card matches, since
     * indexOf of an empty string returns 0.
     */
    private String strQuery = "";

    /**
     * Null until onCreateOptionsMenu runs; the expand listener uses addItem and gpsItem, and it is
     * only attached there, after they are set.
     */
    private MenuItem addItem, gpsItem, searchItem;
    private RelativeLayout rl_progressBar;
    private RelativeLayout rl_identification;
    private TextView tv_identification;
    /**
     * True while the list shows nearby cards; decides whether refreshes, searches and returning
     * screens use the location path or the plain card path.
     */
    private boolean mIsLbsCardList = false;

    /**
     * Attached to the search item: while search is open the add action is swapped for the location
     * action, and closing search leaves location mode and reloads the full list with the overlay.
     */
    private MenuItem.OnActionExpandListener mOnActionExpandListener = new MenuItem.OnActionExpandListener() {
        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            // 当ActionView展开时,将添加按钮隐藏
            addItem.setVisible(false);
            gpsItem.setVisible(true);
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            addItem.setVisible(true);
            gpsItem.setVisible(false);
            // 当ActionView折叠时,将添加按钮显示
            mIsLbsCardList = false;
            refreshCardList(true);
            return true;
        }
    };

    public static MainFragment newInstance(int sectionNumber) {
        return new MainFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each new view starts in plain list mode.
        mIsLbsCardList = false;
        view.findViewById(R.id.iv_bottom_left).setOnClickListener(this);
        view.findViewById(R.id.iv_bottom_right).setOnClickListener(this);
        view.findViewById(R.id.iv_camera).setOnClickListener(this);
        rl_explain = (RelativeLayout) view.findViewById(R.id.rl_explain);
        // The explain overlay stays hidden unless the stored flag asks for it; tapping it or
        // opening search clears that flag for good.
        if (HalloSP.isShowIndexExplain(getActivity()))
            rl_explain.setVisibility(View.VISIBLE);
        rl_explain.setOnClickListener(this);
        rl_progressBar = (RelativeLayout) view.findViewById(R.id.rl_progressBar);
        rl_identification = (RelativeLayout) view.findViewById(R.id.rl_identification);
        rl_identification.setOnClickListener(this);

        tv_identification = (TextView) view.findViewById(R.id.tv_identification);
        lv_card = (XListView) view.findViewById(R.id.lv_card);
        // Resource ids are 0 because getView inflates its own row layout.
        mCardAdapter = new CardAdapter(getActivity(), 0, 0, mCardListObjs);
        lv_card.setAdapter(mCardAdapter);
        lv_card.setOnItemClickListener(this);
        lv_card.setXListViewListener(this);

        // Draws the cached reply at once, then fetches a fresh one; the progress overlay appears
        // only when no cached list exists yet. onStart follows and calls refreshCardList(true),
        // which cancels this first task if it is still running.
        showCardList();
        if (HalloSP.isAllCard(getActivity()))
            refreshCardList(false);
        else
            refreshCardList(true);

        // The stored flag opens the exchange screen once and is cleared right after, so later view
        // creations do not open it again.
        if (HalloSP.isChange(getActivity())) {
            startActivity(new Intent(getActivity(), ExchangeActivity.class));
            HalloSP.setIsChange(getActivity(), false);
        }

        // GPSulit's coordinates feed LbsCardTask and sortByDistance.
        GPSulit.locationServiceInitial(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        TrackerHelper.trackPageView(this.getString(R.string.ga_home), this.getString(R.string.ga_my_cards));
        // Runs on every return to the screen, not only the first: refreshes the list in the
        // current mode, then restarts the QR exchange upload, cancelling any run still going.
        if (mIsLbsCardList)
            refreshLbsCardList();
        else
            refreshCardList(true);

        if (mQRTask != null)
            mQRTask.cancel(true);
        mQRTask = new QRTask();
        mQRTask.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Draws the banner from the stored count first, then fetches the current processing list;
        // this task uses the thread pool so it can run beside CardTask and QRTask, which use
        // execute() and share AsyncTask's serial executor.
        setIdentificationView();
        HalloUtil.cancelTask(mIdentificationCardTask);
        mIdentificationCardTask = new IdentificationCardTask();
        mIdentificationCardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStop() {
        // The QR upload stops with the screen; the other tasks are cancelled in onDestroy.
        if (mQRTask != null)
            mQRTask.cancel(true);
        super.onStop();
    }

    /**
     * Only one CardTask runs at a time: a running one is cancelled before the new one starts, so
     * the older task's onPostExecute is skipped and its reply is not drawn.
     */
    private void refreshCardList(boolean is_progess) {
        if (mCardTask != null) {
            mCardTask.cancel(true);
        }
        mCardTask = new CardTask(is_progess);
        mCardTask.execute();
    }

    /**
     * Reorders the cards already in memory by distance from the last known position and ends the
     * pull refresh; no network call is made here.
     */
    private void refreshLbsCardList() {
        sortByDistance();
        onLoad();
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be a MainActivity, or the cast after super.onAttach throws
        // ClassCastException.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(0);
        mCardListObjs = new ArrayList<CardListObj>();
    }


    @Override
    public void onClick(View v) {
        // Camera, identification and grouping need network; the exchange button opens without that
        // check.
        switch (v.getId()) {
            case R.id.iv_camera:
                TrackerHelper.trackClickEvent(this.getString(R.string.ga_my_cards), this.getString(R.string.ga_shooting_card));
                if (HalloUtil.isNetworkAvailable(getActivity()))
                    startActivity(new Intent(getActivity(), CameraActivity.class).putExtra("is_mycard", false));
                break;
            // Dismissing the overlay also stores the choice so onViewCreated keeps it hidden
            // later.
            case R.id.rl_explain:
                rl_explain.setVisibility(View.GONE);
                HalloSP.setIsShowIndexExplain(getActivity(), false);
                break;
            case R.id.rl_identification:
                if (HalloUtil.isNetworkAvailable(getActivity())) {
                    TrackerHelper.trackClickEvent(this.getString(R.string.ga_my_cards), this.getString(R.string.ga_cards_processing));
                    startActivity(new Intent(getActivity(), IdentificationActivity.class).putExtra("is_mycard", false));
                }
                break;
            case R.id.iv_bottom_left:
                startActivity(new Intent(getActivity(), ExchangeActivity.class));
                break;
            case R.id.iv_bottom_right:
                TrackerHelper.trackClickEvent(this.getString(R.string.ga_my_cards), this.getString(R.string.ga_group));
                if (HalloUtil.isNetworkAvailable(getActivity())) {
                    startActivity(new Intent(getActivity(), CategoryActivity.class));
                }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
        addItem = menu.findItem(R.id.action_add);
        gpsItem = menu.findItem(R.id.action_gps);
        searchItem = menu.findItem(R.id.action_search);
        searchItem.setOnActionExpandListener(mOnActionExpandListener);
        mSearchView = (SearchView) searchItem.getActionView();
        mSearchView.setOnQueryTextListener(this);

        // The close button belongs to the platform SearchView, so its id is looked up by resource
        // name at runtime to replace its icon.
        int closeButtonId = mSearchView.getContext().getResources()
                .getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeButtonImage = (ImageView) mSearchView.findViewById(closeButtonId);
        closeButtonImage.setImageResource(R.drawable.x_white);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                // add
                int allCardCount = HalloSP.getAllCardsCount(getActivity());
                // Saved cards and cards still being processed both count against the limit.
                // Example: 48 saved plus 2 processing is 50; with a stored limit of "50" the toast
                // shows and no dialog opens.
                int identificationCardsCount = HalloSP.getIdentificationCardsCount(getActivity());
                int totalCount = allCardCount + identificationCardsCount;
                int maxCount = 0;
                try {
                    // A limit that does not parse leaves maxCount at 0, so any total, even 0, is
                    // at or over it and adding is refused.
                    maxCount = Integer.parseInt(HalloSP.getMaxUserCount(getActivity()));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (totalCount >= maxCount) {
                    ToastUtil.showToast(getActivity(), getString(R.string.toast_max_card_count));
                    return super.onOptionsItemSelected(item);
                }
                showAddSelect();
                break;
            case R.id.action_search:
                TrackerHelper.trackClickEvent(this.getString(R.string.ga_my_cards), this.getString(R.string.ga_search_cards));
                // Opening search dismisses the explain overlay just as tapping it would.
                rl_explain.setVisibility(View.GONE);
                HalloSP.setIsShowIndexExplain(getActivity(), false);
                break;
            case R.id.action_gps:
                // Enters location mode only when online: first the cards in memory are re-sorted
                // by distance, then LbsCardTask fetches nearby cards, and its reply replaces the
                // list.
                if (HalloUtil.isNetworkAvailable(getActivity())) {
                    mIsLbsCardList = true;
                    refreshLbsCardList();
                    mLbsCardTask = new LbsCardTask();
                    mLbsCardTask.execute();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Offers manual entry or camera capture. For both choices, if the explain overlay is still up,
     * the tap only dismisses it and clears its flag; the user must choose again to navigate.
     */
    private void showAddSelect() {
        String[] strArrayShare = {getString(R.string.input_card),
                getString(R.string.index_explain_camera)
        };
        new AlertDialog.Builder(getActivity())
                .setItems(strArrayShare, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // select add method
                        switch (which) {
                            // Manual entry returns through onActivityResult with ADD, so the list
                            // reloads when the add screen reports RESULT_OK.
                            case 0:
                                TrackerHelper.trackClickEvent(MainFragment.this.getString(R.string.ga_my_cards), MainFragment.this.getString(R.string.ga_create_card_manually));
                                if (HalloUtil.isNetworkAvailable(getActivity())) {
                                    if (rl_explain.getVisibility() == View.VISIBLE) {
                                        rl_explain.setVisibility(View.GONE);
                                        HalloSP.setIsShowIndexExplain(getActivity(), false);
                                    } else
                                        startActivityForResult(new Intent(getActivity(), AddCardActivity.class).putExtra("mycard", false), ADD);
                                }
                                break;
                            // The camera path uses startActivity, so onActivityResult is not
                            // involved.
                            case 1:
                                TrackerHelper.trackClickEvent(MainFragment.this.getString(R.string.ga_my_cards), MainFragment.this.getString(R.string.ga_create_card_by_camera));
                                if (HalloUtil.isNetworkAvailable(getActivity())) {
                                    if (rl_explain.getVisibility() == View.VISIBLE) {
                                        rl_explain.setVisibility(View.GONE);
                                        HalloSP.setIsShowIndexExplain(getActivity(), false);
                                    } else
                                        startActivity(new Intent(getActivity(), CameraActivity.class).putExtra("is_mycard", false));
                                }
                                break;

                        }
                    }
                })
                .show();
    }

    /**
     * Example: the first card row is position 1 and opens mCardListObjs.get(0). The detail screen
     * reports back through DETAIL.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // position is offset by the list header
        startActivityForResult(new Intent(getActivity(), CardDetailActivity.class)
                .putExtra("cid", mCardListObjs.get(position - 1).cid)
                .putExtra("mycard", false), DETAIL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed screens leave the list as it is.
        if (resultCode == Activity.RESULT_OK) {
            HalloUtil.Log("MainFragment:onActivityResult", "RESULT_OK");
            switch (requestCode) {
                case DETAIL:
                    if (mIsLbsCardList)
                        refreshLbsCardList();
                    else
                        refreshCardList(true);
                    break;
                case ADD:
                    if (mIsLbsCardList)
                        refreshLbsCardList();
                    else
                        refreshCardList(true);
                    break;
            }
        }
    }

    /**
     * Binds CardListObj rows into recycled item views; the ArrayAdapter holds mCardListObjs
     * itself, so getItem reads the live list.
     */
    private class CardAdapter extends ArrayAdapter<CardListObj> {
        LayoutInflater inflater;
        AQuery aq;

        public CardAdapter(Context context, int resource, int textViewResourceId, List<CardListObj> objects) {
            super(context, resource, textViewResourceId, objects);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows inflate the layout and cache their child views in a ViewHolder tag;
            // recycled rows reuse that tag, so findViewById runs once per row view.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_card_list, null);
                holder = new ViewHolder();
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.tv_company = (TextView) convertView.findViewById(R.id.tv_company);
                holder.iv_card = (ImageView) convertView.findViewById(R.id.iv_card);
                holder.rl_pic = (RelativeLayout) convertView.findViewById(R.id.rl_pic);
                holder.iv_photo = (ImageView) convertView.findViewById(R.id.iv_photo);
                holder.iv_photo_mask = (ImageView) convertView.findViewById(R.id.iv_photo_mask);
                holder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
                holder.iv_type = (ImageView) convertView.findViewById(R.id.iv_type);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CardListObj cObj = getItem(position);
            // A new AQuery is made for every row bind and assigned to the shared field.
            aq = new AQuery(getActivity());
            holder.tv_name.setText(cObj.name_ch);
            holder.tv_title.setText(cObj.job_title);
            holder.tv_company.setText(cObj.comp_name);
            aq.id(holder.iv_card).image(HalloImgHelper.getCardFrontSmall(cObj.cid, cObj.code, cObj.modifytime), false, true);
            // Every visibility is set in both branches because a recycled row keeps whatever the
            // previous card left on it.
            if (cObj.cardshead == 1) {
                holder.rl_pic.setVisibility(View.VISIBLE);
                holder.iv_photo_mask.setVisibility(View.VISIBLE);
                holder.iv_photo.setVisibility(View.VISIBLE);
                aq.id(holder.iv_photo).image(HalloImgHelper.getMugShotSmall(cObj.cid, cObj.code, cObj.modifytime), false, true);
            } else {
                holder.rl_pic.setVisibility(View.GONE);
                holder.iv_photo_mask.setVisibility(View.INVISIBLE);
                holder.iv_photo.setVisibility(View.INVISIBLE);
            }
            // Types "1" and "2" get their own icons; any other value hides the icon, again
            // resetting what a recycled row showed.
            if (cObj.type.equals("1")) {
                aq.id(holder.iv_type).image(R.drawable.icon_build);
                holder.iv_type.setVisibility(View.VISIBLE);
            } else if (cObj.type.equals("2")) {
                aq.id(holder.iv_type).image(R.drawable.icon_logo);
                holder.iv_type.setVisibility(View.VISIBLE);
            } else
                holder.iv_type.setVisibility(View.GONE);
            return convertView;
        }
    }

    /**
     * Row view cache stored as each row view's tag.
     */
    static class ViewHolder {
        public TextView tv_company, tv_name, tv_title;
        private ImageView iv_card, iv_type, iv_photo, iv_photo_mask;
        public TextView tv_type;
        private RelativeLayout rl_pic;
    }

    /**
     * Kept so onResume and onDestroy can cancel the previous run through HalloUtil.cancelTask.
     */
    private IdentificationCardTask mIdentificationCardTask;

    /**
     * Fetches the cards still being processed, up to 100 from offset 0, saves the returned data
     * array in HalloSP and redraws the banner.
     */
    private class IdentificationCardTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress overlay is shared with CardTask and LbsCardTask, so whichever finishes
            // first hides it while the others may still run.
            if (rl_progressBar != null) rl_progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("lang", HalloSP.getLang(getActivity()));
                jObject.put("token", HalloSP.getToken(getActivity()));
                jObject.put("offset", 0);
                jObject.put("limit", 100);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return HalloUtil.getPostFromGateway(HalloAPI.PROCESS_LIST, jObject.toString());
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (rl_progressBar != null) rl_progressBar.setVisibility(View.GONE);
            // A null reply, a Syscode other than "100" or unparseable JSON leaves the stored list
            // and the banner as they were.
            if (result != null) {
                try {
                    JSONObject jObject = new JSONObject(result);
                    String syscode = jObject.getString("Syscode");
                    if (syscode.equals("100")) {
                        HalloSP.setIdentificationCards(getActivity(), jObject.getJSONArray("data").toString());
                        setIdentificationView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches the full card list and stores the raw reply; isProgress decides only whether the
     * overlay is shown at the start, while the end always hides it.
     */
    private class CardTask extends AsyncTask<Void, Void, Void> {
        String buffer;
        boolean isProgress = true;

        private CardTask(boolean is) {
            isProgress = is;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (rl_progressBar != null && isProgress)
                rl_progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("lang", HalloSP.getLang(getActivity()));
                jObject.put("token", HalloSP.getToken(getActivity()));
                jObject.put("cid", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs on a worker thread; the reply is kept in buffer for onPostExecute, and null is
            // treated as no reply.
            buffer = HalloUtil.getPostFromGateway(HalloAPI.CARD_DETAIL, jObject.toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (rl_progressBar != null) rl_progressBar.setVisibility(View.GONE);
            // The pull refresh is stopped whatever the reply, so the header stops even after a
            // failed load.
            onLoad();
            if (buffer != null) {
                try {
                    JSONObject jObject = new JSONObject(buffer);
                    String syscode = jObject.getString("Syscode");
                    // Only a "100" reply replaces the cache; showCardList then reparses that same
                    // stored text.
                    if (syscode.equals("100")) {
                        HalloSP.setAllCardsList(getActivity(), buffer);
                        showCardList();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The running full-list task, replaced by refreshCardList and cancelled in onDestroy.
     */
    private CardTask mCardTask;

    /**
     * Rebuilds mCardListObjs from the cached full-list reply, keeping cards whose Chinese name,
     * English name, company, department, title or address contains strQuery, ignoring case.
     * Example: query "SA" lowercases to "sa" and matches the title "Sales Manager".
     */
    private void showCardList() {
        // With no cached list nothing changes, so the adapter keeps what it already shows.
        if (HalloSP.isAllCard(getActivity())) {
            try {
                JSONObject jObject = new JSONObject(HalloSP.getAllCardsList(getActivity()));
                String syscode = jObject.getString("Syscode");
                if (syscode.equals("100")) {
                    mCardListObjs.clear();
                    JSONArray jArrData = jObject.getJSONArray("data");
                    for (int i = 0; i < jArrData.length(); i++) {
                        JSONObject jObjData = jArrData.getJSONObject(i);

                        if (jObjData.getString("name_ch").toLowerCase().indexOf(strQuery.toLowerCase()) > -1
                                || jObjData.getString("name_en").toLowerCase().indexOf(strQuery.toLowerCase()) > -1
                                || jObjData.getString("comp_name").toLowerCase().indexOf(strQuery.toLowerCase()) > -1
                                || jObjData.getString("dept_name").toLowerCase().indexOf(strQuery.toLowerCase()) > -1
                                || jObjData.getString("job_title").toLowerCase().indexOf(strQuery.toLowerCase()) > -1
                                || jObjData.getString("address").toLowerCase().indexOf(strQuery.toLowerCase()) > -1)
                            mCardListObjs.add(new CardListObj(
                                    jObjData.getString("cid"),
                                    jObjData.getString("caid"),
                                    jObjData.getString("type"),
                                    jObjData.getString("name_ch"),
                                    jObjData.getString("name_en"),
                                    jObjData.getString("job_title"),
                                    jObjData.getString("comp_name"),
                                    jObjData.getString("dept_name"),
                                    jObjData.getString("code"),
                                    jObjData.getString("modifytime"),
                                    jObjData.getInt("cardshead"),
                                    HalloUtil.getDoubleByJSonObject(jObjData, "lon"),
                                    HalloUtil.getDoubleByJSonObject(jObjData, "lat")
                            ));

                    }
                    mCardAdapter.notifyDataSetChanged();
                    // The title shows HalloSP's card count, not mCardListObjs.size(), so a search
                    // that leaves 3 rows still shows the stored count.
                    getActivity().getActionBar().setTitle(String.format(getString(R.string.all_cards), HalloSP.getAllCardsCount(getActivity())));
                } else if(syscode.equals("200")) {
                    ((MainActivity)getActivity()).logout();
                    // For code "200" the server's Sysmsg is shown after the logout call; any other
                    // non-"100" code shows it without logging out.
                    ToastUtil.showToast(getActivity(), jObject.getString("Sysmsg"));
                } else {
                    ToastUtil.showToast(getActivity(), jObject.getString("Sysmsg"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A card that lacks a field ends the refill; the adapter still hears of the change.
                mCardAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Same rebuild for the cached nearby-cards reply, but the filter checks only the Chinese name
     * and is case-sensitive: query "sa" does not match "Sam". Rows keep the order of the stored
     * reply.
     */
    private void showLbsCardList() {
        if (HalloSP.isAllLbsCard(getActivity())) {
            try {
                JSONObject jObject = new JSONObject(HalloSP.getAllLbsCardsList(getActivity()));
                String syscode = jObject.getString("Syscode");
                if (syscode.equals("100")) {
                    mCardListObjs.clear();
                    JSONArray jArrData = jObject.getJSONArray("data");
                    for (int i = 0; i < jArrData.length(); i++) {
                        JSONObject jObjData = jArrData.getJSONObject(i);
                        if (jObjData.getString("name_ch").indexOf(strQuery) > -1)
                            mCardListObjs.add(new CardListObj(
                                    jObjData.getString("cid"),
                                    jObjData.getString("caid"),
                                    jObjData.getString("type"),
                                    jObjData.getString("name_ch"),
                                    jObjData.getString("name_en"),
                                    jObjData.getString("job_title"),
                                    jObjData.getString("comp_name"),
                                    jObjData.getString("dept_name"),
                                    jObjData.getString("code"),
                                    jObjData.getString("modifytime"),
                                    jObjData.getInt("cardshead"),
                                    HalloUtil.getDoubleByJSonObject(jObjData, "lon"),
                                    HalloUtil.getDoubleByJSonObject(jObjData, "lat")
                            ));
                    }
                    mCardAdapter.notifyDataSetChanged();
                    // The title uses the same stored count as the full list.
                    getActivity().getActionBar().setTitle(String.format(getString(R.string.all_cards), HalloSP.getAllCardsCount(getActivity())));
                } else if(syscode.equals("200")) {
                    ((MainActivity)getActivity()).logout();
                    ToastUtil.showToast(getActivity(), jObject.getString("Sysmsg"));
                } else {
                    ToastUtil.showToast(getActivity(), jObject.getString("Sysmsg"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A card that lacks a field ends the refill; the adapter still hears of the change.
                mCardAdapter.notifyDataSetChanged();
            }
        }
    }

    private QRTask mQRTask;

    private LbsCardTask mLbsCardTask;

    /**
     * Asks the gateway for up to 100 cards near GPSulit's current coordinates, with limit and
     * offset sent as strings; on a "100" reply it stores the reply and redraws through
     * showLbsCardList.
     */
    private class LbsCardTask extends AsyncTask<Void, Void, Void> {
        String buffer;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (rl_progressBar != null) rl_progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("token", HalloSP.getToken(getActivity()));
                // The coordinates are whatever GPSulit holds when the worker thread reaches this
                // point.
                jObject.put("lon", GPSulit.strGpsLo);
                jObject.put("lat", GPSulit.strGpsLa);
                jObject.put("limit", "100");
                jObject.put("offset", "0");
                jObject.put("lang", HalloSP.getLang(getActivity()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            buffer = HalloUtil.getPostFromGateway(HalloAPI.CARD_LIST_LBS, jObject.toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (rl_progressBar != null) rl_progressBar.setVisibility(View.GONE);
            onLoad();
            if (buffer != null) {
                try {
                    JSONObject jObject = new JSONObject(buffer);
                    String syscode = jObject.getString("Syscode");
                    if (syscode.equals("100")) {
                        HalloSP.setAllLbsCardsList(getActivity(), buffer);
                        showLbsCardList();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uploads queued QR exchanges saved in HalloSP, one request per entry, and on success rewrites
     * the queue with only the entries that were not accepted.
     */
    private class QRTask extends AsyncTask<String, Void, String> {
        /**
         * Collects entries to keep; each sent entry is added before its request and removed again
         * when that request returns "100".
         */
        private final JSONArray left = new JSONArray();

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            // Offline, result stays null and the stored queue is left untouched.
            if (HalloUtil.isNetworkAvailable(getActivity(), false)) {
                String qrcodeList = HalloSP.getExchangeQrcodeList(getActivity());
                JSONArray array = new JSONArray();
                try {
                    // Stored text that does not parse leaves array empty, so nothing is sent.
                    array = new JSONArray(qrcodeList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            JSONObject object = array.getJSONObject(i);
                            String cid = object.optString("cid");
                            String code = object.optString("code");
                            String mycid = object.optString("mycid");
                            // Entries missing cid, code or mycid are skipped and never added to
                            // left, so they drop out whenever the queue is rewritten.
                            if (!TextUtils.isEmpty(cid) && !TextUtils.isEmpty(code) && !TextUtils.isEmpty(mycid)) {
                                JSONObject jObject = new JSONObject();
                                try {
                                    jObject.put("token", HalloSP.getToken(getActivity()));
                                    jObject.put("lang", HalloSP.getLang(getActivity()));
                                    jObject.put("cid", cid);
                                    jObject.put("code", code);
                                    jObject.put("mycid", mycid);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Each request overwrites result, so only the reply to the last
                                // request sent decides the toast. An entry without a "100" reply
                                // stays queued for the next run.
                                left.put(object);
                                result = HalloUtil.getPostFromGateway(HalloAPI.QR_EXCHANGE, jObject.toString());
                                if (result != null && new JSONObject(result).optString("Syscode").equals("100")) {
                                    // The entry just appended is the last element, so removing it
                                    // undoes that append.
                                    left.remove(left.length() - 1);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Example: with entries A, B, C where B fails and C succeeds, left ends as [B]; C's
            // "100" reply then shows the toast and saves [B]. If C had failed instead, nothing is
            // saved and all three stay queued.
            if (result != null) {
                try {
                    JSONObject jObject = new JSONObject(result);
                    String syscode = jObject.getString("Syscode");
                    if (syscode.equals("100")) {
                        ToastUtil.showToast(getActivity(), getString(R.string.toast_exchange_qrcode_card));
                        // Keeps only the entries whose own request did not succeed.
                        HalloSP.setExchangeQrcodeList(getActivity(), left.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Ends the XListView pull-to-refresh header; called after each fetch and after a local
     * re-sort.
     */
    private void onLoad() {
        lv_card.stopRefresh();
    }

    /**
     * In location mode a pull only re-sorts the cards in memory; in list mode it refetches without
     * the full-screen overlay.
     */
    @Override
    public void onRefresh() {
        if (mIsLbsCardList)
            refreshLbsCardList();
        else refreshCardList(false);
    }

    @Override
    public void onLoadMore() {
    }

    /**
     * Cancels the list tasks still running; the QR task was already stopped in onStop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCardTask != null)
            mCardTask.cancel(true);
        if (mLbsCardTask != null)
            mLbsCardTask.cancel(true);
        HalloUtil.cancelTask(mIdentificationCardTask);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Both query callbacks filter the cached reply for the current mode on each submit or
        // keystroke, with no network call; returning false leaves SearchView's default handling in
        // place.
        if (query != null) {
            strQuery = query;
            if (mIsLbsCardList)
                showLbsCardList();
            else
                showCardList();
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Clearing the box sets strQuery to empty, which brings back every cached card.
        if (newText != null) {
            strQuery = newText;
            if (mIsLbsCardList)
                showLbsCardList();
            else
                showCardList();
        }
        return false;
    }

    /**
     * Hides the processing banner at a count of 0; otherwise labels it with the count in brackets,
     * so 3 pending cards add "(3)" after the label text.
     */
    private void setIdentificationView() {
        if (HalloSP.getIdentificationCardsCount(getActivity()) == 0)
            rl_identification.setVisibility(View.GONE);
        else {
            rl_identification.setVisibility(View.VISIBLE);
            tv_identification.setText(getString(R.string.identification) + "(" + String.valueOf(HalloSP.getIdentificationCardsCount(getActivity())) + ")");
        }
    }

    private void sortByDistance() {
        // Works on the cards already in mCardListObjs, so any search filter in effect carries over
        // into the sorted list.
        if (HalloSP.isAllCard(getActivity()) && mCardListObjs != null) {
            if (mCardListObjs.size() > 0) {
                // Each card gets a distance from the device; GPSulit's coordinates pass through
                // string2double, so text that does not parse becomes 0.
                for (int i = 0; i < mCardListObjs.size(); i++)
                    mCardListObjs.get(i).distance = GetDistance(string2double(GPSulit.strGpsLa), string2double(GPSulit.strGpsLo), mCardListObjs.get(i).lat, mCardListObjs.get(i).lon);
                // drop cards without a usable distance
                for (int i = mCardListObjs.size() - 1; i >= 0; i--) {
                    if (mCardListObjs.get(i).distance == 0)
                        mCardListObjs.remove(mCardListObjs.get(i));
                }
                Collections.sort(mCardListObjs, new Comparator<CardListObj>() {
                    @Override
                    public int compare(CardListObj o1, CardListObj o2) {
                        // Sorts nearest first; the difference is cast to int, so cards under one
                        // meter apart compare equal and, since Collections.sort is stable, keep
                        // their relative order.
                        return (int) (o1.distance - o2.distance);
                    }
                });
                mCardAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns 0 for text that fails to parse, including null, since the catch takes any Exception.
     */
    private double string2double(String data) {
        double value = 0;
        try {
            value = Double.parseDouble(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    // great-circle distance in meters (haversine)
    private double GetDistance(double lat1, double lng1, double lat2, double lng2) {
        // Equatorial radius in meters, so the central angle scales directly to meters.
        double EARTH_RADIUS = 6378137.0;
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);
        double a = radLat1 - radLat2;
        double b = rad(lng1) - rad(lng2);
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        // Math.round gives a long and the division by 10000 is integer division, so the fraction
        // is dropped: 1234.5678 m becomes 12345678 / 10000 = 1234. Any distance under one meter
        // becomes 0 and is removed by sortByDistance.
        s = Math.round(s * 10000) / 10000;
        return s;
    }

    /**
     * Degrees to radians: 180 becomes π, 90 becomes π/2.
     */
    private double rad(double d) {
        return d * Math.PI / 180.0;
    }

}
