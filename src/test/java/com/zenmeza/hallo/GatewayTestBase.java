package com.zenmeza.hallo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloAPI;
import com.zenmeza.hallo.util.HalloUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import gateway.Gateway;

/** Starts a fresh gateway stand-in for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class GatewayTestBase {

    protected Gateway gateway;

    @Before
    public void startGateway() throws Exception {
        gateway = new Gateway();
        gateway.start(0);
        HalloAPI.BASE_URL = "http://127.0.0.1:" + gateway.getPort() + "/";
        // the app always opens on the intro, which starts the tracking helper
        Robolectric.buildActivity(LauncherActivity.class).create();
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    /** Idles the main looper until the condition holds (tasks run on real threads). */
    protected static void idleUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity the given one started, waited for. */
    protected static Intent nextStarted(Activity activity) {
        final Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** A request to the gateway as another device would send it. */
    protected static JSONObject call(String api, JSONObject body) throws Exception {
        return new JSONObject(HalloUtil.getPostFromGateway(api, body.toString()));
    }

    /** A member account made through the gateway; its token. */
    protected static String member(String email, String password) throws Exception {
        String md5 = HalloUtil.stringToMD5(password);
        call(HalloAPI.REGISTER, new JSONObject().put("lang", "3").put("account", email).put("password", md5).put("euid", ""));
        return call(HalloAPI.GET_TOKEN, new JSONObject().put("lang", "3").put("account", email).put("password", md5))
                .getString("token");
    }

    /** A new own card of that account with these fields (name, value, ...); its cid. */
    protected static String ownCard(String token, String... fields) throws Exception {
        JSONObject card = new JSONObject().put("cid", "");
        for (int i = 0; i < fields.length; i += 2) {
            card.put(fields[i], fields[i + 1]);
        }
        return call(HalloAPI.MYCARD_PUT, new JSONObject().put("token", token).put("lang", "3")
                .put("data", new JSONArray().put(card))).getString("cid");
    }

    /** A list endpoint's data for that account. */
    protected static JSONArray list(String api, String token) throws Exception {
        return call(api, new JSONObject().put("lang", "3").put("token", token).put("cid", "")).getJSONArray("data");
    }

    /** Stores a session as the login chain does: token, type, e-mail, user info, categories, own cards. */
    protected static void signIn(String token, String type, String email) throws Exception {
        JSONObject q = new JSONObject().put("lang", "3").put("token", token).put("cid", "");
        HalloSP.setToken(app(), token);
        HalloSP.setType(app(), type);
        HalloSP.setEmail(app(), email);
        HalloSP.setUserInfo(app(), call(HalloAPI.USER_INFO, q).getJSONObject("data").toString());
        HalloSP.setCategory(app(), call(HalloAPI.CATEGORY_LIST, q).getJSONArray("data").toString());
        HalloSP.setAllMyCardsList(app(), HalloUtil.getPostFromGateway(HalloAPI.MYCARD_ITEM, q.toString()));
    }

    protected static android.content.Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
