/*
 * Marker type for screen fragments, inheriting transition callbacks without changes.
 */
package com.ralrenex.historyhero;

public class GameScreen extends FragmentWithTransitionCallbacks{

}
