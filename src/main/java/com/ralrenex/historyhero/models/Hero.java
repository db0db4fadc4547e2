/*
 * Player model that keeps a session's progress: the chosen city, site, character and mission,
 * points, unlocked celebrations and an instruction counter. The player's position is held by a
 * HeroNavigator created for this hero and read back through getLocation. A new game starts through
 * the Context constructor and reset. A saved game is rebuilt from a GameState by resolving its ids
 * and indexes, and getGameState does the reverse. A shared Random picks animations and bonus
 * questions.
 */
package com.ralrenex.historyhero.models;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.provider.MediaStore;
import android.util.Log;

import com.ralrenex.historyhero.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONException;

public class Hero extends Model {
    private static final String TAG = "Hero";
    private Mission mMission;
    private Site mSite;
    private Character mCurrentCharacter;
    private ArrayList<String> mHuntingMoves;
    private ArrayList<String> mCelebrationMoves;
    private City mCity;
    private Integer mPoints;
    private Random mRandomGenerator;
    private Integer mUnlockedCelebrationsCount;
    private Context mContext;
    private HeroNavigator mNavigator;
    private Integer instructionsShownCount = 0;
    private String appCityId;
    private List<Question> askedBrainBusterQuestions = new ArrayList<Question>();
    private boolean mHaveCamera;


    public Hero(GameState gameState, Context context) {
        super();
        sharedInit(context);
        // Each id is resolved only when present, so a state saved before the player made that
        // choice restores with the field left null.
        if (gameState.getCharacterId() != null) {
            mCurrentCharacter = Character.findCharacterById(gameState.getCharacterId(), context);
        }
        // Loading a site needs both the city and the site id. On an IO or JSON error the stack
        // trace is printed and mSite stays null.
        if (gameState.getSiteId() != null && gameState.getCityId() != null) {
            try {
                Log.d(TAG, "***  Loading site from GameState: "+ gameState.getCityId() + ", " + gameState.getSiteId());
                mSite = SiteData.loadSite(gameState.getCityId(), gameState.getSiteId(), gameState.getProductId(), context);
                Log.d(TAG, "***  Finished site load.");
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (gameState.getCityId() != null) {
            mCity = City.findCityByCityId(gameState.getCityId(), context);
            // The site is linked to its city only after both are loaded, because the site load
            // itself does not set the city.
            if (mSite != null) {
                mSite.setCity(mCity);
            }
        }

        mPoints = gameState.getPoints();
        mUnlockedCelebrationsCount = gameState.getUnlockedCelebrationsCount();
        instructionsShownCount = gameState.getInstructionsShownCount();
        mMission = gameState.getMission();

        // The navigator must exist before setLocation below, and it receives this hero so it can
        // reach the mission data.
        mNavigator = new HeroNavigator(this);

        // For screen location types the model object stays null and HeroLocation keeps only the
        // type. The four in-mission types need a non-null mission and valid indexes. For example,
        // artifact index 2 with question index 1 selects the third artifact's
        // allQuestions().get(1).
        Object locationModelObject = null;
        switch (gameState.getLocationType()) {
            case ARTIFACT:
            case TAKE_PHOTO:
                locationModelObject = mMission.getArtifacts().get(gameState.getArtifactIndex());
                break;
            case INSTRUCTION:
                Artifact artifact = mMission.getArtifacts().get(gameState.getArtifactIndex());
                locationModelObject = artifact.getInstructions().get(gameState.getInstructionIndex());
                break;
            case QUESTION:
                artifact = mMission.getArtifacts().get(gameState.getArtifactIndex());
                locationModelObject = artifact.allQuestions().get(gameState.getQuestionIndex());
                break;
        }
        HeroLocation location = new HeroLocation(gameState.getLocationType(), locationModelObject);

        mNavigator.setLocation(location);

    }

    /**
     * New-game path. Because no mission is set yet, reset skips the question reset and only sets
     * the starting counters.
     */
    public Hero(Context context) {
        sharedInit(context);
        mNavigator = new HeroNavigator(this);
        reset();
    }

    private void sharedInit(Context context) {
        mContext = context;
        mRandomGenerator = new Random();
        Resources res = mContext.getResources();
        // The hunting and celebration moves come from string-array resources. Their order matters,
        // since celebrations unlock from the front of the list.
        mHuntingMoves = new ArrayList<String>(Arrays.asList(res.getStringArray(R.array.hunting_moves)));
        mCelebrationMoves = new ArrayList<String>(Arrays.asList(res.getStringArray(R.array.celebration_moves)));
        PackageManager packageManager = mContext.getPackageManager();
        Intent testIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // A camera is reported only when an activity can handle ACTION_IMAGE_CAPTURE and the
        // device also reports the camera feature.
        mHaveCamera = list.size() > 0 && packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public String currentHuntingAnimation() {
        // Picks one hunting move uniformly at random. Random.nextInt throws if the list is empty.
        return mHuntingMoves.get(mRandomGenerator.nextInt(mHuntingMoves.size()));
    }

    public String currentCelebration() {
        // Draws only from the first mUnlockedCelebrationsCount moves: with a count of 4, indexes 0
        // to 3. The count must be positive and no larger than the list size.
        return mCelebrationMoves.get(mRandomGenerator.nextInt(mUnlockedCelebrationsCount));
    }

    /**
     * Uses strict thresholds on mission max points. Above 75% allows up to 7 unlocked moves, above
     * 50% up to 6 and above 25% up to 5. For example, max 100 and 60 points takes the middle
     * branch, so an unlock is due while the count is below 6. At or below 25% an unlock is never
     * due.
     */
    public boolean isCelebrationUnlockDue() {
        boolean ready = false;
        Integer max = mMission.getMaxPoints();
        if (mPoints > max * 0.75) {
            ready = mUnlockedCelebrationsCount < 7;
        } else if (mPoints > max * 0.5) {
            ready = mUnlockedCelebrationsCount < 6;
        } else if (mPoints > max * 0.25) {
            ready = mUnlockedCelebrationsCount < 5;
        }
        return ready;
    }

    public String unlockNextCelebration() {
        // The count is capped at the list size. Once every move is unlocked, the method keeps
        // returning the last move.
        if (mUnlockedCelebrationsCount < mCelebrationMoves.size()) {
            mUnlockedCelebrationsCount++;
        }
        // Returns the move just unlocked. For example, a count of 4 becomes 5 and returns index 4.
        return mCelebrationMoves.get(mUnlockedCelebrationsCount - 1);
    }

    public Instruction currentInstruction() {
        return getLocation().instruction();
    }

    public Question currentQuestion() {
        return getLocation().question();
    }

    /**
     * Clears answers on each artifact's arrival and double-bonus questions, starts with 4
     * celebrations, sets points to zero and forgets which brain busters were asked. The
     * instruction counter and the navigator location are left unchanged.
     */
    public void reset() {
        if (mMission != null) {
            for (Artifact artifact : mMission.getArtifacts()) {
                for (Question question : artifact.getArrivalQuestions()) {
                    question.reset();
                }
                for (Question question : artifact.getDoubleBonusQuestions()) {
                    question.reset();
                }
            }
        }
        mUnlockedCelebrationsCount = 4;
        mPoints = 0;
        askedBrainBusterQuestions = new ArrayList<Question>();
    }

    public Integer getPoints() {
        return mPoints;
    }

    public void addPoints(Integer points) {
        mPoints += points;
    }

    public Site getSite() {
        return mSite;
    }

    public void setSite(Site site) {
        mSite = site;
        // Also registers the site with SiteData as the active one, so the two stay in step.
        SiteData.setActiveSite(mSite);
    }

    public Character getCurrentCharacter() {
        return mCurrentCharacter;
    }

    public void setCurrentCharacter(Character currentCharacter) {
        this.mCurrentCharacter = currentCharacter;
    }

    public void instructionsShown() {
        instructionsShownCount++;
    }

    public boolean shouldShowErasersApproachingAnimation() {
        // True whenever the count is a multiple of 8, including 0. For example, counts 0, 8 and 16
        // return true.
        return (instructionsShownCount % 8) == 0;
    }

    public void setCity(City city) {
        mCity = city;
    }

    public City getCity() {
        return mCity;
    }

    public boolean haveCamera() {
        return mHaveCamera;
    }

    public ArrayList<Site> otherSitesAtCity() {
        ArrayList<Site> otherSites = new ArrayList<Site>();
        for (Site site : mCity.getSites()) {
            // Sites are compared by id rather than by reference, so mCity and mSite must both be
            // set.
            if (!site.getSiteId().equals(mSite.getSiteId())) {
                otherSites.add(site);
            }
        }
        return otherSites;
    }

    /**
     * Stores ids and list positions instead of objects, so that the GameState constructor of Hero
     * can look them up again. The question index is taken within artifact.allQuestions() and the
     * instruction index within getInstructions(), the same lists used when restoring.
     */
    public GameState getGameState() {
        GameState gameState = new GameState();
        if (mCurrentCharacter != null) {
            gameState.setCharacterId(mCurrentCharacter.getCharacterId());
        }
        if (mCity != null) {
            gameState.setCityId(mCity.getCityId());
        }
        if (mSite != null) {
            gameState.setSiteId(mSite.getSiteId());
            gameState.setProductId(mSite.getProductId());
        }
        gameState.setMission(mMission);
        gameState.setPoints(mPoints);
        gameState.setUnlockedCelebrationsCount(mUnlockedCelebrationsCount);
        gameState.setInstructionsShownCount(instructionsShownCount);
        HeroLocation location = getLocation();
        gameState.setLocationType(location.getLocationType());
        Artifact artifact = location.artifact();
        // Screen locations have no artifact, so all three indexes keep the zero defaults of
        // GameState. An object missing from its list gives an indexOf of -1.
        if (artifact != null) {
            gameState.setArtifactIndex(mMission.getArtifacts().indexOf(artifact));
        }
        Question question = location.question();
        if (question != null) {
            gameState.setQuestionIndex(artifact.allQuestions().indexOf(question));
        }
        Instruction instruction = location.instruction();
        if (instruction != null) {
            gameState.setInstructionIndex(artifact.getInstructions().indexOf(instruction));
        }

        return gameState;
    }

    public HeroNavigator getNavigator() {
        return mNavigator;
    }

    public Mission getMission() {
        return mMission;
    }

    public HeroLocation getLocation() {
        return mNavigator.getLocation();
    }

    public void setMission(Mission mission) {
        mMission = mission;
    }

    public Integer totalSteps() {
        return mMission != null ? mMission.getArtifacts().size() : 0;
    }

    public String getAppCityId() {
        return appCityId;
    }

    public void setAppCityId(String appCityId) {
        this.appCityId = appCityId;
    }

    /**
     * Returns null once as many brain busters have been asked as the site has. Otherwise it keeps
     * drawing random indexes until it hits one not yet asked, and records that question. For
     * example, with 5 questions and 4 asked, it takes 5 draws on average.
     */
    public Question getBonusBrainBusterQuestion() {
        Question question = null;
        if (mSite.getBrainBusterQuestions().size() != askedBrainBusterQuestions.size()) {
            do {
                int questionIndex = mRandomGenerator.nextInt(
                        mSite.getBrainBusterQuestions().size()
                );
                Question potentialQuestion = mSite.getBrainBusterQuestions().get(questionIndex);
                if (!askedBrainBusterQuestions.contains(potentialQuestion)) {
                    question = potentialQuestion;
                    askedBrainBusterQuestions.add(potentialQuestion);
                }
            } while (question == null);
        }
        return question;
    }
}
