/*
 * Lets the player type feedback about the hero's current site, sends it as a Feedback stamped with
 * the current date, and shows a thank-you alert before closing. The send path and the cancel path
 * both end in finishDialog, which asks the hosting HeroNavActivity to dismiss the modal. While
 * resumed, the modal takes the activity window out of fullscreen and forces the soft keyboard up.
 * onStop hides the keyboard and restores fullscreen, so the two lifecycle methods must stay
 * paired.
 */
package com.ralrenex.historyhero;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.ralrenex.historyhero.models.Feedback;
import com.ralrenex.historyhero.models.Site;

import java.util.Date;

public class FeedbackDialog extends GameModal {

    private static final String TAG = "FeedbackDialog";

    /**
     * Read by the send check and by doSubmit, and targeted by the keyboard show and hide calls.
     */
    private EditText mEditText;
    /**
     * Captured when the view is created, so feedback refers to the site that was current when the
     * modal opened, not when it is sent.
     */
    private Site mSite;
    private HeroNavActivity heroNavActivity;
    /**
     * The activity's window, cached here so onResume and onStop can toggle its fullscreen flags;
     * both rely on onCreateView having run first.
     */
    private Window mWindow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feedback, container, false);

        heroNavActivity = (HeroNavActivity) getActivity();
        mWindow = heroNavActivity.getWindow();

        mSite = ((HeroNavActivity) getActivity()).getHero().getSite();

        mEditText = (EditText) view.findViewById(R.id.edit_text);

        Button sendButton = (Button) view.findViewById(R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty feedback is not sent; the dialog just closes
                String feedbackDialogText = mEditText.getText().toString();
                if (feedbackDialogText.length() > 0) {
                    doSubmit();
                } else {
                    finishDialog();
                }
            }
        });

        Button cancelButton = (Button) view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishDialog();
            }
        });
        return view;
    }

    private void doSubmit() {

        Feedback feedback = new Feedback(mEditText.getText().toString(), mSite, new Date());
        feedback.submit();

        // The modal stays open behind this alert and is dismissed only when the user presses OK.
        new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getString(R.string.message_sent))
                .setMessage(getActivity().getString(R.string.feedback_thanks))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finishDialog();
                    }
                })
                .show();
    }

    /**
     * Dismissal goes through the host activity rather than the fragment itself, so the activity
     * decides how the modal leaves.
     */
    private void finishDialog() {
        heroNavActivity.dismissModalFragment();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag change and keyboard request run 100 ms later on the main thread; requestFocus
        // below runs first, so the field already has focus when showSoftInput is called.
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {

                // Mirrors onStop in reverse: forcing not-fullscreen here is undone there, and
                // fullscreen cleared here is set again there.
                mWindow.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                mWindow.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
            }
        };
        handler.postDelayed(r, 100);

        mEditText.requestFocus();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The keyboard is hidden using the field's window token before fullscreen is restored.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

        mWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mWindow.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

}
