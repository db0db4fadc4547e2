package com.ralrenex.historyhero.models;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralrenex.historyhero.IOUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a story's picture and text from stories/<storyId>.png and stories/<storyId>.info.
 */
public class DescriptionPageContent {
	private String title;
	private Context mContext;
	private String storyId;

	/**
	 * Constructs a DescriptionPageContent object
	 * 
	 * @param title
	 *            the title of the description page content
	 * @param storyId
	 * 			the storyId that will be loaded to show appropriate content
	 */
	public DescriptionPageContent(String title, String storyId , Context context) {
		this.title = title;
		this.storyId = storyId;
		this.mContext = context;
	}

	/**
	 * Provides the title of the description page content
	 * 
	 * @return the title 
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Provides the bitmap of media that appears on the description page
	 * 
	 * @return the bitmap 
	 */
	public Bitmap getBitmap() {
		AssetManager assetManager = mContext.getAssets();
		InputStream ims = null;
		Bitmap bitmap = null;

		try {
			// Returns null if the asset cannot be opened or decoded.
			ims = assetManager.open("stories/" + storyId + ".png");
			bitmap = BitmapFactory.decodeStream(ims);
			ims.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}
	
	/**
	 * Provides text that appears next to media on description page
	 * 
	 * @return the text
	 */
	public String getBodyText() {
		AssetManager assetManager = mContext.getAssets();
		InputStream ims = null;
		String text = null;

		try {
			ims = assetManager.open("stories/" + storyId + ".info");
			text = IOUtils.convertStreamToString(ims);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return text;
	}

}
