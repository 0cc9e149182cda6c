package com.jalsatec.main;

import android.app.Application;
import android.content.Context;

/**
 * The application named in the manifest. Keeps the application context so that classes with no
 * context of their own can reach resources, assets and system services.
 */
public class SPLApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * The application context; null until the application's onCreate has run.
     */
    public static Context getAppContext() {
        return context;
    }
}
