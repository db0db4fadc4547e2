/*
 * Shows the current mission's instructions one page at a time, with the artifact title and a
 * continue button, and moves through them when the hosting activity calls navigateForward or
 * navigateBack. Each step asks the hero's navigator for the neighbouring location, updates
 * mCurrentInstruction, and swaps in a new child InstructionTextFragment with a slide animation.
 * Local broadcasts from the purchase flow either send the player back to site selection or offer a
 * restart after a site is bought. A random countdown decides, on forward steps, when a bonus brain
 * buster question appears.
 */
package com.ralrenex.historyhero;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralrenex.historyhero.models.Hero;
import com.ralrenex.historyhero.models.HeroLocation;
import com.ralrenex.historyhero.models.Instruction;
import com.unity3d.player.UnityPlayer;

import java.util.Random;

public class InstructionFragment extends HeroNavFragment {

  public enum Direction {
    FORWARD, BACKWARD
  }

  private Button mContinueButton;
  private Instruction mCurrentInstruction;
  private Hero mHero;
  private HeroNavActivity navActivity;
  /**
   * Forward steps left before the next bonus question; initializeBrainBusterBonus refills it to a
   * value from 2 to 7 whenever it is zero or below.
   */
  private int brainBusterBonusCountDown = 0;
  /**
   * Seeded with the clock, so the spacing of bonus questions differs between runs.
   */
  private Random random = new Random(System.currentTimeMillis());

  /**
   * A "purchase-failed" broadcast resets the hero and returns to site selection.
   */
  private BroadcastReceiver mTransactionFailedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      showSiteSelect();
    }
  };

  private BroadcastReceiver mSitePurchasedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String siteId = intent.getStringExtra("siteId");
      sitePurchased(siteId);
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    navActivity = (HeroNavActivity) getActivity();

    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.instruction, container, false);

    TextView artifactTitle = (TextView) view
        .findViewById(R.id.artifact_title);
    mContinueButton = (Button) view.findViewById(R.id.continue_button);

    mHero = ((HeroNavActivity) getActivity()).getHero();
    mCurrentInstruction = mHero.currentInstruction();
    artifactTitle.setText(mCurrentInstruction.getArtifact().getTitle());
    mContinueButton.setText(mCurrentInstruction.getContinueButtonText());
    
    // Both receivers go through the local broadcast manager, so only broadcasts sent inside this
    // app reach them; onDestroy unregisters both.
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
        mTransactionFailedReceiver, new IntentFilter("purchase-failed"));
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
        mSitePurchasedReceiver, new IntentFilter("site-purchased"));

    // Tells the Unity scene's "Main Camera" object to run its MoveCamera method with "instruction"
    // as the argument.
    UnityPlayer.UnitySendMessage("Main Camera", "MoveCamera", "instruction");

    FragmentManager fm = getChildFragmentManager();
    InstructionTextFragment instructionTextFragment = InstructionTextFragment
        .newInstance(mCurrentInstruction.getText());
    // The first page is added without a back stack entry; later pages from animateInstruction
    // replace it and are pushed onto the back stack.
    fm.beginTransaction()
        .add(R.id.instruction_text_container, instructionTextFragment, null)
        .commit();
    instructionsUpdated();

    return view;
  }

  @Override
  public void onStart() {
    super.onStart();

    // At the paywall, the purchase flow for the current site starts 2000 ms later; the Handler is
    // created on the main thread, so the task runs there.
    if (navActivity.atPaywall()) {
      // Give the UI a little time to load then pop up the purchase dialog.
      Handler handler = new Handler();
      final Runnable purchaseTask = new Runnable() {
        @Override
        public void run() {
          ((HeroNavActivity) navActivity).getIAPHelper().purchaseSite(
              mHero.getSite());
        }
      };
      handler.postDelayed(purchaseTask, 2000);
    }
    
    mHero.getSite().setViewed(true);
    
    // Only an exhausted countdown is refilled, so starting the fragment again keeps the remaining
    // count.
    initializeBrainBusterBonus();
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
        mTransactionFailedReceiver);
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
        mSitePurchasedReceiver);
  }

  public void animateInstruction(String instruction, Direction direction) {
    FragmentManager fm = getChildFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();

    // Forward plays enter/exit for the change and pop_enter/pop_exit if it is popped; backward
    // swaps the two pairs, so a backward step uses the pop animations.
    if (direction == Direction.FORWARD) {
      ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter,
          R.anim.pop_exit);
    } else {
      ft.setCustomAnimations(R.anim.pop_enter, R.anim.pop_exit, R.anim.enter,
          R.anim.exit);
    }

    // The text comes from mHero.currentInstruction(), not from the instruction argument; both
    // callers set the navigator's location first.
    Instruction item = mHero.currentInstruction();
    InstructionTextFragment instructionFragment = InstructionTextFragment
        .newInstance(item.getText());
    // Only these replacement pages report to navActivity when they finish; the first page added in
    // onCreateView has no listener.
    instructionFragment.setFragmentFinishedListener(navActivity);
    ft.replace(R.id.instruction_text_container, instructionFragment);

    ft.addToBackStack(null);
    ft.commit();
    instructionsUpdated();

  }

  /**
   * The button text comes from mCurrentInstruction, which navigateForward and navigateBack update
   * before animating.
   */
  private void instructionsUpdated() {
    mHero.instructionsShown();
    if (mHero.shouldShowErasersApproachingAnimation()) {
      navActivity.showErasersApproachingAnimation();
    }
    mContinueButton.setText(mCurrentInstruction.getContinueButtonText());
  }

  public static InstructionFragment newInstance() {
    return new InstructionFragment();
  }

  
  private void initializeBrainBusterBonus() {
    if (brainBusterBonusCountDown <= 0) {
      brainBusterBonusCountDown = random.nextInt(6) + 2;
    }
  }

  
  /**
   * True only while a countdown is running, the site has brain buster questions, and the hero's
   * mission is neither the first of the site's missions (index 0) nor missing from them (index
   * -1).
   */
  private boolean isBonusBrainBusterQuestionEnabled() {
    return brainBusterBonusCountDown > 0 && 
        mHero.getSite().getBrainBusterQuestions().size() > 0 &&
        mHero.getSite().getMissions().indexOf(mHero.getMission()) > 0;
  }
  
  /**
   * Counts one forward step. Example: with the countdown at 3, the first two calls bring it to 2
   * and 1 and return false; the third brings it to 0, refills it to a new value from 2 to 7, shows
   * the question and returns true.
   */
  private boolean displayBonusBrainBusterQuestion() {
    if (isBonusBrainBusterQuestionEnabled()) {
      brainBusterBonusCountDown--;
      if (brainBusterBonusCountDown == 0) {
        initializeBrainBusterBonus();
        navActivity.showBrainBusterBonusQuestion();
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }
  
  
  @Override
  public boolean navigateForward() {
    // At the paywall the step is swallowed: nothing moves and true is returned.
    if (!navActivity.atPaywall()) {
      HeroLocation current = new HeroLocation(
          HeroLocation.LocationType.INSTRUCTION, mCurrentInstruction);

      HeroLocation nextModel = mHero.getNavigator().nextModel(current);
      // Null or a non-instruction location means the instructions are over; returning false leaves
      // the move to the caller.
      if (nextModel != null
          && nextModel.getLocationType() == HeroLocation.LocationType.INSTRUCTION) {
        mHero.getNavigator().setLocation(nextModel);
        mCurrentInstruction = nextModel.instruction();
        animateInstruction(mCurrentInstruction.getText(), Direction.FORWARD);
        
        displayBonusBrainBusterQuestion();
      } else {
        return false;
      }
    }

    return true;
  }

  @Override
  public boolean navigateBack() {
    // Takes back the count of the forward step being reversed, so going back and forth does not
    // bring the bonus question closer.
    if (isBonusBrainBusterQuestionEnabled()) {
      brainBusterBonusCountDown++;
    }
    
    HeroLocation current = new HeroLocation(
        HeroLocation.LocationType.INSTRUCTION, mCurrentInstruction);

    HeroLocation previousModel = mHero.getNavigator().previousModel(current);
    if (previousModel != null
        && previousModel.getLocationType() == HeroLocation.LocationType.INSTRUCTION) {
      mHero.getNavigator().setLocation(previousModel);
      mCurrentInstruction = previousModel.instruction();
      animateInstruction(mCurrentInstruction.getText(), Direction.BACKWARD);
    } else {
      return false;
    }

    return true;
  }

  /**
   * Resets the hero before moving the navigator to the site select screen, then shows that screen
   * with the backward animation.
   */
  private void showSiteSelect() {
    mHero.reset();
    HeroLocation siteSelectScreen = new HeroLocation(
        HeroLocation.LocationType.SITE_SELECT_SCREEN, null);
    mHero.getNavigator().setLocation(siteSelectScreen);
    navActivity.showNewLocation(siteSelectScreen,
        HeroNavActivity.FragmentAnimationType.BACKWARD);
  }

  /**
   * Handles a "site-purchased" broadcast; the siteId is not used.
   */
  private void sitePurchased(String siteId) {
    // Pause the game and offer to continue it or restart.
    mHero.getCurrentCharacter().pause();
    
    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
    adb.setTitle(R.string.restart_or_continue);
    adb.setMessage(R.string.take_on_erasers);
    adb.setPositiveButton(R.string.continue_text, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          mHero.getCurrentCharacter().unpause();
        }});
        // Restart goes to site selection before unpausing the character; Continue only unpauses.
        adb.setNegativeButton(R.string.restart, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              showSiteSelect();
              mHero.getCurrentCharacter().unpause();
            }});
    AlertDialog ad = adb.create();
    ad.show();
  }
}
