package com.ralrenex.historyhero;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrenex.historyhero.models.Hero;

/**
 * Offers to skip the current artifact, crediting its points, or to go back to the instruction.
 */
public class HelpDialog extends GameModal {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.help, container, false);
        // The activity and hero are read once, when the view is built; both listeners use these
        // captured references.
        final HeroNavActivity heroNavActivity = (HeroNavActivity) getActivity();
        final Hero hero = heroNavActivity.getHero();

        View skipButton = view.findViewById(R.id.skip_button);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The navigator moves on to the next artifact's first instruction, or to the
                // finished screen after the last artifact.
                hero.getNavigator().skipCurrentArtifact();
                // The modal is closed before the new location shows, so the forward transition
                // does not start under it.
                heroNavActivity.dismissModalFragment();
                // The location is read after the skip, so it is the place the navigator has just
                // moved to.
                heroNavActivity.showNewLocation(hero.getLocation(), HeroNavActivity.FragmentAnimationType.FORWARD);
            }
        });

        View goBackButton = view.findViewById(R.id.go_back_button);
        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                heroNavActivity.dismissModalFragment();
            }
        });

        return view;
    }
}
