/*
 * Robolectric tests of buying sites. Most tests register billing prices for two product ids, play
 * to the first city's site list and drive the try-or-buy dialog. They also drive the purchase
 * result and the paywall met while trying a site. The helpers press dialog buttons, then idle and
 * settle so that screen changes and background tasks finish before the checks. Purchase results
 * are delivered by calling onActivityResult directly with JSON naming the product. The checks read
 * row check marks, the current screen, and the hero's site and instruction.
 */
package com.ralrenex.historyhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;

import com.ralrenex.historyhero.models.City;
import com.ralrenex.historyhero.models.HeroLocation;
import com.ralrenex.historyhero.models.Site;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Buying sites: try or buy, and the paywall of a site that is tried.
 */
public class BillingTest extends GameTestCase {

    /**
     * Prices cover the first city's two sites, old_mill at row 0 and harbor_fort at row 1; settle
     * runs the held tasks so the app's price lookup finishes before a dialog shows prices.
     */
    private void startWithPrices() throws InterruptedException {
        Map<String, String> prices = new HashMap<String, String>();
        prices.put("historyhero.old_mill", "$0.99");
        prices.put("historyhero.harbor_fort", "$1.99");
        registerBilling(prices);
        startGame();
        settle();
    }

    /**
     * Read fresh on each call, because a press or a recreate replaces or removes the fragment
     * tagged "dialog".
     */
    private AlertDialog tryOrBuyDialog() {
        return (AlertDialog) ((DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    /**
     * The idle and settle let the click's screen change, and any purchase or download task it
     * starts, finish before the caller checks.
     */
    private void press(AlertDialog dialog, int button) throws InterruptedException {
        dialog.getButton(button).performClick();
        idle(1000);
        settle();
    }

    /**
     * The data's INAPP_PURCHASE_DATA is JSON naming the product, e.g.
     * {"productId":"historyhero.old_mill"}; a null productId puts the text null in that JSON.
     */
    private void deliverPurchaseResult(int resultCode, String productId) {
        Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + productId + "\"}");
        mActivity.onActivityResult(HeroNavActivity.PURCHASE_PRODUCT_ACTION_CODE, resultCode, data);
        idle(1000);
    }

    private View row(int position) {
        return ((ListView) mActivity.findViewById(R.id.city_list_view)).getChildAt(position);
    }

    @Test
    public void tryOrBuyOffersThePriceAndCancelLeavesTheListAsItWas() throws Exception {
        startWithPrices();
        playToSiteSelect();
        // The check mark stays invisible for a site that is not yet bought.
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.check_mark).getVisibility());
        tapRow(R.id.city_list_view, 1);
        // Harbor Fort's $1.99 appears in the positive button, showing that the store's prices
        // reached the dialog.
        assertEquals("Buy for $1.99", tryOrBuyDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(tryOrBuyDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(gameScreen() instanceof SiteSelectScreen);
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.check_mark).getVisibility());
        tapRow(R.id.city_list_view, 1);
        // The neutral button tries the site without buying it and opens its view.
        press(tryOrBuyDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(gameScreen() instanceof SiteViewScreen);
        assertEquals("harbor_fort", hero().getSite().getSiteId());
    }

    @Test
    public void tryOrBuyShowingWhenTheActivityIsRecreatedCloses() throws Exception {
        startWithPrices();
        playToSiteSelect();
        tapRow(R.id.city_list_view, 1);
        assertTrue(tryOrBuyDialog().isShowing());
        // recreate destroys and rebuilds the activity, so mActivity must be taken again from the
        // controller.
        mController.recreate();
        mActivity = mController.get();
        idle(3000);
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertTrue(gameScreen() instanceof SiteSelectScreen);
    }

    @Test
    public void buyStartsThePurchaseAndItsResultMakesTheSiteBought() throws Exception {
        startWithPrices();
        playToSiteSelect();
        tapRow(R.id.city_list_view, 1);
        press(tryOrBuyDialog(), DialogInterface.BUTTON_POSITIVE);
        // Buy starts an activity for result with the billing purchase action.
        assertEquals("com.android.vending.billing.PURCHASE", shadowOf(mActivity).getNextStartedActivityForResult().intent.getAction());
        deliverPurchaseResult(Activity.RESULT_OK, "historyhero.harbor_fort");
        settle();
        // The first city's second site, matching row 1.
        Site fort = City.allCities(mActivity).get(0).getSites().get(1);
        assertTrue(mActivity.getIAPHelper().isSitePurchased(fort));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.check_mark).getVisibility());
    }

    @Test
    public void productsTheStoreOwnsCountAsBought() throws Exception {
        Map<String, String> prices = new HashMap<String, String>();
        prices.put("historyhero.old_mill", "$0.99");
        registerBilling(prices);
        // old_mill is owned before the game starts, so tapping its row goes straight to the site
        // view.
        mBilling.addOwnedProduct("historyhero.old_mill");
        startGame();
        settle();
        playToSiteSelect();
        tapRow(R.id.city_list_view, 0);
        settle();
        assertTrue(gameScreen() instanceof SiteViewScreen);
    }

    /**
     * Tries the Old Mill and skips, through the help dialog, to its third artifact.
     */
    private void tryToThePaywall() throws InterruptedException {
        startWithPrices();
        playToSiteSelect();
        tapRow(R.id.city_list_view, 0);
        press(tryOrBuyDialog(), DialogInterface.BUTTON_NEUTRAL);
        next();
        tap(R.id.choose_hero_button);
        // Picks the first mission.
        tap(((android.view.ViewGroup) mActivity.findViewById(R.id.button_container)).getChildAt(0));
        next();
        // Two skips move the navigator from artifact 0 to index 2, where the paywall is met.
        for (int i = 0; i < 2; i++) {
            openHelp();
            tap(modal().getView().findViewById(R.id.skip_button));
        }
        assertEquals(2, (int) hero().getNavigator().getCurrentArtifactIndex());
        // The wait lets the paywall start its purchase before the test checks for it.
        idle(2000);
        settle();
    }

    @Test
    public void paywallStartsThePurchaseHoldsTheHeroAndABoughtSiteGoesOn() throws Exception {
        tryToThePaywall();
        // Reaching the third artifact started a purchase without any tap.
        assertEquals("com.android.vending.billing.PURCHASE", shadowOf(mActivity).getNextStartedActivityForResult().intent.getAction());
        String firstInstruction = hero().currentInstruction().getText();
        // Until the site is bought, forward leaves the hero on the same instruction.
        tap(R.id.forward_button);
        assertEquals(firstInstruction, hero().currentInstruction().getText());

        deliverPurchaseResult(Activity.RESULT_OK, "historyhero.old_mill");
        // The purchase is kept: a new helper knows of it once the store's prices are in.
        IAPHelper newHelper = new IAPHelper(mActivity, City.allCities(mActivity), mActivity);
        settle();
        // The new helper sees the purchase only after its product details are loaded.
        assertTrue(newHelper.areProductDetailsReady());
        assertTrue(newHelper.isSitePurchased(hero().getSite()));

        AlertDialog continueOrRestart = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mission unlocked!", shadowOf(continueOrRestart).getTitle());
        press(continueOrRestart, DialogInterface.BUTTON_POSITIVE);
        tap(R.id.forward_button);
        // Continue resumes where the hero was held: one forward press reaches index 1, the second
        // instruction of artifact 2.
        assertEquals(1, hero().getMission().getArtifacts().get(2).getInstructions().indexOf(hero().currentInstruction()));
    }

    @Test
    public void restartAfterThePurchaseGoesBackToSiteSelect() throws Exception {
        tryToThePaywall();
        deliverPurchaseResult(Activity.RESULT_OK, "historyhero.old_mill");
        // The negative button of the unlock dialog restarts instead of continuing.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(gameScreen() instanceof SiteSelectScreen);
        assertEquals(HeroLocation.LocationType.SITE_SELECT_SCREEN, hero().getLocation().getLocationType());
    }

    @Test
    public void aCancelledPurchaseGoesBackToSiteSelect() throws Exception {
        tryToThePaywall();
        // A cancelled result names no product, and the site stays unbought.
        deliverPurchaseResult(Activity.RESULT_CANCELED, null);
        assertTrue(gameScreen() instanceof SiteSelectScreen);
        assertFalse(mActivity.getIAPHelper().isSitePurchased(hero().getSite()));
    }
}
