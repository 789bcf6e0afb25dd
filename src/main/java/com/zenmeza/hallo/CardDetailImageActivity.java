/*
 * Shows a card image read from the file path in the "URI" extra, rotated 90 degrees clockwise, and
 * passes the rotated bitmap, the display metrics and the view to ImageViewHelper. The action bar's
 * home button goes back.
 */
package com.zenmeza.hallo;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.widget.ImageView;

public class CardDetailImageActivity extends Activity {
	
	private ImageView mContentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_detail_image);
		
		mContentView = (ImageView) findViewById(R.id.iv_card_image);
		
		ActionBar ab = getActionBar();
		if (ab != null) {
	        ab.setDisplayShowTitleEnabled(false);
		}
		
		Intent i = getIntent();
		Bitmap bmp = BitmapFactory.decodeFile(i.getStringExtra("URI"));
		// A missing or unreadable path decodes to null, so the screen closes at once.
		if (bmp == null) {
			finish();
			return;
		}
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		// Rotating through a matrix with filtering on yields a new bitmap whose width and height
		// are swapped.
		Bitmap fixedBitmap = Bitmap.createBitmap(bmp , 0 , 0 , bmp.getWidth() , bmp.getHeight() , matrix , true);
		mContentView.setImageBitmap(fixedBitmap);
		new ImageViewHelper(CardDetailImageActivity.this, dm , mContentView , fixedBitmap);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

}
