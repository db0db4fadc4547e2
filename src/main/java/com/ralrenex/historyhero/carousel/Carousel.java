package com.ralrenex.historyhero.carousel;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Shows pictures from the app's assets in a row: the selected one in front and full size, the
 * others smaller beside it. A horizontal swipe selects the next or previous picture; a tap on a
 * picture reports it as clicked.
 */
public class Carousel extends CarouselAdapter<ArrayAdapter<String>> {
    private static final String TAG = "Carousel";
    /**
     * Both the size of every side picture and the step between neighbours, as a fraction of one
     * picture's width.
     */
    private static final float SIDE_SCALE = 0.6f;

    private final GestureDetector mGestureDetector;

    public Carousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The selected child is drawn last, so it stands in front of its neighbours.
        setChildrenDrawingOrderEnabled(true);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claims the gesture so that taps and flings reach the listener.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int position = positionAt(e.getX(), e.getY());
                if (position >= 0) {
                    performItemClick(position);
                }
                // A tap that hits no picture is still consumed.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                // Only the direction counts, with no distance or speed threshold; moveSelection
                // ignores positions past either end.
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    // A swipe to the left brings the next picture to the front.
                    moveSelection(velocityX < 0 ? mSelectedPosition + 1 : mSelectedPosition - 1);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Shows one picture per asset path, in the order given.
     */
    public void setImages(ArrayList<String> imagePaths) {
        setAdapter(new ArrayAdapter<String>(getContext(), 0, imagePaths) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new view each time; setAdapter passes no view to reuse.
                ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                try {
                    // The item is a path relative to the app's assets.
                    InputStream inputStream = getContext().getAssets().open(getItem(position));
                    imageView.setImageBitmap(BitmapFactory.decodeStream(inputStream));
                    // If the asset cannot be opened, the picture stays empty and the failure is
                    // only logged.
                    inputStream.close();
                } catch (IOException e) {
                    Log.d(TAG, "**** No picture at " + getItem(position));
                }
                return imageView;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the detector; the return value tells the framework whether the
        // gesture was taken.
        return mGestureDetector.onTouchEvent(event);
    }

    private int positionAt(float x, float y) {
        // Front to back, so a tap where pictures overlap goes to the one drawn on top.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            // Maps drawing index i to a child index, so walking i downwards visits the frontmost
            // child first.
            View child = getChildAt(getChildDrawingOrder(getChildCount(), i));
            // The hit box is the laid-out box moved by the child's translation; its scale is not
            // applied.
            if (x >= child.getLeft() + child.getTranslationX() && x < child.getRight() + child.getTranslationX()
                    && y >= child.getTop() && y < child.getBottom()) {
                return indexOfChild(child);
            }
        }
        return -1;
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // The selected child is swapped with the last one in drawing order.
        if (i == childCount - 1) {
            // With 4 children and selection 1, the drawing order is 0, 3, 2, 1. mSelectedPosition
            // must be below childCount.
            return mSelectedPosition;
        }
        return i == mSelectedPosition ? childCount - 1 : i;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            // Every child is one third of the width and the full height.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width / 3, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void layoutItems(int width, int height) {
        int itemWidth = width / 3;
        // With width 900, each picture is 300 wide and sits at left 300, centred.
        int left = (width - itemWidth) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(left, 0, left + itemWidth, height);
            // Each neighbour stands a little over half a picture further out than the one before.
            int offset = i - mSelectedPosition;
            // With width 900, the first neighbour moves 180 px and the second 360 px; scaled about
            // their centres, they overlap the middle picture.
            child.setTranslationX(offset * itemWidth * SIDE_SCALE);
            float scale = offset == 0 ? 1f : SIDE_SCALE;
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
        // Redraws the group, so the changed drawing order takes effect as well.
        invalidate();
    }
}
