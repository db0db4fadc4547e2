/*
 * Builds an alert dialog with a title, a question and yes and no buttons. The yes handler logs the
 * site id of the hero given to newInstance. It then asks the hosting HeroNavActivity to show a
 * FeedbackDialog modal.
 */
package com.ralrenex.historyhero;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.ralrenex.historyhero.models.Hero;

/**
 * Asks the player for feedback; yes opens the feedback dialog, no only closes.
 */
public class TakeSurveyDialogFragment extends DialogFragment {
    private static final String TAG = "TakeSurveyDialogFragment";
    /**
     * Set only by newInstance and kept in no arguments bundle, so the yes handler relies on an
     * instance made there.
     */
    Hero mHero;

    public TakeSurveyDialogFragment() {
    }

    public static TakeSurveyDialogFragment newInstance(Hero hero) {
        TakeSurveyDialogFragment frag = new TakeSurveyDialogFragment();
        frag.mHero = hero;
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.feedback_request_title)
                .setMessage(R.string.take_survey_question)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // getSite is read at click time, so the logged id is the hero's site when
                        // yes is pressed.
                        Log.d(TAG, "**** Survey accepted at site " + mHero.getSite().getSiteId());
                        ((HeroNavActivity)getActivity()).showGameModal(new FeedbackDialog());
                    }
                })
                .setNegativeButton(R.string.no, null);
        return builder.create();
    }
}
