package com.zenmeza.hallo.category;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenmeza.hallo.BackActivity;
import com.zenmeza.hallo.R;
import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloAPI;
import com.zenmeza.hallo.util.HalloUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The categories of the collected cards with their counts: "all", "no category" (caid "0") and
 * each stored category. A row opens CategoryMoveActivity with that row's cards.
 */
public class CategoryActivity extends BackActivity implements AdapterView.OnItemClickListener {

    private static final int MOVE = 1;

    private final List<String> listCaid = new ArrayList<String>();
    private final List<String> listName = new ArrayList<String>();
    private final List<JSONArray> listCards = new ArrayList<JSONArray>();
    private ArrayAdapter<String> mAdapter;
    private CardDetailTask mCardDetailTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView lv = (ListView) findViewById(R.id.lv_category);
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(this);
        showRows();
    }

    /** Rebuilds the rows from the stored categories and card list. */
    private void showRows() {
        listCaid.clear();
        listName.clear();
        listCards.clear();
        addRow(null, getString(R.string.all));
        addRow("0", getString(R.string.no_category));
        try {
            JSONArray categories = new JSONArray(HalloSP.getCategory(this));
            for (int i = 0; i < categories.length(); i++) {
                addRow(categories.getJSONObject(i).getString("caid"), categories.getJSONObject(i).getString("category_name"));
            }
            if (HalloSP.isAllCard(this)) {
                JSONArray cards = new JSONObject(HalloSP.getAllCardsList(this)).getJSONArray("data");
                for (int i = 0; i < cards.length(); i++) {
                    JSONObject card = cards.getJSONObject(i);
                    listCards.get(0).put(card);
                    int row = listCaid.indexOf(card.optString("caid"));
                    if (row > 0) {
                        listCards.get(row).put(card);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAdapter.clear();
        for (int i = 0; i < listName.size(); i++) {
            mAdapter.add(listName.get(i) + " (" + listCards.get(i).length() + ")");
        }
    }

    private void addRow(String caid, String name) {
        listCaid.add(caid);
        listName.add(name);
        listCards.add(new JSONArray());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, CategoryMoveActivity.class);
        intent.putExtra("caid", listCaid.get(position) == null ? "" : listCaid.get(position));
        intent.putExtra("caname", listName.get(position));
        intent.putExtra("card_data", listCards.get(position).toString());
        startActivityForResult(intent, MOVE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MOVE && resultCode == RESULT_OK) {
            HalloUtil.cancelTask(mCardDetailTask);
            mCardDetailTask = new CardDetailTask();
            mCardDetailTask.execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HalloUtil.cancelTask(mCardDetailTask);
    }

    /** Reloads the collected cards (CARD_DETAIL, cid "") and then the rows. */
    private class CardDetailTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            HalloUtil.progressVisible(findViewById(R.id.rl_progressBar));
        }

        @Override
        protected String doInBackground(Void... params) {
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("lang", HalloSP.getLang(CategoryActivity.this));
                jObject.put("token", HalloSP.getToken(CategoryActivity.this));
                jObject.put("cid", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return HalloUtil.getPostFromGateway(HalloAPI.CARD_DETAIL, jObject.toString());
        }

        @Override
        protected void onPostExecute(String result) {
            HalloUtil.progressGone(findViewById(R.id.rl_progressBar));
            try {
                if (result != null && new JSONObject(result).getString("Syscode").equals("100")) {
                    HalloSP.setAllCardsList(CategoryActivity.this, result);
                    showRows();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
