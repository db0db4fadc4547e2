/*
 * Binds each Site in the list to a city_row view: its name, a thumbnail cropped to a centred
 * square and drawn with rounded, bordered corners, and a check mark or spinner. The mark and
 * spinner show purchase and asset-cache state, read from the IAPHelper on every bind. The adapter
 * starts empty; SiteSelectScreen adds the sites, and calls getView again on a visible row when
 * that site is cached or bought. Binding a purchased site whose assets are not cached starts its
 * asset fetch, so scrolling can start downloads.
 */
package com.ralrenex.historyhero;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrenex.historyhero.models.Site;

public class SiteSelectAdapter extends ArrayAdapter<Site> {
    private final LayoutInflater mInflater;
    private IAPHelper mIAPHelper;

    public SiteSelectAdapter(Context context, IAPHelper iapHelper) {
        // The resource id is 0 because getView inflates and fills its own layout, so the default
        // text-view binding is not used.
        super(context, 0);
        mInflater = LayoutInflater.from(getContext());
        mIAPHelper = iapHelper;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup row;

// When convertView is not null, we can reuse it directly, there is no need
// to re-inflate it. We only inflate a new View when the convertView supplied
// by ListView is null.
        if (convertView == null) {
            row = (ViewGroup) mInflater.inflate(R.layout.city_row, parent, false);
        } else {
            row = (ViewGroup) convertView;
        }

        Site site = getItem(position);

        TextView cityName = (TextView) row.findViewById(R.id.city_name_text_view);
        cityName.setText(site.getName());

        final ImageView cityThumbnail = (ImageView) row.findViewById(R.id.city_thumbnail_view);

        Bitmap origThumbnail = site.thumbnail();

        // Crop the thumbnail to a centred square and scale it to the desired size
        int origWidth = origThumbnail.getWidth();
        int origHeight = origThumbnail.getHeight();
        int desiredSize = 100;
        float scale;
        int xOffset = 0;
        int yOffset = 0;
        // Crops the longer side around the centre and scales the shorter side to 100 px. For
        // example, a 300x200 bitmap takes the else branch: scale 0.5, xOffset 50, and the 200x200
        // region starting at x 50 becomes 100x100.
        if (origHeight > origWidth) {
            scale = (float) desiredSize / origWidth;
            yOffset = (origHeight - origWidth) / 2;
            origHeight = origWidth;
        } else {
            scale = (float) desiredSize / origHeight;
            xOffset = (origWidth - origHeight) / 2;
            origWidth = origHeight;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap scaledThumbnail = Bitmap.createBitmap(origThumbnail, xOffset, yOffset, origWidth, origHeight, matrix, true);

        int borderColor = getContext().getResources().getColor(R.color.map_border);
        int borderWidthDp = 2;
        int borderRadiusDp = 10;
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Converts dp to pixels with the screen's horizontal dpi over 160. At 320 xdpi the 2 dp
        // border becomes 4 px and the 10 dp radius 20 px.
        int borderWidth = Math.round(borderWidthDp * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        int borderRadius = Math.round(borderRadiusDp * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));

        RoundCornerImageDrawable d = new RoundCornerImageDrawable(scaledThumbnail, borderRadius, borderWidth, borderColor);
        cityThumbnail.setBackgroundDrawable(d);

        ImageView checkMark = (ImageView) row.findViewById(R.id.check_mark);
        ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.spinner);

        if (mIAPHelper.areAllSitesPurchased()) {
            progressBar.setEnabled(true);
            checkMark.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            // Every path sets the visibility of both views, so a recycled row never keeps the
            // state of the site it last showed. The default here is a visible, disabled spinner,
            // which stays while product details are not ready or while a purchased site's assets
            // are still loading.
            checkMark.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setEnabled(false);

            if (mIAPHelper.isSitePurchased(site)) {
                if (site.assetsCached()) {
                    progressBar.setEnabled(true);
                    checkMark.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    site.fetchAndCacheAssets();
                }
            } else if (mIAPHelper.areProductDetailsReady()) {
                progressBar.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);
                checkMark.setVisibility(View.INVISIBLE);
            }
        }
        return row;
    }
}
