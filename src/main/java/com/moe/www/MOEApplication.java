package com.moe.www;

import android.app.Application;

import com.tencent.mmkv.MMKV;

public class MOEApplication extends Application {
    public static MOEApplication application;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        MMKV.initialize(this);
    }
}
