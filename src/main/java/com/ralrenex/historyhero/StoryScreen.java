/*
 * Offers three story buttons; each opens a description dialog through the activity's modal and
 * logs a "Read Story" analytics event. The buttons differ only in the title and content key passed
 * to DescriptionPageContent, and in the StoryType value, which is the same text as the title.
 */
package com.ralrenex.historyhero;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.ralrenex.historyhero.models.DescriptionPageContent;

import java.util.HashMap;
import java.util.Map;

public class StoryScreen extends GameScreen {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.story_screen, container, false);

          // The content and dialog are built fresh on each tap and handed to HeroNavActivity, so
          // this fragment keeps no reference to them.
          Button heroesButton = (Button) rootView.findViewById(R.id.heroes_button);
          heroesButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  DescriptionPageContent content = new DescriptionPageContent("History Heroes", "heroes", getActivity());
                  DescriptionDialog modal = new DescriptionDialog(content);
                  ((HeroNavActivity)getActivity()).showGameModal(modal);

                  // Analytics
                  Map<String,String> params = new HashMap<String,String>();
                  // Each tap builds a new parameter map and sends its own event, so reading the
                  // same story twice logs twice.
                  params.put("StoryType","History Heroes");
                  FlurryAgent.logEvent("Read Story", params);
              }
          });

        Button erasersButton = (Button) rootView.findViewById(R.id.erasers_button);
        erasersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DescriptionPageContent content = new DescriptionPageContent("The Erasers", "erasers", getActivity());
                DescriptionDialog modal = new DescriptionDialog(content);
                ((HeroNavActivity)getActivity()).showGameModal(modal);

                // Analytics
                Map<String,String> params = new HashMap<String,String>();
                params.put("StoryType","The Erasers");
                FlurryAgent.logEvent("Read Story", params);
            }
        });

        Button missionButton = (Button) rootView.findViewById(R.id.the_mission_button);
        missionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DescriptionPageContent content = new DescriptionPageContent("The Mission", "mission", getActivity());
                DescriptionDialog modal = new DescriptionDialog(content);
                ((HeroNavActivity)getActivity()).showGameModal(modal);
                // Analytics
                Map<String,String> params = new HashMap<String,String>();
                params.put("StoryType","The Mission");
                FlurryAgent.logEvent("Read Story", params);
            }
        });

        return rootView;
    }

}
