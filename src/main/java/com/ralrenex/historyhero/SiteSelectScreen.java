/*
 * Shows the sites of the hero's current city and sends a tap down one of three paths. A bought
 * site with cached assets opens at once; a bought site without them starts the asset fetch behind
 * a modal dialog; an unbought site opens a try-or-buy dialog whose try choice takes the same two
 * paths. Two local broadcast receivers, registered in onCreateView and removed in onDestroy, link
 * the screen to background work. A "site-assets-cached" broadcast for the site in siteLoading
 * closes the dialog and navigates, while any other cached broadcast, or a "site-purchased" one,
 * only rebinds that site's row if it is on screen.
 */
package com.ralrenex.historyhero;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrenex.historyhero.models.City;
import com.ralrenex.historyhero.models.Hero;
import com.ralrenex.historyhero.models.Site;
import com.ralrenex.historyhero.models.SiteData;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class SiteSelectScreen extends GameScreen {
    private static final String TAG = "SiteSelectScreen";
    private Hero mHero;
    private ProgressDialog mLoadingDialog;
    private ArrayList<Site> mSites;
    private Site siteLoading;
    private ListView mListView;
    private IAPHelper mIAPHelper;

    private BroadcastReceiver mAssetsCachedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String siteId = intent.getStringExtra("siteId");

            // siteLoading holds the one site waiting behind the loading dialog and is set by
            // loadSiteAssetsForSelection. When that site's id arrives, the dialog is dismissed and
            // both fields are cleared; a broadcast for any other site only refreshes its row.
            if ((siteLoading != null) && siteLoading.getSiteId().equals(siteId)) {
                mLoadingDialog.dismiss();
                mLoadingDialog = null;
                navigateToSite(siteLoading);
                siteLoading = null;
            }
            else {
                refreshSiteRow(siteId);
            }
        }
    };

    private BroadcastReceiver mSitePurchasedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String siteId = intent.getStringExtra("siteId");

            refreshSiteRow(siteId);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.site_select, container, false);

        HeroNavActivity heroNavActivity = (HeroNavActivity) getActivity();
        mHero = heroNavActivity.getHero();
        mIAPHelper = heroNavActivity.getIAPHelper();

        // A hero with no city gets the activity's app city, loaded by its id. When there is no app
        // city id, the hero's city is left as it was.
        if (mHero.getCity() == null) {
            String cityId = heroNavActivity.getAppCityId();

            if (cityId != null) {
                City appCity = City.loadCity(cityId, getActivity());
                assert appCity != null;
                mHero.setCity(appCity);
            }
        }

        assert(mHero.getCity() != null);

        // Register to receive broadcast for assets cached.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mAssetsCachedBroadcastReceiver, new IntentFilter("site-assets-cached"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mSitePurchasedBroadcastReceiver, new IntentFilter("site-purchased"));

        TextView cityName = (TextView) rootView.findViewById(R.id.city_name);
        cityName.setText(mHero.getCity().getName());

        ImageView cityIcon = (ImageView) rootView.findViewById(R.id.city_icon);
        cityIcon.setImageBitmap(mHero.getCity().thumbnail());

        final SiteSelectAdapter adapter = new SiteSelectAdapter(getActivity(), mIAPHelper);

        mListView = (ListView) rootView.findViewById(R.id.city_list_view);
        mListView.setAdapter(adapter);

        // Sites are added in the same order as mSites, so a list position is also an index into
        // mSites. The click listener and refreshSiteRow both rely on this.
        mSites = mHero.getCity().getSites();

        for (Site site : mSites) {
            adapter.add(site);
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view.isEnabled()) {
                    siteSelected(mSites.get(position));
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Unregister broadcast listener
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAssetsCachedBroadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver( mSitePurchasedBroadcastReceiver);

        super.onDestroy();
    }

    private void navigateToSite(Site site) {
        try {
            // Loads the full site record from the city, site and product ids, gives it the
            // selected site's city, and makes it the hero's site before starting the fetch and
            // moving forward. The fetch is started for the list's Site object, not the loaded one.
            // If loading throws an IOException or JSONException, the trace is printed, the screen
            // stays put and the hero's site is unchanged.
            Site fullSite = SiteData.loadSite(site.getCity().getCityId(), site.getSiteId(), site.getProductId(), getActivity());
            fullSite.setCity(site.getCity());
            mHero.setSite(fullSite);

            // Start fetch for site
            SiteData.startFetchForSite(site, getActivity());

            ((HeroNavActivity)getActivity()).navigateForward();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadSiteAssetsForSelection(final Site site) {
        // The site is recorded before the fetch starts so the cached broadcast can be matched to
        // it. The dialog is indeterminate and stays up until that broadcast arrives.
        siteLoading = site;

        // Fetch and cache assets (images) for site
        site.fetchAndCacheAssets();

        // Show modal to wait till asset caching completes, then go to site.
        mLoadingDialog = ProgressDialog.show(getActivity(), "Loading mission", "Please wait...", true);
    }

    private void siteSelected(Site site) {
        if (mIAPHelper.isSitePurchased(site)) {
            if (site.assetsCached()) {
                navigateToSite(site);
            } else {
                loadSiteAssetsForSelection(site);
            }
        } else {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // Try follows the same path as a bought site, cached or not; buy only passes the site
            // to the IAPHelper, and cancel only logs.
            TryOrBuyDialogFragment.newInstance(site, mIAPHelper.getSitePrice(site), new TryOrBuyDialogFragment.TryOrBuyCallbackListener(){
                @Override
                public void trySite(Site site){
                    if (site.assetsCached()) {
                        navigateToSite(site);
                    }
                    else {
                        loadSiteAssetsForSelection(site);
                    }
                    Log.d(TAG, "**** Try site: " + site.getSiteId());
                }

                @Override
                public void buySite(Site site){
                    mIAPHelper.purchaseSite(site);
                    Log.d(TAG, "**** Buy site: " + site.getSiteId());
                }

                @Override
                public void canceledTryBuy(Site site){
                    Log.d(TAG, "**** Canceled try/buy site: " + site.getSiteId());
                }
                }).show(fm, "dialog");
        }
    }

    private Site findSiteForSiteId(String siteId) {
        for (Site site : mSites) {
            // TextUtils.equals treats two nulls as equal; the first match is returned, and an
            // unknown id gives null.
            if (TextUtils.equals(site.getSiteId(), siteId)) {
                return site;
            }
        }
        return null;
    }

    private void refreshSiteRow(String siteId) {
        Site updatedSite = findSiteForSiteId(siteId);

        if (updatedSite != null) {
            int updatedSiteIndex = mSites.indexOf(updatedSite);

            // Only update the view if it is visible
            if ((updatedSiteIndex >= mListView.getFirstVisiblePosition()) && (updatedSiteIndex <= mListView.getLastVisiblePosition())) {
                View view =  mListView.getChildAt(updatedSiteIndex - mListView.getFirstVisiblePosition());
                mListView.getAdapter().getView(updatedSiteIndex, view, mListView);
            }
        }
    }
}
