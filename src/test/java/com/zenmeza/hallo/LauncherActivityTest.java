/*
 * Drives the intro screen against the per-test gateway: the page count, the page dots and which
 * page's video plays, the video chosen by device language, the free-trial sign-up with a failing
 * and then a working attempt, and the "learn" mode. Each test builds its own LauncherActivity and
 * checks the stored login state through HalloSP.
 */
package com.zenmeza.hallo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.VideoView;

import com.zenmeza.hallo.free.NewStartActivity;
import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloAPI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

public class LauncherActivityTest extends GatewayTestBase {

    /**
     * Builds the MAIN/LAUNCHER intent a home-screen tap sends, with the component named explicitly
     * by package and class.
     */
    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.zenmeza.hallo", LauncherActivity.class.getName());
    }

    /**
     * Gives the resource id the dot's background drawable was created from, read through the
     * Robolectric shadow; circle_blue marks the current page and circle_white the others.
     */
    private static int dot(LauncherActivity a, int id) {
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void introShowsSixPagesAndSwipingPlaysThatPagesVideo() {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class, launcherIntent()).setup().get();
        // A condition that is already true makes idleUntil run the main looper once and return, so
        // posted work runs before the checks.
        idleUntil(() -> true);
        ViewPager pager = a.findViewById(R.id.vp_launch);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(R.drawable.circle_blue, dot(a, R.id.v1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_bottom).getVisibility());

        // Page 3 is the fourth page, so its dot is v4, v1 turns white, and the video expected is
        // hallo04_en.
        pager.setCurrentItem(3);
        idleUntil(() -> true);
        assertEquals(R.drawable.circle_white, dot(a, R.id.v1));
        assertEquals(R.drawable.circle_blue, dot(a, R.id.v4));
        String page3 = "android.resource://com.zenmeza.hallo/" + R.raw.hallo04_en;
        boolean playing = false;
        // The pager holds only some pages as children, and their order need not match page
        // numbers, so every child is checked for a VideoView with page 3's URI in the started
        // state.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ShadowVideoView v = shadowOf((VideoView) pager.getChildAt(i).findViewById(R.id.vv_launch));
            playing |= page3.equals(v.getVideoURIString()) && v.getCurrentVideoState() == ShadowVideoView.START;
        }
        assertTrue(playing);
    }

    @Test
    public void videosFollowTheDeviceLanguage() {
        // The default locale is changed for each build and restored in finally, so later tests see
        // the original one.
        java.util.Locale before = java.util.Locale.getDefault();
        String[] expected = {"android.resource://com.zenmeza.hallo/" + R.raw.hallo01,
                "android.resource://com.zenmeza.hallo/" + R.raw.hallo01_cn};
        // TAIWAN must give the plain hallo01 video and CHINA the _cn one; only the first page's
        // video is compared.
        java.util.Locale[] locales = {java.util.Locale.TAIWAN, java.util.Locale.CHINA};
        try {
            for (int i = 0; i < 2; i++) {
                java.util.Locale.setDefault(locales[i]);
                LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class, launcherIntent()).setup().get();
                ViewPager pager = a.findViewById(R.id.vp_launch);
                VideoView first = pager.getChildAt(0).findViewById(R.id.vv_launch);
                assertEquals(expected[i], shadowOf(first).getVideoURIString());
            }
        } finally {
            java.util.Locale.setDefault(before);
        }
    }

    @Test
    public void freeTrialCreatesAnAccountAndOpensTheFirstRun() {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class, launcherIntent()).setup().get();
        String served = HalloAPI.BASE_URL;
        // With down/ added to the address, the first attempt must fail: the test waits for the
        // progress bar to hide, then checks that no login was stored.
        HalloAPI.BASE_URL = served + "down/";
        a.findViewById(R.id.tv_free).performClick();
        idleUntil(() -> a.findViewById(R.id.rl_progressBar).getVisibility() == View.GONE);
        assertFalse(HalloSP.isLogin(a));
        // With the address restored, the same click opens NewStartActivity, stores the login,
        // makes the gateway's first account type 0 and stores a limit of 50.
        HalloAPI.BASE_URL = served;
        a.findViewById(R.id.tv_free).performClick();
        Intent next = nextStarted(a);
        assertEquals(NewStartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(HalloSP.isLogin(a));
        assertEquals("0", gateway.accounts.get(0).type);
        assertEquals("50", HalloSP.getMaxUserCount(a));

        // a restart goes straight to the main screen
        LauncherActivity again = Robolectric.buildActivity(LauncherActivity.class, launcherIntent()).setup().get();
        // Once logged in, a new LauncherActivity forwards at once to MainActivity and finishes
        // itself instead of showing the intro.
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void learnModeShowsCloseAndNoBottomBar() {
        // The extra action=learn is what sidebar position 8 sends; in that mode the bottom bar is
        // hidden, and the close button finishes the screen without logging in.
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(app(), LauncherActivity.class).putExtra("action", "learn")).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.ll_bottom).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_close).getVisibility());
        a.findViewById(R.id.tv_close).performClick();
        assertTrue(a.isFinishing());
        assertFalse(HalloSP.isLogin(a));
    }
}
