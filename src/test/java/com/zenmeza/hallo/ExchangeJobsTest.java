/*
 * Robolectric tests of exchanging cards between two members: the own-card list, sharing a card, QR
 * exchange with its queued scans, nearby exchange by location, partner search and the notice list.
 * twoAccountsWithACardEach gives each member one own card and signs in as the first. So me and
 * myCid are the side whose screens run, while other and otherCid stand for the far side. code
 * reads a card's exchange code for building scans and checks, open builds an activity through
 * setup, and bothHoldEachOthersCard checks the end of a finished exchange from both sides.
 */
package com.zenmeza.hallo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.zenmeza.hallo.notice.NoticeFragment;
import com.zenmeza.hallo.qrcode.QREncoderActivity;
import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloAPI;
import com.zenmeza.hallo.util.ShareUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import me.dm7.barcodescanner.zbar.Result;

public class ExchangeJobsTest extends GatewayTestBase {

    /**
     * Tokens from member and cids from ownCard, for the signed-in member and for the second
     * member.
     */
    private String me;
    private String myCid;
    private String other;
    private String otherCid;

    @Before
    public void twoAccountsWithACardEach() throws Exception {
        me = member("pat@example.com", "pw");
        myCid = ownCard(me, "name_ch", "Pat", "comp_name", "Pat & Co", "job_title", "Owner");
        other = member("quinn@example.com", "pw");
        otherCid = ownCard(other, "name_ch", "Quinn", "comp_name", "Quarry Ltd", "job_title", "Engineer");
        signIn(me, "1", "pat@example.com");
        HalloSP.setIsShowIndexExplain(app(), false);
    }

    /**
     * Builds the activity from the intent and takes it through setup, so it is created, started,
     * resumed and visible before the test touches it.
     */
    private static <T extends Activity> T open(Class<T> c, Intent intent) {
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    private static String started(Activity a) {
        return nextStarted(a).getComponent().getClassName();
    }

    /**
     * Scans the member's own cards from MYCARD_ITEM for the cid and returns its code. An unknown
     * cid fails the test with an AssertionError naming it. Tests put this code after a slash, as
     * cid/code, to build what a QR scan or share text carries.
     */
    private String code(String token, String cid) throws Exception {
        JSONArray cards = list(HalloAPI.MYCARD_ITEM, token);
        for (int i = 0; i < cards.length(); i++) {
            if (cards.getJSONObject(i).getString("cid").equals(cid)) {
                return cards.getJSONObject(i).getString("code");
            }
        }
        throw new AssertionError(cid);
    }

    /**
     * Each side's first collected card must be the other's own card. This holds only while neither
     * member has collected anything else.
     */
    private void bothHoldEachOthersCard() throws Exception {
        assertEquals("Quinn", list(HalloAPI.CARD_DETAIL, me).getJSONObject(0).getString("name_ch"));
        assertEquals("Pat", list(HalloAPI.CARD_DETAIL, other).getJSONObject(0).getString("name_ch"));
    }

    /**
     * Opens MainActivity and clicks a sidebar position. The tests use 1 for own cards, 3 for
     * notices and 4 for partner search.
     */
    private static MainActivity mainAt(int section) {
        MainActivity a = open(MainActivity.class, new Intent(app(), MainActivity.class));
        ListView sidebar = a.findViewById(R.id.lv_sidebar);
        shadowOf(sidebar).performItemClick(section);
        idleUntil(() -> true);
        return a;
    }

    @Test
    public void myCardsAddWithinTheLimitAndByCompanySerial() throws Exception {
        MainActivity a = mainAt(1);
        assertEquals(a.getString(R.string.sidebar_oneself), a.getActionBar().getTitle().toString());
        ListView lv = a.findViewById(R.id.lv_maycard);
        idleUntil(() -> lv.getAdapter().getCount() == 1);

        // While under the limit, item 0 of the add dialog starts AddCardActivity for a result.
        shadowOf(a).getOptionsMenu().performIdentifierAction(R.id.action_add, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(AddCardActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // A limit of one own card, already reached, refuses item 0. Once the type is "0", item 1
        // is refused with the free-creation toast instead.
        HalloSP.setUserInfo(a, new JSONObject().put("mycardmax", "1").toString());
        shadowOf(a).getOptionsMenu().performIdentifierAction(R.id.action_add, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(a.getString(R.string.maximum_mycard), ShadowToast.getTextOfLatestToast());
        HalloSP.setType(a, "0");
        shadowOf(a).getOptionsMenu().performIdentifierAction(R.id.action_add, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(a.getString(R.string.free_create_limit), ShadowToast.getTextOfLatestToast());

        // Item 2 asks for a company serial, and the dialog's text field is found by searching its
        // views. An unknown serial gives a toast and no card. CO-1001 adds the company's card even
        // though the own-card limit was reached, which brings the list to 2.
        for (String serial : new String[]{"NO-SUCH", "CO-1001"}) {
            shadowOf(a).getOptionsMenu().performIdentifierAction(R.id.action_add, 0);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
            AlertDialog serialDialog = ShadowAlertDialog.getLatestAlertDialog();
            EditText field = findEditText(serialDialog.getWindow().getDecorView());
            field.setText(serial);
            serialDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            if (serial.startsWith("NO")) {
                idleUntil(() -> "No company card has this serial".equals(ShadowToast.getTextOfLatestToast()));
            }
        }
        idleUntil(() -> lv.getAdapter().getCount() == 2);
        assertEquals("Harbour Trading Ltd.", list(HalloAPI.MYCARD_ITEM, me).getJSONObject(1).getString("comp_name"));

        // a row reused from a card without a photo shows the next card's photo
        ownCard(me, "name_ch", "Pic", "cardshead", java.util.Base64.getEncoder().encodeToString(CollectedCardsTest.jpeg()));
        ListView mine = mainAt(1).findViewById(R.id.lv_maycard);
        idleUntil(() -> mine.getAdapter().getCount() == 3);
        // Passing row 0's view as the convertView for row 2 mimics how ListView recycles rows.
        View plain = mine.getAdapter().getView(0, null, mine);
        assertEquals(View.VISIBLE, mine.getAdapter().getView(2, plain, mine).findViewById(R.id.iv_photo).getVisibility());
    }

    /**
     * Depth-first search of a view tree, in child order, for the first EditText. Returns null when
     * there is none.
     */
    private static EditText findEditText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEditText(g.getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    @Test
    public void shareMyCardByMailSmsLineAndMessenger() throws Exception {
        CardDetailActivity d = open(CardDetailActivity.class, new Intent(app(), CardDetailActivity.class)
                .putExtra("cid", myCid).putExtra("mycard", true));
        assertEquals("Pat", ((TextView) d.findViewById(R.id.tv_name)).getText().toString());
        // Share items 0 and 1 are expected to start mail (SENDTO, with the text in EXTRA_TEXT) and
        // SMS (VIEW, with the text in "sms_body"). Both texts must carry the company name and the
        // cid/code pair. Items 2 and 3 are clicked without checks, and the toast left by the last
        // click, item 3, must be no_fb.
        String[] via = {Intent.ACTION_SENDTO, Intent.ACTION_VIEW};
        for (int i = 0; i < 4; i++) {
            shadowOf(d).clickMenuItem(R.id.action_share);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            if (i < 2) {
                Intent sent = shadowOf(d).getNextStartedActivity();
                assertEquals(via[i], sent.getAction());
                String text = i == 0 ? sent.getStringExtra(Intent.EXTRA_TEXT) : sent.getStringExtra("sms_body");
                assertTrue(text.contains("Pat & Co") && text.contains(myCid + "/" + code(me, myCid)));
            }
        }
        assertEquals(d.getString(R.string.no_fb), ShadowToast.getTextOfLatestToast());
        // Installing a package named ShareUtil.PACKAGE_NAME makes item 2 start an intent aimed at
        // that package.
        PackageInfo line = new PackageInfo();
        line.packageName = ShareUtil.PACKAGE_NAME;
        line.applicationInfo = new android.content.pm.ApplicationInfo();
        line.applicationInfo.packageName = ShareUtil.PACKAGE_NAME;
        shadowOf(d.getPackageManager()).installPackage(line);
        shadowOf(d).clickMenuItem(R.id.action_share);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(ShareUtil.PACKAGE_NAME, shadowOf(d).getNextStartedActivity().getPackage());
    }

    @Test
    public void qrExchangeQueuesTheScanAndSendsItFromTheList() throws Exception {
        ExchangeActivity e = open(ExchangeActivity.class, new Intent(app(), ExchangeActivity.class));
        // The QR tile leads through SelectMyCidActivity, which passes myCid on to the QR screen as
        // "mycid".
        e.findViewById(R.id.ll_qr).performClick();
        Intent select = nextStarted(e);
        SelectMyCidActivity s = open(SelectMyCidActivity.class, select);
        Intent qr = nextStarted(s);
        assertEquals(myCid, qr.getStringExtra("mycid"));
        // A second own card is made and the member is signed in again before the QR screen opens.
        // Scanning either own card must then give qr_own.
        String second = ownCard(me, "name_ch", "Pat", "comp_name", "Side Job");
        signIn(me, "1", "pat@example.com");

        QREncoderActivity q = open(QREncoderActivity.class, qr);
        assertTrue(((ImageView) q.findViewById(R.id.iv_qrcode)).getDrawable() instanceof BitmapDrawable);
        // Scans are fed straight to handleResult. Text without the cid/code form gives qr_invalid.
        Result scan = new Result();
        scan.setContents("hello");
        q.handleResult(scan);
        assertEquals(q.getString(R.string.qr_invalid), ShadowToast.getTextOfLatestToast());
        for (String own : new String[]{myCid, second}) {
            scan.setContents(own + "/" + code(me, own));
            q.handleResult(scan);
            assertEquals(q.getString(R.string.qr_own), ShadowToast.getTextOfLatestToast());
        }
        // Both scans of the other card are stored in the exchange queue, one with a wrong code,
        // giving a length of 2. The animation started after them has type "receive".
        scan.setContents(otherCid + "/stale");
        q.handleResult(scan);
        scan.setContents(otherCid + "/" + code(other, otherCid));
        q.handleResult(scan);
        Intent anim = shadowOf(q).getNextStartedActivity();
        assertEquals("receive", anim.getStringExtra("type"));
        assertEquals(2, new JSONArray(HalloSP.getExchangeQrcodeList(q)).length());

        // Opening MainActivity sends the queue. The valid entry is exchanged and removed with a
        // toast, while the entry with code "stale" stays queued.
        MainActivity main = open(MainActivity.class, new Intent(app(), MainActivity.class));
        idleUntil(() -> main.getString(R.string.toast_exchange_qrcode_card).equals(ShadowToast.getTextOfLatestToast()));
        JSONArray left = new JSONArray(HalloSP.getExchangeQrcodeList(main));
        assertEquals("stale", left.getJSONObject(0).getString("code"));
        assertEquals(1, left.length());
        // the own-cards list sends the queue too
        left.put(new JSONObject().put("cid", otherCid).put("code", code(other, otherCid)).put("mycid", myCid));
        HalloSP.setExchangeQrcodeList(main, left.toString());
        ShadowToast.reset();
        shadowOf((ListView) main.findViewById(R.id.lv_sidebar)).performItemClick(1);
        idleUntil(() -> main.getString(R.string.toast_exchange_qrcode_card).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, new JSONArray(HalloSP.getExchangeQrcodeList(main)).length());
        bothHoldEachOthersCard();
    }

    /**
     * Sets whether the GPS provider is on and what it reports as the last known position. Each
     * test calls this before opening the screen that reads it.
     */
    private static void putDeviceAt(double lon, double lat, boolean gps) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(lon);
        here.setLatitude(lat);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @Test
    public void nearbyExchangeFindsTheOtherAccount() throws Exception {
        putDeviceAt(121.5, 25.0, true);
        // The other card is synced 0.001 degrees off in both directions from the device.
        call(HalloAPI.SYNC_LOCATION, new JSONObject().put("token", other).put("cid", otherCid).put("lon", "121.501").put("lat", "25.001"));
        ExchangeActivity e = open(ExchangeActivity.class, new Intent(app(), ExchangeActivity.class));
        // The nearby tile goes through SelectMyCidActivity to SearchActivity, which starts
        // LocationExchangeActivity with the cards it found.
        e.findViewById(R.id.ll_change).performClick();
        SelectMyCidActivity s = open(SelectMyCidActivity.class, nextStarted(e));
        Intent search = nextStarted(s);
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        SearchActivity sa = open(SearchActivity.class, search);
        Intent found = nextStarted(sa);
        assertEquals(LocationExchangeActivity.class.getName(), found.getComponent().getClassName());

        ActivityController<LocationExchangeActivity> leaving = Robolectric.buildActivity(LocationExchangeActivity.class, found).setup();
        LocationExchangeActivity l = leaving.get();
        ListView lv = l.findViewById(R.id.lv_change);
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Quinn", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        // Exchanging from the row starts the "send" animation, relabels the row as changed, and
        // gives both members each other's card.
        row.findViewById(R.id.tv_change).performClick();
        Intent anim = nextStarted(l);
        assertEquals("send", anim.getStringExtra("type"));
        assertEquals(l.getString(R.string.changed), ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_change)).getText().toString());
        bothHoldEachOthersCard();

        // After the screen is left, the test polls the other member's location sync until the data
        // array in its reply is empty. A call that throws counts as not yet.
        l.finish();
        leaving.pause().stop();
        idleUntil(() -> {
            try {
                return call(HalloAPI.SYNC_LOCATION, new JSONObject().put("token", other).put("cid", otherCid)
                        .put("lon", "121.501").put("lat", "25.001")).getJSONArray("data").length() == 0;
            } catch (Exception ex) {
                return false;
            }
        });
    }

    @Test
    public void nearbySearchAsksAgainOrForGps() throws Exception {
        // GPS off: the settings are offered; switched on there, the first fix reaches the search
        putDeviceAt(121.5, 25.0, false);
        // This intent carries the chosen cid and its code, and it is reused for every search
        // launch below.
        Intent search = new Intent(app(), SearchActivity.class).putExtra("mycid", myCid).putExtra("mycode", code(me, myCid));
        SearchActivity off = open(SearchActivity.class, search);
        assertEquals(off.getString(R.string.dialog_open_gps), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
        Intent settings = shadowOf(off).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // Before the return from settings, the other card moves to 121.601, 25.101 and the device
        // gets a fix at 121.6, 25.1. The search must then go on with that fix even though settings
        // returned RESULT_CANCELED. The found card arrives as a JSON array string in the "data"
        // extra.
        call(HalloAPI.SYNC_LOCATION, new JSONObject().put("token", other).put("cid", otherCid).put("lon", "121.601").put("lat", "25.101"));
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(121.6);
        fix.setLatitude(25.1);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(off).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Intent found = nextStarted(off);
        assertEquals(LocationExchangeActivity.class.getName(), found.getComponent().getClassName());
        assertEquals(otherCid, new JSONArray(found.getStringExtra("data")).getJSONObject(0).getString("cid"));

        // Back at 121.5, 25.0 with GPS on, the other card is now about 0.1 degrees away. The
        // search is expected to end in the search_nocard dialog.
        putDeviceAt(121.5, 25.0, true);
        open(SearchActivity.class, search);
        // True while the latest dialog is showing with the search_nocard message. It is the wait
        // condition for both launches.
        java.util.function.BooleanSupplier askedAgain = () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && app().getString(R.string.search_nocard).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        idleUntil(askedAgain);
        // a search request that gets no reply asks again too
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        HalloAPI.BASE_URL += "down/";
        open(SearchActivity.class, search);
        idleUntil(askedAgain);
    }

    @Test
    public void partnerSearchSendsARequestOnce() throws Exception {
        String hidden = member("rex@example.com", "pw");
        ownCard(hidden, "name_ch", "Rex", "comp_name", "Quarry Hidden");
        // Rex's card also matches "quarry", but Rex turns SelfPublic off. So the one expected
        // result is Quinn's card.
        call(HalloAPI.USER_SETUP, new JSONObject().put("token", hidden).put("SelfPublic", "0"));
        MainActivity a = mainAt(4);
        assertEquals(a.getString(R.string.sidebar_together), a.getActionBar().getTitle().toString());
        SearchView search = (SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // the platform SearchView submits no empty text, so the listener is asked directly
        ((TogetherFragment) a.getSupportFragmentManager().findFragmentById(R.id.container)).onQueryTextSubmit("");
        assertEquals(a.getString(R.string.search_word), ShadowToast.getTextOfLatestToast());
        search.setQuery("quarry", true);
        ListView lv = a.findViewById(R.id.lv_together);
        idleUntil(() -> lv.getAdapter().getCount() == 1);
        assertEquals(String.format(a.getString(R.string.search_count), 1), ((TextView) a.findViewById(R.id.tv_count)).getText().toString());

        // The same row is asked twice, each time choosing an own card through SelectMyCidActivity
        // and handing its result back. The row reads "changing" after each round, yet the other
        // member's SHARE_LIST must hold only one request.
        for (int round = 0; round < 2; round++) {
            lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_change).performClick();
            Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
            SelectMyCidActivity s = open(SelectMyCidActivity.class, pick);
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(s).getResultIntent());
            idleUntil(() -> a.getString(R.string.changing).equals(((TextView) lv.getAdapter().getView(0, null, lv)
                    .findViewById(R.id.tv_change)).getText().toString()));
        }
        assertEquals(1, call(HalloAPI.SHARE_LIST, new JSONObject().put("token", other)).getJSONArray("data").length());
    }

    @Test
    public void noticesListNewsAndRequests() throws Exception {
        // The other member sends a request for Pat's card using that card's code, and it shows up
        // under the share tab.
        call(HalloAPI.CORP_SENT, new JSONObject().put("token", other).put("cid_self", otherCid)
                .put("cid_target", myCid).put("code", code(me, myCid)));
        MainActivity a = mainAt(3);
        ListView lv = a.findViewById(R.id.lv_notice);
        // The first tab lists two notices, and item 0 unfolds its text in place. On the news tab,
        // item 1 starts an ACTION_VIEW intent.
        idleUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
        shadowOf(lv).performItemClick(0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_notice_content).getVisibility());
        a.findViewById(R.id.tv_news).performClick();
        shadowOf(lv).performItemClick(1);
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());

        a.findViewById(R.id.tv_share).performClick();
        idleUntil(() -> lv.getAdapter().getCount() == 1);
        shadowOf(lv).performItemClick(0);
        // The request opens the sender's card detail for a result. Exchanging there finishes that
        // screen, and handing RESULT_OK back empties the request list.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        CardDetailActivity d = open(CardDetailActivity.class, request);
        idleUntil(() -> "Quinn".equals(((TextView) d.findViewById(R.id.tv_name)).getText().toString()));
        d.findViewById(R.id.tv_exchange).performClick();
        idleUntil(d::isFinishing);
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, null);
        idleUntil(() -> lv.getAdapter().getCount() == 0);
        bothHoldEachOthersCard();

        // After the exchange the news tab holds three entries. Item 2 opens the newly collected
        // card with is_news set.
        a.findViewById(R.id.tv_news).performClick();
        idleUntil(() -> lv.getAdapter().getCount() == 3);
        shadowOf(lv).performItemClick(2);
        Intent card = shadowOf(a).getNextStartedActivityForResult().intent;
        assertTrue(card.getBooleanExtra("is_news", false));
        assertEquals(list(HalloAPI.CARD_DETAIL, me).getJSONObject(0).getString("cid"), card.getStringExtra("cid"));
    }
}
