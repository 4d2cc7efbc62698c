package com.alviLia;

import android.app.Application;
import android.content.Context;

/**
 * The application. Keeps its own context for classes that have none, such as PreferenceUtil.
 */
public class App extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
