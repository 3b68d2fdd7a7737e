/*
 * Shows a full-screen layout with no title bar and lets back leave the screen only while external
 * storage is mounted.
 */
package com.garmerex.arc;

import android.os.Bundle;
import android.os.Environment;
import android.view.Window;

import com.garmerex.arc.wfa.R;
import com.garmerex.lib.superclass.ARCActivity;

public class DeviceConnectedView extends ARCActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.common_disconnect);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In any other storage state the back press is dropped and the screen stays open.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            super.onBackPressed();
        }
    }

}
