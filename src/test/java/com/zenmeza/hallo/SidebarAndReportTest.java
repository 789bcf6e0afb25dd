/*
 * Runs MainActivity's sidebar, both logout paths and the problem report against the gateway, and
 * checks the analytics hits that the tracker writes to the log. Before each test a member with one
 * own card is registered and stored as signed in, as the login chain would do it. Sidebar rows are
 * clicked by position through the ListView shadow: positions 1, 3 and 4 switch the section shown,
 * 2 and 5 to 8 start other screens, and 9 logs out.
 */
package com.zenmeza.hallo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.zenmeza.hallo.account.AccountSettingActivity;
import com.zenmeza.hallo.buy.BuyActivity;
import com.zenmeza.hallo.sp.HalloSP;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class SidebarAndReportTest extends GatewayTestBase {

    /**
     * The token from member(), kept so the expired-token test can sign the same member in again
     * after a logout.
     */
    private String me;

    @Before
    public void signInAMember() throws Exception {
        me = member("sam@example.com", "pw");
        ownCard(me, "name_ch", "Sam");
        signIn(me, "1", "sam@example.com");
        HalloSP.setIsShowIndexExplain(app(), false);
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Clicks the sidebar row at that position and runs the main looper once, so the chosen section
     * or screen is set up before the checks.
     */
    private static void pick(MainActivity a, int position) {
        shadowOf((ListView) a.findViewById(R.id.lv_sidebar)).performItemClick(position);
        idleUntil(() -> true);
    }

    @Test
    public void sidebarOpensEverySectionAndLogsOut() {
        MainActivity a = main();
        // The screen opens on the all-cards section, and only the title's prefix is matched.
        idleUntil(() -> a.getActionBar().getTitle().toString().startsWith("All cards"));
        // Indexed by sidebar position; only 1, 3 and 4 are filled, because those replace the
        // section and its title, and the checked row must follow the click.
        String[] titles = {null, a.getString(R.string.sidebar_oneself), null, a.getString(R.string.sidebar_notice), a.getString(R.string.sidebar_together)};
        for (int i : new int[]{1, 3, 4}) {
            pick(a, i);
            assertEquals(titles[i], a.getActionBar().getTitle().toString());
            assertEquals(i, ((ListView) a.findViewById(R.id.lv_sidebar)).getCheckedItemPosition());
        }
        // Indexed by position minus 2: 2 gives ExchangeActivity, 5 AccountSettingActivity, 6
        // BuyActivity, 7 ProblemReportActivity and 8 LauncherActivity; the nulls sit at 3 and 4,
        // which this loop skips.
        Class<?>[] screens = {ExchangeActivity.class, null, null, AccountSettingActivity.class, BuyActivity.class, ProblemReportActivity.class, LauncherActivity.class};
        for (int i : new int[]{2, 5, 6, 7, 8}) {
            pick(a, i);
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i - 2].getName(), next.getComponent().getClassName());
            if (i == 8) {
                assertEquals("learn", next.getStringExtra("action"));
            }
        }
        // Position 9 logs out: the launcher starts, this screen finishes, the login flag is
        // cleared and the stored own cards count 0.
        pick(a, 9);
        assertEquals(LauncherActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertTrue(!HalloSP.isLogin(a));
        assertEquals(0, HalloSP.getAllMyCardsCount(a));
    }

    @Test
    public void anExpiredTokenOrAChangedLoginLogsOut() throws Exception {
        MainActivity changed = main();
        // Account settings open for a result, and a RESULT_OK reply counts as a changed login: the
        // main screen finishes and the session is cleared.
        pick(changed, 5);
        Intent settings = shadowOf(changed).getNextStartedActivityForResult().intent;
        shadowOf(changed).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(changed.isFinishing());
        assertTrue(!HalloSP.isLogin(changed));

        // After signing in again, the stored token is replaced with one the gateway never issued,
        // so the first section load must end the session.
        signIn(me, "1", "sam@example.com");
        HalloSP.setToken(app(), "expired");
        MainActivity a = main();
        pick(a, 1);
        // Waits on isFinishing because the rejection comes back from a request running on another
        // thread.
        idleUntil(a::isFinishing);
        assertEquals(LauncherActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(!HalloSP.isLogin(a));
    }

    @Test
    public void problemReportNeedsFourCharacters() {
        ProblemReportActivity a = Robolectric.buildActivity(ProblemReportActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.ed_report)).setText("bad");
        a.findViewById(R.id.ib_submit).performClick();
        assertEquals(a.getString(R.string.problem_report_check), ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.ed_report)).setText("the list is empty");
        a.findViewById(R.id.ib_submit).performClick();
        idleUntil(a::isFinishing);
        assertEquals(a.getString(R.string.problem_report_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("the list is empty", gateway.accounts.get(0).reports.get(0).optString("report"));
        assertTrue(!gateway.accounts.get(0).reports.get(0).optString("model").isEmpty());
    }

    @Test
    public void pageViewsAndEventsReachTheTracker() {
        // Clears the log so hits from the launcher built during setup cannot satisfy the checks.
        ShadowLog.clear();
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ((android.support.v4.view.ViewPager) a.findViewById(R.id.vp_launch)).setCurrentItem(1);
        // Moving to page 1 must log a screen view of /home and a slide event labelled index2; the
        // tracker writes its fields as key=value, with cd holding the screen name.
        idleUntil(() -> tracked("cd=/home") && tracked("ea=slide") && tracked("el=index2"));
    }

    /**
     * True when any line under the tag Tracker contains that text; this is a substring match, so
     * cd=/home would also match a longer screen name that starts with it.
     */
    private static boolean tracked(String field) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            if (item.msg.contains(field)) {
                return true;
            }
        }
        return false;
    }
}
