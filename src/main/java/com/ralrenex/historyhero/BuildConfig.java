package com.ralrenex.historyhero;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
