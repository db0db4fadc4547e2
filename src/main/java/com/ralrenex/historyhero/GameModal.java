/*
 * Marker type for modal fragments, inheriting transition callbacks without changes.
 */
package com.ralrenex.historyhero;

public class GameModal extends FragmentWithTransitionCallbacks{

}
