/*
 * Shows the bitmap of the hero's current site in a single image view. The site is the one
 * SiteSelectScreen stored on the hero before moving forward, and it is read once when the view is
 * created.
 */
package com.ralrenex.historyhero;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrenex.historyhero.models.Site;

public class SiteViewScreen extends GameScreen {
    private Site mSite;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.site_view, container, false);

        mSite = ((HeroNavActivity) getActivity()).getHero().getSite();
        ImageView siteImageView = (ImageView) rootView.findViewById(R.id.site_view_image);

        siteImageView.setImageBitmap(mSite.siteBitmap());

        return rootView;
    }
}
