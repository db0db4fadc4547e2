/*
 * Builds a modal view from the DescriptionPageContent passed to the constructor. onCreateView
 * inflates the description layout and fills its title, body text and image from that content. It
 * then wires the close button to the hosting activity's dismissModalFragment.
 */
package com.ralrenex.historyhero;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrenex.historyhero.models.DescriptionPageContent;

/**
 * Shows a story's title, text and picture, with a close button that asks the activity to dismiss
 * the modal.
 */
public class DescriptionDialog extends GameModal {
    private DescriptionPageContent mContent;

    /**
     * The content must be non-null by the time onCreateView runs, since each of its getters is
     * called there; it is kept only in this field.
     */
    public DescriptionDialog(DescriptionPageContent content) {
        mContent = content;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.description, container, false);

        TextView titleTextView = (TextView) view.findViewById(R.id.title_text_view);
        titleTextView.setText(mContent.getTitle());

        TextView contentTextView = (TextView) view.findViewById(R.id.content_text_view);
        contentTextView.setText(mContent.getBodyText());

        ImageView imageView = (ImageView) view.findViewById(R.id.description_image_view);
        imageView.setImageBitmap(mContent.getBitmap());

        View closeButton = view.findViewById(R.id.close_button);
        // The cast requires the modal to be hosted by a HeroNavActivity; with any other host the
        // click throws ClassCastException.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HeroNavActivity)getActivity()).dismissModalFragment();
            }
        });

        return view;
    }
}
