/*
 * First screen of the trial flow: "start now" opens ContactActivity and "exchange now" opens
 * NewMycardActivity. Each click logs a page view and finishes this activity, so Back does not
 * return here. onStart logs a home page view each time the screen becomes visible.
 */
package com.zenmeza.hallo.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.zenmeza.hallo.R;
import com.zenmeza.hallo.ga.TrackerHelper;

public class NewStartActivity extends Activity implements View.OnClickListener {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_new_start);
        findViewById(R.id.tv_start_now).setOnClickListener(this);
        findViewById(R.id.tv_exchange_now).setOnClickListener(this);
    }

    @Override
	public void onStart() {
		super.onStart();
		TrackerHelper.trackPageView(getString(R.string.ga_home) ,
        getString(R.string.ga_trial));     
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_start_now:
			TrackerHelper.trackPageView(getString(R.string.ga_trial) ,
               getString(R.string.ga_get_started));      
			startActivity(new Intent(this, ContactActivity.class));
			finish();
			break;
		case R.id.tv_exchange_now:
			TrackerHelper.trackPageView(getString(R.string.ga_trial) ,
            getString(R.string.ga_exchange_card_now));      
			startActivity(new Intent(this, NewMycardActivity.class));
			finish();
			break;
		default:
			break;
		}
	}
}
