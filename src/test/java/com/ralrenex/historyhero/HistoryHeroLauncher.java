package com.ralrenex.historyhero;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.Collections;

/**
 * Starts the game as a phone would, with the stand-ins of stubs/, and prints the screen that shows
 * once Unity has started. Run by the README's start command; not part of the test suite.
 */
public class HistoryHeroLauncher extends GameTestCase {

    @Test
    public void start() {
        // Billing for one site is registered so the game starts without the "Upgrade needed!"
        // warning it shows when none is.
        registerBilling(Collections.singletonMap("historyhero.harbor_fort", "$1.99"));
        startGame();
        System.out.println("History Hero is showing " + gameScreen().getClass().getSimpleName() + ":");
        for (View view : allViews(gameScreen().getView())) {
            // isShown also drops text views inside a hidden parent, so only text a player would
            // see is printed.
            if (view instanceof TextView && view.isShown()) {
                System.out.println("  " + ((TextView) view).getText());
            }
        }
    }
}
