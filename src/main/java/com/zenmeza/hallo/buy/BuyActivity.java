/*
 * Runs the screen where the user buys card packs through Google Play In-app Billing, with the
 * app's gateway recording each order. onCreate sets up an IabHelper, and when setup finishes it
 * queries owned items and fetches a per-user uKey from the gateway. A tap on a pack button
 * launches the purchase flow. A successful purchase posts an order whose check value hashes uKey
 * with that pack's key, and an accepted order triggers an inventory query that consumes the item
 * and reopens the screen. The helper and the three tasks are fields shared by these callbacks, and
 * onDestroy disposes or cancels them.
 */
package com.zenmeza.hallo.buy;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zenmeza.hallo.BackActivity;
import com.zenmeza.hallo.R;
import com.zenmeza.hallo.ga.TrackerHelper;
import com.zenmeza.hallo.iabutil.IabHelper;
import com.zenmeza.hallo.iabutil.IabResult;
import com.zenmeza.hallo.iabutil.Inventory;
import com.zenmeza.hallo.iabutil.Purchase;
import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloAPI;
import com.zenmeza.hallo.util.HalloUtil;
import com.zenmeza.hallo.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyActivity extends BackActivity implements View.OnClickListener {

    private final String TAG = BuyActivity.class.getSimpleName();
    private TextView tv_use_card_number;
    private InfoTask mInfoTask;
    private IabHelper mIabHelper;
    private UserOrderTask mUserOrderTask;
    private UKeyTask mKeyTask;
    /**
     * UKeyTask sets this only when the gateway answers Syscode 100, so it stays null until then;
     * an order posted earlier concatenates the text "null" with the pack key.
     */
    private String uKey;
    /**
     * Holds the SKU of the last successful purchase so the inventory listener can find the item to
     * consume; it is cleared to an empty string once consumption starts.
     */
    private String BUY_SKU_NOW;
    /**
     * Becomes true after a successful purchase and is never reset on this instance; the reopened
     * screen is a new instance, so it starts false again.
     */
    private boolean isConsume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_buy);
        tv_use_card_number = (TextView) findViewById(R.id.tv_use_card_number);
        findViewById(R.id.tv_buy50).setOnClickListener(this);
        findViewById(R.id.tv_buy100).setOnClickListener(this);
        findViewById(R.id.tv_buy200).setOnClickListener(this);
        findViewById(R.id.tv_buy300).setOnClickListener(this);
        findViewById(R.id.tv_buy400).setOnClickListener(this);
        findViewById(R.id.tv_buy500).setOnClickListener(this);
        // Throws before any billing setup if the second key half in PurchaseUtil lacks this
        // fragment, so the activity cannot start with a different constant there.
        if (!PurchaseUtil.base64EncodedPublicKeySecond.contains("i775edPoUjeagTxYvBrpqrehvfLcGJuMrD")) {
            throw new RuntimeException("This is not my key");
        }
        mIabHelper = new IabHelper(this,
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoQi775edPoUjeagTxYvBrpqrehvfLcGJuMrDM5KZ4/tw6e+8/shjlnnDutpu0r0rAw2GDdp0rVMtLfcUlafQ+QI7v95+/CeN8kHpcoKtGpny58FBc2t/LvL3NNZ1BuaclUcSMFvbn1K6qZ7Ku2K8m3SZxwx7GAXh+GrcUUFII6VcVNpTaaUo4iSbdT2HYhpkAjN4RBLZc+tlDqxSiSg2mwOKyGkwmPqIeLKM8BGzAeBl76GUf76Ughmb8KSdL/n0kv1q0XgH6m3B7cO4VuSSy4+BHY69oCrlFvnRJ2KF2aMLqjA83Hcdg5k0Qdj/+fjJIQ4AKHf8yT05jePfUeqwQwIDAQAB");

        // Setup is asynchronous, and the listener carries on after a failure too, so the inventory
        // query and uKey request still go out after the problem is logged.
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result) {
                HalloUtil.Log(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    HalloUtil.Log(TAG, "Problem setting up In-app Billing: " + result);
                }
                // The helper is null once onDestroy has run, so a setup callback that arrives
                // after destruction does nothing.
                if (mIabHelper != null) {
                    inventorySku();
                    HalloUtil.cancelTask(mKeyTask);
                    mKeyTask = new UKeyTask();
                    mKeyTask.execute();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        TrackerHelper.trackPageView(getString(R.string.ga_home),
                getString(R.string.ga_account_setting), getString(R.string.ga_buycards));
    }

    /**
     * Base64-decodes the message and XORs byte i with key byte i modulo (key length minus one), so
     * the key's last byte is never used; for example, key "abc" cycles through "a" and "b" only.
     * With a one-byte key the modulus is zero, and a non-empty message throws ArithmeticException.
     * Both the key bytes and the result use the platform default charset.
     */
    public static String xorDecrypt(String message, String key) {
        byte[] bmessage = Base64.decode(message, Base64.DEFAULT);
        int message_len = bmessage.length;
        byte[] bkey = key.getBytes();
        int key_len = bkey.length - 1;
        byte[] ret = new byte[message_len];
        for (int i = 0; i < message_len; ++i)
            ret[i] = (byte) (bmessage[i] ^ bkey[i % key_len]);
        return new String(ret);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_buy50:
                TrackerHelper.trackClickEvent(getString(R.string.ga_buycards), getString(R.string.ga_buy50));
                cardPurchase(PurchaseUtil.SKU_PREMIUM50);
                break;
            case R.id.tv_buy100:
                TrackerHelper.trackClickEvent(getString(R.string.ga_buycards), getString(R.string.ga_buy100));
                cardPurchase(PurchaseUtil.SKU_PREMIUM100);
                break;
            case R.id.tv_buy200:
                TrackerHelper.trackClickEvent(getString(R.string.ga_buycards), getString(R.string.ga_buy200));
                cardPurchase(PurchaseUtil.SKU_PREMIUM200);
                break;
            case R.id.tv_buy300:
                TrackerHelper.trackClickEvent(getString(R.string.ga_buycards), getString(R.string.ga_buy300));
                cardPurchase(PurchaseUtil.SKU_PREMIUM300);
                break;
            case R.id.tv_buy400:
                TrackerHelper.trackClickEvent(getString(R.string.ga_buycards), getString(R.string.ga_buy400));
                cardPurchase(PurchaseUtil.SKU_PREMIUM400);
                break;
            case R.id.tv_buy500:
                TrackerHelper.trackClickEvent(getString(R.string.ga_buycards), getString(R.string.ga_buy500));
                cardPurchase(PurchaseUtil.SKU_PREMIUM500);
                break;
        }
    }

    /**
     * Request code 100 ties the returning result to this flow in onActivityResult, and
     * mPurchaseFinishedListener checks this payload string again. Nothing happens once the helper
     * is disposed.
     */
    private void cardPurchase(String sku) {
        if (mIabHelper != null)
            mIabHelper.launchPurchaseFlow(this, sku, 100, mPurchaseFinishedListener, "DEVELOPER_PAYLOAD_PLACEHOLDER");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult handled by IABUtil.1");
        // Pass on the activity result to the helper for handling
        if (mIabHelper != null && !mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.2");
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mIabHelper != null)
            mIabHelper.dispose();
        mIabHelper = null;
        HalloUtil.cancelTask(mUserOrderTask);
        HalloUtil.cancelTask(mKeyTask);
        HalloUtil.cancelTask(mInfoTask);
    }

    /**
     * On success it posts the order only when the payload equals the string sent by cardPurchase,
     * and a purchase carrying any other payload is dropped silently.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                // Handle error
                Log.e(TAG + ":OnIabPurchaseFinList", "Error purchasing: " + result);
                return;
            } else if (purchase.getDeveloperPayload().equals("DEVELOPER_PAYLOAD_PLACEHOLDER")) {
                HalloUtil.cancelTask(mUserOrderTask);
                mUserOrderTask = new UserOrderTask();
                // These fields are set after execute but are still ready in time, because the
                // inventory query that reads them starts from UserOrderTask's onPostExecute, which
                // runs later on the same main thread.
                mUserOrderTask.execute(purchase.getSku());
                isConsume = true;
                BUY_SKU_NOW = purchase.getSku();
            }
        }
    };

    /**
     * The answer arrives in mGotInventoryListener.
     */
    private void inventorySku() {
        if (mIabHelper != null)
            mIabHelper.queryInventoryAsync(mGotInventoryListener);
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Is it a failure?
            if (result.isFailure()) {
                return;
            } else {
                // This only applies after a purchase on this instance. It starts consuming the
                // owned item, which lets the consumable be bought again, and then closes and
                // reopens this screen. The consume result goes to mConsumeFinishedListener.
                if (isConsume) {
                    if (inventory.hasPurchase(BUY_SKU_NOW)) {

                        mIabHelper.consumeAsync(inventory.getPurchase(BUY_SKU_NOW), mConsumeFinishedListener);
                        BUY_SKU_NOW = "";

                        finish();
                        Intent intent = new Intent(BuyActivity.this, BuyActivity.class);
                        startActivity(intent);
                    }
                }
                // The card count is refreshed whether or not a consume was started.
                HalloUtil.cancelTask(mInfoTask);
                mInfoTask = new InfoTask();
                mInfoTask.execute();
            }
        }
    };

    // Logs the SKU once a purchase has been consumed.
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
                Log.w("Consume", purchase.getSku());
            }
        }

    };

    /**
     * Posts lang and token to USER_INFO. On Syscode 100 it saves the returned data object and
     * shows cards used over the maximum; any other code toasts Sysmsg. A null response only hides
     * the progress view, which all three tasks show before starting and hide when done.
     */
    private class InfoTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            HalloUtil.progressVisible(findViewById(R.id.rl_progressBar));
        }

        @Override
        protected String doInBackground(Void... voids) {
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("lang", HalloSP.getLang(BuyActivity.this));
                jObject.put("token", HalloSP.getToken(BuyActivity.this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return HalloUtil.getPostFromGateway(HalloAPI.USER_INFO, jObject.toString());
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            HalloUtil.progressGone(findViewById(R.id.rl_progressBar));
            if (s != null) {
                try {
                    JSONObject jObject = new JSONObject(s);
                    if (jObject.getString("Syscode").equals("100")) {
                        JSONObject jObjData = jObject.getJSONObject("data");

                        HalloSP.setUserInfo(BuyActivity.this, jObjData.toString());
                        // Both numbers are read back from HalloSP after setUserInfo, so the text
                        // reflects the data just saved.
                        tv_use_card_number.setText(HalloSP.getAllCardsCount(BuyActivity.this) + "/" + HalloSP.getMaxUserCount(BuyActivity.this));
                    } else {
                        ToastUtil.showToast(BuyActivity.this, jObject.getString("Sysmsg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Takes the SKU as its only argument. The check field is HalloUtil.encryptSHA256 over uKey
     * followed by that pack's key; for example, uKey "u1" with cards50 hashes "u1" joined to
     * SKU_KEY50.
     */
    private class UserOrderTask extends AsyncTask<String, Void, String> {

        private String pKey;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            HalloUtil.progressVisible(findViewById(R.id.rl_progressBar));
        }

        @Override
        protected String doInBackground(String... strings) {
            JSONObject jObject = new JSONObject();
            try {
                String SKU = strings[0];
                // An unknown SKU yields an empty key, so check then hashes uKey alone.
                pKey = PurchaseUtil.getSkuKey(SKU);
                jObject.put("lang", HalloSP.getLang(BuyActivity.this));
                jObject.put("token", HalloSP.getToken(BuyActivity.this));
                jObject.put("device", "1");
                jObject.put("valid", PurchaseUtil.getIabValid());
                //[(uKey+pkey).sha256]
                jObject.put("check", HalloUtil.encryptSHA256(uKey + pKey));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return HalloUtil.getPostFromGateway(HalloAPI.USER_ORDER, jObject.toString());
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            HalloUtil.progressGone(findViewById(R.id.rl_progressBar));
            if (s != null) {
                try {
                    JSONObject jObject = new JSONObject(s);
                    // Only an accepted order starts the inventory query that consumes the
                    // purchase; a rejected order leaves the item unconsumed and the count
                    // unrefreshed.
                    if (jObject.getString("Syscode").equals("100")) {

                        inventorySku();
                        HalloUtil.cancelTask(mInfoTask);
                        mInfoTask = new InfoTask();
                        mInfoTask.execute();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts lang and token to GET_UKEY and keeps the returned uKey for later order checks; any
     * other Syscode, a JSON error or a null response leaves uKey unchanged.
     */
    private class UKeyTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            HalloUtil.progressVisible(findViewById(R.id.rl_progressBar));
        }

        @Override
        protected String doInBackground(Void... voids) {
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("lang", HalloSP.getLang(BuyActivity.this));
                jObject.put("token", HalloSP.getToken(BuyActivity.this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return HalloUtil.getPostFromGateway(HalloAPI.GET_UKEY, jObject.toString());
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            HalloUtil.progressGone(findViewById(R.id.rl_progressBar));
            if (s != null) {
                try {
                    JSONObject jObj = new JSONObject(s);
                    if (jObj.getString("Syscode").equals("100")) {
                        uKey = jObj.getString("uKey");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
