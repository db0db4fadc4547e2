/*
 * Plays a 38-frame image sequence from assets into an ImageView at about 30 frames per second,
 * using Universal Image Loader. The sequence plays forwards, holds the last frame for 3 seconds,
 * plays backwards, and then hides the view. The frame is worked out from the elapsed wall-clock
 * time, not from a frame counter, so late callbacks skip frames instead of slowing the animation
 * down. A Handler reposts the same Runnable until the backwards phase ends.
 */
package com.ralrenex.historyhero;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ErasersApproachingAnimator {

    private static final String TAG = "ErasersApproachingAnimator";

    private static final int NUM_FRAMES = 38;

    private static final int ANIM_PAUSE_SECS = 3; // Pause between forwards and backwards parts of animation
    /**
     * Integer division makes this 33 ms.
     */
    private static final int MILLIS_PER_FRAME = 1000 / 30;

    private Context mContext;
    private ImageView mImageView;
    private Handler mHandler;
    private Runnable mAnimRunnable;
    private long startTime;
    /**
     * Starting at -1 means the first showFrame(0) always loads an image.
     */
    private long curFrameIdx;

    public ErasersApproachingAnimator(ImageView imageView, Context context) {
        mImageView = imageView;
        mContext = context;
        curFrameIdx = -1;
        mImageView.setVisibility(View.INVISIBLE);

        mHandler = new Handler();
        mAnimRunnable = new Runnable() {
            @Override
            public void run() {
                updateFrame();
            }
        };
    }

    private void showFrame(int frameIndex) {
        if (frameIndex != curFrameIdx) {
            // The index is zero-padded to five digits, so frame 7 loads
            // erasers_approaching_00007.png.
            String uri = String.format("assets://erasers_approaching/erasers_approaching_%05d.png", frameIndex);
            ImageLoader.getInstance().displayImage(uri, mImageView);
            curFrameIdx = frameIndex;
        }
    }

    public void updateFrame() {
        boolean finished = false;
        long millisSinceStart = System.currentTimeMillis() - startTime;
        // Frames play forwards, hold on the last frame during a pause, then play backwards,
        // so divide into forwards and backwards phases:
        long forwardsPlusPauseMillis = (NUM_FRAMES * MILLIS_PER_FRAME) + (ANIM_PAUSE_SECS * 1000);
        long frameIndex;
        // The whole run ends after 4,254 + 1,254 = 5,508 ms, and this final call still draws a
        // frame before the view is hidden.
        if (millisSinceStart > forwardsPlusPauseMillis + NUM_FRAMES * MILLIS_PER_FRAME) {
            finished = true;
        }
        if (millisSinceStart > forwardsPlusPauseMillis) {
            long millisIntoBackwards = millisSinceStart - forwardsPlusPauseMillis;
            // The backwards phase counts down from NUM_FRAMES. For example, 330 ms into it gives
            // 38 - 10 = 28, and 0 ms gives 38, which the clamp below lowers to 37.
            frameIndex = (NUM_FRAMES - (millisIntoBackwards/MILLIS_PER_FRAME));
        } else if (millisSinceStart > NUM_FRAMES * MILLIS_PER_FRAME) {
            frameIndex = NUM_FRAMES - 1;
        } else {
            frameIndex = (millisSinceStart/MILLIS_PER_FRAME);
        }
        // Clamping keeps the index between 0 and 37 whatever the timing, which covers the first
        // backwards step and any overshoot past the end.
        if (frameIndex >= NUM_FRAMES) {
            frameIndex = NUM_FRAMES - 1;
        }
        if (frameIndex < 0) {
            frameIndex = 0;
        }
        showFrame((int)frameIndex);
        if (!finished) {
            mHandler.postDelayed(mAnimRunnable, MILLIS_PER_FRAME);
        } else {
            mImageView.setVisibility(View.INVISIBLE);
            Log.d(TAG, "***** Finished");
        }
    }

    /**
     * startAnimating must be called before updateFrame is first posted, because it sets the
     * startTime that every later frame is measured from.
     */
    public void startAnimating() {
        mImageView.setVisibility(View.VISIBLE);
        startTime = System.currentTimeMillis();
        showFrame(0);
        mHandler.postDelayed(mAnimRunnable, MILLIS_PER_FRAME);
    }
}
