package com.ralrenex.historyhero;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ralrenex.historyhero.models.Site;

/**
 * Three-button dialog offering to buy the site at a given price, try it, or cancel. The choice is
 * reported through the callback listener.
 */
public class TryOrBuyDialogFragment extends DialogFragment {
    TryOrBuyCallbackListener mTryOrBuyCallbackListener;
    Site mSite;
    String mPriceStr;

    // Public interface used as a callback to communicate the user's choice.
    public interface TryOrBuyCallbackListener {
        void trySite(Site site);

        void buySite(Site site);

        void canceledTryBuy(Site site);
    }

    public TryOrBuyDialogFragment() {
    };

    /**
     * Site, price and listener are kept in fields, not arguments. After the fragment is recreated
     * with its activity they are null, so onCreate closes it.
     */
    public static TryOrBuyDialogFragment newInstance(Site site, String priceStr, TryOrBuyCallbackListener tryOrBuyCallbackListener) {
        TryOrBuyDialogFragment frag = new TryOrBuyDialogFragment();

        frag.mSite = site;
        frag.mPriceStr = priceStr;
        frag.mTryOrBuyCallbackListener = tryOrBuyCallbackListener;

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog restored without its site and listener is closed; the player taps the site
        // again.
        if (mSite == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.try_or_buy)
                .setTitle(mSite.getName())
                .setPositiveButton(
                        getString(R.string.buy_for) + " " + mPriceStr,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mTryOrBuyCallbackListener.buySite(mSite);
                            }
                        }
                )
                .setNeutralButton(
                        R.string.try_site,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mTryOrBuyCallbackListener.trySite(mSite);
                            }
                        }
                )
                .setNegativeButton(
                        R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                                mTryOrBuyCallbackListener.canceledTryBuy(mSite);
                            }
                        }
                );
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
