/*
 * Describes where the player is: a LocationType tag plus, for the four in-mission types, the
 * question, instruction or artifact it refers to. For questions and instructions, the artifact is
 * taken from that object, so artifact() is set for every in-mission type.
 */
package com.ralrenex.historyhero.models;

public class HeroLocation {

    private LocationType mLocationType;
    private Artifact mArtifact;
    private Question mQuestion;
    private Instruction mInstruction;

    public HeroLocation(LocationType locationType, Object locationModelObject) {
        mLocationType = locationType;
        // The object must match the type (a Question for QUESTION, and so on), or the cast throws
        // ClassCastException. Screen types leave all three references null.
        switch (locationType) {
            case QUESTION:
                mQuestion = (Question) locationModelObject;
                mArtifact = mQuestion.getArtifact();
                break;
            case INSTRUCTION:
                mInstruction = (Instruction) locationModelObject;
                mArtifact = mInstruction.getArtifact();
                break;
            case ARTIFACT:
            case TAKE_PHOTO:
                mArtifact = (Artifact) locationModelObject;
                break;
        }
    }

    public LocationType getLocationType() {
        return mLocationType;
    }

    public Artifact artifact() {
        return mArtifact;
    }

    public Instruction instruction() {
        return mInstruction;
    }

    public Question question() {
        return mQuestion;
    }

    /**
     * GameState stores these values by ordinal, so their order is part of the saved data.
     */
    public enum LocationType {
        SPLASH_SCREEN,
        ERASERS_SCREEN,
        STORY_SCREEN,
        CITY_SELECT_SCREEN,
        SITE_SELECT_SCREEN,
        SITE_VIEW_SCREEN,
        CHARACTER_SELECT_SCREEN,
        CHOOSE_MISSION_DIFFICULTY_SCREEN,
        OATH_SCREEN,
        INSTRUCTION,
        QUESTION,
        TAKE_PHOTO,
        ARTIFACT,
        MISSION_FINISHED_SCREEN,
        MEDAL_SCREEN,
        OTHER_SITES_SCREEN
    }
}
