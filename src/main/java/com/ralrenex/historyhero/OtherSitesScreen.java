/*
 * Lists sites the player can move to after a mission, over up to two screens: missions at the same
 * site first, then, through a fresh instance created with the flag set, other sites in the city.
 * Choosing a purchased site loads it and restarts the mission; an unpurchased one opens a
 * try-or-buy dialog. Trying a site whose assets are not cached starts a download, records the site
 * in siteLoadingForDemo and shows a progress dialog until the "site-assets-cached" broadcast
 * arrives. Otherwise, purchase and caching broadcasts only redraw the matching row.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrenex.historyhero.models.Hero;
import com.ralrenex.historyhero.models.Site;
import com.ralrenex.historyhero.models.SiteData;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Displays 'other sites' the user might choose next. It suggests the other
 * missions at the current site first, then other sites in the same city.
 */
public class OtherSitesScreen extends GameScreen {
  private static final String TAG = "OtherSitesScreen";
  /**
   * Static, so the survey prompt appears at most once per process, across all instances of this
   * screen.
   */
  private static boolean askedToTakeSurvey = false;
  /**
   * Set by newInstance and kept across recreation through onSaveInstanceState; true makes
   * onCreateView skip the same-site missions.
   */
  boolean mAlreadyShowedMissionsAtSameSite;
  Hero mHero;
  IAPHelper mIAPHelper;
  /**
   * Backs the list: row positions index into it, and the Next button checks which list it is.
   */
  ArrayList<Site> mSites;
  ListView mListView;
  
  /**
   * Site whose demo is waiting for its assets; non-null only between a trySite call that started a
   * download and the matching cached broadcast, while mLoadingDialog is showing.
   */
  Site siteLoadingForDemo;
  private ProgressDialog mLoadingDialog;
    
  public static OtherSitesScreen newInstance(
      boolean alreadyShowedMissionsAtSameSite) {
    OtherSitesScreen otherSites = new OtherSitesScreen();
    otherSites.mAlreadyShowedMissionsAtSameSite = alreadyShowedMissionsAtSameSite;
    return otherSites;
  }

  @Override
  public void onSaveInstanceState(Bundle out) {
    out.putBoolean("AlreadyShowedMissionsAtSameSite",
        mAlreadyShowedMissionsAtSameSite);
  }

  private BroadcastReceiver mAssetsCachedBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String siteId = intent.getStringExtra("siteId");
      
      // Only the site waiting for a demo is opened, after its dialog is dismissed; the pending
      // site is then cleared. Any other cached site only has its row redrawn.
      if (siteLoadingForDemo != null && siteLoadingForDemo.getSiteId().equals(siteId)) {
        mLoadingDialog.dismiss();
        mLoadingDialog = null;
        navigateToSite(siteLoadingForDemo, true); // asDemo
        siteLoadingForDemo = null;
      } else {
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
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // A restored state overrides the flag, since a recreated fragment is built by the framework
    // without newInstance.
    if (savedInstanceState != null) {
      mAlreadyShowedMissionsAtSameSite = savedInstanceState
          .getBoolean("AlreadyShowedMissionsAtSameSite");
    }
    
    // Both receivers stay registered for the fragment's lifetime; onDestroy releases them.
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
        mAssetsCachedBroadcastReceiver, new IntentFilter("site-assets-cached"));
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
        mSitePurchasedBroadcastReceiver, new IntentFilter("site-purchased"));

    View view = inflater.inflate(R.layout.other_sites, container, false);

    mHero = ((HeroNavActivity) getActivity()).getHero();
    Site site = mHero.getSite();
    mIAPHelper = ((HeroNavActivity) getActivity()).getIAPHelper();

    TextView header = (TextView) view.findViewById(R.id.other_sites_header);
    final ArrayList<Site> otherSitesAtCity = mHero.otherSitesAtCity();

    final Button nextButton = (Button) view.findViewById(R.id.next_button);
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // When mSites is the same list object as the site's own missions, Next opens another
        // OtherSitesScreen flagged to skip them; otherwise it restarts the mission.
        if (mSites.size() > 0
            && mSites == site.getMissionsAtSameSite()) {
          OtherSitesScreen next = OtherSitesScreen.newInstance(true);
          ((HeroNavActivity) getActivity()).showGameScreen(next,
              HeroNavActivity.FragmentAnimationType.FORWARD);
        } else {
          ((HeroNavActivity) getActivity()).startOverMission();
        }
      }
    });

    // Three cases. Example: 2 missions at this site and 3 other city sites give a first screen
    // with the 2 missions and a "Next" button, and Next then shows the 3 city sites. With no city
    // sites the button keeps its layout text; with neither list the screen shows an empty list.
    if (!mAlreadyShowedMissionsAtSameSite
        && site.getMissionsAtSameSite().size() > 0) {
      String text = "Other areas at " + site.getName()
          + " are at risk!  Stop the Erasers!";
      header.setText(text);
      mSites = site.getMissionsAtSameSite();
      if (otherSitesAtCity.size() > 0) {
        nextButton.setText("Next");
      }
    } else if (otherSitesAtCity.size() > 0) {
      mSites = otherSitesAtCity;
      String text = "Other locations in " + site.getCity().getName()
          + " are at risk!  Stop the Erasers!";
      header.setText(text);
    } else {
      mSites = new ArrayList<Site>();
      header.setText("Other locations are at risk!\nStop the Erasers!");
    }

    SiteSelectAdapter adapter = new SiteSelectAdapter(getActivity(), mIAPHelper);

    mListView = (ListView) view.findViewById(R.id.other_sites_list_view);
    mListView.setAdapter(adapter);

    // Fill ListView
    for (Site s : mSites) {
      adapter.add(s);
    }

    // Register the callback for when user chooses a site
    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> adapterView, View view,
          int position, long id) {
        // Taps on disabled rows are ignored.
        if (view.isEnabled()) {
          siteSelected(mSites.get(position));
        }
      }
    });
    
    // Needs the "prompt_for_survey" property (false when unset) and the static flag still unset;
    // the flag is set before the dialog shows.
    if (IOUtils.readProperty(getActivity(), "prompt_for_survey", false) && !askedToTakeSurvey) {
      askedToTakeSurvey = true;
      FragmentManager fm = getActivity().getSupportFragmentManager();
      TakeSurveyDialogFragment takeSurveyDialog = TakeSurveyDialogFragment.newInstance(mHero);
            takeSurveyDialog.show(fm, "dialog");
    }

    return view;
  }
  
  @Override
  public void onDestroy() {
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
        mAssetsCachedBroadcastReceiver);
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
        mSitePurchasedBroadcastReceiver);

    super.onDestroy();
  }

  private Site findSiteForSiteId(String siteId) {
    Site targetSite = null;
    for (Site site : mSites) {
      // TextUtils.equals treats two nulls as equal and does not throw on null; the first match
      // wins, and null is returned if none matches.
      if (TextUtils.equals(site.getSiteId(), siteId)) {
        targetSite = site;
        break;
      }
    }
    
    return targetSite;
  }
  
  /**
   * Loads the full site by city, site and product id, gives it the listed site's City object and
   * makes it the hero's site. If loading throws, the trace is printed, the hero keeps its old
   * site, and the mission still restarts.
   */
  private void navigateToSite(Site site, boolean asDemo) {
    try {
      Site s = SiteData.loadSite(site.getCity()
          .getCityId(), site.getSiteId(), site.getProductId(), getActivity());
      s.setCity(site.getCity());
      mHero.setSite(s);
    } catch (IOException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    
    ((HeroNavActivity) getActivity()).startOverMission();
  }
  
  private void siteSelected(Site site) {
    // Purchased sites open directly; any other site goes through the try-or-buy dialog, priced by
    // mIAPHelper.
    if (mIAPHelper.isSitePurchased(site)) {
      navigateToSite(site, false);
    } else {
      FragmentManager fm = getActivity().getSupportFragmentManager();
      final TryOrBuyDialogFragment tryOrBuy = TryOrBuyDialogFragment.newInstance(site, 
          mIAPHelper.getSitePrice(site),
          new TryOrBuyDialogFragment.TryOrBuyCallbackListener() {
        @Override
        public void trySite(Site site) {
          // Cached assets start the demo at once; otherwise the demo waits for the cached
          // broadcast behind an indeterminate, non-cancelable progress dialog.
          if (site.assetsCached()) {
            navigateToSite(site, true);
          } else {
            siteLoadingForDemo = site;
            site.fetchAndCacheAssets();
            mLoadingDialog = ProgressDialog.show(getActivity(), "Loading mission", "Please wait...", true);
          }
          
          Log.d(TAG, "**** Try site: " + site.getSiteId());
        }
        
        @Override
        public void buySite(Site site) {
          // mSitePurchasedBroadcastReceiver redraws the row when a "site-purchased" broadcast
          // names this site.
          mIAPHelper.purchaseSite(site);
          
          Log.d(TAG, "**** Buy site: " + site.getSiteId());
        }
        
        @Override
        public void canceledTryBuy(Site site) {
          Log.d(TAG, "**** Canceled try/buy site: " + site.getSiteId());
        }
      });
      
      tryOrBuy.show(fm, "dialog");
    }
  }
 
  private void refreshSiteRow(String siteId) {
    Site site = findSiteForSiteId(siteId);
    if (site != null) {
      int siteIndex = mSites.indexOf(site);
      // Only visible rows are refreshed; the others are built fresh when scrolled into view.
      // Example: with row 4 first visible and the site at index 6, child 2 is the row.
      if (siteIndex >= mListView.getFirstVisiblePosition() && siteIndex <= mListView.getLastVisiblePosition()) {
        // Child views are indexed relative to the first visible row.
        View row = mListView.getChildAt(siteIndex - mListView.getFirstVisiblePosition());
        // Passing the existing row as convertView lets the adapter update that row without
        // redrawing the whole list; the returned view is not used.
        mListView.getAdapter().getView(siteIndex, row, mListView);
      }
    }
  }
}
