/*
 * Captures the front and back of a card with the legacy Camera API, Base64-encodes each JPEG and
 * posts both, with language and token, through HalloUtil to one of two HalloAPI upload endpoints.
 * TYPE_NOW drives a four-step cycle: shoot front (0), preview front (1), shoot back (2) and
 * preview back (3). Button clicks in onClick move between steps, and setTypeView repaints the
 * status text and button states to match. The surface callbacks own the Camera: it is opened when
 * the surface appears and released when it goes away. A three-page ViewPager overlay explains the
 * process and opens by itself only on first use.
 */
package com.zenmeza.hallo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloAPI;
import com.zenmeza.hallo.util.HalloUtil;
import com.zenmeza.hallo.util.ToastUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener ,ViewPager.OnPageChangeListener {

    /**
     * Tracks whether torch mode was last switched on here; the camera button turns the torch off
     * and clears this before a capture.
     */
    private boolean isFlash = false;
    private ImageView iv_flash, iv_close;
    private Camera mCamera;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;

    /**
     * Current step of the capture cycle, one of the four constants below; they are numbered so
     * that ++ moves from a shooting step to its preview and -- moves back.
     */
    private int TYPE_NOW = 0;
    private final int TYPE_SHOOTING_POSITIVE = 0;
    private final int TYPE_PREVIEW_POSITIVE = 1;
    private final int TYPE_SHOOTING_NEGATIVE = 2;
    private final int TYPE_PREVIEW_NEGATIVE = 3;

    /**
     * Base64 JPEG of each side, filled by the picture callbacks and sent by UploadTask; both are
     * reset to empty after a successful upload that continues to the next card.
     */
    private String img_front = "";
    private String img_back = "";

    private ImageView iv_camera;
    private ImageView iv_back;
    private ImageView iv_check;
    private ImageView iv_restart;
    private ImageView iv_instr;
    private RelativeLayout rl_explain;
    private TextView tv_start;
    private TextView tv_status;

    /**
     * Drawable IDs of the explanation pages for the current language; its length is the pager's
     * page count.
     */
    private int[] intsExplain;
    private ViewPager vp_explain;
    private ToneGenerator mTone;
    private View mV1, mV2, mV3, v_explain;

    private UploadTask mUploadTask;
    /**
     * Set from the required "is_mycard" extra; it selects the own-card endpoint and adds an empty
     * "cid" to the request.
     */
    private boolean isMyCard = false;

    /**
     * Drawable resolved by name at runtime for the camera button in preview steps, where that
     * button means "upload and continue".
     */
    private int SelectorCameraNextID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_camera);

        Intent i = getIntent();
        // The "is_mycard" extra is mandatory; without it the activity is finished.
        if (i != null && i.hasExtra("is_mycard")){
            isMyCard  = i.getBooleanExtra("is_mycard", false);
        } else {
            finish();
        }

        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_restart = (ImageView) findViewById(R.id.iv_restart);
        iv_check = (ImageView) findViewById(R.id.iv_check);

        // The language code stored in preferences picks one set of explanation pages and localized
        // button images for each of "1", "2" and "3".
        if (HalloSP.getLang(this).equals("1")) {

            intsExplain = new int[] {
                R.drawable.explain_tw1,
                R.drawable.explain_tw2,
        	    R.drawable.explain_tw3
            };
             iv_back.setImageResource(R.drawable.selector_camera_back_zn);
             iv_restart.setImageResource(R.drawable.selector_camera_restart_zn);
             iv_check.setImageResource(R.drawable.selector_camera_check_zn);
             // getIdentifier returns 0 when no drawable has that name.
             SelectorCameraNextID = getResources().getIdentifier("selector_camera_next_zn", "drawable", getPackageName());

        } else if (HalloSP.getLang(this).equals("2")) {

            intsExplain = new int[] {
                R.drawable.explain_ch1,
                R.drawable.explain_ch2,
                R.drawable.explain_ch3
            };
             iv_back.setImageResource(R.drawable.selector_camera_back_cn);
             iv_restart.setImageResource(R.drawable.selector_camera_restart_cn);
             iv_check.setImageResource(R.drawable.selector_camera_check_cn);
             SelectorCameraNextID = getResources().getIdentifier("selector_camera_next_cn", "drawable", getPackageName());

        } else if (HalloSP.getLang(this).equals("3")){

            intsExplain = new int[] {
                R.drawable.explain_en1,
                R.drawable.explain_en2,
                R.drawable.explain_en3
            };
            iv_back.setImageResource(R.drawable.selector_camera_back_en);
            iv_restart.setImageResource(R.drawable.selector_camera_restart_en);
            iv_check.setImageResource(R.drawable.selector_camera_check_en);
            SelectorCameraNextID = getResources().getIdentifier("selector_camera_next_en", "drawable", getPackageName());

        }


        // Must run after iv_back, iv_restart and iv_check are looked up above, because it disables
        // them.
        findView();
        //锁定横竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();
        // Older Android versions need PUSH_BUFFERS for a camera preview surface; later ones set it
        // automatically.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(this);
        // Tapping the preview itself triggers autofocus through onClick.
        surfaceView.setOnClickListener(this);

    }



    /**
     * Looks up the remaining views and routes every control to onClick. The back, restart and
     * check buttons start disabled until setTypeView enables them for a later step.
     */
    private void findView() {
        tv_status = (TextView) findViewById(R.id.tv_status);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        iv_flash = (ImageView) findViewById(R.id.iv_flash);
        iv_close = (ImageView) findViewById(R.id.iv_close);
        iv_instr = (ImageView) findViewById(R.id.iv_instr);
        iv_back.setEnabled(false);
        iv_restart.setEnabled(false);
        iv_check.setEnabled(false);

        iv_flash.setOnClickListener(this);
        iv_close.setOnClickListener(this);
        iv_camera.setOnClickListener(this);
        iv_restart.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        iv_check.setOnClickListener(this);
        iv_instr.setOnClickListener(this);
        rl_explain = (RelativeLayout) findViewById(R.id.rl_explain);
        v_explain = findViewById(R.id.v_explain);
        rl_explain.setOnClickListener(this);

        tv_start = (TextView) findViewById(R.id.tv_start);
        tv_start.setOnClickListener(this);

        vp_explain = (ViewPager) findViewById(R.id.vp_explain);
        vp_explain.setAdapter(new ExplainPagerAdapter(this));
        vp_explain.setOnPageChangeListener(this);
        mV1 = findViewById(R.id.v1);
        mV2 = findViewById(R.id.v2);
        mV3 = findViewById(R.id.v3);

        // The flag is cleared right after the overlay is shown, so later launches start directly
        // on the camera.
        if (HalloSP.isShowExplain(this)) {
            rl_explain.setVisibility(View.VISIBLE);
            v_explain.setVisibility(View.VISIBLE);
            HalloSP.setIsShowExplain(this, false);
        }
    }

    /**
     * Resets all three page dots to white, then marks the selected page blue; a position outside
     * 0..2 leaves every dot white.
     */
    private void setDotView(int position) {
        mV1.setBackgroundResource(R.drawable.circle_white);
        mV2.setBackgroundResource(R.drawable.circle_white);
        mV3.setBackgroundResource(R.drawable.circle_white);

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
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, acquire the camera and tell it where
        // to draw.
        mCamera = Camera.open();
        // Any RuntimeException from configuring or starting the camera is ignored, leaving the
        // screen without a running preview.
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            // The first supported preview size is used for the preview, and for the picture too
            // where the camera supports that picture size, so the photo has the preview's resolution.
            Camera.Size cs = parameters.getSupportedPreviewSizes().get(0);
            parameters.setPreviewSize(cs.width, cs.height);
            if (parameters.getSupportedPictureSizes().contains(cs)) {
                parameters.setPictureSize(cs.width, cs.height);
            }
            mCamera.setParameters(parameters);

            mCamera.setPreviewDisplay(surfaceHolder);
            //开始预览
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {

        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return, so stop the preview.
        // Because the CameraDevice object is not a shared resource, it's very
        // important to release it when the activity is paused.
        mCamera.stopPreview();
        mCamera.release();
        // With mCamera null, the click handlers, which check for null, ignore the camera buttons
        // until a new surface opens the camera again.
        mCamera = null;
    }

    /**
     * Restarts the preview on the current surface; the two steps have separate try blocks so a
     * failing stopPreview, such as when no preview is running, still lets the restart go ahead.
     * UploadTask calls this after every non-null response.
     */
    public void refreshCamera() {
        // Without a surface there is nothing to draw to, so the preview is left unchanged.
        if (surfaceHolder.getSurface() == null) {
            // preview surface does not exist
            return;
        }
        // stop preview before making changes
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // start preview again
        try {
            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Most actions check both mCamera and TYPE_NOW, so a press in a step where it does not
        // apply does nothing.
        switch (v.getId()) {
        case R.id.surfaceView:
            if (mCamera != null) {
                try {
                    mCamera.autoFocus(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        case R.id.iv_flash:
            // The flash toggles only in shooting steps; FLASH_MODE_TORCH keeps the light on
            // continuously instead of firing with the shot.
            if ((TYPE_NOW == TYPE_SHOOTING_POSITIVE || TYPE_NOW == TYPE_SHOOTING_NEGATIVE)
                    && mCamera != null) {
                if (isFlash) {
                    Camera.Parameters parameters = mCamera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    mCamera.setParameters(parameters);
                } else {
                    Camera.Parameters parameters = mCamera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    mCamera.setParameters(parameters);
                }
                isFlash = !isFlash;
            }
            break;
        case R.id.iv_instr:
        // Both the info button and the last page's start text toggle the overlay; opening it
        // always rewinds to the first page.
        case R.id.tv_start:
            if (rl_explain != null) {
                if (rl_explain.getVisibility() == View.VISIBLE) {
                    rl_explain.setVisibility(View.GONE);
                    v_explain.setVisibility(View.GONE);
                } else {
                    vp_explain.setCurrentItem(0);
                    rl_explain.setVisibility(View.VISIBLE);
                    v_explain.setVisibility(View.VISIBLE);
                }
            }
            break;
        case R.id.iv_close:
            finish();
            break;
        case R.id.iv_restart:
            // Restart works only from a preview step and drops back to its shooting step: 1
            // becomes 0 and 3 becomes 2. The previously encoded image stays stored until the next
            // shot overwrites it.
            if (mCamera != null
                    && (TYPE_NOW == TYPE_PREVIEW_POSITIVE || TYPE_NOW == TYPE_PREVIEW_NEGATIVE)) {
                // 重新启动摄像头，并将类型切换成上一步
                mCamera.startPreview();
                TYPE_NOW--;
                setTypeView();
            }
            break;
        case R.id.iv_camera:
            if (mCamera != null) {
                // In step 0 this captures the front, in step 2 the back. The step advances as soon
                // as takePicture returns, before the JPEG callback has stored the image.
                if (TYPE_NOW == TYPE_SHOOTING_POSITIVE || TYPE_NOW == TYPE_SHOOTING_NEGATIVE) {
                    if (isFlash) {
                        Camera.Parameters parameters = mCamera.getParameters();
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        mCamera.setParameters(parameters);
                        isFlash = false;
                    }
                    if (TYPE_NOW == TYPE_SHOOTING_POSITIVE) {
                        mCamera.takePicture(null, null, front_jpeg);
                    } else {
                        mCamera.takePicture(null, null, back_jpeg);
                    }
                    TYPE_NOW++;
                    setTypeView();
                } else if (TYPE_NOW != 0) {

                    HalloUtil.cancelTask(mUploadTask);
                    mUploadTask = new UploadTask(true);
                    mUploadTask.execute();

                }
            }
            break;
        case R.id.iv_back:
            // Only from the front preview: resumes the preview, tells the user to shoot the back
            // and moves to step 2.
            if (mCamera != null && TYPE_NOW == TYPE_PREVIEW_POSITIVE) {
                mCamera.startPreview();
                ToastUtil.showToast(this, getApplicationContext().getResources().getString(R.string.shooting_negative_prompt));
                TYPE_NOW++;
                setTypeView();
            }
            break;
        case R.id.iv_check:
            // Uploads with isNext false, so success finishes the activity. It runs in steps 1, 2
            // and 3, and in step 2 img_back is still empty or holds an earlier shot.
            if (mCamera != null && TYPE_NOW != 0) {
                HalloUtil.cancelTask(mUploadTask);
                mUploadTask = new UploadTask(false);
                mUploadTask.execute();
            }
            break;
        default:
            break;
        }
    }

    /**
     * In preview steps the camera icon becomes the localized "next" drawable. Back is enabled only
     * in step 1, check in every step except 0, and restart only in the two preview steps.
     */
    private void setTypeView() {
        switch (TYPE_NOW) {
        case TYPE_SHOOTING_POSITIVE:
            tv_status.setText(R.string.shooting_positive);
            iv_restart.setEnabled(false);
            iv_camera.setImageResource(R.drawable.selector_camera);
            iv_back.setEnabled(false);
            iv_check.setEnabled(false);
            break;
        case TYPE_PREVIEW_POSITIVE:
            tv_status.setText(R.string.preview_positive);
            iv_restart.setEnabled(true);
            iv_camera.setImageResource(SelectorCameraNextID);
            iv_back.setEnabled(true);
            iv_check.setEnabled(true);
            break;
        case TYPE_SHOOTING_NEGATIVE:
            tv_status.setText(R.string.shooting_negative);
            iv_restart.setEnabled(false);
            iv_camera.setImageResource(R.drawable.selector_camera);
            iv_back.setEnabled(false);
            iv_check.setEnabled(true);
            break;
        case TYPE_PREVIEW_NEGATIVE:
            tv_status.setText(R.string.preview_negative);
            iv_restart.setEnabled(true);
            iv_camera.setImageResource(SelectorCameraNextID);
            iv_back.setEnabled(false);
            iv_check.setEnabled(true);
            break;
        default:
            break;
        }
    }

    /**
     * Stores the front shot as single-line Base64 (NO_WRAP adds no line breaks, so the value fits
     * in a JSON string) and stops the preview so the captured frame stays on screen.
     */
    Camera.PictureCallback front_jpeg = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            img_front = Base64.encodeToString(data, Base64.NO_WRAP);
            HalloUtil.Log("front_jpeg:base64", img_front);
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Same as front_jpeg, but fills img_back with the back of the card.
     */
    Camera.PictureCallback back_jpeg = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            img_back = Base64.encodeToString(data, Base64.NO_WRAP);
            HalloUtil.Log("back_jpeg:base64", img_back);
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Shoots only after focus succeeds, with a shutter beep, then turns the torch off and advances
     * the step; when focusing fails, nothing is taken and the step stays the same.
     */
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (success) {
                if (TYPE_NOW == TYPE_SHOOTING_POSITIVE) {
                    camera.takePicture(shutterCallback, null, front_jpeg);
                }
                if (TYPE_NOW == TYPE_SHOOTING_NEGATIVE) {
                    camera.takePicture(shutterCallback, null, back_jpeg);
                }

                if (isFlash) {
                    Camera.Parameters parameters = mCamera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    mCamera.setParameters(parameters);
                    isFlash = false;
                }
                TYPE_NOW++;
                setTypeView();
            }
        }
    };

    /**
     * Creates the ToneGenerator on the first shot, at volume 100 on the music stream, and plays a
     * beep each time the shutter fires.
     */
    private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
            if (mTone == null) {
                mTone = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            }
            mTone.startTone(ToneGenerator.TONE_PROP_BEEP);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hands any pending upload to HalloUtil.cancelTask when the activity goes away.
        HalloUtil.cancelTask(mUploadTask);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the explanation overlay when it is open, and otherwise leaves the
        // screen as usual.
        if (rl_explain != null) {
            if (rl_explain.getVisibility() == View.VISIBLE) {
                rl_explain.setVisibility(View.GONE);
                v_explain.setVisibility(View.GONE);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Posts both images in the background while a progress overlay is shown; the pre- and
     * post-execute steps run on the UI thread and can touch views and capture state.
     */
    private class UploadTask extends AsyncTask<Void, Void, String> {

        private UploadTask(boolean is_next) {
            isNext = is_next;
        }

        /**
         * Java runs field initializers before the constructor body, so this false default is
         * applied first and then replaced by the constructor argument.
         */
        boolean isNext = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            HalloUtil.progressVisible(findViewById(R.id.rl_progressBar));
        }

        @Override
        protected String doInBackground(Void... params) {

            JSONObject jObject = new JSONObject();
            try {
                jObject.put("lang", HalloSP.getLang(CameraActivity.this));
                jObject.put("img_front", img_front);
                jObject.put("img_back", img_back);
                jObject.put("token", HalloSP.getToken(CameraActivity.this));
                // Own-card uploads carry an empty "cid" key in addition to the common fields.
                if (isMyCard) {
                    jObject.put("cid", "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // isMyCard picks the endpoint; both receive the same JSON body as a string.
            return isMyCard ? HalloUtil.getPostFromGateway(HalloAPI.UPLOAD_MYCARD,
                    jObject.toString()) : HalloUtil.getPostFromGateway(HalloAPI.UPLOAD_CARD,
                    jObject.toString());

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            HalloUtil.progressGone(findViewById(R.id.rl_progressBar));
            // A null result only hides the progress overlay; the camera preview is not refreshed.
            if (result != null) {
                try {
                    JSONObject jObject = new JSONObject(result);
                    // A Syscode of "100" is treated as success; any other code shows Sysmsg as a
                    // toast, and a missing key throws JSONException, which is only logged.
                    if (jObject.getString("Syscode").equals("100")) {
                        ToastUtil.showToast(CameraActivity.this,
                                CameraActivity.this.getString(R.string.upload_ok));
                        // Continuing clears both images and returns to step 0 with the preview
                        // running; otherwise the activity closes.
                        if (isNext) {
                            img_front = "";
                            img_back = "";
                            if (mCamera != null) {
                                mCamera.startPreview();
                            }
                            TYPE_NOW = 0;
                            setTypeView();
                        } else {
                            finish();
                        }
                    } else {
                        ToastUtil.showToast(CameraActivity.this,
                                jObject.getString("Sysmsg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs for every non-null response, whether it succeeded, failed or could not be
                // parsed.
                refreshCamera();
            }
        }
    }



    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int position) {
        // Only the last of the three pages reveals the start text that closes the overlay.
        setDotView(position);
        if (position == 2) {
            tv_start.setVisibility(View.VISIBLE);
        } else {
            tv_start.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one page per intsExplain entry from the item_camera_explain layout, showing that
     * entry's drawable.
     */
    class ExplainPagerAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;

        public ExplainPagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return intsExplain.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Page items are the inflated item_camera_explain roots, which destroyItem expects to
            // be a LinearLayout.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without attaching so the view can be added explicitly and returned as the
            // page's key object.
            View itemView = mLayoutInflater.inflate(R.layout.item_camera_explain,
                    container, false);

            ImageView imageView = (ImageView) itemView
                    .findViewById(R.id.iv_explain);
            imageView.setImageResource(intsExplain[position]);

            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the root of item_camera_explain to be a LinearLayout.
            container.removeView((LinearLayout) object);
        }
    }

}
