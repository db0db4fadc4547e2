/*
 * Shows the artifact found at the hero's current location: its title, a star rating the player can
 * change, and a description shown one part at a time. The host activity's navigateForward and
 * navigateBack steps move through those parts. The rating row is visible only on the first part.
 * Alongside this, a Handler cycles a "Downloading Data" label every 500 ms for as long as the view
 * exists. When the fragment stops, a Flurry event is logged if the player changed the rating.
 */
package com.ralrenex.historyhero;

import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralrenex.historyhero.models.Artifact;
import com.ralrenex.historyhero.models.Hero;

import java.util.HashMap;
import java.util.Map;

public class ArtifactFragment extends HeroNavFragment {

    private Artifact mArtifact;
    private HeroNavActivity mHeroNavActivity;
    private Hero mHero;
    private TextView mDescriptionTextView;
    private RatingBar mStarRating;
    private ViewGroup mRatingContainer;
    private TextView mDownloadTextView;
    /**
     * These labels are shown in order and wrap around, so the trailing dots grow from none to four
     * and then start over.
     */
    private String[] downloadingLabels = {"Downloading Data", "Downloading Data.", 
            "Downloading Data..", "Downloading Data...", "Downloading Data...."};
    /**
     * This flag becomes true only through the rating listener, and onStop reads it to decide
     * whether to log the event.
     */
    private boolean rated;
    private Integer downloadIndex = 0;
    private Handler mDownloadHandler;
    private Runnable mDownloadTicker;

    public static ArtifactFragment newInstance() {
        return new ArtifactFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.artifact, container, false);
        mHeroNavActivity = (HeroNavActivity)getActivity();
        mHero = mHeroNavActivity.getHero();
        // The artifact may be null, so every later use of mArtifact is guarded, apart from the
        // rating listener, which only exists when it is non-null.
        mArtifact = mHero.getLocation().artifact();

        TextView artifactTitle = (TextView)view.findViewById(R.id.artifact_title);
        if (mArtifact != null) {
            artifactTitle.setText(mArtifact.getTitle());
            mStarRating = (RatingBar)view.findViewById(R.id.star_rating);
            mStarRating.setRating(mArtifact.getStarRating());
            // The listener is attached after setRating, so setting the stored rating does not
            // itself mark the artifact as rated.
            mStarRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    rated = true;
                    // The float rating is truncated to an int, so 3.5 stars is stored as 3.
                    mArtifact.setStarRating((int)rating);
                }
            });
        }
        mDownloadTextView = (TextView)view.findViewById(R.id.download_text_view);
        mRatingContainer = (ViewGroup)view.findViewById(R.id.rating_container);
        mDescriptionTextView = (TextView)view.findViewById(R.id.description_text_view);
        mDescriptionTextView.setMovementMethod(new ScrollingMovementMethod());
        // Shows the artifact's current description part and sets whether the rating row is visible
        // for it.
        updateText();

        ImageView hdLight = (ImageView)view.findViewById(R.id.hd_light);
        Animation hdLightAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_and_out);
        hdLight.startAnimation(hdLightAnim);

        Animation downloadArrowAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.download_arrow);
        ImageView downloadArrow = (ImageView)view.findViewById(R.id.download_arrow);
        // With fillAfter set, the arrow stays at the end position of its animation instead of
        // snapping back.
        downloadArrowAnim.setFillAfter(true);
        downloadArrow.startAnimation(downloadArrowAnim);

        // The ticker reposts itself every 500 ms until onDestroyView removes it.
        mDownloadHandler = new Handler();
        mDownloadTicker = new Runnable() {
            @Override
            public void run() {
                updateDownloadText();
                mDownloadHandler.postDelayed(this, 500);
            }
        };
        mDownloadHandler.post(mDownloadTicker);

        return view;
    }

    private void updateDownloadText() {
        // The counter keeps increasing, and the modulo maps it onto the five labels: ticks 0 to 4
        // use labels 0 to 4, and tick 5 uses label 0 again.
        mDownloadTextView.setText(downloadingLabels[downloadIndex++ % downloadingLabels.length]);
    }

    private void updateText() {
        if (mArtifact != null) {
            // The rating row is shown only while the first part (index 0) is on screen, and it is
            // hidden on every later part.
            boolean pastFirstPart = mArtifact.getCurrentPartIndex() != 0;
            mRatingContainer.setVisibility(pastFirstPart? View.GONE : View.VISIBLE);
            mDescriptionTextView.setText(mArtifact.getCurrentDescriptionPart());
        }
    }

    @Override
    public boolean navigateForward() {
        boolean navigated = false;
        if (mArtifact != null && !mArtifact.atLastDescriptionPart()) {
            mArtifact.advanceToNextDescriptionPart();
            updateText();
            navigated = true;
        }
        return navigated;
    }

    @Override
    public boolean navigateBack() {
        boolean navigated = false;
        // Going back is consumed only when a part before the current one exists.
        if (mArtifact != null && mArtifact.getCurrentPartIndex() > 0) {
            mArtifact.backToPreviousPart();
            updateText();
            navigated = true;
        }
        return navigated;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the pending ticker stops it from reposting itself, because it would otherwise
        // keep updating the text of a view that has been destroyed.
        mDownloadHandler.removeCallbacks(mDownloadTicker);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Because rated can only be set by the listener, and the listener exists only when
        // mArtifact is non-null, mArtifact is non-null whenever this branch runs.
        if (rated) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("Artifact", mArtifact.getTitle());
            params.put("Site", mHero.getSite().getSiteId());
            FlurryAgent.logEvent("Rated Artifact", params);
        }
    }
}
