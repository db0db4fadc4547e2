package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics service: it sends nothing and only logs what it is given.
 */
public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey) {
        // The API key is ignored.
        Log.d(TAG, "**** onStartSession " + context.getPackageName());
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, "**** logEvent " + eventId + " " + parameters);
    }
}
