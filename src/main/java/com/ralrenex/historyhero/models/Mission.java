/*
 * Holds a titled, ordered list of artifacts built from JSON or from an Android Parcel. Both
 * builders link each artifact back to this mission. HeroNavigator depends on that link: it reaches
 * the artifact list through getMission() to find an artifact's position.
 */
package com.ralrenex.historyhero.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mission extends Model implements Parcelable {

    private String mTitle;
    private ArrayList<Artifact> mArtifacts;

    public Mission() {
    }

    public static Mission missionFromJSONObject(JSONObject jsonObject) throws JSONException {
        Mission mission = new Mission();
        mission.mTitle = jsonObject.getString("title");
        // Both title and artifacts are required keys; a missing one throws JSONException.
        mission.mArtifacts = Artifact.artifactsFromJSONArray(jsonObject.getJSONArray("artifacts"));
        // Back-links are set after parsing so each artifact can reach its mission and its
        // siblings.
        for (Artifact artifact : mission.mArtifacts) {
            artifact.setMission(mission);
        }
        return mission;
    }

    public static ArrayList<Mission> missionsFromJSONArray(JSONArray missions) throws JSONException {
        ArrayList<Mission> rval = new ArrayList<Mission>();
        for (int i = 0; i < missions.length(); i++) {
            JSONObject missionJSON = missions.getJSONObject(i);
            Mission mission = missionFromJSONObject(missionJSON);
            rval.add(mission);
        }
        return rval;
    }

    public ArrayList<Artifact> getArtifacts() {
        return mArtifacts;
    }
    public String getTitle() { return mTitle; }


    public Integer getMaxPoints() {
        // Each artifact is worth a fixed 5000; three artifacts give 15000.
        return (mArtifacts.size() * 5000);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mTitle);
        // The count goes first so the Parcel constructor knows how many artifacts to read; each
        // artifact is written inline and read back directly through Artifact.CREATOR, so the two
        // sides must stay in step.
        out.writeInt(mArtifacts.size());
        for (Artifact artifact : mArtifacts) {
            artifact.writeToParcel(out, flags);
        }
    }

    public static final Parcelable.Creator<Mission> CREATOR = new Parcelable.Creator<Mission>() {
        public Mission createFromParcel(Parcel in) {
            return new Mission(in);
        }

        public Mission[] newArray(int size) {
            return new Mission[size];
        }
    };

    private Mission(Parcel in) {
        mTitle = in.readString();
        int numArtifacts = in.readInt();
        mArtifacts = new ArrayList<Artifact>(numArtifacts);
        for (int i = 0; i < numArtifacts; i++) {
            Artifact artifact = Artifact.CREATOR.createFromParcel(in);
            // Rebuilds the back-link, which the parcel does not carry.
            artifact.setMission(this);
            mArtifacts.add(artifact);
        }
    }
}
