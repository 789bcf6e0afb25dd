/*
 * Shows the card image named by the "url" extra, plays a two-step animation over it, then closes
 * itself. The "type" extra chooses between the send and receive animation pairs. setAnimation
 * loads both animations and attaches their listeners, and the image-load callback starts the first
 * one. The first listener starts the second animation when the first ends, and the second listener
 * finishes the activity. Leaving the screen by any other path also ends it, through onStop.
 */
package com.zenmeza.hallo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

public class ExchangeCardAnimationActivity extends Activity {
	private ImageView iv_card;
	private AQuery mAquery;
	private Animation anim1;
	private Animation anim2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_card_animation);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		findViews();
		setAnimation();
	}

	@Override
	public void onStop(){
		super.onStop();
		// Finishing here means the activity is never resumed: if the user leaves mid-animation, it
		// is removed instead of staying in the back stack.
		finish();
	}

	private void findViews() {
		iv_card = (ImageView) findViewById(R.id.iv_card);
	}


	private void setAnimation() {
		Intent intent = getIntent();
		// Both extras are required; if either is missing, the else branch finishes at once. Any
		// "type" other than "send" selects the receive pair.
		if (intent != null && intent.hasExtra("url") && intent.hasExtra("type")) {
			String url = intent.getStringExtra("url");
			if (intent.getStringExtra("type").equals("send")) {
				anim1 = AnimationUtils.loadAnimation(this,
						R.anim.exchange_card_animation_send1); // 載入動畫
				anim2 = AnimationUtils.loadAnimation(this,
						R.anim.exchange_card_animation_send2);
			} else {
				anim1 = AnimationUtils.loadAnimation(this,
						R.anim.exchange_card_animation_receive1); // 載入動畫
				anim2 = AnimationUtils.loadAnimation(this,
						R.anim.exchange_card_animation_receive2);
			}
			// fillAfter keeps the card in each animation's end state, so it does not snap back to
			// its layout position between step one and step two.
			anim1.setFillAfter(true);
			anim1.setAnimationListener(mAnimationListener1);
			anim2.setFillAfter(true);
			anim2.setAnimationListener(mAnimationListener2);


			// With a null or empty url no image is loaded, so anim1 never starts and the screen
			// stays open until the user leaves it.
			if (!TextUtils.isEmpty(url)) {
				mAquery = new AQuery(this);
				// Arguments ask AQuery to skip its memory cache, use its file cache and downsample
				// to a target width of 500; the callback sets the bitmap itself and then starts
				// step one on the loaded view.
				mAquery.id(iv_card).image(url, false, true, 500, 0, new BitmapAjaxCallback() {
					@Override
					public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
						mAquery.id(iv_card).image(bm);
						iv.startAnimation(anim1); // 開始播放動畫
					}
				});
			}

		} else finish();



	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = false;
		switch (item.getItemId()) {
			// The action-bar Up arrow is handled the same way as the Back key.
			case android.R.id.home:
				onBackPressed();
				flag = true;
				break;

			default:
				flag = super.onOptionsItemSelected(item);
				break;
		}

		return flag;
	}

	/**
	 * Chains the steps: when step one ends, step two starts on the same card view.
	 */
	private Animation.AnimationListener mAnimationListener1 = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			// 當結束分鏡1時,開始播放分鏡2
			iv_card.startAnimation(anim2);
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationStart(Animation animation) {
		}
	};


	/**
	 * Ends the activity after step two, the last step of the sequence.
	 */
	private Animation.AnimationListener mAnimationListener2 = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {

			// finish is posted rather than called directly, so it runs after this animation
			// callback has returned.
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					finish();
				}
			});
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationStart(Animation animation) {
		}
	};
}
