/*
 * Shows a button for each mission at the hero's current site, with the current character's
 * picture. Tapping a button stores that mission on the hero, logs a Flurry event with the mission
 * title and site id, and moves the activity forward.
 */
package com.ralrenex.historyhero;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.ralrenex.historyhero.models.Hero;
import com.ralrenex.historyhero.models.Mission;
import com.ralrenex.historyhero.models.Site;

import java.util.HashMap;
import java.util.Map;

public class ChooseMissionDifficultyScreen extends GameScreen {

    private Hero mHero;
    private Site mSite;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.choose_mission_difficulty, container, false);
        mHero = ((HeroNavActivity)getActivity()).getHero();
        mSite = mHero.getSite();

        ImageView characterImageView = (ImageView)view.findViewById(R.id.character_image_view);
        characterImageView.setImageBitmap(mHero.getCurrentCharacter().bitmap());

        ViewGroup buttonContainer = (ViewGroup)view.findViewById(R.id.button_container);
        for (final Mission mission : mSite.getMissions()) {
            // Because attachToRoot is true, inflate returns the container rather than the button,
            // so the new button is fetched as the container's last child.
            inflater.inflate(R.layout.mission_difficulty_button, buttonContainer, true);
            Button button = (Button)buttonContainer.getChildAt(buttonContainer.getChildCount() - 1);
            button.setText(mission.getTitle());
            // Each listener captures the final loop variable, so each button selects its own
            // mission.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    missionSelected(mission);
                }
            });
        }

        return view;
    }

    private void missionSelected(Mission mission) {
        // The mission is stored on the hero before the activity moves forward.
        mHero.setMission(mission);
        Map<String, String> params = new HashMap<String, String>();
        params.put("Title", mission.getTitle());
        params.put("Site", mHero.getSite().getSiteId());
        FlurryAgent.logEvent("Mission Selected", params);

        ((HeroNavActivity)getActivity()).navigateForward();
    }
}
