package com.zenmeza.hallo.qrcode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenmeza.hallo.BackActivity;
import com.zenmeza.hallo.ExchangeCardAnimationActivity;
import com.zenmeza.hallo.R;
import com.zenmeza.hallo.sp.HalloSP;
import com.zenmeza.hallo.util.HalloImgHelper;
import com.zenmeza.hallo.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

/**
 * Shows the QR code ("cid/code") of my card "mycid" and scans another card's code. A scanned card
 * is queued in the exchange list, which the card lists send with QR_EXCHANGE.
 */
public class QREncoderActivity extends BackActivity implements ZBarScannerView.ResultHandler {

    private static final int QR_SIZE = 400;

    private String mycid;
    private ZBarScannerView mScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrencoder);
        mycid = getIntent().getStringExtra("mycid");
        try {
            JSONObject card = new JSONObject(HalloSP.getMyCardJson(this, mycid));
            ((ImageView) findViewById(R.id.iv_qrcode)).setImageBitmap(encode(mycid + "/" + card.getString("code")));
        } catch (JSONException | WriterException e) {
            e.printStackTrace();
        }
        mScannerView = new ZBarScannerView(this);
        ((FrameLayout) findViewById(R.id.fl_scanner)).addView(mScannerView);
    }

    private static Bitmap encode(String content) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
        int[] pixels = new int[QR_SIZE * QR_SIZE];
        for (int y = 0; y < QR_SIZE; y++) {
            for (int x = 0; x < QR_SIZE; x++) {
                pixels[y * QR_SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    /** A scan of another card's "cid/code" is queued; the code of any of my own cards or other text is refused. */
    @Override
    public void handleResult(Result rawResult) {
        String[] parts = rawResult.getContents() == null ? new String[0] : rawResult.getContents().split("/");
        if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
            ToastUtil.showToast(this, getString(R.string.qr_invalid));
            return;
        }
        if (!HalloSP.getMyCardJson(this, parts[0]).equals("{}")) {
            ToastUtil.showToast(this, getString(R.string.qr_own));
            return;
        }
        try {
            JSONArray queue;
            try {
                queue = new JSONArray(HalloSP.getExchangeQrcodeList(this));
            } catch (JSONException e) {
                queue = new JSONArray();
            }
            queue.put(new JSONObject().put("cid", parts[0]).put("code", parts[1]).put("mycid", mycid));
            HalloSP.setExchangeQrcodeList(this, queue.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        ToastUtil.showToast(this, getString(R.string.qr_queued));
        startActivity(new Intent(this, ExchangeCardAnimationActivity.class)
                .putExtra("type", "receive")
                .putExtra("url", HalloImgHelper.getCardFront(parts[0], parts[1], "")));
    }
}
