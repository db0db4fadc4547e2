package com.ralrenex.historyhero;

import static org.junit.Assert.assertTrue;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;

public class StartTest extends GameTestCase {

    @Test
    public void splashThenErasersAfterUnityDelay() {
        launchGame();
        idle(100);
        assertTrue(ImageLoader.getInstance().isInited());
        assertTrue(gameScreen() instanceof SplashScreen);
        idle(3000);
        assertTrue(gameScreen() instanceof ErasersScreen);
    }
}
