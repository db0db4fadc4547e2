/*
 * Modal that shows the hero's current character: full name, bio text and headshot bitmap, all
 * taken from the Character model. Its close button asks the hosting HeroNavActivity to dismiss the
 * modal.
 */
package com.ralrenex.historyhero;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrenex.historyhero.models.Hero;

public class ReadBioDialog extends GameModal {
    private TextView mHeroName;
    private TextView mBioTextView;
    private ImageView mBioImageView;
    private Hero mHero;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.read_bio, container, false);
        // The hosting activity must be a HeroNavActivity, or this cast throws.
        mHero = ((HeroNavActivity)getActivity()).getHero();
        com.ralrenex.historyhero.models.Character character = mHero.getCurrentCharacter();

        mHeroName =  (TextView) view.findViewById(R.id.hero_name);
        mHeroName.setText(character.getFullName());

        mBioTextView = (TextView) view.findViewById(R.id.bio_text_view);
        mBioTextView.setText(character.getBio());

        mBioImageView = (ImageView) view.findViewById(R.id.bio_image_view);
        // The headshot comes from the character model as a bitmap rather than from a resource id.
        mBioImageView.setImageBitmap(character.headshotBitmap());
        
        ImageButton closeButton = (ImageButton) view.findViewById(R.id.close_button);
        // Closing goes through the activity's dismissModalFragment instead of removing this
        // fragment directly.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HeroNavActivity)getActivity()).dismissModalFragment();
            }
        });


        return view;
    }
}
