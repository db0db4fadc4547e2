/*
 * Holds one step of an artifact's directions: the text shown, the label for the continue button,
 * an optional alternate clue and whether that clue has been shown. Lists are built from JSON in
 * array order. An object can also be written to and rebuilt from an Android Parcel. The owning
 * artifact is set through setArtifact and is not part of either form.
 */
package com.ralrenex.historyhero.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Instruction extends Model implements Parcelable {

    private Artifact mArtifact;
    private String text;
    private String continueButtonText;
    private String alternateClue;
    private boolean alternateClueShown;

    public Instruction() {
    }

    public static ArrayList<Instruction> instructionsFromJSONArray(JSONArray instructions) throws JSONException {
        ArrayList<Instruction> rval = new ArrayList<Instruction>();
        for (int i = 0; i < instructions.length(); i++) {
            JSONObject instructionJSON = instructions.getJSONObject(i);
            Instruction instruction = instructionFromJSONObject(instructionJSON);
            rval.add(instruction);
        }
        return rval;
    }

    /**
     * text is required, and getString throws JSONException when it is missing; the other two keys
     * are optional, and alternateClueShown starts false.
     */
    private static Instruction instructionFromJSONObject(JSONObject instructionJSON) throws JSONException {
        Instruction instruction = new Instruction();
        instruction.text = instructionJSON.getString("text");
        instruction.continueButtonText = instructionJSON.optString("continueButtonText", null);
        // A missing button label falls back to "Found It", so a label is present even when the
        // JSON omits one.
        if (instruction.continueButtonText == null) {
            instruction.continueButtonText = "Found It";
        }
        // alternateClue stays null when the key is absent.
        instruction.alternateClue = instructionJSON.optString("alternateClue", null);
        return instruction;
    }

    public Artifact getArtifact() {
        return mArtifact;
    }

    public void setArtifact(Artifact artifact) {
        this.mArtifact = artifact;
    }

    public String getText() {
        return text;
    }

    public String getAlternateClue() {
        return alternateClue;
    }

    public boolean isAlternateClueShown() {
        return alternateClueShown;
    }

    public String getContinueButtonText() {
        return continueButtonText;
    }

    public void setAlternateClueShown(boolean alternateClueShown) {
        this.alternateClueShown = alternateClueShown;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order here must match the Parcel constructor, which reads the same four values in
        // the same sequence; the boolean travels as one byte.
        out.writeString(text);
        out.writeString(continueButtonText);
        out.writeString(alternateClue);
        out.writeByte((byte) (alternateClueShown ? 1 : 0));
    }

    public static final Parcelable.Creator<Instruction> CREATOR = new Parcelable.Creator<Instruction>() {
        public Instruction createFromParcel(Parcel in) {
            return new Instruction(in);
        }

        public Instruction[] newArray(int size) {
            return new Instruction[size];
        }
    };

    private Instruction(Parcel in) {
        text = in.readString();
        continueButtonText = in.readString();
        alternateClue = in.readString();
        alternateClueShown = in.readByte() != 0;
    }

}
