/*
 * Checks that a game in progress comes back at the same step after the activity is recreated, and
 * that the camera button follows whether the device has a camera. The recreation test plays into a
 * mission, skips the help and moves one instruction forward. It then compares site, character,
 * mission, points and current instruction. The camera tests differ only in calling
 * giveDeviceACamera before startGame.
 */
package com.ralrenex.historyhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;

/**
 * Saved state and the camera button.
 */
public class StateTest extends GameTestCase {

    @Test
    public void recreatedActivityComesBackToTheSameStep() throws Exception {
        startGame();
        playToMission(0, 0);
        openHelp();
        // Skipping the help and going forward leaves the hero past the first instruction, so a
        // restore to the start would fail the checks below.
        tap(modal().getView().findViewById(R.id.skip_button));
        tap(R.id.forward_button);

        mController.recreate();
        // recreate makes a new activity, so mActivity is read again; lookups on the old one would
        // give stale views.
        mActivity = mController.get();
        idle(3000);
        assertEquals("old_mill", hero().getSite().getSiteId());
        assertEquals("hunter_relik", hero().getCurrentCharacter().getCharacterId());
        assertEquals("Easy: The Miller's Secret", hero().getMission().getTitle());
        assertEquals(5000, (int) hero().getPoints());
        // assertSame needs the very instruction object held by the restored mission (artifact 1,
        // instruction 1), not only an equal one.
        assertSame(hero().getMission().getArtifacts().get(1).getInstructions().get(1), hero().currentInstruction());
        assertEquals("Stand on the little bridge and face the wheel.", instructionText());
    }

    @Test
    public void withoutACameraTheCameraButtonStaysHidden() throws Exception {
        startGame();
        playToMission(1, 0);
        // Without a camera the button is INVISIBLE, so it still keeps its place in the layout.
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.camera_button).getVisibility());
    }

    @Test
    public void cameraButtonAsksTheCameraForAPicture() throws Exception {
        giveDeviceACamera();
        startGame();
        playToMission(1, 0);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.camera_button).getVisibility());
        tap(R.id.camera_button);
        Intent camera = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture request must name an output target for the picture.
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }
}
