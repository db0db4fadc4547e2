package com.ralrenex.historyhero.models;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralrenex.historyhero.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of a city and its sites.
 */
public class City {
	private String name;
	private String cityId;
	private ArrayList<Site> sites;
	private Context mContext;
	/**
	 * Filled once from cities.json and reused for the process lifetime.
	 */
	private static ArrayList<City> mAllCities;

	/**
	 * Parses the JSON object into a City object.
	 * 
	 * @param attrs
	 *            the JSON object to be parsed
	 * @return the City object
	 * @throws JSONException
	 */
	public static City cityFromJSONObject(JSONObject attrs, Context context) throws JSONException {
		City city = new City();
		city.mContext = context;
		city.name = attrs.getString("name");
		city.cityId = attrs.getString("cityId");
		// Sites need the context to load their own assets, and each gets a back-reference to this
		// city.
		city.sites = Site.sitesFromJSONArray(attrs.getJSONArray("sites"), context);
		for (Site site : city.sites) {
			site.setCity(city);
		}
		return city;
	}

	/**
	 * Parses the array of JSON objects into an array of City objects.
	 * 
	 * @param cities
	 *            the array of JSON objects of cities to be parsed
	 * @return the ArrayList of City objects
	 * @throws JSONException
	 */
	public static ArrayList<City> citiesFromJSONArray(JSONArray cities, Context context) throws JSONException {
		ArrayList<City> rval = new ArrayList<City>();

		for (int i = 0; i < cities.length(); i++) {
			JSONObject cityJSON = cities.getJSONObject(i);
			City city = cityFromJSONObject(cityJSON, context);
			rval.add(city);
		}

		return rval;
	}
	
	public static ArrayList<City> allCities(Context context) throws IOException, JSONException {
		if (mAllCities == null) {
			AssetManager assetManager = context.getResources().getAssets();
			// A parse failure leaves mAllCities null, so the next call tries again.
			InputStream inputStream = assetManager.open("cities.json");
			String citiesJSONString = IOUtils.convertStreamToString(inputStream);
			JSONArray citiesJSONArray = new JSONArray(citiesJSONString);
			mAllCities = citiesFromJSONArray(citiesJSONArray, context);
		}
		return mAllCities;
	}
	
	/**
	 * Finds city via passed in cityId
	 * 
	 * @param cityId
	 * 		the cityId unique to the city to be found
	 * @param context
	 * 		the context used to load the cities
	 * @return the found city or null if a city isn't found
	 */
	public static City findCityByCityId(String cityId, Context context) {
		// Any load or parse failure is logged and treated the same as the id not being found.
		try {
			for (City city : allCities(context)) {
				if (city.getCityId().equals(cityId)) {
				  return city;
				}
			}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	/**
	 * Loads a city from its own JSON asset.
	 * 
	 * @param cityId
	 * 		the cityId of the city to be loaded.
	 * @param context
	 * 		the context used to load the city
	 * @return the city
	 */
	public static City loadCity(String cityId, Context context) {
		// Unlike allCities, this reads a per-city file and is not cached, so each call builds a
		// fresh City.
		AssetManager assetManager = context.getResources().getAssets();
		InputStream inputStream;

		try {
		  // Path is cities/<id>/<id>.json, e.g. "cities/rome/rome.json" for id "rome".
		  String cityKey = "cities/" + cityId + "/" + cityId + ".json";
		  inputStream = assetManager.open(cityKey);
		  String cityString = IOUtils.convertStreamToString(inputStream);
		  JSONObject cityObj = new JSONObject(cityString);
		  return cityFromJSONObject(cityObj, context);
		} catch (Exception x) {
		  // Failures here are rethrown unchecked with the city id, rather than returning null.
		  throw new RuntimeException("Unable to load city with id: " + cityId, x);
		}
	}

	/**
	 * Provides the bitmap of the city's icon.
	 * 
	 * @return the provided bitmap
	 */
	public Bitmap thumbnail() {
		AssetManager assetManager = mContext.getAssets();
		InputStream ims = null;
		Bitmap bitmap = null;

		try {
			// Path is cities/<id>/<id>_icon.png; a missing icon yields null.
			ims = assetManager.open("cities/" + cityId + "/" + cityId
					+ "_icon.png");
			bitmap = BitmapFactory.decodeStream(ims);
			ims.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * Provides the city's name.
	 * 
	 * @return city's name variable
	 */
	public String getName() {
		return name;
	}

	/**
	 * Provides the array of child sites.
	 * 
	 * @return the array of sites
	 */
	public ArrayList<Site> getSites() {
		return sites;
	}

	/**
	 * Provides the city's ID.
	 * 
	 * @return the city's ID
	 */
	public String getCityId() {
		return cityId;
	}
}
