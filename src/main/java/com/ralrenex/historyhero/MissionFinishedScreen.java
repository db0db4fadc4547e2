/*
 * Builds the mission-finished screen from the hero held by HeroNavActivity: the site's
 * congratulations bitmap as the background, the current character's medal bitmap, and the hero's
 * point total.
 */
package com.ralrenex.historyhero;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrenex.historyhero.models.Hero;

public class MissionFinishedScreen extends GameScreen {
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.mission_finished, container, false);    

    Hero hero = ((HeroNavActivity) getActivity()).getHero();
    
    // Display a background specific to the site.
    BitmapDrawable bd = new BitmapDrawable(getResources(), hero.getSite().congratsBitmap());
    view.setBackgroundDrawable(bd);
        
    ImageView characterImageView = (ImageView) view.findViewById(R.id.character_image_view);
    characterImageView.setImageBitmap(hero.getCurrentCharacter().medalBitmap());
    
    TextView pointsView = (TextView) view.findViewById(R.id.points_total);
    // Plain string concatenation, so a hero with 120 points shows "120 pts".
    pointsView.setText(hero.getPoints() + " pts");
    
    return view;
  }
}
