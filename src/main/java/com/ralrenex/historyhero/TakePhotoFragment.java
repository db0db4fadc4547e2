/*
 * Asks the player to photograph the current location's artifact. It shows the artifact's title and
 * the current character's camera picture, marks the artifact as suggested for a photo, and offers
 * two ways out. Take photo launches a camera intent with request code 2; skip, or any result for
 * that code, tells the activity the fragment is finished.
 */
package com.ralrenex.historyhero;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrenex.historyhero.models.Artifact;
import com.ralrenex.historyhero.models.Hero;

public class TakePhotoFragment extends HeroNavFragment {
    public static final Integer TAKE_PICTURE_ACTION_CODE = 2;
    private Hero mHero;
    private HeroNavActivity mHeroNavActivity;

    @Override
    public boolean navigateForward() {
        return false;
    }

    @Override
    public boolean navigateBack() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
// Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.take_photo, container, false);

        mHeroNavActivity = (HeroNavActivity) getActivity();
        mHero = mHeroNavActivity.getHero();

        // Set artifact title
        TextView artifactTitle = (TextView) rootView.findViewById(R.id.artifact_title);
        Artifact artifact = mHero.getLocation().artifact();
        artifactTitle.setText(artifact.getTitle());
        // The artifact is marked as soon as the view is created, before the player chooses, so it
        // stays marked even if the player skips.
        artifact.setSuggestedPhoto(true);

        Button takePictureButton = (Button) rootView.findViewById(R.id.take_photo_button);
        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchTakePictureIntent();
            }
        });

        Button skipButton = (Button) rootView.findViewById(R.id.skip_button);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skip();
            }
        });

        ImageView imageView = (ImageView) rootView.findViewById(R.id.character_view);
        imageView.setImageBitmap(mHero.getCurrentCharacter().cameraBitmap());

        return rootView;
    }

    public static TakePhotoFragment newInstance() {
        return new TakePhotoFragment();
    }

    private void skip() {
        mHeroNavActivity.fragmentFinished();
    }

    @Override
    public void onActivityResult(int actionCode, int resultCode, Intent data) {
        super.onActivityResult(actionCode, resultCode, data);

        // The fragment finishes whatever the result code is, so a cancelled capture ends the step
        // just as a taken photo does; the returned data is not read.
        if (actionCode == TAKE_PICTURE_ACTION_CODE) {
            mHeroNavActivity.fragmentFinished();
        }
    }

    private void dispatchTakePictureIntent() {
        // No output file is given to the camera; only the arrival of the result matters here.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(takePictureIntent, TAKE_PICTURE_ACTION_CODE);
    }

}
