package com.zenmeza.hallo;

import android.os.Bundle;
import android.view.Window;

/** A secondary screen whose action bar lies over the content, transparent. */
public class BackTransparentActivity extends BackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
    }
}
