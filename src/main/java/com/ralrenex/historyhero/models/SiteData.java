/*
 * Keeps a site's JSON up to date and loads Site objects from it. loadSite reads the downloaded
 * copy in the files directory when one exists and otherwise falls back to the bundled asset.
 * startFetchForSite downloads fresh JSON to a temporary file. When that download completes,
 * siteLoaded compares it with the current text; if it differs, siteLoaded moves it over the cache
 * file and broadcasts "site-updated". All state is static: the active site and a per-site map of
 * pending downloads.
 */
package com.ralrenex.historyhero.models;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralrenex.historyhero.IOUtils;
import com.ralrenex.historyhero.UrlLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SiteData {
    public static final String TAG = "SiteData";

    /**
     * Target of refreshActiveSite; while null, a refresh does nothing.
     */
    static Site activeSite;
    /**
     * Keyed by site id; an entry means a download for that site is pending, and siteLoaded removes
     * it.
     */
    final static HashMap<String, UrlLoader> urlLoaders = new HashMap<String, UrlLoader>();

    public static void setActiveSite(Site site)
    {
        activeSite = site;
    }

    public static void refreshActiveSite(Context context)
    {
        if(activeSite!=null)
            startFetchForSite(activeSite, context);
    }

    /**
     * The site needs its city set beforehand, because the completion callback reads site.getCity()
     * to find the bundled fallback.
     */
    public static void startFetchForSite(final Site site, final Context context)
    {
        if(!urlLoaders.containsKey(site.getSiteId()))
        {
            String remoteLocation = IOUtils.readProperty(context, "site_data_url", "https://s3.amazonaws.com/historyhero-us/csI5H7ASKIERP4J05cs/");
            String siteUrl = remoteLocation + site.getSiteId() + ".json";
            UrlLoader loader = null;
            try
            {
                final File dstFile = cacheFileForSite(site.getSiteId(), context);
                // download into a hidden temp file next to the cache file
                final File tempFile = new File(dstFile.getParent(), "." + dstFile.getName());
                loader = UrlLoader.loadUrlToFile(siteUrl, tempFile, new UrlLoader.OnUrlLoadedListener() {
                    @Override
                    public void onUrlLoaded(UrlLoader result) {
                        siteLoaded(site.getCity().getCityId(), site.getSiteId(), tempFile, context);
                    }
                });
            }
            catch(MalformedURLException e)
            {
                e.printStackTrace();
            }

            // Registering the id blocks any further fetch for this site until siteLoaded removes
            // the entry.
            urlLoaders.put(site.getSiteId(), loader);
        }
    }

    private static void sendSiteUpdatedBroadcast(String siteID, Context context)
    {
        Intent intent = new Intent("site-updated");
        intent.putExtra("siteId", siteID);
        Log.d(TAG, "**** Broadcast site updated for " + siteID);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The entry is removed first so that a later fetch can start. The comparison is on full text
     * against whatever is current, the cache file or the bundled asset; if the text is equal, the
     * temporary file is left where it is.
     */
    public static void siteLoaded(String cityId, String siteId, File tmpFile, Context context)
    {
        urlLoaders.remove(siteId);
        if(tmpFile.exists()) {
            Log.d(TAG, "Successful response downloading mission");
            try {
                String newVersion = IOUtils.convertStreamToString(new FileInputStream(tmpFile));
                String existingVersion = IOUtils.convertStreamToString(localStreamForSite(cityId, siteId, context));
                if (!newVersion.equals(existingVersion))
                {
                    // Replacing the cache file means later calls to localStreamForSite and
                    // loadSite read the new data.
                    tmpFile.renameTo(cacheFileForSite(siteId, context));
                    sendSiteUpdatedBroadcast(siteId, context);
                }
                else
                    Log.d(TAG, "**** Mission data not changed - no update required");
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Site "abc" maps to cache_abc.json directly in the files directory.
     */
    public static File cacheFileForSite(String siteId, Context context)
    {
        return new File(context.getFilesDir() + "/cache_"+siteId+".json");
    }

    /**
     * The cached file takes precedence over the bundled asset, and cityId is used only for the
     * asset path. The caller receives an open stream.
     */
    public static InputStream localStreamForSite(String cityId, String siteId, Context context) throws IOException {
        InputStream stream;
        File cachedPath = cacheFileForSite(siteId, context);
        if(cachedPath.exists())
        {
            stream = new FileInputStream(cachedPath);
        }
        else
        {
            AssetManager am = context.getResources().getAssets();
            stream = am.open("cities/"+cityId+"/"+siteId+".json");
        }

        return stream;
    }

    /**
     * The given productId replaces any value from the JSON, even when it is null; in that case
     * getProductId falls back to "historyhero." plus the site id.
     */
    public static Site loadSite(String cityId, String siteId, String productId, Context context)throws IOException, JSONException {
        InputStream inputStream = localStreamForSite(cityId, siteId, context);
        JSONObject jsonObject = new JSONObject(IOUtils.convertStreamToString(inputStream));
        Site site = Site.siteFromJSONObject(jsonObject, context);
        site.setProductId(productId);
        return site;
    }
}
