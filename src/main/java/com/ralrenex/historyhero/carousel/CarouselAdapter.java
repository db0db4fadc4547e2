package com.ralrenex.historyhero.carousel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Base view of the carousel: it shows one child view per adapter item and reports clicks and
 * selection changes to its listeners, as an AdapterView does.
 */
public abstract class CarouselAdapter<T extends Adapter> extends ViewGroup {

    public interface OnItemClickListener {
        void onItemClick(CarouselAdapter<?> parent, View view, int position, long id);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(CarouselAdapter<?> parent, View view, int position, long id);

        void onNothingSelected(CarouselAdapter<?> parent);
    }

    private OnItemClickListener mOnItemClickListener;
    private OnItemSelectedListener mOnItemSelectedListener;
    /**
     * Index into the children; it stays 0 even when there are none.
     */
    protected int mSelectedPosition = 0;
    /**
     * The position last reported to the selection listener; -1 until the first layout with items.
     */
    private int mReportedPosition = -1;

    public CarouselAdapter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    /**
     * Replaces the children with one view per adapter item; the first item is selected.
     */
    protected void setAdapter(T adapter) {
        // Builds every item's view at once; nothing is recycled.
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            addView(adapter.getView(i, null, this));
        }
        mSelectedPosition = 0;
        // Reset, so the next layout reports position 0 even if 0 was reported before.
        mReportedPosition = -1;
        requestLayout();
    }

    /**
     * Selects without telling the listener now; the next layout reports the new selection.
     */
    public void setSelection(int position, boolean animate) {
        // Out-of-range positions are ignored without notice.
        if (position >= 0 && position < getChildCount()) {
            mSelectedPosition = position;
            requestLayout();
        }
    }

    /**
     * Selects the item and tells the listener at once, as a user's move does.
     */
    protected void moveSelection(int position) {
        // Moving to the current position reports nothing.
        if (position >= 0 && position < getChildCount() && position != mSelectedPosition) {
            mSelectedPosition = position;
            requestLayout();
            // Reported now, and mReportedPosition then matches, so the layout requested above does
            // not report it again.
            reportSelection();
        }
    }

    protected void reportSelection() {
        // Recorded before the listener runs, so a layout the listener triggers does not report the
        // same position twice.
        mReportedPosition = mSelectedPosition;
        if (mOnItemSelectedListener != null) {
            if (getChildCount() > 0) {
                // The id passed is the position.
                mOnItemSelectedListener.onItemSelected(this, getChildAt(mSelectedPosition), mSelectedPosition, mSelectedPosition);
            } else {
                mOnItemSelectedListener.onNothingSelected(this);
            }
        }
    }

    protected void performItemClick(int position) {
        if (mOnItemClickListener != null) {
            // The id is the position; the position is not range-checked here.
            mOnItemClickListener.onItemClick(this, getChildAt(position), position, position);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutItems(right - left, bottom - top);
        // Once laid out with its items, the selection that no one has heard of yet is reported.
        if (getChildCount() > 0 && mReportedPosition != mSelectedPosition) {
            reportSelection();
        }
    }

    /**
     * Places the children for the current selection.
     */
    protected abstract void layoutItems(int width, int height);
}
