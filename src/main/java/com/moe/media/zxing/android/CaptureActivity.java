package com.moe.media.zxing.android;

import android.content.Intent;

import com.moe.www.R;
import com.moe.www.activity.BaseActivity;

/**
 * The scan screen. The screen itself comes with the profile work.
 */
public class CaptureActivity extends BaseActivity {

    public static void open(BaseActivity activity) {
        activity.startActivity(new Intent(activity, CaptureActivity.class));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_capture;
    }
}
