/*
 * Follows a card-pack purchase on the buy screen against the gateway. The screen shows cards used
 * over the limit and must hold the purchase key the gateway issued. Clicking a pack through the
 * billing helper changes nothing, a completed purchase handed to the listener raises the limit,
 * and a forged order is answered with Syscode 300.
 */
package com.zenmeza.hallo.buy;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.zenmeza.hallo.GatewayTestBase;
import com.zenmeza.hallo.R;
import com.zenmeza.hallo.iabutil.IabResult;
import com.zenmeza.hallo.iabutil.Purchase;
import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class BuyActivityTest extends GatewayTestBase {

    @Test
    public void packsBuyNothingUnpaidAndACompletedPurchaseRaisesTheLimit() throws Exception {
        String me = member("tia@example.com", "pw");
        HalloSP.setToken(app(), me);
        BuyActivity a = Robolectric.buildActivity(BuyActivity.class).setup().get();
        TextView count = a.findViewById(R.id.tv_use_card_number);
        // 0/100 means no cards used out of a new member's limit of 100.
        idleUntil(() -> "0/100".equals(count.getText().toString()));
        // the screen must hold the key the gateway issued before a purchase can be ordered
        java.lang.reflect.Field uKey = BuyActivity.class.getDeclaredField("uKey");
        uKey.setAccessible(true);
        // Read by reflection because uKey is private; the wait ends once it equals the key the
        // gateway holds for the first account.
        idleUntil(() -> {
            try {
                return uKey.get(a) != null && uKey.get(a).equals(gateway.accounts.get(0).uKey);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // The billing helper answers unpaid, so the 50-card pack leaves the gateway's limit at
        // 100.
        a.findViewById(R.id.tv_buy50).performClick();
        idleUntil(() -> true);
        assertEquals(100, gateway.accounts.get(0).maxcount);

        // only a test completes a purchase: the billing stand-in answers unpaid
        a.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "paid in a test"),
                new Purchase(PurchaseUtil.SKU_PREMIUM200, "DEVELOPER_PAYLOAD_PLACEHOLDER"));
        // A finished purchase of the 200 pack takes the limit from 100 to 300.
        idleUntil(() -> "0/300".equals(count.getText().toString()));

        JSONObject forged = new JSONObject().put("token", me).put("valid", "1").put("check", "not-a-check");
        assertEquals("300", call(HalloAPI.USER_ORDER, forged).getString("Syscode"));
    }
}
