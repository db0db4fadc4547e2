/*
 * Decides which screen follows or precedes a given location, working from that location together
 * with the hero's city choice, mission, camera and site. nextModel and previousModel build a fresh
 * location and leave the stored one alone. forwardToNextArtifact and skipCurrentArtifact replace
 * the stored location, and the progress methods read it, so setLocation has to run first. Within a
 * mission, each artifact runs through its instructions, then its arrival questions, an optional
 * photo step, the artifact itself and its double bonus questions. After that comes the next
 * artifact's first instruction, and in the end the finished, medal and other-sites screens.
 */
package com.ralrenex.historyhero.models;

import java.util.ArrayList;

/**
 * Helps Hero navigate from Artifact to Artifact.  Tracks which
 * screen is currently displayed.
 */
public class HeroNavigator {

    /**
     * Supplies the city choice, mission, camera and site checks and receives the points from
     * skipCurrentArtifact; setHero swaps it.
     */
    private Hero mHero;
    /**
     * Stored current location, changed only by forwardToNextArtifact, skipCurrentArtifact and
     * setLocation; nextModel and previousModel neither read nor write it.
     */
    private HeroLocation mLocation;

    public HeroNavigator(Hero hero) {

        mHero = hero;
    }

    /**
     * Returns a location one step forward from the given one; OTHER_SITES_SCREEN and any type
     * without a case fall to default and give null.
     */
    public HeroLocation nextModel(HeroLocation heroLocation) {
        HeroLocation newLocation = null;
        switch (heroLocation.getLocationType()) {
            case SPLASH_SCREEN:
                newLocation = new HeroLocation(HeroLocation.LocationType.ERASERS_SCREEN, null);
                break;
            case ERASERS_SCREEN:
                newLocation = new HeroLocation(HeroLocation.LocationType.STORY_SCREEN, null);
                break;
            case STORY_SCREEN:
                // If no city is selected, go to the select city screen
                if (mHero.getAppCityId() == null) {
                    newLocation = new HeroLocation(HeroLocation.LocationType.CITY_SELECT_SCREEN, null);
                } else {
                    // A city is already set, so the city picker is skipped; previousModel mirrors
                    // this from SITE_SELECT_SCREEN.
                    newLocation = new HeroLocation(HeroLocation.LocationType.SITE_SELECT_SCREEN, null);
                }
                break;
            case CITY_SELECT_SCREEN:
                newLocation = new HeroLocation(HeroLocation.LocationType.SITE_SELECT_SCREEN, null);
                break;
            case SITE_SELECT_SCREEN:
                newLocation = new HeroLocation(HeroLocation.LocationType.SITE_VIEW_SCREEN, null);
                break;
            case SITE_VIEW_SCREEN:
                newLocation = new HeroLocation(HeroLocation.LocationType.CHARACTER_SELECT_SCREEN, null);
                break;
            case CHARACTER_SELECT_SCREEN:
                newLocation = new HeroLocation(HeroLocation.LocationType.CHOOSE_MISSION_DIFFICULTY_SCREEN, null);
                break;
            case CHOOSE_MISSION_DIFFICULTY_SCREEN:
                newLocation = new HeroLocation(HeroLocation.LocationType.OATH_SCREEN, null);
                break;
            case OATH_SCREEN:
                // Builds the initial location for the mission.
                Artifact artifact = mHero.getMission().getArtifacts().get(0);
                // Requires a first artifact with at least one instruction, since both lookups use
                // get(0).
                newLocation = new HeroLocation(
                        HeroLocation.LocationType.INSTRUCTION,
                        artifact.getInstructions().get(0)
                );
                break;
            case INSTRUCTION:
                // If we have more instructions, move to the next one, otherwise go to the arrival questions or the artifact
                Artifact instructionArtifact = heroLocation.artifact();
                // indexOf gives -1 for an instruction not in the list, which the increment turns
                // into 0, the first instruction. Example: with three instructions at index 2 the
                // next index is 3, not below 3, so arrival questions or the artifact follow.
                int instructionIndex = instructionArtifact.getInstructions().indexOf(heroLocation.instruction());
                instructionIndex++;
                if (instructionIndex < instructionArtifact.getInstructions().size()) {
                    // Still have more instructions to show
                    Instruction instruction = instructionArtifact.getInstructions().get(instructionIndex);
                    newLocation = new HeroLocation(HeroLocation.LocationType.INSTRUCTION, instruction);
                } else {
                    if (instructionArtifact.getArrivalQuestions() != null
                            && instructionArtifact.getArrivalQuestions().size() > 0) {
                        // End of instructions, there are questions, first question
                        Question question = instructionArtifact.getArrivalQuestions().get(0);
                        newLocation = new HeroLocation(HeroLocation.LocationType.QUESTION, question);
                    } else {
                        // End of instructions, no arrival questions, go to Artifact
                        newLocation = new HeroLocation(HeroLocation.LocationType.ARTIFACT, instructionArtifact);
                    }
                }
                break;
            case QUESTION:
                Question question = heroLocation.question();
                Artifact questionArtifact = question.getArtifact();
                ArrayList<Question> parent = null;
                // A question counts as an arrival question if that list holds it; otherwise it is
                // stepped through among the same artifact's double bonus questions.
                if (questionArtifact.getArrivalQuestions().contains(question)) {
                    parent = questionArtifact.getArrivalQuestions();
                } else {
                    parent = questionArtifact.getDoubleBonusQuestions();
                }
                int i = parent.indexOf(question);
                i++;
                if (i < parent.size()) {
                    // Still have more questions to show
                    newLocation = new HeroLocation(HeroLocation.LocationType.QUESTION, parent.get(i));
                } else if (question.isDoubleBonus()) {
                    // After the last double bonus question the artifact is done, so the next
                    // artifact's first instruction, or the finished screen, follows.
                    newLocation = firstInstructionOfNextArtifact(question.getArtifact());
                } else {
                    // If the device has a camera &
                    // site allows photos &
                    // we don't already have a user-submitted photo for this artifact,
                    // ask for photo.
                    if (mHero.haveCamera() && mHero.getSite().allowsPhotos() && !heroLocation.artifact().haveSuggestedPhoto()) {
                        // The photo step sits between the last arrival question and the artifact;
                        // previousModel's TAKE_PHOTO case goes back to that last arrival question.
                        newLocation = new HeroLocation(HeroLocation.LocationType.TAKE_PHOTO, heroLocation.artifact());
                    } else {
                        // End of questions, go to Artifact
                        newLocation = new HeroLocation(HeroLocation.LocationType.ARTIFACT, question.getArtifact());
                    }
                }
                break;
            case TAKE_PHOTO:
                // Leaving the photo step always shows the artifact it belongs to.
                newLocation = new HeroLocation(HeroLocation.LocationType.ARTIFACT, heroLocation.artifact());
                break;
            case ARTIFACT:
                artifact = heroLocation.artifact();
                // Double bonus questions come after the artifact screen; without any, the mission
                // moves straight on to the next artifact.
                if (artifact.getDoubleBonusQuestions() != null && artifact.getDoubleBonusQuestions().size() > 0) {
                    newLocation = new HeroLocation(
                            HeroLocation.LocationType.QUESTION,
                            artifact.getDoubleBonusQuestions().get(0)
                    );
                } else {
                    newLocation = firstInstructionOfNextArtifact(artifact);
                }
                break;
            case MISSION_FINISHED_SCREEN:
                // The closing screens run finished, medal, other sites; there is no case past
                // OTHER_SITES_SCREEN.
                newLocation = new HeroLocation(HeroLocation.LocationType.MEDAL_SCREEN, null);
                break;
            case MEDAL_SCREEN:
                newLocation = new HeroLocation(HeroLocation.LocationType.OTHER_SITES_SCREEN, null);
                break;
            default:
                break;
        }
        return newLocation;
    }

    /**
     * Mirror of nextModel. Returns null where no earlier step exists: splash and eraser screens.
     */
    public HeroLocation previousModel(HeroLocation heroLocation) {
        // Stays null for the splash and eraser screens and for any type without a case.
        HeroLocation newLocation = null;
        switch (heroLocation.getLocationType()) {
            case SPLASH_SCREEN:
                break;
            case ERASERS_SCREEN:
                break;
            case STORY_SCREEN:
                newLocation = new HeroLocation(HeroLocation.LocationType.ERASERS_SCREEN, null);
                break;
            case CITY_SELECT_SCREEN:
                newLocation = new HeroLocation(HeroLocation.LocationType.STORY_SCREEN, null);
                break;
            case SITE_SELECT_SCREEN:
                String appCityId = mHero.getAppCityId();
                // Mirrors nextModel's STORY_SCREEN branch, which sent a hero with no city through
                // the city picker.
                if (appCityId == null) {
                    newLocation = new HeroLocation(HeroLocation.LocationType.CITY_SELECT_SCREEN, null);
                } else {
                    // A single-city app came here from the story screen.
                    newLocation = new HeroLocation(HeroLocation.LocationType.STORY_SCREEN, null);
                }
                break;
            case SITE_VIEW_SCREEN:
                newLocation = new HeroLocation(HeroLocation.LocationType.SITE_SELECT_SCREEN, null);
                break;
            case CHARACTER_SELECT_SCREEN:
                newLocation = new HeroLocation(HeroLocation.LocationType.SITE_VIEW_SCREEN, null);
                break;
            case CHOOSE_MISSION_DIFFICULTY_SCREEN:
                newLocation = new HeroLocation(HeroLocation.LocationType.CHARACTER_SELECT_SCREEN, null);
                break;
            case OATH_SCREEN:
                // Go back to difficulty screen
                newLocation = new HeroLocation(HeroLocation.LocationType.CHOOSE_MISSION_DIFFICULTY_SCREEN, null);
                break;
            case INSTRUCTION:
                Artifact instructionArtifact = heroLocation.artifact();
                // Example: at index 0 the decrement gives -1, so the previous artifact decides the
                // target; an instruction not in the list gives -2 and lands there too.
                int instructionIndex = instructionArtifact.getInstructions().indexOf(heroLocation.instruction());
                instructionIndex--;
                if (instructionIndex >= 0) {
                    // Still have more instructions to back through
                    Instruction instruction = instructionArtifact.getInstructions().get(instructionIndex);
                    newLocation = new HeroLocation(HeroLocation.LocationType.INSTRUCTION, instruction);
                } else {
                    // At first instruction.
                    Artifact previousArtifact = previousArtifact(instructionArtifact);
                    if (previousArtifact == null) {
                        // The first instruction of the first artifact was entered from the oath
                        // screen.
                        newLocation = new HeroLocation(HeroLocation.LocationType.OATH_SCREEN, null);
                    } else {
                        if (
                                previousArtifact != null
                                        && previousArtifact.getDoubleBonusQuestions() != null
                                        && previousArtifact.getDoubleBonusQuestions().size() > 0
                                ) {
                            // Backs into the last double bonus question, because nextModel goes
                            // from that question straight to this artifact's first instruction.
                            Question question = previousArtifact.getDoubleBonusQuestions().get(previousArtifact.getDoubleBonusQuestions().size() - 1);
                            newLocation = new HeroLocation(HeroLocation.LocationType.QUESTION, question);
                        } else {
                            // Without double bonus questions the previous artifact led here.
                            newLocation = new HeroLocation(HeroLocation.LocationType.ARTIFACT, previousArtifact);
                        }
                    }
                }
                break;
            case QUESTION:
                Question question = heroLocation.question();
                Artifact artifact = question.getArtifact();
                // Membership in the arrival list decides which list to step back through and where
                // backing off its first entry leads.
                boolean arrivalQuestion = false;
                if (artifact.getArrivalQuestions().indexOf(question) >= 0) {
                    arrivalQuestion = true;
                }
                ArrayList<Question> parent = null;
                if (arrivalQuestion) {
                    parent = artifact.getArrivalQuestions();
                } else {
                    parent = artifact.getDoubleBonusQuestions();
                }
                int i = parent.indexOf(question);
                i--;
                if (i >= 0) {
                    // Still have earlier questions to back through
                    newLocation = new HeroLocation(HeroLocation.LocationType.QUESTION, parent.get(i));
                } else {
                    if (arrivalQuestion) {
                        // The first arrival question was reached from the artifact's last
                        // instruction.
                        newLocation = new HeroLocation(HeroLocation.LocationType.INSTRUCTION, artifact.getInstructions().get(artifact.getInstructions().size() - 1));
                    } else {
                        // The first double bonus question was reached from the artifact screen.
                        newLocation = new HeroLocation(HeroLocation.LocationType.ARTIFACT, artifact);
                    }
                }
                break;
            case TAKE_PHOTO:
                // Returns to the last arrival question, the one nextModel was on when it offered
                // the photo.
                question = heroLocation.artifact().getArrivalQuestions().get(heroLocation.artifact().getArrivalQuestions().size() - 1);
                newLocation = new HeroLocation(HeroLocation.LocationType.QUESTION, question);
                break;
            case ARTIFACT:
                artifact = heroLocation.artifact();
                // An artifact without arrival questions was reached from its last instruction.
                if (artifact.getArrivalQuestions().size() > 0) {
                    newLocation = new HeroLocation(HeroLocation.LocationType.QUESTION, artifact.getArrivalQuestions().get(artifact.getArrivalQuestions().size() - 1));
                } else {
                    newLocation = new HeroLocation(HeroLocation.LocationType.INSTRUCTION, artifact.getInstructions().get(artifact.getInstructions().size() - 1));
                }
                break;
            case MISSION_FINISHED_SCREEN:
                // The finished screen is reached from the mission's last artifact, so backing out
                // goes to its last double bonus question or, without any, to the artifact itself.
                ArrayList<Artifact> artifacts = mHero.getMission().getArtifacts();
                artifact = artifacts.get(artifacts.size() - 1);
                if (
                        artifact != null
                                && artifact.getDoubleBonusQuestions() != null
                                && artifact.getDoubleBonusQuestions().size() > 0
                        ) {
                    question = artifact.getDoubleBonusQuestions().get(artifact.getDoubleBonusQuestions().size() - 1);
                    newLocation = new HeroLocation(HeroLocation.LocationType.QUESTION, question);
                } else {
                    newLocation = new HeroLocation(HeroLocation.LocationType.ARTIFACT, artifact);
                }
                break;
            case MEDAL_SCREEN:
                newLocation = new HeroLocation(HeroLocation.LocationType.MISSION_FINISHED_SCREEN, null);
                break;
            case OTHER_SITES_SCREEN:
                newLocation = new HeroLocation(HeroLocation.LocationType.MEDAL_SCREEN, null);
                break;
            default:
                break;
        }
        return newLocation;
    }

    /**
     * Replaces the stored location with the next artifact's first instruction or the finished
     * screen; the stored location must already have an artifact.
     */
    public void forwardToNextArtifact() {
        mLocation = firstInstructionOfNextArtifact(mLocation.artifact());
    }

    public void skipCurrentArtifact() {
        // Give the hero credit for finding the artifact and for every unanswered question.
        if (!mLocation.artifact().isFound()) {
            // Example: an unfound artifact with two unscored arrival questions and one unscored
            // double bonus question earns 1000 + 2 × 1000 + 2000 = 5000 points.
            mHero.addPoints(1000);
            mLocation.artifact().setFound(true);
        }
        for (Question q : mLocation.artifact().getArrivalQuestions()) {
            // Only questions still at zero points are credited, so answered ones keep their score
            // and a repeated skip adds nothing for them.
            if (q.getPointsAwarded() == 0) {
                q.setPointsAwarded(1000);
                mHero.addPoints(1000);
            }
        }
        for (Question q : mLocation.artifact().getDoubleBonusQuestions()) {
            if (q.getPointsAwarded() == 0) {
                q.setPointsAwarded(2000);
                mHero.addPoints(2000);
            }
        }
        // Credit is handed out before moving on, because forwardToNextArtifact replaces the
        // location whose artifact is read above.
        forwardToNextArtifact();
    }

    public void setHero(Hero hero) {
        this.mHero = hero;
    }

    /**
     * Position of the stored location's artifact in the mission list, or -1 when the list does not
     * hold it.
     */
    public Integer getCurrentArtifactIndex() {
        return mHero.getMission().getArtifacts().indexOf(mLocation.artifact());
    }

    public Integer stepsCompleted() {
        // A location without an artifact counts as every step done; otherwise the count is the
        // one-based artifact position. Example: at the second artifact this gives 1 + 1 = 2.
        Integer rval = mHero.totalSteps();
        if (mLocation.artifact() != null) {
            rval = 1 + getCurrentArtifactIndex();
        }
        return rval;
    }

    public int missionCompletionPercent() {
        // Float division keeps the fraction and the int cast truncates. Example: 2 of 3 steps
        // gives 100 × 0.666… = 66.66…, reported as 66.
        return (int) (100 * ((float) stepsCompleted() / (float) mHero.totalSteps()));
    }

    public Artifact previousArtifact(Artifact currentArtifact) {
        Mission mission = currentArtifact.getMission();
        // Gives null for the first artifact and for one the mission list does not hold, since
        // indexOf returns -1 and the previous index becomes -2.
        int currentIndex = mission.getArtifacts().indexOf(currentArtifact);
        int previousIndex = currentIndex - 1;
        Artifact rval = null;
        if (previousIndex >= 0) {
            rval = mission.getArtifacts().get(previousIndex);
        }
        return rval;
    }

    public HeroLocation firstInstructionOfNextArtifact(Artifact currentArtifact) {
        Mission mission = currentArtifact.getMission();
        // An artifact not in the list gives index -1, so the next index is 0 and the first
        // artifact is chosen.
        int currentIndex = mission.getArtifacts().indexOf(currentArtifact);
        int nextIndex = currentIndex + 1;
        HeroLocation rval = null;
        if (nextIndex < mission.getArtifacts().size()) {
            Artifact chosenArtifact = mission.getArtifacts().get(nextIndex);
            // A null next artifact, or one with no instructions, ends the mission here without
            // looking at any later artifact.
            if (chosenArtifact != null
                    && chosenArtifact.getInstructions() != null
                    && chosenArtifact.getInstructions().size() > 0
                    ) {
                Instruction instruction = chosenArtifact.getInstructions().get(0);
                rval = new HeroLocation(HeroLocation.LocationType.INSTRUCTION, instruction);
            }
        }
        if (rval == null) {
            rval = new HeroLocation(HeroLocation.LocationType.MISSION_FINISHED_SCREEN, null);
        }
        return rval;
    }

    public HeroLocation getLocation() {
        return mLocation;
    }

    /**
     * Must run before forwardToNextArtifact, skipCurrentArtifact, getCurrentArtifactIndex,
     * stepsCompleted or missionCompletionPercent, all of which read the stored location.
     */
    public void setLocation(HeroLocation location) {
        mLocation = location;
    }
}
