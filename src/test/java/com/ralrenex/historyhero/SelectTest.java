/*
 * Covers the screens before a mission: the city list, a city's site list with its downloads of
 * pictures and data, and the character carousel. Tests start the game and use next() to pass the
 * opening screens. The city and site screens both put their rows in city_list_view, so one lookup
 * serves both. Settings set before startGame change the flow: with uses_iap off every site is
 * marked ready, and app_city_id skips the city list.
 */
package com.ralrenex.historyhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralrenex.historyhero.carousel.Carousel;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * City select, site select and character select.
 */
public class SelectTest extends GameTestCase {

    /**
     * Works on both the city and the site screen, since each lists its rows in the view with id
     * city_list_view.
     */
    private View row(int position) {
        return ((ListView) mActivity.findViewById(R.id.city_list_view)).getChildAt(position);
    }

    private boolean readyMarkShows(int position) {
        return row(position).findViewById(R.id.check_mark).getVisibility() == View.VISIBLE;
    }

    /**
     * Two next() calls pass the opening screens to the city list. No billing is registered in this
     * test, so an Upgrade needed! alert is expected. Riverton's two sites then fill the list.
     */
    @Test
    public void citySelectListsCitiesWarnsWithoutBillingAndOpensTheCitysSites() {
        startGame();
        next();
        next();
        assertEquals("Riverton", text(row(0), R.id.city_name_text_view));
        assertNotNull(((ImageView) row(0).findViewById(R.id.city_thumbnail_view)).getDrawable());
        assertEquals("Upgrade needed!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        tapRow(R.id.city_list_view, 0);
        assertTrue(gameScreen() instanceof SiteSelectScreen);
        assertEquals("Riverton", text(gameScreen().getView(), R.id.city_name));
        assertEquals(2, ((ListView) mActivity.findViewById(R.id.city_list_view)).getCount());
    }

    @Test
    public void siteSelectDownloadsTheSitesPicturesThenShowsTheSite() throws Exception {
        startGame();
        playToSiteSelect();
        assertEquals("Old Mill", text(row(0), R.id.city_name_text_view));
        assertEquals("Harbor Fort", text(row(1), R.id.city_name_text_view));
        // Thumbnails are set as a rounded-corner background drawable, not as the image itself.
        assertTrue(row(0).findViewById(R.id.city_thumbnail_view).getBackground() instanceof RoundCornerImageDrawable);
        // The list's own downloads of the pictures wait for settle(), so the tap finds them missing.
        tapRow(R.id.city_list_view, 0);
        // A Loading mission progress dialog covers the site's download until settle().
        assertEquals("Loading mission", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        settle();
        assertTrue(gameScreen() instanceof SiteViewScreen);
        assertNotNull(((ImageView) mActivity.findViewById(R.id.site_view_image)).getDrawable());
        // Both screen pictures, site and congrats, are saved under site_data/screens in three file
        // name variants each.
        for (String type : new String[]{"site", "congrats"}) {
            for (String modifier : new String[]{"", "@2x", "-568h@2x"}) {
                assertTrue(new File(mActivity.getFilesDir(), "site_data/screens/" + type + "/old_mill_" + type + modifier + ".png").isFile());
            }
        }
        // The site's data was fetched from the store to see whether it changed.
        assertTrue(new File(mActivity.getFilesDir(), ".cache_old_mill.json").isFile());
        // It had not changed, so it is not kept as the cached site data.
        assertFalse(new File(mActivity.getFilesDir(), "cache_old_mill.json").exists());
        // Back on the site list after the download, both sites are expected to show their ready
        // marks.
        pressBack();
        assertTrue(readyMarkShows(0));
        assertTrue(readyMarkShows(1));
    }

    @Test
    public void withoutInAppPurchaseEverySiteIsReady() {
        setSetting("uses_iap", false);
        startGame();
        playToSiteSelect();
        assertTrue(readyMarkShows(0));
        assertTrue(readyMarkShows(1));
    }

    @Test
    public void singleCityAppGoesFromStoryToItsSitesAndBack() {
        // With app_city_id set, the story's next goes straight to that city's sites, and back
        // returns to the story, so the city list is skipped both ways.
        setSetting("app_city_id", "riverton");
        startGame();
        next();
        next();
        assertTrue(gameScreen() instanceof SiteSelectScreen);
        assertEquals("Riverton", text(gameScreen().getView(), R.id.city_name));
        assertEquals(2, ((ListView) mActivity.findViewById(R.id.city_list_view)).getCount());
        pressBack();
        assertTrue(gameScreen() instanceof StoryScreen);
    }

    @Test
    public void characterSelectCarouselSwipeBioAndTap() throws Exception {
        startGame();
        playToSiteView(0);
        next();
        // The carousel holds nine heroes with Hunter Relik in front at the start. A leftward swipe
        // of 200 brings Ally N. Blast forward and makes her the current character.
        Carousel carousel = (Carousel) mActivity.findViewById(R.id.character_select);
        assertEquals(9, carousel.getChildCount());
        assertEquals("hunter_relik", hero().getCurrentCharacter().getCharacterId());
        assertEquals("Hunter Relik", text(gameScreen().getView(), R.id.hero_name_text_view));

        swipe(carousel, -200);
        assertEquals("ally_n_blast", hero().getCurrentCharacter().getCharacterId());
        assertEquals("Ally N. Blast", text(gameScreen().getView(), R.id.hero_name_text_view));

        tap(R.id.bio_text_view);
        assertTrue(modal() instanceof ReadBioDialog);
        assertEquals("Ally N. Blast", text(modal().getView(), R.id.hero_name));
        // The bio text is expected to end with a trailing newline.
        assertEquals("Ally never gives up on a puzzle.\n", text(modal().getView(), R.id.bio_text_view));
        assertNotNull(((ImageView) modal().getView().findViewById(R.id.bio_image_view)).getDrawable());
        tap(modal().getView().findViewById(R.id.close_button));
        assertNull(modal());

        // A tap on the picture in front chooses that hero and moves on.
        touch(carousel, carousel.getWidth() / 2f, carousel.getHeight() / 2f);
        // The touch in the middle chooses the hero already in front without changing it, then
        // opens difficulty selection.
        assertEquals("ally_n_blast", hero().getCurrentCharacter().getCharacterId());
        assertTrue(gameScreen() instanceof ChooseMissionDifficultyScreen);
    }
}
