package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Map;

/**
 * Stand-in for the Play Store's billing service. It prices the products from the list it is given
 * and owns none of them: nothing is bought unless a test's own call adds a product. Its buy intent
 * opens the store's purchase screen, which is the store's own; the purchase result reaches the app
 * through onActivityResult.
 */
public class PlayStoreBillingStandIn extends IInAppBillingService.Stub {
    private final Context mContext;
    private final Map<String, String> mPrices;
    private final ArrayList<String> mOwnedProducts = new ArrayList<String>();

    public PlayStoreBillingStandIn(Context context, Map<String, String> prices) {
        mContext = context;
        mPrices = prices;
    }

    public void addOwnedProduct(String productId) {
        mOwnedProducts.add(productId);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mPrices.containsKey(sku)) {
                details.add("{\"productId\":\"" + sku + "\",\"price\":\"" + mPrices.get(sku) + "\"}");
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchase = new Intent("com.android.vending.billing.PURCHASE");
        purchase.putExtra("productId", sku);
        Bundle answer = new Bundle();
        // This always answers 0, even for an owned product, where Play answers 7.
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        // Only the item list is given here. Play also returns purchase data and signature lists.
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mOwnedProducts));
        return answer;
    }
}
