/*
 * Game screen whose view is just the erasers layout, inflated without attaching it to the
 * container.
 */
package com.ralrenex.historyhero;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ErasersScreen extends GameScreen {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.erasers, container, false);
    }
}
