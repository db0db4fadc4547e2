/*
 * Fragment holding one page of instruction text, passed in through its arguments bundle so the
 * framework can recreate it with the same text.
 */
package com.ralrenex.historyhero;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class InstructionTextFragment extends FragmentWithTransitionCallbacks {

  private TextView mInstructionText;

  public InstructionTextFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    mInstructionText = (TextView) inflater.inflate(R.layout.instruction_text,
        container, false);

    // getArguments returns null if the fragment was built with the constructor instead of
    // newInstance.
    Bundle b = getArguments();
    mInstructionText.setText(b.getString("instruction_text"));

    return mInstructionText;
  }

  public static InstructionTextFragment newInstance(String instruction_text) {
    InstructionTextFragment fragment = new InstructionTextFragment();

    Bundle b = new Bundle();
    b.putString("instruction_text", instruction_text);
    fragment.setArguments(b);

    return fragment;
  }
}
