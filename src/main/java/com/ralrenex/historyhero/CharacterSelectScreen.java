/*
 * Lets the player choose a hero character from an image carousel. The carousel's images are built
 * in the same order as Character.allCharacters, so a carousel position is used directly as an
 * index into that list. Scrolling to a character makes it the hero's current character and shows
 * its full name. Tapping a carousel item, the name label or the choose button logs a Flurry event
 * and moves the activity forward. Tapping the bio text logs an event and opens the ReadBioDialog
 * modal.
 */
package com.ralrenex.historyhero;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralrenex.historyhero.carousel.Carousel;
import com.ralrenex.historyhero.carousel.CarouselAdapter;
import com.ralrenex.historyhero.models.Character;
import com.ralrenex.historyhero.models.Hero;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CharacterSelectScreen extends GameScreen {

    private static final String TAG = "CharacterSelectScreen";
    private Hero mHero;
    private Carousel mCarousel;
    private TextView mHeroNameTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.character_select, container, false);
        mHero = ((HeroNavActivity)getActivity()).getHero();
        mCarousel = (Carousel)view.findViewById(R.id.character_select);

        ArrayList<String> imagePaths = new ArrayList<String>();

        // The order of this list defines the carousel positions that both listeners below use.
        final ArrayList<Character> characters = Character.allCharacters(getActivity());
        for (Character c : characters) {
            // Each image path comes from the character id, so id 3 gives
            // "characters/character_3.png".
            imagePaths.add("characters/character_" + c.getCharacterId() + ".png");
        }
        mCarousel.setImages(imagePaths);
        mHeroNameTextView = (TextView)view.findViewById(R.id.hero_name_text_view);
        mHeroNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forward();
            }
        });

        Character character = mHero.getCurrentCharacter();
        if (character != null) {
            // indexOf uses Character equality and gives -1 when the character is not in the list.
            Integer characterIndex = characters.indexOf(character);
            mCarousel.setSelection(characterIndex, false);
            // The name label is filled in only when the hero already has a character.
            mHeroNameTextView.setText(character.getFullName());
        }

        mCarousel.setOnItemClickListener(new CarouselAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(CarouselAdapter<?> parent, View view, int position, long id) {
                // Tapping an item selects that character before moving forward, so the character
                // sent forward matches what was tapped.
                Character character = characters.get(position);
                characterSelected(character);
                forward();
            }
        });

        mCarousel.setOnItemSelectedListener(new CarouselAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(CarouselAdapter<?> parent, View view, int position, long id) {
                // Every selection change updates the hero straight away, so the character in the
                // centre of the carousel is the one that forward reports.
                Character character = characters.get(position);
                characterSelected(character);
            }

            @Override
            public void onNothingSelected(CarouselAdapter<?> parent) {
            }
        });

        Button chooseHeroButton = (Button)view.findViewById(R.id.choose_hero_button);
        chooseHeroButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forward();
            }
        });

        TextView bioTextView = (TextView)view.findViewById(R.id.bio_text_view);
        bioTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, String> params = new HashMap<String, String>();
                // This reads the hero's current character, so a character must already be set when
                // the bio is tapped.
                params.put("Character", mHero.getCurrentCharacter().getFullName());
                FlurryAgent.logEvent("Read Bio", params);
                ((HeroNavActivity)getActivity()).showGameModal(new ReadBioDialog());
            }
        });

        return view;
    }

    private void characterSelected(Character character) {
        mHero.setCurrentCharacter(character);
        mHeroNameTextView.setText(character.getFullName());
    }

    /**
     * Requires the hero to have a current character, because the logged parameter calls
     * getFullName on it.
     */
    public void forward() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Character", mHero.getCurrentCharacter().getFullName());
        FlurryAgent.logEvent("Character Selected", params);

        ((HeroNavActivity)getActivity()).navigateForward();
    }

}
