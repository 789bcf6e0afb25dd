package com.zenmeza.hallo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.zenmeza.hallo.util.HalloAPI;
import com.zenmeza.hallo.util.HalloUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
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

    protected static android.content.Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
