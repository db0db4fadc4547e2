/*
 * Holds a snapshot of one game session as plain ids, counters and list indexes, so it can travel
 * through an Android Parcel. Hero.getGameState fills one, and the Hero(GameState, Context)
 * constructor turns the ids and indexes back into objects. writeToParcel and the Parcel
 * constructor must handle the fields in exactly the same order. Parceling unboxes every Integer
 * and reads the location type's ordinal, so those fields must be set before writeToParcel runs.
 */
package com.ralrenex.historyhero.models;

import android.os.Parcel;
import android.os.Parcelable;

public class GameState implements Parcelable {

    private String mCharacterId;
    private String mCityId;
    private String mSiteId;
    private String mProductId;
    private Mission mMission;
    private Integer mPoints;
    private Integer mUnlockedCelebrationsCount;
    private Integer mInstructionsShownCount;
    private HeroLocation.LocationType mLocationType;
    private Integer mArtifactIndex;
    private Integer mInstructionIndex;
    private Integer mQuestionIndex;

    /**
     * Sets every counter and index to zero so that writeToParcel can unbox them even when a caller
     * sets only some of them. The location type stays null, so setLocationType must be called
     * before parceling.
     */
    public GameState() {
        mArtifactIndex = 0;
        mInstructionIndex = 0;
        mQuestionIndex = 0;
        mInstructionsShownCount = 0;
        mUnlockedCelebrationsCount = 0;
        mPoints = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The Parcel constructor reads these strings back in this same order. A new field has to
        // go at the same position on both sides, or every later value is read into the wrong
        // field.
        out.writeString(mCharacterId);
        out.writeString(mCityId);
        out.writeString(mSiteId);
        out.writeString(mProductId);
        // A parcel has no markers of its own, so a 1 or 0 tells the reader whether nested Mission
        // data follows. The read side checks for a non-zero value before calling Mission.CREATOR.
        if (mMission != null) {
            out.writeInt(1);
            mMission.writeToParcel(out, flags);
        } else {
            out.writeInt(0);
        }
        out.writeInt(mPoints);
        out.writeInt(mUnlockedCelebrationsCount);
        out.writeInt(mInstructionsShownCount);
        // The enum is stored as its ordinal (QUESTION is 10, for example). Reordering or inserting
        // LocationType values between a write and a read would therefore restore a different
        // location type.
        out.writeInt(mLocationType.ordinal());
        out.writeInt(mArtifactIndex);
        out.writeInt(mInstructionIndex);
        out.writeInt(mQuestionIndex);
    }

    /**
     * Android looks up this static CREATOR field to rebuild GameState objects and arrays from a
     * parcel.
     */
    public static final Creator<GameState> CREATOR = new Creator<GameState>() {
        public GameState createFromParcel(Parcel in) {
            return new GameState(in);
        }

        public GameState[] newArray(int size) {
            return new GameState[size];
        }
    };

    public GameState(Parcel in) {
        mCharacterId = in.readString();
        mCityId = in.readString();
        mSiteId = in.readString();
        mProductId = in.readString();
        // When the flag is 0, mMission stays null, which matches a state that was written without
        // a mission.
        if (in.readInt() != 0) {
            mMission = Mission.CREATOR.createFromParcel(in);
        }
        mPoints = in.readInt();
        mUnlockedCelebrationsCount = in.readInt();
        mInstructionsShownCount = in.readInt();
        // Turns the stored ordinal back into the enum. An ordinal outside values() throws
        // ArrayIndexOutOfBoundsException.
        mLocationType = HeroLocation.LocationType.values()[in.readInt()];
        mArtifactIndex = in.readInt();
        mInstructionIndex = in.readInt();
        mQuestionIndex = in.readInt();
    }

    public String getCharacterId() {
        return mCharacterId;
    }

    public void setCharacterId(String characterId) {
        this.mCharacterId = characterId;
    }

    public String getCityId() {
        return mCityId;
    }

    public void setCityId(String cityId) {
        this.mCityId = cityId;
    }

    public String getSiteId() {
        return mSiteId;
    }

    public void setSiteId(String siteId) {
        this.mSiteId = siteId;
    }

    public Integer getPoints() {
        return mPoints;
    }

    public void setPoints(Integer points) {
        this.mPoints = points;
    }

    public Integer getUnlockedCelebrationsCount() {
        return mUnlockedCelebrationsCount;
    }

    public void setUnlockedCelebrationsCount(Integer unlockedCelebrationsCount) {
        this.mUnlockedCelebrationsCount = unlockedCelebrationsCount;
    }

    public Integer getInstructionsShownCount() {
        return mInstructionsShownCount;
    }

    public void setInstructionsShownCount(Integer instructionsShownCount) {
        this.mInstructionsShownCount = instructionsShownCount;
    }

    public String getProductId() {
        return mProductId;
    }

    /**
     * The parameter has the same name as the field, so "this." is what makes the assignment reach
     * the field.
     */
    public void setProductId(String mProductId) {
        this.mProductId = mProductId;
    }

    public HeroLocation.LocationType getLocationType() {
        return mLocationType;
    }

    public void setLocationType(HeroLocation.LocationType locationType) {
        this.mLocationType = locationType;
    }

    public Integer getArtifactIndex() {
        return mArtifactIndex;
    }

    public void setArtifactIndex(Integer artifactIndex) {
        this.mArtifactIndex = artifactIndex;
    }

    public Integer getInstructionIndex() {
        return mInstructionIndex;
    }

    public void setInstructionIndex(Integer instructionIndex) {
        this.mInstructionIndex = instructionIndex;
    }

    public Mission getMission() {
        return mMission;
    }

    public void setMission(Mission mission) {
        this.mMission = mission;
    }

    public Integer getQuestionIndex() {
        return mQuestionIndex;
    }

    public void setQuestionIndex(Integer questionIndex) {
        this.mQuestionIndex = questionIndex;
    }

}
