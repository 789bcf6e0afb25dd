// Stand-in for the ZBar scanner library (its native decoder cannot load on the JVM): only the members the app calls.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Scanner view stand-in: there is no camera to decode from, so it decodes nothing by itself; a
 * scan is delivered by calling the registered handler.
 */
public class ZBarScannerView extends FrameLayout {
    private ResultHandler resultHandler;
    private boolean cameraStarted;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        cameraStarted = true;
    }

    public void stopCamera() {
        cameraStarted = false;
    }

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }
}
