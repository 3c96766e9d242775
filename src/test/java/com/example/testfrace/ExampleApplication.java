package com.example.testfrace;

import android.app.Application;

import com.safedk.android.SafeDK;

/** The host app's part: its application starts the library. */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SafeDK.start(this);
    }
}
