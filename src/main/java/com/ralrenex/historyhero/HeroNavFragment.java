package com.ralrenex.historyhero;

/*
* HeroNavFragments are managed by the HeroNavActivity. It only manages
* forward/back navigation for the Hero.
 */
public abstract class HeroNavFragment extends FragmentWithTransitionCallbacks{

    /*
    * Forward/Back navigation
     */

    public abstract boolean navigateForward();

    /**
     * Each returns a boolean whose meaning is left to the implementing fragment.
     */
    public abstract boolean navigateBack();

}
