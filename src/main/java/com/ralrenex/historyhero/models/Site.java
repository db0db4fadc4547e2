/*
 * Models one historic site: it is parsed from JSON together with its missions, brain-buster
 * questions and any nested sites, and it supplies the site's images. The thumbnail comes from
 * bundled assets, while the full-screen "site" and "congrats" images are read from the app's files
 * directory. fetchAndCacheAssets downloads any of the six image variants that are missing, keeping
 * each pending UrlLoader in assetLoaders. As each download finishes, checkForLoadingFinished
 * either broadcasts "site-assets-cached" once every file exists or retries the still-missing
 * files. setCity must run before thumbnail, because thumbnail builds its asset path from the city
 * id.
 */
package com.ralrenex.historyhero.models;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.ralrenex.historyhero.IOUtils;
import com.ralrenex.historyhero.UrlLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Site extends Model {
	/**
	 * Holds downloads still in flight; each completion callback removes its loader, so a non-empty
	 * list means a fetch is running.
	 */
	private final ArrayList<UrlLoader> assetLoaders = new ArrayList<UrlLoader>();
	private String mName;
	private String mSiteId;
	private String mProductId;
	private City mCity;
	private ArrayList<Mission> mMissions;
	private List<Question> brainBusterQuestions = new ArrayList<Question>();
	private boolean allowsPhotos;
	private ArrayList<Site> missionsAtSameSite;
	private String postFeedbackUrlBase;
	private boolean mViewed;

	private static final String TAG = "Site";
	private Context mContext;
	/**
	 * Remembers a successful file check; once true it is never cleared here, so later calls to
	 * assetsCached skip the file system.
	 */
	private boolean assetsCached;

	public Site(Context c){mContext=c;}

	/**
	 * "name" and "siteId" are required, since getString throws JSONException when they are absent;
	 * every other key is optional. Without "missions", mMissions stays null, and without
	 * "brainBusterQuestions" the empty list from the field initializer is kept.
	 */
	public static Site siteFromJSONObject(JSONObject jsonObject,
                                          Context context) throws JSONException {
		Site site = new Site(context);
		site.mName = jsonObject.getString("name");
		site.mSiteId = jsonObject.getString("siteId");
		site.mProductId = jsonObject.optString("androidProductId", null);
		if(jsonObject.has("missions"))
			site.mMissions = Mission.missionsFromJSONArray(jsonObject.getJSONArray("missions"));
		site.allowsPhotos = jsonObject.optBoolean("allowsPhotos");

		if(jsonObject.has("missionsAtSameSite"))
			site.missionsAtSameSite = sitesFromJSONArray(jsonObject.getJSONArray("missionsAtSameSite"), context);
		site.postFeedbackUrlBase = jsonObject.optString("postFeedbackUrlBase",null);

		if(jsonObject.has("brainBusterQuestions"))
			site.brainBusterQuestions = Question.questionsFromJSONArray(jsonObject.getJSONArray("brainBusterQuestions"));

		// A missing feedback base becomes the default bucket path plus the site id, so a site
		// "abc" gets ".../abc/" with a trailing slash. The "feedback_url_base" setting replaces the
		// bucket path.
		if(site.postFeedbackUrlBase==null)
		{
			// default URL
			String baseUrl = IOUtils.readProperty(context, "feedback_url_base", "http://s3.amazonaws.com/historyhero-feedback/wtlztmw3rri9r/");
			site.postFeedbackUrlBase = baseUrl + site.mSiteId + "/";
		}
		return site;
	}
	/**
	 * Keeps the array's order; one malformed element throws and no list is returned.
	 */
	public static ArrayList<Site> sitesFromJSONArray(JSONArray sites,
			Context context) throws JSONException {
		ArrayList<Site> rval = new ArrayList<Site>();
		for(int i=0; i < sites.length(); i++)
		{
			JSONObject siteJSON = sites.getJSONObject(i);
			Site site = siteFromJSONObject(siteJSON, context);
			rval.add(site);
		}
		return rval;
	}
	public ArrayList<Mission> getMissions()
	{
		return mMissions;
	}

	public List<Question> getBrainBusterQuestions()
	{
		return brainBusterQuestions;
	}

	public boolean allowsPhotos()
	{
		return allowsPhotos;
	}

	public void setAllowsPhotos(boolean allowsPhotos)
	{
		this.allowsPhotos = allowsPhotos;
	}

	public String getName()
	{
		return mName;
	}
	
	/**
	 * Needs setCity to have been called first, on this site or on the site whose missionsAtSameSite
	 * holds it, or mCity is null here; returns null when the
	 * bundled icon asset can't be opened.
	 */
	public Bitmap thumbnail()
	{
		Bitmap bm = null;
		AssetManager am =mContext.getAssets(); 
		InputStream ims= null;
		try{
			ims=am.open("cities/"+mCity.getCityId()+"/"+mSiteId+"_icon.jpg");
			bm=BitmapFactory.decodeStream(ims);
			ims.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bm;
	}
    public String imageQualifier()
    {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        String imgSuffix = "";
        if (metrics.density > 1)
        {
            float aspect = metrics.heightPixels / (float)metrics.widthPixels;
            imgSuffix = aspect > 1.5 ? "-568h@2x" : "@2x";
        }
        return imgSuffix;
    }

	public Bitmap bitmapOfType(String type) {
        String modifier = imageQualifier();
        String imageName = imageNameWithTypeAndModifier(type, modifier);
        File imagePath = new File(mContext.getFilesDir() + "/" + localAssetDir() + "/" + imageName);
        Bitmap bm = null;
		InputStream ims = null;
		try {
			ims = new FileInputStream(imagePath);
			bm=BitmapFactory.decodeStream(ims);
			ims.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bm;
	}
	public Bitmap siteBitmap() 
	{
		return bitmapOfType("site");
	}
	public Bitmap congratsBitmap() 
	{
		return bitmapOfType("congrats");
	}
	
	/**
	 * The other missions at this site are in the same city, so they are given it too.
	 */
	public void setCity(City city) {
		mCity = city;
		if(missionsAtSameSite != null)
			for(Site site : missionsAtSameSite)
				site.setCity(city);
	}

	public String localAssetDir()
	{
		return "site_data";
	}
	
	/**
	 * Every variant must exist, not just the one this screen would use; the first missing file
	 * returns false without setting the flag.
	 */
	public boolean assetsCached()
	{
		if(!assetsCached)
		{
			for(String image : allAssets())
			{
				String name = localAssetDir() + "/"+ image;
				File imagePath = new File(mContext.getFilesDir() + "/" + name);
				if(imagePath.exists()==false)
					return false;		
			}

			assetsCached = true;
			return assetsCached;
		}
		else
			return true;
	}
	
	/**
	 * Six names: the three congrats variants, then the three site variants, with the same suffixes
	 * that imageQualifier can return.
	 */
	private ArrayList<String> allAssets()
	{
		ArrayList<String> all = new ArrayList<String>();
		all.addAll(congratsImages());
		all.addAll(siteImages());
		return all;
	}
	
	private ArrayList<String> siteImages()
	{
		ArrayList<String> images =new  ArrayList<String>();
		images.add(imageNameWithTypeAndModifier("site", "-568h@2x"));
		images.add(imageNameWithTypeAndModifier("site", "@2x"));
		images.add(imageNameWithTypeAndModifier("site", ""));
		return images;
	}
	
	private ArrayList<String> congratsImages()
	{
		ArrayList<String> images =new  ArrayList<String>();
		images.add(imageNameWithTypeAndModifier("congrats", "-568h@2x"));
		images.add(imageNameWithTypeAndModifier("congrats", "@2x"));
		images.add(imageNameWithTypeAndModifier("congrats", ""));
		return images;
	}

	private String imageNameWithTypeAndModifier(String type, String modifier) {
		return "screens/"+type+"/" + mSiteId + "_" + type + modifier + ".png";
	}

	/**
	 * Only missing files are requested. If none are missing, no loader starts and
	 * checkForLoadingFinished never runs, so this call sends no broadcast.
	 */
	public void fetchAndCacheAssets()
	{
		// skip while a fetch is still in progress
		if(assetLoaders.size() > 0) return;

		for(String image : allAssets())
		{
			String assetName = localAssetDir() + "/" +image;
			File imagePath = new File(mContext.getFilesDir() + "/" + assetName);
			if(imagePath.exists()==false)
				fetchAsset(image);
		}
	}

	private String assetBaseURL() {
		return IOUtils.readProperty(mContext, "asset_base_url", "https://s3.amazonaws.com/historyhero-us/assets");
	}

	/**
	 * Counts retries over the object's lifetime; it is never reset, so at most three retries
	 * follow a failed round.
	 */
	int assetLoadTryCount;
	/**
	 * Called from every download callback, but it acts only once the last pending loader has been
	 * removed.
	 */
	private void checkForLoadingFinished()
	{
		if(assetLoaders.size()==0)
		{
			if(assetsCached())
			{
					Intent intent =new Intent("site-assets-cached");
				    intent.putExtra("siteId",mSiteId);
					Log.d(TAG, "**** Broadcast site cached for "+mSiteId);
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			}
			else if(assetLoadTryCount < 3)
			{
					Log.d(TAG, "**** Retrying site fetch for "+mSiteId);
					// The retry re-requests only the files that are still absent, and the
					// callbacks of those downloads lead back into this method.
					fetchAndCacheAssets();
					assetLoadTryCount++;

			}
			else
			{
				Log.d(TAG, "*** Failed to load assets for site: "+mSiteId);
			}
		}
	}
	
	private void fetchAsset(String file)
	{
		final String urlStr = assetBaseURL() + "/" + file;

       final File destinationFile = new File(mContext.getFilesDir() + "/" + localAssetDir() + "/" + file);
        // Creates the screens/<type> folders under site_data so the loader can write the file.
        new File(destinationFile.getParent()).mkdirs();

		Log.d(TAG, "**** Fetching "+urlStr);
			UrlLoader newLoader = null; 
			try {
				newLoader = UrlLoader.loadUrlToFile(urlStr, destinationFile,new UrlLoader.OnUrlLoadedListener() {
					public void onUrlLoaded(UrlLoader loader) {
						Log.d(TAG, "**** Finished "+urlStr);
						assetLoaders.remove(loader);
						checkForLoadingFinished();
					}
				});
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			// Registered here and removed in the callback; the list empties only after every
			// started download has reported back.
			assetLoaders.add(newLoader);
	}


	public String getSiteId() {
		return mSiteId;
	}

	public void setProductId(String productId) {
		mProductId = productId;
	}
	public String getProductId()
	{
		// Without an explicit product id, site "abc" yields "historyhero.abc".
		return mProductId != null ? mProductId : "historyhero."+mSiteId;
	}

	public City getCity() {
		return mCity;
	}

	public ArrayList<Site> getMissionsAtSameSite() {
		return missionsAtSameSite;
	}

	public String getPostFeedbackUrlBase() {
		return postFeedbackUrlBase;
	}

	public boolean wasViewed()
	{
		return mViewed;
	}
	
	public void setViewed(boolean viewed)
	{
		mViewed = viewed;
	}
}
