/*
 * Intro pager of six video pages with a dot indicator. It runs either as the launcher or, when
 * started with action "learn", as a closable tutorial without the bottom buttons. In launcher mode
 * a user who is already logged in is sent straight to MainActivity. The bottom bar leads to login
 * or to a free trial, which runs FreeTask and then InfoTask before opening NewStartActivity. Each
 * page change updates the dots, logs an analytics event and broadcasts the position locally so
 * that only the matching LauncherFragment keeps playing.
 */
package com.zenmeza.hallo;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.androidquery.callback.BitmapAjaxCallback;
import com.facebook.appevents.AppEventsLogger;
import com.zenmeza.hallo.free.NewStartActivity;
import com.zenmeza.hallo.ga.TrackerHelper;
import com.zenmeza.hallo.login.LoginActivity;
import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloAPI;
import com.zenmeza.hallo.util.HalloUtil;
import com.zenmeza.hallo.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LauncherActivity extends FragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private LinearLayout ll_bottom;
    private RelativeLayout rl_progressBar;

    /**
     * Stays true unless the intent carries action "learn"; it decides whether the bottom buttons
     * or the close button are shown and whether the logged-in redirect applies.
     */
    private boolean isLaucher = true;

    /**
     * Must match the six dot views and the six entries in each of LauncherFragment's video arrays,
     * which are indexed by page position.
     */
    private static final int NUM_PAGES = 6;

    private View mV1, mV2, mV3, mV4, mV5, mV6;

    private LocalBroadcastManager lbm;

    private FreeTask mFreeTask;
    private InfoTask mInfoTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_launcher);
        TrackerHelper.start(this);
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("action") && intent.getStringExtra("action").equals("learn")) {
            isLaucher = false;
        }


        findView();
        findViewById(R.id.tv_register_login).setOnClickListener(this);
        findViewById(R.id.tv_free).setOnClickListener(this);
        rl_progressBar = (RelativeLayout) findViewById(R.id.rl_progressBar);
        ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
        if (!isLaucher) {
            ll_bottom.setVisibility(View.GONE);
            findViewById(R.id.tv_close).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_close).setOnClickListener(this);
        } else if (HalloSP.isLogin(this)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
        mPager = (ViewPager) findViewById(R.id.vp_launch);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(this);
    }



    @Override
    public void onStart() {
        super.onStart();
        TrackerHelper.trackPageView(getString(R.string.ga_home));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }


    /**
     * Only empties AQuery's bitmap cache to free memory when the system reports it is low.
     */
    @Override
    public void onLowMemory()
    {
        BitmapAjaxCallback.clearCache();
    }


    private void findView() {
        mV1 = findViewById(R.id.v1);
        mV2 = findViewById(R.id.v2);
        mV3 = findViewById(R.id.v3);
        mV4 = findViewById(R.id.v4);
        mV5 = findViewById(R.id.v5);
        mV6 = findViewById(R.id.v6);
        lbm = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Resets every dot to white and then colours only the selected one blue; a position outside
     * 0–5 would leave all six dots white.
     */
    private void setDotView(int position) {
        mV1.setBackgroundResource(R.drawable.circle_white);
        mV2.setBackgroundResource(R.drawable.circle_white);
        mV3.setBackgroundResource(R.drawable.circle_white);
        mV4.setBackgroundResource(R.drawable.circle_white);
        mV5.setBackgroundResource(R.drawable.circle_white);
        mV6.setBackgroundResource(R.drawable.circle_white);
        switch (position) {
            case 0:
                mV1.setBackgroundResource(R.drawable.circle_blue);
                break;
            case 1:
                mV2.setBackgroundResource(R.drawable.circle_blue);
                break;
            case 2:
                mV3.setBackgroundResource(R.drawable.circle_blue);
                break;
            case 3:
                mV4.setBackgroundResource(R.drawable.circle_blue);
                break;
            case 4:
                mV5.setBackgroundResource(R.drawable.circle_blue);
                break;
            case 5:
                mV6.setBackgroundResource(R.drawable.circle_blue);
                break;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.global, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View v) {
        // Login and trial are tracked under the home screen name; login replaces this screen, and
        // close simply ends it.
        switch (v.getId()) {
            case R.id.tv_register_login:
                TrackerHelper.trackClickEvent(getString(R.string.ga_home),getString(R.string.ga_signup_signin));
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;
            case R.id.tv_close:
                finish();
                break;
            case R.id.tv_free:
                TrackerHelper.trackClickEvent(getString(R.string.ga_home),getString(R.string.ga_trial));
                // A running trial request is cancelled before a new one starts, so repeated taps
                // do not run two chains; a cancelled AsyncTask skips onPostExecute.
                if (mFreeTask != null) {
                    mFreeTask.cancel(true);
                }
                mFreeTask = new FreeTask();
                mFreeTask.execute();
                break;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling both tasks stops a late reply from running onPostExecute, which would start
        // activities or show toasts for a destroyed screen.
        if (mFreeTask != null) {
            mFreeTask.cancel(true);
        }
        if (mInfoTask != null) {
            mInfoTask.cancel(true);
        }
    }



    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    /**
     * Position 0 sends no slide event, while positions 1–5 each log their own label.
     */
    @Override
    public void onPageSelected(int position) {
        if(position==1) {
            TrackerHelper.trackSlideEvent(getString(R.string.ga_home),getString(R.string.ga_index2));
        } else if(position==2) {
            TrackerHelper.trackSlideEvent(getString(R.string.ga_home),getString(R.string.ga_index3));
        } else if(position==3) {
            TrackerHelper.trackSlideEvent(getString(R.string.ga_home),getString(R.string.ga_index4));
        } else if(position==4) {
            TrackerHelper.trackSlideEvent(getString(R.string.ga_home),getString(R.string.ga_index5));
        } else if(position==5) {
            TrackerHelper.trackSlideEvent(getString(R.string.ga_home),getString(R.string.ga_index6));
        }


        setDotView(position);
        // Every registered fragment receives this local broadcast; each one compares the position
        // to its own and either plays or pauses its video.
        lbm.sendBroadcast(new Intent("launcher").putExtra("position", position));
    }

    /**
     * A state adapter can destroy pages that are off screen and rebuild them later; each rebuilt
     * page is created again from its position alone.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return LauncherFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    /**
     * Posts the language to USER_EX. Syscode "100" means success: token, type and euid are stored
     * and InfoTask is chained. The spinner shown here is hidden when the reply arrives, and InfoTask
     * shows its own.
     */
    private class FreeTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written on the worker thread in doInBackground and read on the main thread in
         * onPostExecute; AsyncTask orders these two steps.
         */
        String buffer;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (rl_progressBar != null) {
                rl_progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject jObject = new JSONObject();
            try {
                // If the put fails, the trace is printed and the request is still sent with the
                // object as it stands.
                jObject.put("lang", HalloSP.getLang(LauncherActivity.this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            buffer = HalloUtil.getPostFromGateway(HalloAPI.USER_EX, jObject.toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (rl_progressBar != null) {
                rl_progressBar.setVisibility(View.GONE);
            }

            // When buffer is null the spinner is simply hidden and the user gets no message.
            if (buffer != null) {
                try {
                    JSONObject jObject = new JSONObject(buffer);
                    // A missing key makes getString throw a JSONException, which is only printed;
                    // on any Syscode other than "100" the server's Sysmsg is shown as a toast.
                    if (jObject.getString("Syscode").equals("100")) {
                        HalloSP.setToken(LauncherActivity.this, jObject.getString("token"));
                        HalloSP.setType(LauncherActivity.this, jObject.getString("type"));
                        HalloSP.setEuid(LauncherActivity.this, jObject.getString("euid"));

                        if (mInfoTask != null) {
                            mInfoTask.cancel(true);
                        }
                        mInfoTask = new InfoTask();
                        mInfoTask.execute();

                    } else {
                        ToastUtil.showToast(LauncherActivity.this, jObject.getString("Sysmsg"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches the profile using the token that FreeTask stored, saves it and hands over to
     * NewStartActivity; the spinner is shown again while this runs.
     */
    private class InfoTask extends AsyncTask<Void, Void, Void> {

        /**
         * Holds the reply, written in the background step and read on the main thread, as in
         * FreeTask.
         */
        String buffer;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (rl_progressBar != null) {
                rl_progressBar.setVisibility(View.VISIBLE);
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("lang", HalloSP.getLang(LauncherActivity.this));
                // The token stored by FreeTask is read back here, so InfoTask must run after
                // FreeTask has succeeded.
                jObject.put("token", HalloSP.getToken(LauncherActivity.this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            buffer = HalloUtil.getPostFromGateway(HalloAPI.USER_INFO, jObject.toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (rl_progressBar != null) {
                rl_progressBar.setVisibility(View.GONE);
            }

            if (buffer != null) {
                try {
                    JSONObject jObject = new JSONObject(buffer);
                    if (jObject.getString("Syscode").equals("100")) {
                        // The "data" object is saved as a JSON string; NewStartActivity then
                        // replaces this screen.
                        JSONObject jObjData = jObject.getJSONObject("data");
                        HalloSP.setUserInfo(LauncherActivity.this, jObjData.toString());
                        startActivity(new Intent(LauncherActivity.this, NewStartActivity.class));
                        finish();

                    } else {
                        ToastUtil.showToast(LauncherActivity.this, jObject.getString("Sysmsg"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }


}
