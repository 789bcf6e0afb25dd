/*
 * Offers two ways to exchange cards, by location and by QR code, each opening SelectMyCidActivity
 * with a "type" extra of "gps" or "qr". Both require at least one own card in preferences, and
 * page views and clicks are reported through TrackerHelper.
 */
package com.zenmeza.hallo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zenmeza.hallo.ga.TrackerHelper;
import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloUtil;
import com.zenmeza.hallo.util.ToastUtil;

/**
 * 交换卡片
 */
public class ExchangeActivity extends BackActivity implements View.OnClickListener {
	

	private ImageView iv_change;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange);

		findView();

	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Recorded on every start, including a return from another screen.
		TrackerHelper.trackPageView(getString(R.string.ga_home), 
				getString(R.string.ga_exchange_cards));
	}

	private void findView() {
		findViewById(R.id.ll_qr).setOnClickListener(this);
		findViewById(R.id.ll_change).setOnClickListener(this);
		iv_change = (ImageView) findViewById(R.id.iv_change);

		// Language codes "2" and "3" get their own label drawables; any other code falls back to
		// the default image.
		if (HalloSP.getLang(this).equals("2")) {
			iv_change.setImageResource(R.drawable.chang_active_txt_cn);
		} else if (HalloSP.getLang(this).equals("3")) {
			iv_change.setImageResource(R.drawable.chang_active_txt_en);
		} else {
			iv_change.setImageResource(R.drawable.chang_active_txt);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_change:
			
			TrackerHelper.trackClickEvent(
					getString(R.string.ga_exchange_cards), 
					getString(R.string.ga_exchange_by_hallo));
			
			// The location route continues only when HalloUtil reports a network; the QR route
			// below skips this check.
			if (HalloUtil.isNetworkAvailable(ExchangeActivity.this)) {
				// With no own card, a toast asks the user to create a personal card first instead
				// of opening the selection screen.
				if (HalloSP.getAllMyCardsCount(ExchangeActivity.this) > 0) {
					startActivity(new Intent(ExchangeActivity.this,
							SelectMyCidActivity.class).putExtra("type", "gps"));
				} else {
					ToastUtil.showToast(ExchangeActivity.this, getString(R.string.create_personal_card));
				}
			}
			break;

		case R.id.ll_qr:
			TrackerHelper.trackClickEvent(
					getString(R.string.ga_exchange_cards), 
					getString(R.string.ga_exchange_by_qrcode));
			
			if (HalloSP.getAllMyCardsCount(ExchangeActivity.this) > 0) {
				startActivity(new Intent(ExchangeActivity.this,
						SelectMyCidActivity.class).putExtra("type", "qr"));
			} else {
				ToastUtil.showToast(ExchangeActivity.this, getString(R.string.create_personal_card));
			}
			break;

		default:
			break;
		}
	}
	
	

}
