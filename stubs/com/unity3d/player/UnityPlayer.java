package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the Unity engine's player view, which draws the hero in the real game. It is a
 * plain view holding a SurfaceView, as the real player is, and draws nothing. UnitySendMessage logs
 * the object, method and argument, so a run shows what the hero was told to do. Key events it
 * does not handle fall to View's own onKeyDown, onKeyUp and onKeyMultiple.
 */
public class UnityPlayer extends FrameLayout {
    private static final String TAG = "UnityPlayer";

    private final Bundle mSettings = new Bundle();

    public UnityPlayer(Activity activity) {
        super(activity);
        addView(new SurfaceView(activity));
    }

    public static void UnitySendMessage(String object, String method, String argument) {
        Log.d(TAG, "**** UnitySendMessage " + object + " " + method + " " + argument);
    }

    public Bundle getSettings() {
        return mSettings;
    }

    public void init(int glesMode, boolean trueColor8888) {
        Log.d(TAG, "**** init gles_mode " + glesMode);
    }

    public View getView() {
        return this;
    }

    /**
     * Like resume and quit, this only logs, where the real player pauses its rendering and sound.
     */
    public void pause() {
        Log.d(TAG, "**** pause");
    }

    public void resume() {
        Log.d(TAG, "**** resume");
    }

    public void quit() {
        Log.d(TAG, "**** quit");
    }

    public void configurationChanged(Configuration configuration) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    public void onDrawFrame(GL10 gl) {
    }
}
