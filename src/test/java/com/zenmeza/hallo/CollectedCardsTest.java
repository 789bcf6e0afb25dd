/*
 * Robolectric tests of the collected-card screens: the card list with its search, distance order
 * and refresh, the help overlay and identification banner, the card limit, and adding a card by
 * hand. signInAMember signs in one member before each test. Each test then stores cards on the
 * backend through call or collect, builds the activity, and polls with idleUntil until the view
 * reaches the expected state. HalloSP preferences are set or read directly wherever a screen keeps
 * state between launches.
 */
package com.zenmeza.hallo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.zenmeza.hallo.category.CategoryActivity;
import com.zenmeza.hallo.category.CategoryMoveActivity;
import com.zenmeza.hallo.identification.IdentificationActivity;
import com.zenmeza.hallo.identification.IdentificationDetailActivity;
import com.zenmeza.hallo.listview.XListView;
import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloAPI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

public class CollectedCardsTest extends GatewayTestBase {

    private String me;

    @Before
    public void signInAMember() throws Exception {
        me = member("kim@example.com", "pw");
        signIn(me, "1", "kim@example.com");
        HalloSP.setIsShowIndexExplain(app(), false);
    }

    /**
     * Stores one collected card through CARD_PUT and returns the cid from the reply. The arguments
     * are name/value pairs written over the defaults, an empty cid and caid "0". For example,
     * collect("name_ch", "Lee", "comp_name", "Acme") sets name_ch at i = 0 and comp_name at i = 2.
     * An odd number of arguments makes fields[i + 1] run past the array and throw.
     */
    private String collect(String... fields) throws Exception {
        JSONObject card = new JSONObject().put("cid", "").put("caid", "0");
        for (int i = 0; i < fields.length; i += 2) {
            card.put(fields[i], fields[i + 1]);
        }
        return call(HalloAPI.CARD_PUT, new JSONObject().put("token", me).put("lang", "3")
                .put("data", new JSONArray().put(card))).getString("cid");
    }

    private static ListView cardList(Activity a) {
        return a.findViewById(R.id.lv_card);
    }

    /**
     * Counts card rows only, because the adapter also counts header views. An adapter of 4 with
     * one header gives 3.
     */
    private static int rows(ListView lv) {
        return lv.getAdapter().getCount() - lv.getHeaderViewsCount();
    }

    /**
     * Joins the tv_name text of adapter positions 1 through rows(lv) with single spaces, for
     * example "Near Far Lee". Starting at 1 skips position 0, so with exactly one header the
     * result covers every card row. Each row view is built fresh, with no recycled view.
     */
    private static String names(ListView lv) {
        StringBuilder names = new StringBuilder();
        for (int row = 1; row <= rows(lv); row++) {
            names.append(row > 1 ? " " : "").append(((TextView) lv.getAdapter().getView(row, null, lv).findViewById(R.id.tv_name)).getText());
        }
        return names.toString();
    }

    /**
     * Clicks an item in the latest dialog, then presses its positive button if there is one. This
     * covers both plain item lists and choice lists that need confirming.
     */
    private static void choose(int item) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(item);
        if (d.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        idleUntil(() -> true);
    }

    /**
     * Encodes an all-black 8 × 8 RGB image as JPEG bytes with ImageIO. It is package-visible so
     * ExchangeJobsTest can send it too.
     */
    static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * Drags the list straight down by 600 pixels at x = 10, with down, move and up events 10 ms
     * apart. The test uses this gesture to make the list load again.
     */
    private static void pull(XListView lv) {
        long t = SystemClock.uptimeMillis();
        lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
        lv.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 600, 0));
        lv.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 600, 0));
    }

    @Test
    public void cardListShowsSearchesSortsAndRefreshes() throws Exception {
        // Kim is the member's own card, and each SYNC_LOCATION moves it before the next card is
        // collected. So Lee is collected before any sync, Far after the move to 121.50, 25.05, and
        // Near after the move to 121.51, 25.04.
        String own = ownCard(me, "name_ch", "Kim");
        collect("name_ch", "Lee", "comp_name", "Acme");
        call(HalloAPI.SYNC_LOCATION, new JSONObject().put("token", me).put("cid", own).put("lon", "121.50").put("lat", "25.05"));
        collect("name_ch", "Far", "comp_name", "Zeta");
        call(HalloAPI.SYNC_LOCATION, new JSONObject().put("token", me).put("cid", own).put("lon", "121.51").put("lat", "25.04"));
        collect("name_ch", "Near", "job_title", "Acme buyer");
        // The device reports 121.512, 25.041. That is 0.002 and 0.001 degrees from Near but 0.012
        // and 0.009 from Far, so the distance order puts Near before Far.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(121.512);
        here.setLatitude(25.041);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        XListView lv = (XListView) cardList(a);
        idleUntil(() -> rows(lv) == 3);
        assertEquals("All cards (3)", a.getActionBar().getTitle().toString());

        SearchView search = (SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // a stored card that lacks a field ends the list there, and the list view is told
        String stored = HalloSP.getAllCardsList(app());
        JSONObject broken = new JSONObject(stored);
        broken.getJSONArray("data").getJSONObject(1).remove("name_ch");
        HalloSP.setAllCardsList(app(), broken.toString());
        search.setQuery("acm", false);
        assertEquals(lv.getAdapter().getCount(), lv.getCount());
        HalloSP.setAllCardsList(app(), stored);
        // With the stored list restored, "acme" matches two cards: Lee by company and Near by the
        // job title "Acme buyer". So the match ignores case and looks beyond the name.
        search.setQuery("acme", false);
        assertEquals(2, rows(lv));
        search.setQuery("", false);

        // The GPS action reorders the list by distance at once, with Lee last. The test waits for
        // isAllLbsCard to turn true before searching in this mode.
        shadowOf(a).getOptionsMenu().performIdentifierAction(R.id.action_gps, 0);
        assertEquals("Near Far Lee", names(lv));
        idleUntil(() -> HalloSP.isAllLbsCard(app()));
        // The letter "a" occurs in all three cards (Acme, Zeta, Acme buyer). Yet only Near and
        // Far, the cards collected after a location sync, are expected. Clearing the query brings
        // Lee back.
        search.setQuery("a", false);
        assertEquals("Near Far", names(lv));
        search.setQuery("", false);
        assertEquals("Near Far Lee", names(lv));

        // A new MainFragment for section 0 loads the list again, so the card stored meanwhile
        // makes 4 rows. The next card shows up only after the pull gesture, making 5.
        collect("name_ch", "New");
        a.getSupportFragmentManager().beginTransaction().replace(R.id.container, MainFragment.newInstance(0)).commitNow();
        XListView fresh = (XListView) cardList(a);
        idleUntil(() -> rows(fresh) == 4);
        collect("name_ch", "Newer");
        pull(fresh);
        idleUntil(() -> rows(fresh) == 5);
    }

    @Test
    public void helpOverlayShowsOnceAndTheProcessingBannerCounts() throws Exception {
        // The uploaded front image, sent with an empty back, is counted in the identification
        // banner as "(1)". The second launch shows that clicking the overlay away is remembered.
        HalloSP.setIsShowIndexExplain(app(), true);
        call(HalloAPI.UPLOAD_CARD, new JSONObject().put("token", me).put("img_front", Base64.getEncoder().encodeToString(jpeg())).put("img_back", ""));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View explain = a.findViewById(R.id.rl_explain);
        assertEquals(View.VISIBLE, explain.getVisibility());
        explain.performClick();
        assertEquals(View.GONE, explain.getVisibility());
        idleUntil(() -> a.findViewById(R.id.rl_identification).getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.identification) + "(1)", ((TextView) a.findViewById(R.id.tv_identification)).getText().toString());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.rl_explain).getVisibility());
    }

    @Test
    public void addRefusedAtTheCardLimit() throws Exception {
        collect("name_ch", "One");
        // User info that holds only maxcount "1" makes the one stored card the limit.
        HalloSP.setUserInfo(app(), new JSONObject().put("maxcount", "1").toString());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> rows(cardList(a)) == 1);
        shadowOf(a).getOptionsMenu().performIdentifierAction(R.id.action_add, 0);
        assertEquals(a.getString(R.string.toast_max_card_count), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPhoneOrMailInRowThreeAloneIsEnough() throws Exception {
        // Runs once for the third phone row and once for the third mail row. Each time, a name
        // plus that one field is enough to save and close the screen, so the member ends with two
        // cards.
        for (int row : new int[]{R.id.et_tel3, R.id.et_mail3}) {
            AddCardActivity a = Robolectric.buildActivity(AddCardActivity.class, new Intent(app(), AddCardActivity.class)
                    .putExtra("mycard", false)).setup().get();
            ((EditText) a.findViewById(R.id.et_name)).setText("Row");
            ((EditText) a.findViewById(row)).setText("row3@example.com");
            shadowOf(a).clickMenuItem(R.id.action_check);
            idleUntil(a::isFinishing);
        }
        assertEquals(2, list(HalloAPI.CARD_DETAIL, me).length());
    }

    @Test
    public void addACardByHandWithRowsCategoryNoteAndPhoto() throws Exception {
        AddCardActivity a = Robolectric.buildActivity(AddCardActivity.class, new Intent(app(), AddCardActivity.class)
                .putExtra("mycard", false)).setup().get();
        ((EditText) a.findViewById(R.id.et_name)).setText("Moe");
        // A name with no phone or mail is refused, and the screen stays open for the rest of the
        // test.
        shadowOf(a).clickMenuItem(R.id.action_check);
        assertEquals(a.getString(R.string.need_tel_mail), ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.iv_tel1).performClick();
        choose(1);
        a.findViewById(R.id.iv_tel2).performClick();
        choose(0);
        ((EditText) a.findViewById(R.id.et_tel3)).setText("0933");
        a.findViewById(R.id.iv_mail1).performClick();
        choose(2);
        ((EditText) a.findViewById(R.id.et_mail2)).setText("moe@example.com");
        // Item 2 of the category dialog picks a category, so the stored caid is no longer the "0"
        // default.
        a.findViewById(R.id.tv_category).performClick();
        choose(2);
        ((EditText) a.findViewById(R.id.et_remark)).setText("met at the fair");
        // Item 1 of the photo dialog starts the camera for a result. Returning a 40 × 30 bitmap in
        // the "data" extra gives the card a head photo, which is stored as cardshead "1".
        a.findViewById(R.id.iv_photo).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));

        shadowOf(a).clickMenuItem(R.id.action_check);
        idleUntil(a::isFinishing);
        JSONObject card = list(HalloAPI.CARD_DETAIL, me).getJSONObject(0);
        assertEquals("0933", card.getString("tel3"));
        assertEquals("1", card.getString("teltype3"));
        assertEquals("moe@example.com", card.getString("email2"));
        assertEquals("3", card.getString("emailtype2"));
        assertEquals("met at the fair", card.getString("note"));
        assertEquals("1", card.getString("cardshead"));
        assertTrue(!card.getString("caid").equals("0"));
    }
}
