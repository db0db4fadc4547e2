/*
 * Exercises the features that talk to the FileStoreServer serving mStoreFolder: sending feedback
 * and refreshing a site's data. Feedback typed into the FeedbackDialog should arrive as a single
 * file under feedback/old_mill, which the tests read straight from the store's folder. The site
 * data tests delete or edit data/old_mill.json on the store, then pause and resume the activity to
 * start a check. They look at the hero's site, the cache_old_mill.json file and any dialog shown.
 * settle() is called after each step that reaches the store, before its folder is read.
 */
package com.ralrenex.historyhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.ralrenex.historyhero.models.HeroLocation;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import filestore.FileStoreServer;

/**
 * The features that use the remote file store: feedback and site data updates.
 */
public class StoreTest extends GameTestCase {

    private File feedbackFolder() {
        // Folder under the store root where feedback for the old_mill site lands.
        return new File(mStoreFolder, "feedback/old_mill");
    }

    private void sendFeedback(String message) {
        tap(R.id.feedback_button);
        assertTrue(modal() instanceof FeedbackDialog);
        ((EditText) modal().getView().findViewById(R.id.edit_text)).setText(message);
        tap(modal().getView().findViewById(R.id.send_button));
    }

    private String storedFeedback() throws Exception {
        File[] files = feedbackFolder().listFiles();
        // Exactly one file must be there, so a duplicate send would fail here.
        assertEquals(1, files.length);
        return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void feedbackIsSentToTheStoreAndEmptyFeedbackOnlyCloses() throws Exception {
        startGame();
        playToMission(0, 0);
        // An empty message closes the dialog and nothing reaches the store; not even the folder is
        // created.
        sendFeedback("");
        assertNull(modal());
        settle();
        assertFalse(feedbackFolder().exists());

        sendFeedback("The wheel was fun.");
        // A message with text shows the "Message sent" alert at once; the file is checked only
        // after settle().
        AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Message sent", shadowOf(sent).getTitle());
        settle();
        assertEquals("The wheel was fun.", storedFeedback());
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertNull(modal());
    }

    @Test
    public void feedbackThatFailsIsSentAgainOnResume() throws Exception {
        startGame();
        playToMission(0, 0);
        // The port is kept so a new server can come back at the same address the app already uses.
        int port = new URL(mStore.baseUrl()).getPort();
        // With the server stopped, the send fails and nothing reaches the folder.
        mStore.stop();
        sendFeedback("Sent later.");
        settle();
        assertFalse(feedbackFolder().exists());
        // It fails once more: it is still kept once, and sent once.
        mController.pause().resume();
        settle();

        // A new server on the saved port, over the same folder, is reachable again at the app's
        // address.
        mStore = new FileStoreServer(mStoreFolder, port);
        // This resume resends the kept message, and it must arrive once.
        mController.pause().resume();
        settle();
        assertEquals("Sent later.", storedFeedback());
    }

    @Test
    public void siteDataTheStoreLacksLeavesTheSitesOwnData() throws Exception {
        // Without the store's copy, the fetch for this site's data finds no file.
        new File(mStoreFolder, "data/old_mill.json").delete();
        startGame();
        playToSiteView(0);
        // No cache file is written when the store has no data, yet the site still opens from its
        // own data below.
        assertFalse(new File(mActivity.getFilesDir(), "cache_old_mill.json").exists());
        pressBack();
        tapRow(R.id.city_list_view, 0);
        assertTrue(gameScreen() instanceof SiteViewScreen);
    }

    private void changeSiteDataOnTheStore(String missionTitle) throws Exception {
        File data = new File(mStoreFolder, "data/old_mill.json");
        String json = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
        // Only the first "title" value is swapped: the pattern takes the quoted text after
        // "title": , so "title": "Easy: Old" becomes "title": "Easy: New Data". missionTitle goes
        // into the replacement unescaped, so it must hold no quote, backslash or dollar sign.
        json = json.replaceFirst("\"title\": \"[^\"]*\"", "\"title\": \"" + missionTitle + "\"");
        Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void changedSiteDataIsSwappedInOrAskedForOnResume() throws Exception {
        startGame();
        playToSiteView(0);
        changeSiteDataOnTheStore("Easy: New Data");
        mController.pause().resume();
        settle();
        // The site is not viewed yet: the new data is swapped in silently and kept.
        assertEquals("Easy: New Data", hero().getSite().getMissions().get(0).getTitle());
        String cached = new String(Files.readAllBytes(new File(mActivity.getFilesDir(), "cache_old_mill.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(cached.contains("Easy: New Data"));

        // These steps choose the first hero and enter the site, so the next change arrives while
        // the site is being viewed.
        next();
        tap(R.id.choose_hero_button);
        tap(((android.view.ViewGroup) mActivity.findViewById(R.id.button_container)).getChildAt(0));
        next();
        changeSiteDataOnTheStore("Easy: Newer Data");
        mController.pause().resume();
        settle();
        // Now the change is not swapped in silently: an "Attention" alert asks first, and the old
        // data stays until it is accepted.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Attention", shadowOf(ask).getTitle());
        assertEquals("Easy: New Data", hero().getSite().getMissions().get(0).getTitle());
        // Accepting swaps in the newer data and leaves the hero at the site view screen.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertEquals("Easy: Newer Data", hero().getSite().getMissions().get(0).getTitle());
        assertEquals(HeroLocation.LocationType.SITE_VIEW_SCREEN, hero().getLocation().getLocationType());
        assertTrue(gameScreen() instanceof SiteViewScreen);
    }
}
