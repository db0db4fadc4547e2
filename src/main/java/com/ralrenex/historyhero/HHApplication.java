/*
 * Runs once when the process starts: keeps the application context in a static field reachable
 * through appContext(), sets up the shared image loader with default settings, and starts an
 * analytics session.
 */
package com.ralrenex.historyhero;

import android.app.Application;
import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class HHApplication extends Application {

    private final static String TAG = "HHApplication";

    /**
     * Null until onCreate runs, so appContext() cannot be relied on before the Application is
     * created.
     */
    private static Context sAppContext;

    public static Context appContext() {
        return sAppContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Store for global access
        sAppContext = getApplicationContext();

        // Initialise image loading library
        ImageLoaderConfiguration configuration =
                new ImageLoaderConfiguration.Builder(sAppContext).build();
        ImageLoader.getInstance().init(configuration);

        // Initialise Flurry analytics
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }

}
