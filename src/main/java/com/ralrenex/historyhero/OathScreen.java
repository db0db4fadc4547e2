/*
 * Shows the oath layout with the current character's oath bitmap, taken from the hero held by
 * HeroNavActivity.
 */
package com.ralrenex.historyhero;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrenex.historyhero.models.Hero;

public class OathScreen extends GameScreen {
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.oath, container, false);
    
    // The cast assumes the host activity is a HeroNavActivity; any other host throws
    // ClassCastException.
    Hero hero = ((HeroNavActivity) getActivity()).getHero();

    ImageView oathCharacter = (ImageView) view
        .findViewById(R.id.oath_character);
    Bitmap bitmap = hero.getCurrentCharacter().oathBitmap();
    oathCharacter.setImageBitmap(bitmap);
        
    return view;
  }
}
