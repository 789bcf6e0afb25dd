/*
 * One intro page that plays a bundled video, chosen by the page's position and the stored language
 * setting. Each instance registers for local "launcher" broadcasts in onViewCreated and
 * unregisters in onDestroy. On each broadcast it starts its video when the position matches its
 * own and pauses it otherwise. onResume also starts playback. adjustVideoSize enlarges the
 * VideoView so a 640×1136 frame fills the screen height minus 48dp.
 */
package com.zenmeza.hallo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloUtil;

public class LauncherFragment extends Fragment {

    private VideoView vv_launch;

    private int mPosition;

    /**
     * The three arrays are indexed by page position 0–5: language "1" uses intVideo, "2" uses
     * intVideoCn, and any other value uses intVideoEn.
     */
    private final int[] intVideo = {
        R.raw.hallo01, R.raw.hallo02, R.raw.hallo03, R.raw.hallo04, R.raw.hallo05, R.raw.hallo06
    };

    private final int[] intVideoCn = {
        R.raw.hallo01_cn, R.raw.hallo02_cn, R.raw.hallo03_cn, R.raw.hallo04_cn, R.raw.hallo05_cn, R.raw.hallo06_cn
    };

    private final int[] intVideoEn = {
            R.raw.hallo01_en, R.raw.hallo02_en, R.raw.hallo03_en, R.raw.hallo04_en, R.raw.hallo05_en, R.raw.hallo06_en
    };


    private LocalBroadcastManager lbm;



    private static final String ARG_POSITION = "param1";

    public static LauncherFragment newInstance(int position) {
        LauncherFragment fragment = new LauncherFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mPosition stays 0, so the page plays the first video.
        if (getArguments() != null) {
            mPosition = getArguments().getInt(ARG_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_launcher, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        lbm.unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        vv_launch = (VideoView)view.findViewById(R.id.vv_launch);
        lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.registerReceiver(mMessageReceiver, new IntentFilter("launcher"));
        adjustVideoSize();
    }

    @Override
    public void onResume() {
        super.onResume();
        HalloUtil.Log("mMessageReceiver", "position == mPosition");
        // Playback starts for every page that resumes, not only the selected one; the next
        // "launcher" broadcast pauses pages whose position differs.
        Uri uri = Uri.parse(videoUriString(mPosition));
        vv_launch.setVideoURI(uri);
        vv_launch.requestFocus();
        vv_launch.start();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            HalloUtil.Log("mMessageReceiver", intent.getIntExtra("position", 0) + "," + mPosition);
            // A broadcast without a "position" extra falls into the else branch and pauses this
            // page.
            if (intent != null && intent.hasExtra("position") && intent.getIntExtra("position", 0) == mPosition) {
                Uri uri = Uri.parse(videoUriString(mPosition));
                vv_launch.setVideoURI(uri);
                vv_launch.requestFocus();
                vv_launch.start();
            } else {
                vv_launch.pause();
                vv_launch.clearFocus();
            }
        }
    };

    private String videoUriString(int number) {
        // The URI is built from the package name plus the numeric raw-resource id. A position
        // outside 0–5 throws ArrayIndexOutOfBoundsException.
        String uri = "android.resource://com.zenmeza.hallo/";
        if (HalloSP.getLang(getActivity()).equals("1")) {
            uri += intVideo[number];
        } else if (HalloSP.getLang(getActivity()).equals("2")) {
            uri += intVideoCn[number];
        } else {
            uri += intVideoEn[number];
        }
        return uri;
    }



    /**
     * Scales by the larger of the two ratios, so the view overflows one side instead of leaving
     * gaps. Example: on a 1080×1920 screen at 480 dpi, 48dp is 144px, so the height is 1776;
     * scaleWidth 1080/640=1.6875 beats scaleHeight 1776/1136≈1.563, so the height becomes
     * (int)(1136×1.6875)=1917. With equal ratios nothing changes.
     */
    private void adjustVideoSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        float width = dm.widthPixels;
        float height = dm.heightPixels - convertDpToPixel(48, getActivity());
        int video_w = 640;
        int video_h = 1136;
        float scaleWidth = width/video_w;
        float scaleHeight = height/video_h;
        if (scaleWidth > scaleHeight) {
            vv_launch.getLayoutParams().height = (int)(video_h*scaleWidth);

        } else if (scaleWidth < scaleHeight) {
            vv_launch.getLayoutParams().width = (int)(video_w*scaleHeight);
        }
    }

    /**
     * px = dp × densityDpi / 160; for example, 48dp at 320 dpi gives 96px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }


}
