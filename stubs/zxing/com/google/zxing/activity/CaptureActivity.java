/*
 * Stand-in for the zxing scanner module's CaptureActivity (com.google.zxing.activity), which no
 * registry here serves. There is no camera to scan with here, so it finishes at once with
 * RESULT_CANCELED and no result; a run hands a scan result back through Robolectric instead.
 */
package com.google.zxing.activity;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
