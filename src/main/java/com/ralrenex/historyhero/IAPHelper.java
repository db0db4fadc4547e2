/*
 * Tracks which site products the player owns and what they cost, through the in-app billing
 * service (API version 3), which is bound during construction. Owned product ids are seeded from a
 * JSON array in private preferences. Once the service connects they are merged with the store's
 * owned list, and any new ones are written back. Prices are fetched in batches on a background
 * task after connection, and isSitePurchased and areProductDetailsReady depend on them. A purchase
 * starts in purchaseSite, which gets a buy intent and hands it to the PurchaseIntentStarter. The
 * activity result then goes to onPurchaseResult, which records the product and sends a local
 * success or failure broadcast.
 */
package com.ralrenex.historyhero;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.ralrenex.historyhero.models.City;
import com.ralrenex.historyhero.models.Site;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPHelper {

    private static final String TAG = "IAPHelper";

    /**
     * Local broadcast actions: the success intent carries a "siteId" extra, and the failure intent
     * carries no extras.
     */
    public static final String PRODUCT_PURCHASED_BROADCAST = "site-purchased";
    public static final String FAILED_TRANSACTION_BROADCAST = "purchase-failed";

    /**
     * Receives the buy intent from the billing service; its result is expected back in
     * onPurchaseResult.
     */
    public interface PurchaseIntentStarter {
        public void startPurchase(PendingIntent intent);
    }

    private Context mContext;
    /**
     * Null until onServiceConnected and again after a disconnect; the background tasks call it
     * directly, so they should only run after connection.
     */
    private IInAppBillingService mService;

    /**
     * One product id per site, in city then site order; a product id shared by several sites
     * appears more than once.
     */
    private final ArrayList<String> mProductIdentifiers = new ArrayList<>();
    /**
     * Maps product id to the store's price string; only ids the store returned are present.
     */
    private final Map<String, String> mPrices = new HashMap<>();
    /**
     * Maps product id to site id for the success broadcast; if sites share a product id, the last
     * site wins.
     */
    private final Map<String, String> mSiteIds = new HashMap<>();
    private HashSet<String> mPurchasedProducts;

    private PurchaseIntentStarter mPurchaseIntentStarter;
    /**
     * Override that makes every site count as purchased; it is not stored in preferences.
     */
    private boolean allSitesPurchased = false;

    private SharedPreferences mPreferences;

    public IAPHelper(Context context, ArrayList<City> cities, PurchaseIntentStarter purchaseIntentStarter) {
        mContext = context;
        mPurchaseIntentStarter = purchaseIntentStarter;
        mPurchasedProducts = new HashSet<>();

        // The "purchases" key holds a JSON array of owned product ids.
        mPreferences = context.getSharedPreferences("iap_settings", context.MODE_PRIVATE);

        // Retrieve previously purchased products from storage
        String storedPurchasesString = mPreferences.getString("purchases", null);
        // If the stored string is not valid JSON, nothing is loaded and the exception is only
        // printed.
        if(storedPurchasesString != null) {
            try {
                JSONArray storedPurchasesArray = new JSONArray(storedPurchasesString);

                for(int i = 0; i < storedPurchasesArray.length(); i++) {
                    String productId = storedPurchasesArray.getString(i);
                    Log.d(TAG, "*** Loaded purchased product: " + productId + " from share prefs.");
                    mPurchasedProducts.add(productId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Populate productIdentifiers with each site
        for(City city : cities) {
            for(Site site : city.getSites()) {
                Log.d(TAG, "Adding productIdentifier to IAPHelper: "+site.getProductId());
                mProductIdentifiers.add(site.getProductId());
                mSiteIds.put(site.getProductId(), site.getSiteId());
            }
        }

        // Always bind immediately
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void setAllSitesPurchased(boolean allSitesPurchased) {
        this.allSitesPurchased = allSitesPurchased;
    }

    public boolean areAllSitesPurchased() {
        return allSitesPurchased;
    }

    /**
     * Static check, usable before building a helper, that at least one service answers the billing
     * bind intent.
     */
    public static boolean isBillingAvailable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        List<ResolveInfo> list = packageManager.queryIntentServices(serviceIntent, 0);
        if (list == null || list.size() <= 0) {
            return false;
        }
        return true;
    }

    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);

            // Both tasks start again on every connection, including reconnects.
            fetchProductDetails();
            fetchProductPurchases();
        }
    };

    public void unbind() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
    }

    /**
     * An empty set writes nothing and leaves any stored value as it was; otherwise the whole set
     * replaces the stored array, and commit writes synchronously.
     */
    public void savePurchasesToSharedPreferences() {
        if(mPurchasedProducts.size() > 0) {
            Log.d(TAG, "*** Storing "+mPurchasedProducts.size()+" purchases to shared preferences");
            JSONArray storedPurchasesArray = new JSONArray();

            for (String productSKU : mPurchasedProducts) {
                storedPurchasesArray.put(productSKU);
            }

            SharedPreferences.Editor ed = mPreferences.edit();
            ed.putString("purchases", storedPurchasesArray.toString());

            ed.commit();
        }
    }

    /**
     * Success is judged by the productId in the returned purchase JSON; a parse failure is
     * broadcast as a failure, and result codes other than OK and canceled send no broadcast.
     */
    public void onPurchaseResult(int resultCode, Intent data) {
        String purchaseDataJSONString = data.getStringExtra("INAPP_PURCHASE_DATA");

        // If purchase returns okay we can access the details for the site purchase so we fetch it.
        if (resultCode == Activity.RESULT_OK) {
            try {
                JSONObject purchaseDataJSON = new JSONObject(purchaseDataJSONString);
                String sku = purchaseDataJSON.getString("productId");
                productPurchased(sku);
            } catch (JSONException e) {
                e.printStackTrace();
                sendPurchaseFailedBroadcast();
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Log.d(TAG, "**** Site purchase canceled.");
            sendPurchaseFailedBroadcast();
        }
    }

    /**
     * Adding an id already owned leaves the set unchanged but still saves and broadcasts; siteId
     * is null for a product id not taken from the cities.
     */
    public void productPurchased(String productId) {
        mPurchasedProducts.add(productId);

        // Immediately store purchases to shared prefs
        savePurchasesToSharedPreferences();

        Intent intent = new Intent(PRODUCT_PURCHASED_BROADCAST);
        String siteId = mSiteIds.get(productId);
        intent.putExtra("siteId", siteId);
        Log.d(TAG, "**** Broadcast site purchased for "+siteId);

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void sendPurchaseFailedBroadcast() {
        Intent intent = new Intent(FAILED_TRANSACTION_BROADCAST);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Null until the price for this product has been fetched, or if the store never returned it.
     */
    public String getSitePrice(Site site) {
        return mPrices.get(site.getProductId());
    }

    /**
     * Example: allSitesPurchased is false and mPrices holds only "a". A site with product "b"
     * returns true because no price is known, while a site with product "a" returns true only if
     * "a" is owned. Before any prices arrive, every site reads as purchased.
     */
    public boolean isSitePurchased(Site site) {
        if(allSitesPurchased || !mPrices.containsKey(site.getProductId())) {
            return true;
        } else {
            return mPurchasedProducts != null ? mPurchasedProducts.contains(site.getProductId()) : false;
        }
    }

    /**
     * True once any batch has stored a price, even if later batches are still pending or failed.
     */
    public boolean areProductDetailsReady() {
        return mPrices.size() != 0;
    }

    public void fetchProductDetails() {
        new FetchProductDetailsTask().execute();
    }

    public void fetchProductPurchases() {
        new FetchProductPurchasesTask().execute();
    }

    /**
     * onPostExecute runs on the main thread and reports only a failed start; success arrives later
     * through onPurchaseResult.
     */
    public void purchaseSite(Site site) {
        new PurchaseProductTask(site, mContext) {
            @Override
            protected void onPostExecute(Boolean result) {
                if (!result) {
                    Log.d(TAG, "**** Site purchase failed to start (invalid product code?) for "+site.getProductId());
                    sendPurchaseFailedBroadcast();
                }
            }
        }.execute();
    }

    private class FetchProductDetailsTask extends AsyncTask<Void, Void, Void> {

        /**
         * The sublist is copied into a new ArrayList for the Bundle; a nonzero response code drops
         * the batch without logging its items or retrying.
         */
        private void doBatch(List<String> batch) throws RemoteException, JSONException {
            final Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(batch));
            Log.d(TAG, "**** getSkuDetails(3, " + mContext.getPackageName() + ", inapp, " + querySkus + ")");
            Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), "inapp", querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE");
            Log.d(TAG, "**** Response code for getSkuDetails = " + response);

            if (response == 0) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                for (String thisResponse : responseList) {
                    JSONObject object = new JSONObject(thisResponse);
                    String sku = object.getString("productId");
                    String price = object.getString("price");
                    Log.d(TAG, "**** Fetched price for " + sku + ": " + price);
                    mPrices.put(sku, price);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Example with 45 ids: (44) / 20 + 1 = 3 batches, covering 0–20, 20–40 and 40–45,
                // because the end index 60 is clamped to 45. With no ids, (0 - 1) / 20 + 1 is 1,
                // so one empty batch is still requested.
                int batchSize = 20;
                int numBatches = (mProductIdentifiers.size() - 1) / batchSize + 1;
                for (int i = 0; i < numBatches; i++) {
                    int startIndex = i * batchSize;
                    int endIndex = startIndex + batchSize;
                    if (endIndex >= mProductIdentifiers.size()) {
                        endIndex = mProductIdentifiers.size();
                    }
                    List<String> batch = mProductIdentifiers.subList(startIndex,endIndex);
                    doBatch(batch);
                    Log.d(TAG, "*** fetched batch "+i+", includes: "+ batch.toString());
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    private class FetchProductPurchasesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The continuation token is null and none is followed, so only the first page of
                // owned items is read.
                Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
                int response = ownedItems.getInt("RESPONSE_CODE");

                if(response == 0) {
                    boolean foundNewPurchases = false;

                    ArrayList<String> productIdentifiers = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                    // Products are only ever added from the store list; ids missing from it are
                    // never removed locally.
                    for (String productId : productIdentifiers) {
                        // First check if product doesn't already exist in purchases set
                        if(!mPurchasedProducts.contains(productId)) {
                            Log.d(TAG, "*** Retrieved purchased product from play store: " + productId);
                            mPurchasedProducts.add(productId);
                            foundNewPurchases = true;
                        }
                    }

                    if(foundNewPurchases) {
                        savePurchasesToSharedPreferences();
                    }
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private class PurchaseProductTask extends AsyncTask<Void, Void, Boolean> {
        Site mSite;
        Context mContext;

        private PurchaseProductTask(Site site, Context context) {
            mSite = site;
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // The site id is passed as the developer payload string.
                Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), mSite.getProductId(), "inapp", mSite.getSiteId());
                int response = buyIntentBundle.getInt("RESPONSE_CODE");
                if (response == 0) {
                    final PendingIntent purchaseIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // Hand the buy intent over to start the purchase flow
                    mPurchaseIntentStarter.startPurchase(purchaseIntent);
                    return true;
                } else {
                    Log.d(TAG, "*** Error purchasing site: "+response);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Reached on a nonzero response code or a remote exception, which makes purchaseSite
            // broadcast a failure.
            return false;
        }
    }
}
