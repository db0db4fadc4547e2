/*
 * Drives one mission through the live activity, from picking a difficulty, through the oath,
 * instructions, arrival questions, artifact pages, photo, help and brain busters, to the finished,
 * medal and other-sites screens. Each test starts the game afresh with the shared GameTestCase
 * helpers and plays to a site or mission by index. It then taps, swipes and presses back, checking
 * both the views and the Hero model: its points, location, and current instruction or question.
 * The point totals asserted here follow the rules ModelRulesTest checks: 1000 for a first-try
 * answer, 250 less per miss, and double for bonus questions. The last test records each distinct
 * location going forward and expects back to visit the same ones in reverse.
 */
package com.ralrenex.historyhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralrenex.historyhero.models.Artifact;
import com.ralrenex.historyhero.models.HeroLocation;
import com.ralrenex.historyhero.models.Mission;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A mission played from Choose mission difficulty to Other sites, forward and back.
 */
public class MissionTest extends GameTestCase {

    /**
     * Returns the index-th child of the current mission fragment's answer container. The question
     * checks treat each child as one answer row with its own button, points label and incorrect
     * label.
     */
    private View answerView(int index) {
        return ((ViewGroup) missionFragment().getView().findViewById(R.id.answer_container)).getChildAt(index);
    }

    /**
     * Detects the celebration by whether its background view is in the activity's tree at all, not
     * by its visibility; after its next button is tapped the lookup is expected to return null.
     */
    private boolean celebrationShows() {
        return mActivity.findViewById(R.id.celebration_background) != null;
    }

    /**
     * The first site offers exactly two difficulties, easy first. The first button picks mission 0
     * and leads to the oath screen, whose next step opens the first instruction of the first
     * artifact.
     */
    @Test
    public void chooseMissionDifficultyThenOathThenFirstInstruction() throws Exception {
        startGame();
        playToSiteView(0);
        next();
        tap(R.id.choose_hero_button);
        ViewGroup buttons = (ViewGroup) mActivity.findViewById(R.id.button_container);
        assertEquals(2, buttons.getChildCount());
        assertEquals("Hard: The Flood of Memory", ((Button) buttons.getChildAt(1)).getText().toString());
        tap(buttons.getChildAt(0));
        assertSame(hero().getSite().getMissions().get(0), hero().getMission());
        assertTrue(gameScreen() instanceof OathScreen);
        assertNotNull(((ImageView) mActivity.findViewById(R.id.oath_character)).getDrawable());
        next();
        assertTrue(missionFragment() instanceof InstructionFragment);
        assertSame(hero().getMission().getArtifacts().get(0).getInstructions().get(0), hero().currentInstruction());
    }

    @Test
    public void instructionsStepForwardAndBackByButtonsAndSwipes() throws Exception {
        startGame();
        playToMission(0, 0);
        View frame = mActivity.findViewById(R.id.hero_nav_layout);
        assertEquals("Grinding Stone", text(missionFragment().getView(), R.id.artifact_title));
        assertEquals("Walk through the mill's front door and stop by the big wooden post.", instructionText());
        assertEquals("I'm There", text(missionFragment().getView(), R.id.continue_button));
        // Any of three moves may be sent to the hero's Unity character on arrival, so the pattern
        // accepts each of them.
        assertTrue(unityMessages().stream().anyMatch(m -> m.matches(".*MALES_01 ShowMove (Search|LookAround|Sneak)")));

        tap(R.id.forward_button);
        assertEquals("Turn left and find a round stone as wide as a cart wheel.", instructionText());
        assertEquals("Found It", text(missionFragment().getView(), R.id.continue_button));
        tap(R.id.back_button);
        assertEquals("Walk through the mill's front door and stop by the big wooden post.", instructionText());
        // A leftward swipe (negative distance) on the navigation frame moves forward like the
        // forward button; the rightward swipe after it moves back.
        swipe(frame, -300);
        assertEquals("Turn left and find a round stone as wide as a cart wheel.", instructionText());
        swipe(frame, 300);
        assertEquals("Walk through the mill's front door and stop by the big wooden post.", instructionText());

        // Five instructions have been shown; the eighth brings the Erasers-approaching animation.
        View erasers = mActivity.findViewById(R.id.erasers_approaching_image_view);
        // These taps make the sixth and seventh showings, and the animation must still be hidden
        // after them; the forward tap that follows is the eighth and shows it.
        tap(R.id.forward_button);
        tap(R.id.back_button);
        assertEquals(View.INVISIBLE, erasers.getVisibility());
        tap(R.id.forward_button);
        assertEquals(View.VISIBLE, erasers.getVisibility());
    }

    @Test
    public void helpShowsTheAlternateClueFirstThenSkipsOrGoesBack() throws Exception {
        startGame();
        playToMission(0, 0);
        // The first help request on an instruction shows its alternate clue in a plain alert
        // rather than the help dialog; it is dismissed by hand so the next tap is counted as a
        // second request.
        tap(R.id.question_button);
        assertEquals("Look for the door painted green.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Asked again on the same instruction, the full HelpDialog appears.
        tap(R.id.question_button);
        assertTrue(modal() instanceof HelpDialog);
        // Go back closes the dialog without scoring anything and leaves the hero on the same
        // instruction.
        tap(modal().getView().findViewById(R.id.go_back_button));
        assertNull(modal());
        assertEquals(0, (int) hero().getPoints());
        assertSame(hero().getMission().getArtifacts().get(0).getInstructions().get(0), hero().currentInstruction());

        tap(R.id.question_button);
        // Skip jumps past the rest of the first artifact to the second artifact's first
        // instruction and credits that artifact's points in full.
        tap(modal().getView().findViewById(R.id.skip_button));
        assertNull(modal());
        // Found (1000), two arrival questions (1000 each) and a double bonus question (2000).
        assertEquals(5000, (int) hero().getPoints());
        assertSame(hero().getMission().getArtifacts().get(1).getInstructions().get(0), hero().currentInstruction());
        assertEquals("Water Wheel", text(missionFragment().getView(), R.id.artifact_title));
    }

    @Test
    public void arrivalQuestionsCelebrateScoreByMissesAndUnlockMoves() throws Exception {
        startGame();
        playToMission(0, 0);
        // The first artifact has three instructions, as the back test below confirms, so the third
        // forward tap reaches its celebration, which awards 1000.
        for (int i = 0; i < 3; i++) {
            tap(R.id.forward_button);
        }
        assertTrue(celebrationShows());
        assertEquals(1000, (int) hero().getPoints());
        // 1000 is below the first quarter of the mission's 15000 points (3750), so no move is up
        // for unlocking and the lock stays hidden.
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.celebration_lock).getVisibility());
        tap(R.id.next_button);
        assertFalse(celebrationShows());
        assertTrue(missionFragment() instanceof QuestionFragment);
        assertEquals("What were the grooves in the stone for?", text(missionFragment().getView(), R.id.question_text));
        assertEquals("A", text(answerView(0), R.id.button));

        // A wrong answer disables its row and shows its incorrect label, but adds no points.
        answer(0);
        assertFalse(answerView(0).hasOnClickListeners());
        assertEquals(View.VISIBLE, answerView(0).findViewById(R.id.incorrect_text).getVisibility());
        assertEquals(1000, (int) hero().getPoints());
        // The right answer after one miss is worth 750. The row shows the award at once, and the
        // total is checked after settle() lets the pending UI work run.
        tap(answerView(1));
        assertEquals("+750", text(answerView(1), R.id.points_text));
        settle();
        assertEquals(1750, (int) hero().getPoints());
        // The header shows the total with a thousands separator.
        assertEquals("1,750", text(mActivity.getWindow().getDecorView(), R.id.points));
        // The right answer moves on to the next question.
        assertEquals("What turned the upper stone?", text(missionFragment().getView(), R.id.question_text));
        // Right on the first try: 1750 + 1000 = 2750. The last arrival question leads on to the
        // artifact page.
        answer(2);
        assertEquals(2750, (int) hero().getPoints());
        assertTrue(missionFragment() instanceof ArtifactFragment);

        // Two more forward taps pass the artifact's pages to its closing question. A first-try
        // answer there adds 2000, the doubled bonus, giving 4750.
        tap(R.id.forward_button);
        tap(R.id.forward_button);
        answer(1);
        assertEquals(4750, (int) hero().getPoints());
        // Three forward taps walk the second artifact's instructions to its celebration, whose
        // 1000 takes the total to 5750.
        for (int i = 0; i < 3; i++) {
            tap(R.id.forward_button);
        }
        // A quarter of the mission's points are passed: the next move is to be unlocked.
        assertTrue(celebrationShows());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.celebration_lock).getVisibility());
        // Tapping the lock selects it and tells Unity to show the newly unlocked move, Dance being
        // the first one.
        tap(R.id.celebration_lock);
        assertTrue(mActivity.findViewById(R.id.celebration_lock).isSelected());
        assertTrue(unityMessages().get(unityMessages().size() - 1).endsWith("ShowMove Dance"));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.next_button).getVisibility());
    }

    @Test
    public void takePhotoThenArtifactPartsRatingAndDoubleBonus() throws Exception {
        giveDeviceACamera();
        startGame();
        // Mission 0 of site 1 is used here: two instructions and the celebration's next button
        // bring a question whose right answer, index 1, leads to the photo step.
        playToMission(1, 0);
        tap(R.id.forward_button);
        tap(R.id.forward_button);
        tap(R.id.next_button);
        answer(1);
        assertTrue(missionFragment() instanceof TakePhotoFragment);
        assertNotNull(((ImageView) missionFragment().getView().findViewById(R.id.character_view)).getDrawable());
        tap(missionFragment().getView().findViewById(R.id.take_photo_button));
        // The photo button starts the camera for a result with ACTION_IMAGE_CAPTURE.
        Intent camera = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera returns RESULT_OK with an empty intent. After a second of idle time the game
        // moves on to the artifact page without any data from it.
        shadowOf(mActivity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        idle(1000);

        assertTrue(missionFragment() instanceof ArtifactFragment);
        View artifact = missionFragment().getView();
        assertEquals("The cannon faced the harbor mouth.", text(artifact, R.id.description_text_view));
        assertEquals(View.VISIBLE, artifact.findViewById(R.id.rating_container).getVisibility());
        ((RatingBar) artifact.findViewById(R.id.star_rating)).setRating(4);
        assertEquals(4, (int) hero().getLocation().artifact().getStarRating());
        tap(R.id.forward_button);
        assertEquals("It was fired only on feast days.", text(artifact, R.id.description_text_view));
        // On the artifact's next part the rating row is gone, not merely hidden; back restores the
        // first part.
        assertEquals(View.GONE, artifact.findViewById(R.id.rating_container).getVisibility());
        tap(R.id.back_button);
        assertEquals("The cannon faced the harbor mouth.", text(artifact, R.id.description_text_view));
        tap(R.id.forward_button);
        tap(R.id.forward_button);

        // The artifact screen is gone: its "Downloading Data" label no longer changes.
        TextView download = (TextView) artifact.findViewById(R.id.download_text_view);
        String shown = download.getText().toString();
        idle(1000);
        assertEquals(shown, download.getText().toString());
        // Leaving the artifact reaches a double bonus question, so a first-try answer adds 2000 to
        // whatever total the photo path gave.
        assertTrue(hero().currentQuestion().isDoubleBonus());
        int points = hero().getPoints();
        answer(1);
        assertEquals(points + 2000, (int) hero().getPoints());
    }

    /**
     * Plays mission 1 of site 0, tapping forward until the brain buster dialog becomes the modal.
     * It must appear after at least two taps and within seven, but the exact step is left open.
     */
    private BrainBusterDialog playToBrainBuster() throws Exception {
        startGame();
        playToMission(0, 1);
        int steps = 0;
        while (!(modal() instanceof BrainBusterDialog) && steps < 7) {
            tap(R.id.forward_button);
            steps++;
        }
        assertTrue(steps >= 2);
        assertTrue(modal() instanceof BrainBusterDialog);
        return (BrainBusterDialog) modal();
    }

    @Test
    public void backFromAnArtifactWithoutArrivalQuestionsReachesItsLastInstruction() throws Exception {
        startGame();
        playToMission(0, 0);
        // Clearing the first artifact's arrival questions in the live model means the three
        // forward taps land straight on its artifact page. Back must then return to the last of
        // its three instructions, not to a question.
        Artifact first = hero().getMission().getArtifacts().get(0);
        first.getArrivalQuestions().clear();
        for (int i = 0; i < 3; i++) {
            tap(R.id.forward_button);
        }
        assertTrue(missionFragment() instanceof ArtifactFragment);
        pressBack();
        assertSame(first.getInstructions().get(2), hero().currentInstruction());
        assertTrue(missionFragment() instanceof InstructionFragment);
    }

    @Test
    public void brainBusterOnALaterMissionRunsOutOfTime() throws Exception {
        // Ready reveals the question. Ten seconds of idle time exhaust the countdown, which then
        // reads Time Up!, and continue closes the dialog.
        View dialog = playToBrainBuster().getView();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ready_button).getVisibility());
        tap(dialog.findViewById(R.id.ready_button));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.question_text).getVisibility());
        idle(10000);
        assertEquals("Time Up!", text(dialog, R.id.point_countdown));
        tap(dialog.findViewById(R.id.continue_button));
        assertNull(modal());
    }

    @Test
    public void brainBusterAnswerEndsTheCountdown() throws Exception {
        // Answering any question, right or wrong, stops the countdown: its label is hidden and
        // continue is offered.
        View dialog = playToBrainBuster().getView();
        tap(dialog.findViewById(R.id.ready_button));
        ViewGroup answers = (ViewGroup) dialog.findViewById(R.id.answer_container);
        tap(answers.getChildAt(0));
        settle();
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.point_countdown).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.continue_button).getVisibility());
    }

    @Test
    public void brainBusterShowingWhenTheActivityIsRecreatedAsksAgain() throws Exception {
        playToBrainBuster();
        // After recreate, mActivity still points at the destroyed instance until it is read again
        // from the controller, and every view lookup in these tests goes through it.
        mController.recreate();
        mActivity = mController.get();
        idle(3000);
        assertTrue(modal() instanceof BrainBusterDialog);
        String asked = text(modal().getView(), R.id.question_text);
        // The dialog is shown again with a question from the site's brain buster pool, not
        // necessarily the one asked before.
        assertTrue(hero().getSite().getBrainBusterQuestions().stream().anyMatch(q -> q.getText().equals(asked)));
    }

    @Test
    public void missionFinishedMedalOtherSitesAndTheSurvey() throws Exception {
        startGame();
        playToMission(0, 0);
        // Each help skip finishes one of the mission's three artifacts, so three skips complete
        // the mission.
        for (int i = 0; i < 3; i++) {
            openHelp();
            tap(modal().getView().findViewById(R.id.skip_button));
        }
        assertTrue(gameScreen() instanceof MissionFinishedScreen);
        // Unlike the header, this total is plain digits followed by " pts", with no separator.
        assertEquals(hero().getPoints() + " pts", text(gameScreen().getView(), R.id.points_total));
        assertNotNull(((ImageView) mActivity.findViewById(R.id.character_image_view)).getDrawable());
        next();
        assertTrue(gameScreen() instanceof MedalScreen);
        next();
        assertTrue(gameScreen() instanceof OtherSitesScreen);
        assertEquals("Old Mill Cellar", text(mActivity.findViewById(R.id.other_sites_list_view), R.id.city_name_text_view));

        // The survey dialog is found by the tag "dialog" once the other sites screen shows. Its
        // positive button opens the FeedbackDialog after a second, and cancel closes that.
        DialogFragment survey = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(survey instanceof TakeSurveyDialogFragment);
        ((android.app.AlertDialog) survey.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertTrue(modal() instanceof FeedbackDialog);
        tap(modal().getView().findViewById(R.id.cancel_button));

        // The next button moves the other sites list on to its following entry.
        tap(R.id.next_button);
        assertEquals("Harbor Fort", text(mActivity.findViewById(R.id.other_sites_list_view), R.id.city_name_text_view));
        // The survey is asked for once.
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("dialog"));
        // Tapping the Harbor Fort row switches the hero to that site and opens its site view.
        tapRow(R.id.other_sites_list_view, 0);
        assertTrue(gameScreen() instanceof SiteViewScreen);
        assertEquals("harbor_fort", hero().getSite().getSiteId());
    }

    /**
     * Builds a key for the hero's location: the location type and, where an artifact is current,
     * its title plus the indexes of the current instruction and question. indexOf gives -1 where
     * the location has none, so each place in the mission gets its own key.
     */
    private String where() {
        HeroLocation location = hero().getLocation();
        Artifact artifact = location.artifact();
        return location.getLocationType() + (artifact == null ? "" : " " + artifact.getTitle()
                + " " + artifact.getInstructions().indexOf(location.instruction())
                + " " + artifact.allQuestions().indexOf(location.question()));
    }

    @Test
    public void backThroughTheMissionReachesEachStepInReverse() throws Exception {
        startGame();
        playToMission(0, 0);
        Mission mission = hero().getMission();
        List<String> forward = new ArrayList<String>();
        // Seeded with the oath screen's key, which is the bare type because no artifact is current
        // there.
        forward.add("OATH_SCREEN");
        while (hero().getLocation().getLocationType() != HeroLocation.LocationType.MISSION_FINISHED_SCREEN) {
            // Only a change of key is recorded, so taps that leave the location as it was add no
            // duplicate steps.
            if (!where().equals(forward.get(forward.size() - 1))) {
                forward.add(where());
            }
            // Unanswered questions get their correct answer. Anything else moves on by forward, or
            // by next while a celebration covers the screen.
            if (missionFragment() instanceof QuestionFragment && !hero().currentQuestion().isCompleted()) {
                answer(hero().currentQuestion().getCorrectAnswerIndex());
            } else {
                tap(celebrationShows() ? R.id.next_button : R.id.forward_button);
            }
        }
        assertEquals(3, mission.getArtifacts().size());
        List<String> backward = new ArrayList<String>();
        while (hero().getLocation().getLocationType() != HeroLocation.LocationType.OATH_SCREEN) {
            pressBack();
            // Keys are put at the front, so the backward list ends up in forward order; repeats in
            // a row are dropped the same way as going forward. The loop ends on the oath screen,
            // whose key is added too.
            if (backward.isEmpty() || !where().equals(backward.get(0))) {
                backward.add(0, where());
            }
        }
        // Equal lists mean back visits every forward step exactly once, in reverse, and nothing
        // else.
        assertEquals(forward, backward);
    }
}
