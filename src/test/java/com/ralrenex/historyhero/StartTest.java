/*
 * Drives the game from launch through the splash, the Erasers intro, the story and city select,
 * and checks which screen or dialog is showing at each step. Each test starts with launchGame or
 * startGame from GameTestCase. It then moves on with next, pressBack and tap, with idle passing
 * simulated milliseconds, and reads gameScreen() and modal() to see where it is.
 */
package com.ralrenex.historyhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;

/**
 * Start, the intro screens and the story.
 */
public class StartTest extends GameTestCase {

    @Test
    public void splashThenErasersAfterUnityDelay() {
        launchGame();
        idle(100);
        assertTrue(ImageLoader.getInstance().isInited());
        assertTrue(gameScreen() instanceof SplashScreen);
        // The 3000 ms wait carries the clock past the splash, so ErasersScreen must have replaced
        // it by now.
        idle(3000);
        assertTrue(gameScreen() instanceof ErasersScreen);
    }

    @Test
    public void sentToTheBackgroundDuringTheSplashTheErasersFollowOnReturn() {
        launchGame();
        // The splash delay runs out while the activity is paused, stopped and has saved its state,
        // as when the app is sent to the background.
        mController.pause().stop().saveInstanceState(new Bundle());
        idle(3000);
        mController.restart().resume();
        idle(1000);
        assertTrue(gameScreen() instanceof ErasersScreen);
        // Checks that temp_background is hidden after the return, not only that the screen moved
        // on.
        assertEquals(View.GONE, mActivity.findViewById(R.id.temp_background).getVisibility());
    }

    @Test
    public void introForwardWithNextAndBackWithBackKey() {
        startGame();
        next();
        assertTrue(gameScreen() instanceof StoryScreen);
        next();
        assertTrue(gameScreen() instanceof CitySelectScreen);
        pressBack();
        assertTrue(gameScreen() instanceof StoryScreen);
        pressBack();
        assertTrue(gameScreen() instanceof ErasersScreen);
        // While the activity is not finishing, the earlier back presses have only stepped between
        // screens.
        assertFalse(mActivity.isFinishing());
        // Nothing comes before the Erasers screen: back closes the game.
        pressBack();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void storyButtonsOpenTheirDescriptionsThatClose() {
        startGame();
        next();
        int[] buttons = {R.id.heroes_button, R.id.erasers_button, R.id.the_mission_button};
        String[] titles = {"History Heroes", "The Erasers", "The Mission"};
        // Each text ends in a newline, and the content view must show it with that line break.
        String[] texts = {"The History Heroes are young explorers who keep the past alive.\n",
                "The Erasers want every trace of history gone. Only the Heroes can stop them.\n",
                "Visit each site, find its artifacts and answer their questions to save them.\n"};
        // buttons, titles and texts are parallel arrays; for i = 1, erasers_button must open a
        // dialog titled "The Erasers".
        for (int i = 0; i < buttons.length; i++) {
            tap(buttons[i]);
            assertTrue(modal() instanceof DescriptionDialog);
            assertEquals(titles[i], text(modal().getView(), R.id.title_text_view));
            assertEquals(texts[i], text(modal().getView(), R.id.content_text_view));
            assertTrue(((ImageView) modal().getView().findViewById(R.id.description_image_view)).getDrawable() != null);
            tap(modal().getView().findViewById(R.id.close_button));
            // modal() must be null before the next button is tried, so each dialog is closed by
            // its own close button.
            assertNull(modal());
        }
        assertTrue(gameScreen() instanceof StoryScreen);
    }
}
