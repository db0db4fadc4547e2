/*
 * Game screen that shows the medal layout; it holds no state or logic beyond inflating that
 * layout.
 */
package com.ralrenex.historyhero;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MedalScreen extends GameScreen {
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.medal, container, false);
  }
}
