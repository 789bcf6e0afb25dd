/*
 * Shows the signed-in user's own cards in a list, along with a row for pending identifications,
 * and offers ways to add more cards. CardTask posts to the gateway and stores the raw reply
 * through HalloSP. showCardList then rebuilds mMycardLists from that stored JSON, and mCardAdapter
 * renders the same list object. IdentificationMyCardTask stores its reply the same way, and
 * setIdentificationView reads a count back from HalloSP to toggle the identification row and the
 * add menu item. QRTask replays queued QR exchange entries whenever the fragment starts. Detail
 * and add screens report back through onActivityResult, which triggers a reload. onAttach must
 * create mMycardLists before onViewCreated builds the adapter around it.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zenmeza.hallo.ga.TrackerHelper;
import com.zenmeza.hallo.identification.IdentificationActivity;
import com.zenmeza.hallo.object.MycardListObj;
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
 * Implements OnItemClickListener so the card ListView sends row taps straight to onItemClick.
 */
public class OnselfFragment extends Fragment implements AdapterView.OnItemClickListener{
    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1, mParam2;
    /**
     * Held in a field so that onStart can cancel an earlier run before starting a new one, and
     * onStop can cancel it.
     */
    private QRTask mQRTask;
    private AQuery aq;
    private RelativeLayout rl_progressBar;
    private LinearLayout ll_card_list,ll_create_card;
    private ListView lv_card;
    private TextView tv_identification;
    private RelativeLayout rl_identification;
    private IdentificationMyCardTask mIdentificationMyCardTask;
    private CardAdapter mCardAdapter;
    private MenuItem mMenuAdd;
    /**
     * The list that backs mCardAdapter. The ArrayAdapter keeps this exact list object, so
     * showCardList clears and refills it in place and then notifies the adapter, rather than
     * assigning a new list.
     */
    private ArrayList<MycardListObj> mMycardLists;
    private CardTask mCardTask;
    private CompanyTask mCompanyTask;
    private boolean isNoMore = false;
    int totalNumberNow = 0;
    int limitNumber = 20;

    /**
     * Request codes for startActivityForResult. onActivityResult handles both in the same way.
     */
    private final int DETAIL = 1, ADD = 2;

    /**
     * Puts both strings into the fragment arguments, which the framework keeps when it re-creates
     * the fragment, so onCreate can restore them.
     */
    public static OnselfFragment newInstance(String param1, String param2) {
        OnselfFragment fragment = new OnselfFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public OnselfFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        getActivity().getActionBar().setTitle(getString(R.string.sidebar_oneself));
        aq = new AQuery(getActivity());
        // Without this call the framework would not invoke onCreateOptionsMenu or
        // onPrepareOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return  inflater.inflate(R.layout.fragment_onself, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rl_progressBar = (RelativeLayout) view.findViewById(R.id.rl_progressBar);
        ll_card_list = (LinearLayout) view.findViewById(R.id.ll_card_list);
        ll_create_card = (LinearLayout) view.findViewById(R.id.ll_create_card);

        view.findViewById(R.id.ll_input_card).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.ll_input_business_card).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.ll_take_card).setOnClickListener(mOnClickListener);
        lv_card = (ListView) view.findViewById(R.id.lv_maycard);
        // mMycardLists already exists here because onAttach runs before onViewCreated. The adapter
        // is therefore bound to the live list, not to null.
        mCardAdapter = new CardAdapter(getActivity(), 0, 0, mMycardLists);
        lv_card.setAdapter(mCardAdapter);
        lv_card.setOnItemClickListener(this);
        rl_identification = (RelativeLayout) view.findViewById(R.id.rl_identification);
        // The identification row and the three shortcut layouts share one listener, which
        // dispatches on view id.
        rl_identification.setOnClickListener(mOnClickListener);
        tv_identification = (TextView) view.findViewById(R.id.tv_identification);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        TrackerHelper.trackPageView(getString(R.string.ga_home),getString(R.string.ga_my_porfile));
        // If isAllCard is true, the refresh runs without the progress overlay; otherwise the
        // overlay is shown. Either way, showCardList first renders whatever list is already
        // stored. CardTask calls showCardList again once a "100" reply arrives.
        if(HalloSP.isAllCard(getActivity())){
            refreshCardList(false);
        }else{
            refreshCardList(true);
        }
        showCardList();

        // Cancels any earlier QR run before starting a new one, so that at most one QRTask held by
        // this field is active.
        if (mQRTask != null) {
            mQRTask.cancel(true);
        }
        mQRTask = new QRTask();
        mQRTask.execute();

    }

    @Override
    public void onResume() {
        super.onResume();
        // The previous identification task goes to HalloUtil.cancelTask before a new one replaces
        // it.
        HalloUtil.cancelTask(mIdentificationMyCardTask);
        mIdentificationMyCardTask = new IdentificationMyCardTask();
        // THREAD_POOL_EXECUTOR lets this request run in parallel. CardTask and QRTask use
        // execute(), which queues tasks on AsyncTask's serial executor.
        mIdentificationMyCardTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Also called in onStart. On a normal start the stored list is therefore parsed twice
        // before any network reply arrives.
        showCardList();
    }

    @Override
    public void onStop() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a cancelled run
        // never shows the toast or rewrites the stored queue.
        if (mQRTask != null) {
            mQRTask.cancel(true);
        }
        super.onStop();
    }

    /**
     * Sends each queued QR exchange entry stored in HalloSP. An entry is sent only if cid, code
     * and mycid are all non-empty. An entry lacking any of them is never added to left, so it
     * disappears from the store whenever a run's last reply is "100". Example: the queue [C, A]
     * where C fails and A succeeds leaves left as [C], returns A's "100" reply, and the store
     * becomes [C]. If C were last instead, the reply would not be "100" and the store would stay
     * unchanged.
     */
    private class QRTask extends AsyncTask<String, Void, String> {
        /**
         * Collects the entries of this run that have not yet been confirmed. onPostExecute writes
         * it back as the new queue.
         */
        private final JSONArray left = new JSONArray();

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            // Without network the method returns null, so onPostExecute does nothing and the queue
            // is kept.
            if (HalloUtil.isNetworkAvailable(getActivity(), false)) {
                String qrcodeList = HalloSP.getExchangeQrcodeList(getActivity());
                JSONArray array = new JSONArray();
                try {
                    // If the stored string does not parse, array stays empty, the loop is skipped
                    // and null is returned.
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
                                // The entry is appended to left before the request is sent. Any
                                // failure between here and the removal below therefore leaves the
                                // entry queued.
                                result = HalloUtil.getPostFromGateway(HalloAPI.QR_EXCHANGE, jObject.toString());
                                // If the reply is not valid JSON, the JSONObject constructor
                                // throws. The catch blocks below then move on to the next entry,
                                // and this entry stays in left.
                                if (result != null && new JSONObject(result).optString("Syscode").equals("100")) {
                                    // Removes the last element, which is the entry appended just
                                    // above, because the gateway confirmed it.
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
            // Either null or the reply to the last entry sent. Replies to earlier entries are
            // overwritten.
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A reply without Syscode makes getString throw JSONException, which is caught below.
            if (result != null) {
                try {
                    JSONObject jObject = new JSONObject(result);
                    String syscode = jObject.getString("Syscode");
                    // On "100" the stored list keeps only the entries that did not succeed.
                    if (syscode.equals("100")) {
                        ToastUtil.showToast(getActivity(), getString(R.string.toast_exchange_qrcode_card));
                        HalloSP.setExchangeQrcodeList(getActivity(), left.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Cancels any running CardTask so that only the newest request reaches onPostExecute. The flag
     * only controls whether the overlay appears when the task starts.
     */
    private void refreshCardList(boolean is_progess) {
        if (mCardTask != null) {
            mCardTask.cancel(true);
        }
        mCardTask = new CardTask(is_progess);
        mCardTask.execute();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(1);
        // A new empty list is made on each attach. onViewCreated hands it to the adapter
        // afterwards.
        mMycardLists = new ArrayList<MycardListObj>();
    }

    /**
     * Does nothing unless HalloSP.isAllMyCards is true. Otherwise it parses the stored reply and
     * refills mMycardLists from its "data" array. Every entry must contain all eleven keys read
     * below, because getString throws on a missing key. That JSONException skips the rest of this
     * method, including notifyDataSetChanged and the panel switch. A "200" Syscode logs out
     * through MainActivity, and any other code shows Sysmsg as a toast.
     */
    private void showCardList() {
        boolean allMyCards = HalloSP.isAllMyCards(getActivity());
        try {
            if (allMyCards) {
                JSONObject jObject = new JSONObject(HalloSP.getAllMyCardsList(getActivity()));
                if (jObject.getString("Syscode").equals("100")) {
                    mMycardLists.clear();
                    JSONArray jArrData = jObject.getJSONArray("data");
                    for (int i = 0; i < jArrData.length(); i++) {
                        JSONObject jObjData = jArrData.getJSONObject(i);
                        mMycardLists.add(new MycardListObj(
                                jObjData.getString("cid"),
                                jObjData.getString("code"),
                                jObjData.getString("comp_name"),
                                jObjData.getString("dept_name"),
                                jObjData.getString("job_title"),
                                jObjData.getString("modifytime"),
                                jObjData.getString("name_ch"),
                                jObjData.getString("name_en"),
                                jObjData.getString("type"),
                                jObjData.getString("cardshead"),
                                jObjData.getString("cardsimg_back")));
                    }

                    mCardAdapter.notifyDataSetChanged();
                    // Makes onPrepareOptionsMenu run again so the add item reflects the new card
                    // count.
                    getActivity().invalidateOptionsMenu();
                    // An empty list shows the create panel. setIdentificationView, called next,
                    // can still switch back to the list panel when the identification count is not
                    // "0".
                    if (mMycardLists != null && mMycardLists.size() > 0) {
                        ll_create_card.setVisibility(View.GONE);
                        ll_card_list.setVisibility(View.VISIBLE);
                    }else{
                        ll_create_card.setVisibility(View.VISIBLE);
                        ll_card_list.setVisibility(View.GONE);
                    }
                    setIdentificationView();
                } else if (jObject.getString("Syscode").equals("200")) {
                    ((MainActivity) getActivity()).logout();
                    ToastUtil.showToast(getActivity(), jObject.getString("Sysmsg"));
                } else {
                    ToastUtil.showToast(getActivity(), jObject.getString("Sysmsg"));
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mCardTask!=null){
            mCardTask.cancel(true);
        }

        if(mCompanyTask!=null){
            mCompanyTask.cancel(true);
        }
        HalloUtil.cancelTask(mIdentificationMyCardTask);
    }

    /**
     * position indexes mMycardLists directly, which is the same list the adapter displays. The
     * detail screen is started with the DETAIL code so that a RESULT_OK reply reloads the list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivityForResult(
                new Intent(getActivity(), CardDetailActivity.class)
                        .putExtra("cid",mMycardLists.get(position).cid)
                        .putExtra("mycard",true)
                ,DETAIL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for DETAIL or ADD triggers a reload, and that reload shows the overlay. A
        // cancelled result or any other request code changes nothing.
        if(resultCode == Activity.RESULT_OK ){
            switch (requestCode){
                case DETAIL:
                case ADD:
                    initialSetting();
                    refreshCardList(true);
                    break;
            }
        }
    }

    private void initialSetting() {
        isNoMore=false;
        totalNumberNow=0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Keeps a reference to the add item so onPrepareOptionsMenu can show or hide it.
        inflater.inflate(R.menu.onself, menu);
        super.onCreateOptionsMenu(menu, inflater);
        mMenuAdd = menu.findItem(R.id.action_add);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The count is stored as a string and parsed here. The add item is shown when own cards
        // plus identifications is not zero. For example, 0 cards and "2" make it visible, while 0
        // and "0" hide it.
        int identificationMyCardsCount = Integer.parseInt(HalloSP.getIdentificationMyCardsCount(getActivity()));
        if(mMycardLists!=null && (mMycardLists.size()+identificationMyCardsCount)!=0){
            mMenuAdd.setVisible(true);
        }else{
            mMenuAdd.setVisible(false);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                // With no network, no dialog is opened.
                if(HalloUtil.isNetworkAvailable(getActivity()))
                showAddSelect();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A count of exactly "0" hides the identification row. Any other value forces the list panel
     * to show, even when mMycardLists is empty, and sets a label such as "<identification>(3)".
     */
    private void setIdentificationView() {
        if(HalloSP.getIdentificationMyCardsCount(getActivity()).equals("0")){
            rl_identification.setVisibility(View.GONE);
        }else{
            ll_create_card.setVisibility(View.GONE);
            ll_card_list.setVisibility(View.VISIBLE);
            rl_identification.setVisibility(View.VISIBLE);
            tv_identification.setText(getString(R.string.identification)+ "("+HalloSP.getIdentificationMyCardsCount(getActivity())+")");
        }
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Asks the gateway for the identification list starting at offset 0 with a limit of 100. On
     * "100" it stores the "data" array in HalloSP and refreshes the row. Other codes are ignored
     * without a toast.
     */
    private class IdentificationMyCardTask extends AsyncTask<Void, Void, Void> {
        String buffer;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The overlay is shown whatever the state, unlike CardTask. When both tasks overlap,
            // whichever finishes first hides it.
            if(rl_progressBar!=null)rl_progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("lang", HalloSP.getLang(getActivity()));
                jObject.put("token", HalloSP.getToken(getActivity()));
                jObject.put("offset", 0);
                jObject.put("limit", 100);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            buffer = HalloUtil.getPostFromGateway(HalloAPI.PROCESS_MYLIST, jObject.toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(rl_progressBar!=null)rl_progressBar.setVisibility(View.GONE);
            if (buffer != null) {
                try {
                    JSONObject jObject = new JSONObject(buffer);
                    String syscode = jObject.getString("Syscode");

                    if (syscode.equals("100")) {
                        HalloSP.setIdentificationMyCards(getActivity(), jObject.getJSONArray("data").toString());
                        setIdentificationView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }
    }

    /**
     * Item index follows the array order: 0 is manual input, 1 is camera and 2 is business card.
     * Only the first two check isBelowMaxNumber.
     */
    private void showAddSelect(){
        String strArrayShare[] = {
                getString(R.string.input_card),
                getString(R.string.index_explain_camera),
                getString(R.string.input_business_card)

        };
        new AlertDialog.Builder(getActivity())
                .setItems(
                        strArrayShare,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case 0:
                                        //input mycard
                                        if(isBelowMaxNumber()){
                                            doInputCard();
                                        }
                                        break;
                                    case 1:
                                        //mycard camera
                                        if(isBelowMaxNumber()){
                                            doTakeCard();
                                        }
                                        break;
                                    case 2:
                                        //input company
                                        doInputBusinessCard();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }).show();

    }

    /**
     * Returns true only while the stored count of own cards, excluding company cards, is below the
     * stored maximum. For example, a count of 3 with a maximum of 3 returns false and shows one of
     * two limit toasts, chosen by isOfficialMember.
     */
    private boolean isBelowMaxNumber() {
        int myCardsCount = HalloSP.getAllMyCardsExceptCompanyCount(getActivity());
        int maxCount = HalloSP.getMyCardMax(getActivity());
        boolean isAdd = true;
        if(myCardsCount<maxCount){
            isAdd = true;
        }else{
            if(HalloSP.isOfficialMember(getActivity())){
                ToastUtil.showToast(getActivity(), getString(R.string.maximum_mycard));
            }else {
                ToastUtil.showToast(getActivity(),getString(R.string.free_create_limit));
            }
            isAdd = false;
        }

        return isAdd;
    }

    /**
     * Uses the ADD request code, so a RESULT_OK reply from AddCardActivity resets the paging
     * fields and reloads the list.
     */
    private void doInputCard() {
        TrackerHelper.trackClickEvent(getString(R.string.ga_my_cards),getString(R.string.ga_create_personal_card_manually));
        startActivityForResult(
                new Intent(getActivity(), AddCardActivity.class)
                        .putExtra("mycard", true),ADD);
    }

    /**
     * Uses startActivity, not startActivityForResult, so no result comes back. The list only
     * updates on the next onStart or onResume.
     */
    private void doTakeCard() {
        TrackerHelper.trackClickEvent(getString(R.string.ga_my_cards),getString(R.string.ga_create_personal_card_by_camra));
        startActivity(new Intent(getActivity(), CameraActivity.class)
                .putExtra("is_mycard", true));
    }

    /**
     * Opens a dialog with a single text field. OK sends the typed text, even if empty, to
     * CompanyTask after cancelling any earlier CompanyTask. Cancel does nothing beyond closing the
     * dialog.
     */
    private void doInputBusinessCard() {
        TrackerHelper.trackClickEvent(getString(R.string.ga_my_cards),getString(R.string.ga_add_business_card));
        AlertDialog.Builder editDialog = new AlertDialog.Builder(
                getActivity());
        editDialog.setTitle(getString(R.string.input_business_card));
        final EditText editText = new EditText(getActivity());


        editDialog.setView(editText);

        editDialog.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {
                        if (mCompanyTask != null) {
                            mCompanyTask.cancel(true);
                        }
                        mCompanyTask = new CompanyTask();
                        mCompanyTask.execute(editText.getText().toString());
                    }

                });

        editDialog.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {

                    }
                });
        editDialog.show();

    }

    /**
     * Caches a row's child views in its tag so that recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        private ImageView iv_card;

        private ImageView iv_photo;

        private ImageView iv_photo_mask;

        private RelativeLayout rl_pic;

        public TextView tv_name;

        public TextView tv_title;

        public TextView tv_company;

        private ImageView iv_type;

        public TextView tv_type;
    }

    /**
     * These on-screen shortcuts call the add actions directly, without the isBelowMaxNumber check that
     * the menu dialog applies.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.rl_identification:
                    startActivity(new Intent(getActivity(), IdentificationActivity.class)
                            .putExtra("is_mycard",true));
                    break;
                case R.id.ll_take_card:
                    doTakeCard();
                    break;
                case R.id.ll_input_card:
                    doInputCard();
                    break;
                case R.id.ll_input_business_card:
                    doInputBusinessCard();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Passes 0 as the resource ids because getView is overridden and inflates item_card_list
     * itself. The ArrayAdapter never inflates those ids.
     */
    private class CardAdapter extends ArrayAdapter<MycardListObj> {
        LayoutInflater inflater;
        AQuery aq;

        public CardAdapter(Context context, int resource, int textViewResourceId, List<MycardListObj> objects) {
            super(context, resource, textViewResourceId, objects);
            inflater = LayoutInflater.from(context);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means a new row, which is inflated and given a holder. Otherwise
            // the recycled row's holder is reused.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_card_list, null);
                holder = new ViewHolder();
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.tv_company = (TextView) convertView.findViewById(R.id.tv_company);
                holder.rl_pic = (RelativeLayout) convertView.findViewById(R.id.rl_pic);
                holder.iv_card = (ImageView) convertView.findViewById(R.id.iv_card);
                holder.iv_photo = (ImageView) convertView.findViewById(R.id.iv_photo);
                holder.iv_photo_mask = (ImageView) convertView.findViewById(R.id.iv_photo_mask);
                holder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
                holder.iv_type = (ImageView) convertView.findViewById(R.id.iv_type);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final MycardListObj mObj = getItem(position);
            aq = new AQuery(getActivity());
            holder.tv_name.setText(mObj.name_ch);
            holder.tv_title.setText(mObj.job_title);
            holder.tv_company.setText(mObj.comp_name);
            // AQuery's image(url, memCache, fileCache) is called with memCache false and fileCache
            // true. The image URL is built from cid, code and modifytime.
            aq.id(holder.iv_card).image(HalloImgHelper.getCardFront(mObj.cid, mObj.code, mObj.modifytime), false, true);
            // Both branches set every photo view because rows are recycled. A row that showed a
            // photo must be reset for a card with no photo.
            if (mObj.cardshead.equals("1")){
                holder.rl_pic.setVisibility(View.VISIBLE);
                holder.iv_photo_mask.setVisibility(View.VISIBLE);
                holder.iv_photo.setVisibility(View.VISIBLE);
                aq.id(holder.iv_photo).image(HalloImgHelper.getMugShotSmall(mObj.cid, mObj.code, mObj.modifytime), false, true);
            } else {
                holder.rl_pic.setVisibility(View.GONE);
                holder.iv_photo_mask.setVisibility(View.INVISIBLE);
                holder.iv_photo.setVisibility(View.INVISIBLE);
            }
            // Type "1" and "2" choose an icon, and any other value hides it. For the same
            // recycling reason, every branch sets visibility.
            if (mObj.type.equals("1")){
                aq.id(holder.iv_type).image(R.drawable.icon_build);
                holder.iv_type.setVisibility(View.VISIBLE);
            }else if (mObj.type.equals("2")){
                aq.id(holder.iv_type).image(R.drawable.icon_logo);
                holder.iv_type.setVisibility(View.VISIBLE);
            } else {
                holder.iv_type.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Posts the text from the dialog as "serial". On "100" it reloads the card list with the
     * overlay; otherwise it shows Sysmsg.
     */
    private class CompanyTask extends AsyncTask<String, Void, String>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(rl_progressBar!=null)rl_progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("lang", HalloSP.getLang(getActivity()));
                jObject.put("token", HalloSP.getToken(getActivity()));
                jObject.put("serial", params[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return HalloUtil.getPostFromGateway(HalloAPI.COMPANY_CARD, jObject.toString());
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(rl_progressBar!=null)rl_progressBar.setVisibility(View.GONE);
            if (result != null) {
                try {
                    JSONObject jObject = new JSONObject(result);
                    if (jObject.getString("Syscode").equals("100")) {
                        refreshCardList(true);
                    } else {
                        ToastUtil.showToast(getActivity(), jObject.getString("Sysmsg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class CardTask extends AsyncTask<Void, Void, Void>{
        boolean isProgress = true;
        String buffer;
        /**
         * The flag decides only whether onPreExecute shows the overlay. onPostExecute hides the
         * overlay in every case.
         */
        private CardTask(boolean is){
            isProgress = is;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(rl_progressBar!=null && isProgress)rl_progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("lang", HalloSP.getLang(getActivity()));
                jObject.put("token", HalloSP.getToken(getActivity()));
                // Sent as an empty cid, together with lang and token, for the MYCARD_ITEM request.
                jObject.put("cid", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            buffer = HalloUtil.getPostFromGateway(HalloAPI.MYCARD_ITEM, jObject.toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(rl_progressBar!=null)rl_progressBar.setVisibility(View.GONE);
            if (buffer != null) {
                JSONObject jObject = null;
                try {
                    jObject = new JSONObject(buffer);

                    if (jObject.getString("Syscode").equals("100")) {
                        // The whole raw reply is stored, not just its "data" array. showCardList
                        // reads it back through getAllMyCardsList and can redraw later from this
                        // copy without a request.
                        HalloSP.setAllMyCardsList(getActivity(),buffer);
                        showCardList();
                    }else if (jObject.getString("Syscode").equals("200")) {
                        ((MainActivity) getActivity()).logout();
                        ToastUtil.showToast(getActivity(),jObject.getString("Sysmsg"));

                    } else {
                        ToastUtil.showToast(getActivity(),jObject.getString("Sysmsg"));

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
