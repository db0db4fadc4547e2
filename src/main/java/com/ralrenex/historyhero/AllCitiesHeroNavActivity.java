/*
 * Overrides createSplashScreen so that each call hands back a new SplashScreen.
 */
package com.ralrenex.historyhero;

public class AllCitiesHeroNavActivity extends HeroNavActivity {
    @Override
    public GameScreen createSplashScreen() {
        return new SplashScreen();
    }
}
