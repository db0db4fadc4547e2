/*
 * Reports to an optional listener when a fragment's custom enter or exit animation starts and
 * ends. Subclasses get this by inheriting onCreateAnimation, which loads the animation resource
 * the framework supplies and attaches a listener that forwards start and end events with the
 * fragment itself as the argument.
 */
package com.ralrenex.historyhero;

import android.support.v4.app.Fragment;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/*
* Generic fragment with callbacks to signal when custom transitions have started/finished.
 */
public class FragmentWithTransitionCallbacks extends Fragment {

    private final static String TAG = "FragmentWithTransitionCallbacks";

    /*
    * Finished Listener Interface
     */
    public interface FragmentFinishedListener {
        public void fragmentTransitionFinished(Fragment fragment);
        public void fragmentTransitionStarted(Fragment fragment);
    }

    /**
     * Optional; each event checks for null, so leaving it unset simply means no callbacks.
     */
    private FragmentFinishedListener mFragmentFinishedListener;

    public FragmentWithTransitionCallbacks() {
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Returning null lets the framework handle the transition itself, and then no callbacks
        // fire.
        Animation animation = null;

        // A nextAnim of 0 means no animation resource was given for this transition, so neither
        // start nor end is reported.
        if (nextAnim != 0) {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            if (animation != null) {

                // Captured so the inner listener passes the fragment, not the anonymous listener
                // object.
                final FragmentWithTransitionCallbacks callbacks = this;

                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (mFragmentFinishedListener != null) {
                            mFragmentFinishedListener.fragmentTransitionStarted(callbacks);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (mFragmentFinishedListener != null) {
                            mFragmentFinishedListener.fragmentTransitionFinished(callbacks);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }

        return animation;
    }

    /**
     * Replaces any earlier listener, since only one is held; passing null stops the callbacks.
     */
    public void setFragmentFinishedListener(FragmentFinishedListener fragmentFinishedListener) {
        mFragmentFinishedListener = fragmentFinishedListener;
    }

}
