/*
 * Plays a looping video while it polls the gateway's location-sync endpoint with the chosen card
 * and the current GPS position. The card's cid and code must arrive as intent extras, or the
 * screen closes at once. startSearch runs a SearchTask only when GPS is on, and otherwise asks the
 * user to open the location settings. The first task posts at once and then starts a second one,
 * which waits three seconds before posting. That reply either opens LocationExchangeActivity with
 * the found data or offers a retry dialog. When the screen stops without having opened that
 * screen, a leave-location post is sent.
 */
package com.zenmeza.hallo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.widget.VideoView;

import com.zenmeza.hallo.object.GPSulit;
import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloAPI;
import com.zenmeza.hallo.util.HalloUtil;
import com.zenmeza.hallo.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BackActivity{
	
	private String mycid;
	private String mycode;
	
	private VideoView vv_search;
	
	/**
	 * Stays true until the first SearchTask finishes; it lets that first post skip the
	 * three-second wait and makes its reply be ignored.
	 */
	private boolean isFirst = true;
	
	private SearchTask mSearchTask;
	
	/**
	 * Set just before switching to LocationExchangeActivity, so that onStop sends no
	 * leave-location post for that move; onStart clears it again.
	 */
	private boolean isTempExit = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_video);
		
		Intent i = getIntent();
		if (i != null && i.hasExtra("mycid") && i.hasExtra("mycode")) {
			mycid = i.getStringExtra("mycid");
			mycode = i.getStringExtra("mycode");
			
			vv_search = (VideoView) findViewById(R.id.vv_search);
			vv_search.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					vv_search.resume();
				}
			});
			vv_search.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.setLooping(true); 
				    vv_search.start();
				}
			});
			adjustVideoSize();
			
			// GPS
			GPSulit.locationServiceInitial(this);
			startSearch();
		}
		else
			finish();
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    isTempExit = false;
	    
	    // The URI is set and playback started on every onStart, because onStop pauses the video;
	    // the path is built from the package name and the raw resource id.
	    Uri uri = Uri.parse("android.resource://com.zenmeza.hallo/" + R.raw.search_video);
	    vv_search.setVideoURI(uri);
	    vv_search.requestFocus();
	    vv_search.start();
	}
	
	@Override
	protected void onStop() {
	    vv_search.pause();
	    vv_search.clearFocus();
	    
		// executeOnExecutor with THREAD_POOL_EXECUTOR runs the leave post in parallel, instead of
		// queueing it on AsyncTask's default serial executor behind a SearchTask that may still be
		// waiting.
		if (!isTempExit) {
			LeaveExchangeTask mLeaveExchangeTask = new LeaveExchangeTask();
			mLeaveExchangeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	    
	    super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the search task is cancelled; the leave task started in onStop is left to finish.
		HalloUtil.cancelTask(mSearchTask);
	}
	
	private class SearchTask extends AsyncTask<Void, Void, String> {
		
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void...params) {
    		// Every search after the first waits 3000 ms on the task object itself. cancel(true)
    		// interrupts the worker, which ends the wait with InterruptedException and returns
    		// null without posting.
    		if (!isFirst) {
    			try {
    	            synchronized (this) {
    	                wait(3000);
    	            }
    	        } catch (InterruptedException e) {
    	            e.printStackTrace();
    	            return null;
    	        }
    		}
    		
    		JSONObject jObject = new JSONObject();
			try {
				jObject.put("lang", HalloSP.getLang(SearchActivity.this));
				jObject.put("token", HalloSP.getToken(SearchActivity.this));
				jObject.put("cid", mycid);
				// lon and lat are read from static fields on GPSulit, which the location service
				// started in onCreate fills; whatever they hold at this moment is sent.
				jObject.put("lon", GPSulit.strGpsLo);
				jObject.put("lat", GPSulit.strGpsLa);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
    		return  HalloUtil.getPostFromGateway(
    				HalloAPI.SYNC_LOCATION,
    				jObject.toString());
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The first reply is dropped whatever it holds, and a second, delayed search starts,
			// so a match can show up on the second post at the earliest.
			if (isFirst) {
				isFirst = false;
				startSearch();
			}
			else {
				if (result != null) {
					JSONObject jObj;
					try {
						jObj = new JSONObject(result);
						if (jObj.getString("Syscode").equals("100")) {
							JSONArray jArr = jObj.getJSONArray("data");
							// A non-empty data array is passed on as a JSON string, together with
							// lid and this card's cid and code. Every other case ends in the retry
							// dialog: an empty array, a non-"100" Syscode (after its Sysmsg
							// toast), bad JSON, or a null reply.
							if (jArr.length() > 0) {
								isTempExit = true;
								SearchActivity.this.startActivity(new Intent(SearchActivity.this,
										LocationExchangeActivity.class)
										.putExtra("data", jArr.toString())
										.putExtra("mycid", mycid)
										.putExtra("mycode", mycode)
										.putExtra("lid", jObj.getString("lid"))
										.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
								SearchActivity.this.finish();
							}
							else
								setAgainDialog();
						}
						else {
							ToastUtil.showToast(SearchActivity.this, jObj.getString("Sysmsg"));
							setAgainDialog();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						
						setAgainDialog();
					}
				}
				else
					setAgainDialog();
			}
		}
	}
	
	private class LeaveExchangeTask extends AsyncTask<String, Void, String> {
		private JSONObject jObject;
		
		@Override
		protected String doInBackground(String...params) {
			jObject = new JSONObject();
			try {
				jObject.put("lang", HalloSP.getLang(SearchActivity.this));
				jObject.put("token", HalloSP.getToken(SearchActivity.this));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return  HalloUtil.getPostFromGateway(
					HalloAPI.LEAVE_LOCATION,
					jObject.toString());
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
	
	private void startSearch() {
		if (HalloUtil.isGPSEnabled(this)) {
			HalloUtil.cancelTask(mSearchTask);
			mSearchTask = new SearchTask();
			mSearchTask.execute();
		}
		else
			openGpsDialog();
	}
	
	void setAgainDialog() {
		// The dialog cannot be dismissed with back or an outside touch, so the user must either
		// retry through startSearch or close the screen.
		new AlertDialog.Builder(this)
		.setMessage(R.string.search_nocard)
		.setPositiveButton(getResources().getString(
				R.string.again), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startSearch();
			}
		})
		.setNeutralButton(getResources().getString(
				R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
		.setCancelable(false)
		.show();
	}
	
	private static int REQUEST_CODE_OPEN_GPS = 1;
	private void openGpsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.dialog_open_gps);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
			}
		});
		builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SearchActivity.this.finish();
			}
		});
		builder.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The result code is not checked; startSearch tests GPS again and reopens the settings
		// dialog if it is still off.
		if (requestCode == REQUEST_CODE_OPEN_GPS) {
			startSearch();
		}
	}
	
	private void adjustVideoSize() {
		// Scales the video to cover the area below a 48dp bar while keeping a 640:1136 ratio.
		// Example: a 1080x1920 screen at 480 dpi gives height 1920-144=1776, so widthScale 1.6875
		// > heightScale 1.563. The height then becomes (int)(1.6875*1136)=1917, wider than tall
		// enough. If the two scales are equal, the layout is left unchanged.
		DisplayMetrics dm = new DisplayMetrics();     
        getWindowManager().getDefaultDisplay().getMetrics(dm);     
        
        float width = dm.widthPixels;
        float height = dm.heightPixels - convertDpToPixel(48, this);
        
        float widthScale = width / 640;
        float heightScale = height / 1136;
        
        if (widthScale > heightScale)
        	vv_search.getLayoutParams().height = (int)(widthScale * 1136);
        else if (widthScale < heightScale)
        	vv_search.getLayoutParams().width = (int)(heightScale * 640);
	}
	
	/**
	 * Uses densityDpi/160 as the scale: 48dp at 320 dpi gives 48*2=96 px, and at 160 dpi it stays
	 * 48 px.
	 */
	public static float convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = dp * (metrics.densityDpi / 160f);
	    return px;
	}
}
