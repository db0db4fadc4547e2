/*
 * Hosts the game: a full-screen Unity player view is the base layer, an inflated overlay of
 * navigation buttons sits above it, and game screens, modals, in-mission fragments and a
 * celebration view are layered on top. Navigation runs through navigateForward and navigateBack.
 * Each first lets the current in-mission fragment handle the step, then asks the hero's navigator
 * for the next or previous location. navigateForward hands that location to showNewLocation, which
 * picks either a full-screen screen or an in-mission fragment by location type. The shared state
 * is the Hero model, whose navigator holds the current location, plus flags for Unity readiness,
 * saved state and running fragment transitions that decide when input and screen changes are acted
 * on. Subclasses supply the splash screen, and the activity also starts purchases, the camera,
 * help and feedback dialogs, and reacts to site-updated broadcasts while resumed.
 */
package com.ralrenex.historyhero;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralrenex.historyhero.models.Artifact;
import com.ralrenex.historyhero.models.City;
import com.ralrenex.historyhero.models.Feedback;
import com.ralrenex.historyhero.models.GameState;
import com.ralrenex.historyhero.models.Hero;
import com.ralrenex.historyhero.models.HeroLocation;
import com.ralrenex.historyhero.models.Question;
import com.ralrenex.historyhero.models.Site;
import com.ralrenex.historyhero.models.SiteData;
import com.unity3d.player.UnityPlayer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract because the first screen comes from createSplashScreen; it starts purchase flows for
 * IAPHelper and is told by each fragment it shows when that fragment finishes or starts and ends a
 * transition.
 */
public abstract class HeroNavActivity extends FragmentActivity
        implements IAPHelper.PurchaseIntentStarter, FragmentWithTransitionCallbacks.FragmentFinishedListener {

    private static final String TAG = "HeroNavActivity";
    /**
     * Request codes for the activity and intent-sender launches below; onActivityResult acts only
     * on the purchase code, so a capture result goes only to the superclass.
     */
    public static final Integer CAPTURE_PICTURE_ACTION_CODE = 3;
    public static final Integer PURCHASE_PRODUCT_ACTION_CODE = 4;
    /**
     * Keys of manifest meta-data read through readProperty: whether purchases are needed (default
     * true) and which city the app is fixed to (default null).
     */
    public static final String USES_IAP_SETTING = "uses_iap";
    public static final String APP_CITY_ID_SETTING = "app_city_id";

    private UnityPlayer mUnityPlayer;
    /**
     * unityReady is set only when onUnityReady runs its body; unityStartDelayPassed records that
     * the three-second start timer fired, so onResume can call onUnityReady again if a saved state
     * held the body back.
     */
    private boolean unityReady;
    private boolean unityStartDelayPassed;
    private View mRootUI;
    private View mCharacterView;
    private ImageButton mCameraButton;
    private ImageButton mHelpButton;
    private ImageButton mFeedbackButton;
    private ImageButton mBackButton;
    private ImageButton mForwardButton;
    private ImageView mTempBackground;
    private ProgressBar mProgressBar;
    private TextView mProgressTextView;
    /**
     * Non-null exactly while the celebration layout is attached; navigateForward and navigateBack
     * check it before anything else.
     */
    private View mCelebrationDialog;
    private DecimalFormat mPointsFormatter;
    private TextView mPointsTextView;
    /**
     * The modal added by showGameModal, or null; navigateBack dismisses it before any other
     * navigation.
     */
    private GameModal mGameModal;
    /**
     * True between fragmentTransitionStarted and fragmentTransitionFinished; the button handlers
     * and the back key ignore navigation while it is set.
     */
    private boolean fragmentTransitionRunning;
    private boolean didSaveInstanceState = false;
    /**
     * The in-mission fragment held in the overlay container, or null; showGameScreen removes it,
     * so navigation stops delegating to it once a full-screen screen shows.
     */
    private HeroNavFragment mHeroNavFragment;
    private IAPHelper iapHelper;
    /**
     * The delayed hide posted by rootUIObscured; rootUIShown cancels it so that a screen dismissed
     * within the delay does not hide the overlay afterwards.
     */
    private Runnable rootUIObscuredRunnable;
    private Handler rootUIObscuredHandler;
    private Hero mHero;
    private ArrayList<City> mCities;

    /**
     * Registered in onResume and unregistered in onPause, so site updates are acted on only while
     * the activity is in the foreground.
     */
    private BroadcastReceiver mSiteUpdatedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String siteId = intent.getStringExtra("siteId");
            siteUpdated(siteId);
        }
    };

    /**
     * Reloads the hero's current site from SiteData using the current site's own ids, and swaps it
     * in only when the broadcast names that same site. A site not yet viewed is replaced silently;
     * a viewed one asks the player first, because accepting restarts the mission through
     * startOverMission. If loading throws, newSite stays null and nothing changes.
     */
    private void siteUpdated(String siteId) {
        Site currentSite = mHero.getSite();
        Site newSite = null;
        try {
            newSite = SiteData.loadSite(currentSite.getCity().getCityId(), currentSite.getSiteId(), currentSite.getProductId(), this);
            // The city link is copied from the current site onto the reloaded one.
            newSite.setCity(currentSite.getCity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if ((newSite != null) && (siteId.equals(currentSite.getSiteId()))) {
            if (!currentSite.wasViewed()) {
                mHero.setSite(newSite);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.attention);
                builder.setMessage(R.string.new_mission_data);
                final Site finalNewSite = newSite;
                builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mHero.setSite(finalNewSite);
                        startOverMission();
                    }
                });
                // Ignore keeps the current site and only closes the dialog.
                builder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole game travels as one parcelable; onCreate rebuilds the Hero from it.
        outState.putParcelable("gameState", mHero.getGameState());
        // Checked by onUnityReady so an activity whose state is saved changes no screen; onResume
        // clears it and runs the step that was held back.
        didSaveInstanceState = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // On recreation the Hero is rebuilt from the saved GameState; on first launch, or with no
        // state in the bundle, a fresh Hero is made just below.
        if (savedInstanceState != null) {
            GameState state = savedInstanceState.getParcelable("gameState");
            if (state != null) {
                Log.d(TAG, "*** Restoring game state from GameState parcelable.");
                mHero = new Hero(state, this);
            }
        }

        if (mHero == null) {
            mHero = new Hero(this);
        }

        // A hero with no location starts on the splash screen, which onUnityReady later moves on
        // from.
        if (mHero.getNavigator().getLocation() == null) {
            mHero.getNavigator().setLocation(new HeroLocation(HeroLocation.LocationType.SPLASH_SCREEN, null));
        }

        // Both window calls come before setContentView, since a window feature cannot be requested
        // once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The Unity view becomes the base content and the hero_nav overlay is added above it, so
        // the buttons draw over the character; gles_mode falls back to 1 when Unity's settings
        // lack it.
        mUnityPlayer = new UnityPlayer(this);
        int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
        boolean trueColor8888 = false;
        mUnityPlayer.init(glesMode, trueColor8888);
        mCharacterView = mUnityPlayer.getView();
        setContentView(mCharacterView);

        LayoutInflater inflater = getLayoutInflater();
        mRootUI = inflater.inflate(R.layout.hero_nav, null);
        addContentView(mRootUI, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Swipes on the overlay map right to back and left to forward, matching the back and
        // forward buttons.
        mRootUI.setOnTouchListener(new OnSwipeTouchListener() {
            public void onSwipeRight() {
                navigateBack();
            }

            public void onSwipeLeft() {
                navigateForward();
            }
        });

        mTempBackground = (ImageView)findViewById(R.id.temp_background);
        mCameraButton = (ImageButton)findViewById(R.id.camera_button);
        mHelpButton = (ImageButton)findViewById(R.id.question_button);
        mFeedbackButton = (ImageButton)findViewById(R.id.feedback_button);
        mBackButton = (ImageButton)findViewById(R.id.back_button);
        mForwardButton = (ImageButton)findViewById(R.id.forward_button);
        mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
        mProgressTextView = (TextView)findViewById(R.id.progress_text_view);
        mPointsFormatter = new DecimalFormat("###,###,###");
        mPointsTextView = (TextView)findViewById(R.id.points);

        // Hidden when the device has no camera; showHeroNavFragment sets this button again for
        // each in-mission fragment.
        if (!mHero.haveCamera()) {
            mCameraButton.setVisibility(View.INVISIBLE);
        }

        // Give the Unity player time to start before the game proceeds.
        Handler handler = new Handler();
        // After 3000 ms onUnityReady leaves the splash screen; if the state was saved by then, it
        // only records that the delay passed and onResume finishes the step.
        handler.postDelayed(new Runnable() {
            public void run() {
                onUnityReady();
            }
        }, 3000);


        // After recreation the fragment manager restores the shown screen itself, so the splash
        // screen is added only on a fresh start, with no animation.
        if (savedInstanceState == null) {
            showGameScreenType(HeroLocation.LocationType.SPLASH_SCREEN, FragmentAnimationType.NONE);
        }

        // If the city list fails to load, mCities stays null and is passed to IAPHelper as null.
        try {
            mCities = City.allCities(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        iapHelper = new IAPHelper(this, mCities, this);
        // With uses_iap set to false in the manifest, every site is marked as purchased.
        iapHelper.setAllSitesPurchased(!isInAppPurchaseRequired());

        // Null unless the manifest names a city.
        mHero.setAppCityId(getAppCityId());
    }

    /**
     * Looks a value up by name in the application's manifest meta-data and returns it cast to the
     * default's type. Any exception in the lookup, including a missing meta-data bundle, is
     * swallowed and leaves the default in place.
     */
    private <T> T readProperty(String name, T defaultValue) {
        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Object value = applicationInfo.metaData.get(name);
            if (value != null) {
                defaultValue = (T)value;
            }
        } catch (Exception e) {
        }
        // If no value, use value passed in as default.
        return defaultValue;
    }

    /**
     * True unless the manifest supplies a uses_iap value.
     */
    public boolean isInAppPurchaseRequired() {
        return readProperty(HeroNavActivity.USES_IAP_SETTING, true);
    }

    public String getAppCityId() {
        return readProperty(HeroNavActivity.APP_CITY_ID_SETTING, null);
    }

    public Hero getHero() {
        return mHero;
    }

    protected void onUnityReady() {
        // While the state is saved this runs no body; onResume runs it again once it is back.
        unityStartDelayPassed = true;
        if (!didSaveInstanceState) {
            mTempBackground.setVisibility(View.GONE);
            // Only a hero still on the splash screen moves on to the erasers screen; a restored
            // hero already elsewhere keeps its location.
            if (mHero.getLocation().getLocationType() == HeroLocation.LocationType.SPLASH_SCREEN) {
                HeroLocation erasersScreen = new HeroLocation(HeroLocation.LocationType.ERASERS_SCREEN, null);
                mHero.getNavigator().setLocation(erasersScreen);
                showNewLocation(erasersScreen, FragmentAnimationType.FORWARD);
            }
            // Set after the first navigation; rootUIObscured pauses Unity only once this is true.
            unityReady = true;
            Log.d(TAG, "**** Unity Ready");
        }
    }

    /**
     * Ignored while a fragment transition runs, so a quick second tap cannot start another
     * navigation mid-animation.
     */
    public void forwardButtonPressed(View view) {
        if (!fragmentTransitionRunning) {
            navigateForward();
        }
    }

    public void backButtonPressed(View view) {
        if (!fragmentTransitionRunning) {
            navigateBack();
        }
    }

    /**
     * The bar takes the navigator's percent directly; the label reads, for example, "3 of 12" with
     * 3 steps completed out of 12 in total.
     */
    private void updateProgress() {
        mProgressBar.setProgress(mHero.getNavigator().missionCompletionPercent());
        String progressString = mHero.getNavigator().stepsCompleted() + " of " + mHero.totalSteps();
        mProgressTextView.setText(progressString);
    }

    /**
     * Groups digits by thousands, e.g. 12345 shows as 12,345 where the locale groups with commas.
     */
    public void updatePointsLabel(Integer points) {
        mPointsTextView.setText(mPointsFormatter.format(points));
    }

    /**
     * Maps a location type to a new full-screen screen. A type with no case here, such as the
     * in-mission types, leaves fragment null, and showGameScreen then dismisses the current screen
     * instead of adding one.
     */
    private void showGameScreenType(HeroLocation.LocationType screenType, FragmentAnimationType animationType) {
        GameScreen fragment = null;

        switch (screenType) {
            case SPLASH_SCREEN: {
                fragment = createSplashScreen();
                break;
            }
            case ERASERS_SCREEN: {
                fragment = new ErasersScreen();
                break;
            }
            case STORY_SCREEN: {
                fragment = new StoryScreen();
                break;
            }
            case CITY_SELECT_SCREEN: {
                fragment = CitySelectScreen.newInstance();
                break;
            }
            case SITE_SELECT_SCREEN: {
                fragment = new SiteSelectScreen();
                break;
            }
            case SITE_VIEW_SCREEN: {
                fragment = new SiteViewScreen();
                break;
            }
            case CHARACTER_SELECT_SCREEN: {
                fragment = new CharacterSelectScreen();
                break;
            }
            case CHOOSE_MISSION_DIFFICULTY_SCREEN: {
                fragment = new ChooseMissionDifficultyScreen();
                break;
            }
            case OATH_SCREEN: {
                fragment = new OathScreen();
                break;
            }
            case MISSION_FINISHED_SCREEN: {
                fragment = new MissionFinishedScreen();
                break;
            }
            case MEDAL_SCREEN: {
                fragment = new MedalScreen();
                break;
            }
            case OTHER_SITES_SCREEN: {
                fragment = OtherSitesScreen.newInstance(false);
                break;
            }
            default:
                break;
        }

        showGameScreen(fragment, animationType);
    }

    /**
     * Removes the GameScreen-tagged screen with a fade, then shows the overlay and Unity again;
     * the second step runs even when no screen is present.
     */
    private void dismissGameScreen() {
        FragmentManager fm = getSupportFragmentManager();

        Fragment fragment = fm.findFragmentByTag("GameScreen");
        if (fragment != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setCustomAnimations(R.anim.fade_out, R.anim.fade_out);
            transaction.remove(fragment);
            transaction.commit();
        }

        rootUIShown();
    }

    /**
     * Screens never stack: an existing GameScreen is removed in the same transaction and slides
     * out in the direction of travel, while a first screen fades in and the overlay underneath is
     * hidden 600 ms later. The in-mission fragment is removed as well. A null screen means going
     * back to the in-mission view.
     */
    public void showGameScreen(GameScreen screen, FragmentAnimationType animationType) {
        if (screen != null) {
            screen.setFragmentFinishedListener(this);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            Fragment fragment = fm.findFragmentByTag("GameScreen");
            if (fragment != null) {
                if (animationType == FragmentAnimationType.FORWARD) {
                    // FORWARD uses enter/exit; BACKWARD swaps in the pop pair so the screens move
                    // the other way; NONE sets no animation.
                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                } else if (animationType == FragmentAnimationType.BACKWARD) {
                    transaction.setCustomAnimations(R.anim.pop_enter, R.anim.pop_exit, R.anim.enter, R.anim.exit);
                }
                transaction.remove(fragment);
            } else {
                if (animationType != FragmentAnimationType.NONE) {
                    transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_in);
                }
                // Only a first screen hides the overlay; when one screen replaces another, the
                // overlay is already hidden.
                rootUIObscured(600);
            }
            // Added to the content root above both the Unity view and the overlay, under the tag
            // later calls look it up by.
            transaction.add(android.R.id.content, screen, "GameScreen").commit();
            removeHeroNavFragment();
        } else {
            dismissGameScreen();
        }
    }

    /**
     * The delay lets the incoming screen or modal animate in over the overlay before the overlay
     * and Unity view disappear. Each call replaces the stored handler and runnable, so rootUIShown
     * can cancel only the latest one.
     */
    private void rootUIObscured(long afterDelay) {
        // Hide the root UI and pause Unity once the delay has passed.
        rootUIObscuredHandler = new Handler();
        rootUIObscuredRunnable = new Runnable() {
            @Override
            public void run() {
                mRootUI.setVisibility(View.INVISIBLE);
                mCharacterView.setVisibility(View.INVISIBLE);
                // Before onUnityReady has run its body, the player is left running.
                if (unityReady) {
                    mUnityPlayer.pause();
                }
            }
        };
        rootUIObscuredHandler.postDelayed(rootUIObscuredRunnable, afterDelay);
    }

    /**
     * Undoes rootUIObscured: cancels a pending hide, shows both layers and resumes Unity.
     */
    private void rootUIShown() {
        if (rootUIObscuredRunnable != null) {
            rootUIObscuredHandler.removeCallbacks(rootUIObscuredRunnable);
        }

        mRootUI.setVisibility(View.VISIBLE);
        mCharacterView.setVisibility(View.VISIBLE);
        mUnityPlayer.resume();
    }

    /**
     * Modals go on the back stack so dismissModalFragment can pop them, and the overlay is hidden
     * 600 ms later, as for a first screen. A null modal is ignored.
     */
    public void showGameModal(GameModal fragment) {
        FragmentManager fm = getSupportFragmentManager();

        if (fragment != null) {
            fragment.setFragmentFinishedListener(this);
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setCustomAnimations(R.anim.modal_in, R.anim.modal_out, R.anim.modal_in, R.anim.modal_out);
            transaction.add(android.R.id.content, fragment, "Modal");
            transaction.addToBackStack(null);
            transaction.commit();
            mGameModal = fragment;
            rootUIObscured(600);
        }
    }

    /**
     * Pops the back stack only when a Modal-tagged fragment exists; the overlay is shown again
     * either way.
     */
    public void dismissModalFragment() {
        FragmentManager fm = getSupportFragmentManager();

        Fragment fragment = fm.findFragmentByTag("Modal");
        if (fragment != null) {
            fm.popBackStack();
            mGameModal = null;
        }

        rootUIShown();
    }

    /**
     * Fades the temporary background in over the character and hides the Unity character once the
     * fade ends; showHeroNavFragment uses this for both question kinds.
     */
    private void fadeOutCharacter() {
        Animation fadeInBackground = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeInBackground.setFillAfter(true);
        fadeInBackground.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                mTempBackground.setVisibility(View.VISIBLE);
            }

            public void onAnimationEnd(Animation animation) {
                mHero.getCurrentCharacter().hide();
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        mTempBackground.startAnimation(fadeInBackground);
    }

    /**
     * The reverse of fadeOutCharacter: the character is shown as soon as the background starts
     * fading away.
     */
    private void fadeInCharacter() {
        Animation fadeOutBackground = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeOutBackground.setFillAfter(true);
        fadeOutBackground.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                mTempBackground.setVisibility(View.VISIBLE);
                mHero.getCurrentCharacter().show();
            }

            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        mTempBackground.startAnimation(fadeOutBackground);
    }

    /**
     * Clears the overlay container and nulls the field, so navigateForward and navigateBack stop
     * delegating to the removed fragment.
     */
    private void removeHeroNavFragment() {
        if (mHeroNavFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(mHeroNavFragment).commit();
            mHeroNavFragment = null;
        }
    }

    /**
     * Picks the in-mission fragment for a name, puts it in the overlay container, then sets which
     * buttons are shown. Instructions bring the character back playing the hunting animation,
     * while both question kinds fade it out. An unknown name replaces nothing but still updates
     * the buttons and dismisses any screen.
     */
    private void showHeroNavFragment(String fragment) {
        HeroNavFragment newFragment = null;

        if (fragment.equals("Instructions")) {
            fadeInCharacter();
            mHero.getCurrentCharacter().showMove(mHero.currentHuntingAnimation());
            newFragment = InstructionFragment.newInstance();
        } else if (fragment.equals("Question") || fragment.equals("DoubleBonusQuestion")) {
            fadeOutCharacter();
            newFragment = QuestionFragment.newInstance();
        } else if (fragment.equals("TakePhoto")) {
            newFragment = TakePhotoFragment.newInstance();
        } else if (fragment.equals("Artifact")) {
            newFragment = ArtifactFragment.newInstance();
        }

        if (newFragment != null) {
            newFragment.setFragmentFinishedListener(this);
            mHeroNavFragment = newFragment;

            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).replace(R.id.hero_nav_fragment_container, mHeroNavFragment).commit();
        } else {
            Log.d(TAG, "*************** Unimplemented Fragment: " + fragment);
        }

        boolean isInstructions = fragment.equals("Instructions");
        // Both Question and DoubleBonusQuestion end with "Question", so this one test covers both
        // kinds.
        boolean isQuestion = fragment.endsWith("Question");
        boolean isFeedback = fragment.equals("Feedback");

        // The camera needs device support and a site that allows photos, and is hidden on
        // questions; the feedback button is also hidden on questions.
        mCameraButton.setVisibility(mHero.haveCamera() && mHero.getSite().allowsPhotos() && !isQuestion ? View.VISIBLE : View.INVISIBLE);
        mBackButton.setVisibility(View.VISIBLE);
        mHelpButton.setVisibility(isInstructions || isFeedback ? View.VISIBLE : View.INVISIBLE);
        mForwardButton.setVisibility(View.VISIBLE);
        mFeedbackButton.setVisibility(isQuestion ? View.INVISIBLE : View.VISIBLE);

        // Forward appears on a question only once it is completed, so an open question cannot be
        // skipped with the button.
        if (isQuestion) {
            Question question = mHero.getLocation().question();
            mForwardButton.setVisibility(question.isCompleted() ? View.VISIBLE : View.INVISIBLE);
        }

        dismissGameScreen(); // if a screen is showing, dismiss it since a new Fragment will show
    }

    /**
     * Marks the clue as shown first, so the next help press opens the help modal instead.
     */
    private void showAlternateClue() {
        mHero.currentInstruction().setAlternateClueShown(true);
        new AlertDialog.Builder(this).setTitle("Need Help?").setMessage(mHero.currentInstruction().getAlternateClue()).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();

    }

    @Override
    public void startPurchase(PendingIntent pendingIntent) {
        try {
            startIntentSenderForResult(pendingIntent.getIntentSender(),
                    PURCHASE_PRODUCT_ACTION_CODE,
                    new Intent(),
                    0,
                    0,
                    0);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int actionCode, int resultCode, Intent intent) {
        super.onActivityResult(actionCode, resultCode, intent);
        if (actionCode == PURCHASE_PRODUCT_ACTION_CODE) {
            iapHelper.onPurchaseResult(resultCode, intent);
        }
    }

    /**
     * Logs the press to Flurry with the site id, then offers the instruction's alternate clue once
     * before falling back to the help modal.
     */
    public void questionButtonPressed(View view) {
        if (!fragmentTransitionRunning) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("Site", mHero.getSite().getSiteId());
            FlurryAgent.logEvent("Help Button Pressed", params);

            if (mHero.currentInstruction().getAlternateClue() != null && !mHero.currentInstruction().isAlternateClueShown()) {
                showAlternateClue();
            } else {
                showGameModal(new HelpDialog());
            }
        }
    }

    /**
     * Logs the press with the site id and opens the feedback modal; no transition check applies
     * here.
     */
    public void feedbackButtonPressed(View view) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Site", mHero.getSite().getSiteId());
        FlurryAgent.logEvent("Feedback Button Pressed", params);

        showGameModal(new FeedbackDialog());
    }

    /**
     * Creates a MediaStore image entry titled after the current artifact and passes its URI as the
     * camera's output, so the captured photo is written there. The result returns under
     * CAPTURE_PICTURE_ACTION_CODE.
     */
    public void cameraButtonPressed(View view) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Site", mHero.getSite().getSiteId());
        FlurryAgent.logEvent("Camera Button Pressed", params);

        String fileName = "historyhero.jpg";

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, mHero.getLocation().artifact().getTitle());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        Uri capturedImageURI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageURI);
        startActivityForResult(intent, CAPTURE_PICTURE_ACTION_CODE);
    }

    public void fragmentFinished() {
        // We'll always navigate forward if our sub-fragment finishes of itself.
        navigateForward();
    }

    /**
     * Resets the hero's progress and returns to the site view screen, sliding backwards.
     */
    public void startOverMission() {
        mHero.reset();
        HeroLocation location = new HeroLocation(HeroLocation.LocationType.SITE_VIEW_SCREEN, null);
        mHero.getNavigator().setLocation(location);
        showNewLocation(location, FragmentAnimationType.BACKWARD);
    }

    /**
     * A forward step goes to the first handler that applies: the celebration view, then the
     * in-mission fragment, and only then the navigator's next location.
     */
    public void navigateForward() {
        if (mCelebrationDialog != null) {
            // Leaving the celebration moves on to the question.
            dismissCelebration();
            showHeroNavFragment("Question");
        } else {
            if (mHeroNavFragment != null) {
                if (!mHeroNavFragment.isResumed()) { // I don't have focus. Stop!
                    return;
                }
                // A true result means the fragment moved within itself, so the hero's location is
                // unchanged and only the progress display is refreshed.
                if (mHeroNavFragment.navigateForward()) {
                    updateProgress();
                    return;
                }
            }
            HeroLocation newLocation = mHero.getNavigator().nextModel(mHero.getLocation());
            mHero.getNavigator().setLocation(newLocation);
            showNewLocation(newLocation, FragmentAnimationType.FORWARD);
        }
    }

    /**
     * Shows a location the caller has already set on the navigator. The four in-mission types go
     * to an overlay fragment and every other type to a full-screen screen. Progress and points are
     * refreshed afterwards in all cases.
     */
    public void showNewLocation(HeroLocation newLocation, FragmentAnimationType animationType) {
        HeroLocation.LocationType type = newLocation.getLocationType();
        if (type == HeroLocation.LocationType.INSTRUCTION) {
            showHeroNavFragment("Instructions");
        } else if (type == HeroLocation.LocationType.QUESTION) {
            Question question = newLocation.question();
            String nextFragment = question.isDoubleBonus() ? "DoubleBonusQuestion" : "Question";
            // Callers set the navigator's location before calling, so mHero.getLocation() is
            // newLocation here. The first plain question of an artifact marks the artifact found,
            // adds 1000 points and shows the celebration; navigateForward from the celebration
            // then shows the question.
            if (question.isDoubleBonus() || mHero.getLocation().artifact().isFound()) {
                showHeroNavFragment(nextFragment);
            } else {
                // First artifact question - show celebration.
                mHero.getLocation().artifact().setFound(true);
                mHero.addPoints(1000);
                showCelebration();
            }
        } else if (type == HeroLocation.LocationType.ARTIFACT) {
            Artifact artifact = mHero.getLocation().artifact();
            // Entering an artifact forwards starts at its first description part; navigateBack
            // instead starts at the last.
            artifact.setCurrentPartIndex(0);
            showHeroNavFragment("Artifact");
        } else if (type == HeroLocation.LocationType.TAKE_PHOTO) {
            showHeroNavFragment("TakePhoto");
        } else {
            showGameScreenType(type, animationType);
        }
        updateProgress();
        updatePointsLabel(mHero.getPoints());
    }

    /**
     * Mirrors navigateForward, but an open modal is dismissed before the in-mission fragment or
     * the navigator is asked. With no previous location, the activity finishes.
     */
    public void navigateBack() {
        if (mCelebrationDialog != null) {
            dismissCelebration();
        } else if (mGameModal != null) {
            dismissModalFragment();
        } else {
            if (mHeroNavFragment != null) {
                if (!mHeroNavFragment.isResumed()) { // I don't have focus. Stop!
                    return;
                }
                if (mHeroNavFragment.navigateBack()) {
                    updateProgress();
                    return;
                }
            }
            HeroLocation newLocation = mHero.getNavigator().previousModel(mHero.getLocation());
            if (newLocation == null) {
                finish();
            } else {
                mHero.getNavigator().setLocation(newLocation);
                updateProgress();

                // Unlike showNewLocation, a question reached backwards never shows the
                // celebration.
                HeroLocation.LocationType locationType = newLocation.getLocationType();
                if (locationType == HeroLocation.LocationType.INSTRUCTION) {
                    showHeroNavFragment("Instructions");
                } else if (locationType == HeroLocation.LocationType.QUESTION) {
                    Question question = newLocation.question();
                    showHeroNavFragment(question.isDoubleBonus() ? "DoubleBonusQuestion" : "Question");
                } else if (locationType == HeroLocation.LocationType.ARTIFACT) {
                    Artifact artifact = newLocation.artifact();
                    // Entering an artifact backwards starts at its last part, e.g. index 2 when it
                    // has 3 parts, so further back steps walk the parts in reverse.
                    artifact.setCurrentPartIndex(artifact.getDescriptionParts().size() - 1);
                    showHeroNavFragment("Artifact");
                } else {
                    showGameScreenType(newLocation.getLocationType(), FragmentAnimationType.BACKWARD);
                }
            }
        }
    }

    /**
     * Unbinds the purchase helper and shuts the Unity player down.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        iapHelper.unbind();
        mUnityPlayer.quit();
    }

    /**
     * The temporary background covers the paused Unity view; when the activity is finishing, Unity
     * also quits here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mTempBackground.setVisibility(View.VISIBLE);
        mUnityPlayer.pause();
        if (isFinishing()) {
            mUnityPlayer.quit();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSiteUpdatedBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared first so that onUnityReady, if a saved state held its body back, can run it now.
        didSaveInstanceState = false;
        if (unityStartDelayPassed && !unityReady) {
            onUnityReady();
        }
        if (unityReady) {
            mTempBackground.setVisibility(View.GONE);
        }
        // A site-updated broadcast from the refresh below reaches the receiver once it is
        // registered here; cached feedback is also posted on each resume.
        LocalBroadcastManager.getInstance(this).registerReceiver(mSiteUpdatedBroadcastReceiver, new IntentFilter("site-updated"));
        SiteData.refreshActiveSite(this);
        Feedback.postCachedFeedback();

        // Unity resumes only if its view is visible, so a screen that hid it keeps it paused.
        if (mCharacterView.getVisibility() == View.VISIBLE) {
            mUnityPlayer.resume();
        }
        updatePointsLabel(mHero.getPoints());
        updateProgress();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
        return mUnityPlayer.onKeyMultiple(keyCode, count, event);
    }

    /**
     * The back key always runs the game's own back navigation and is reported handled; other keys
     * go to Unity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown: keyCode = " + keyCode + ", KeyEvent = " + event);
        boolean handled;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!fragmentTransitionRunning) {
                navigateBack();
            }
            handled = true;
        } else {
            handled = mUnityPlayer.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK || mUnityPlayer.onKeyUp(keyCode, event);
    }

    /**
     * Adds the celebration layout over everything, hides the overlay and tells Unity to switch
     * background and camera. When a celebration unlock is due, the lock shows and the next button
     * stays hidden until unlockPressed; otherwise the character plays the current celebration at
     * once.
     */
    private void showCelebration() {
        mCelebrationDialog = getLayoutInflater().inflate(R.layout.celebration, null);
        addContentView(mCelebrationDialog, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mRootUI.setVisibility(View.INVISIBLE);
        UnityPlayer.UnitySendMessage("Background Image", "ShowTexture", "dark_bg");
        UnityPlayer.UnitySendMessage("Main Camera", "MoveCamera", "celebration");

        TextView celebrationSubtitle = (TextView)mCelebrationDialog.findViewById(R.id.celebration_subtitle);

        ImageView lock = (ImageView)mCelebrationDialog.findViewById(R.id.celebration_lock);
        ImageButton nextButton = (ImageButton)mCelebrationDialog.findViewById(R.id.next_button);
        if (mHero.isCelebrationUnlockDue()) {
            lock.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            celebrationSubtitle.setText(R.string.celebration_subtitle);
        } else {
            lock.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            celebrationSubtitle.setText("");
            ImageView background = (ImageView)mCelebrationDialog.findViewById(R.id.celebration_background);
            background.setVisibility(View.INVISIBLE);
            mHero.getCurrentCharacter().showMove(mHero.currentCelebration());
        }
    }

    /**
     * Removes the celebration view from the overlay's parent, since both were added there,
     * restores the paper background and overlay, hides the character and refreshes points for the
     * 1000 awarded.
     */
    public void dismissCelebration() {
        ViewGroup window = (ViewGroup)mRootUI.getParent();
        window.removeView(mCelebrationDialog);
        mCelebrationDialog = null;
        mRootUI.setVisibility(View.VISIBLE);
        UnityPlayer.UnitySendMessage("Background Image", "ShowTexture", "paper_bg");
        mHero.getCurrentCharacter().hide();
        updatePointsLabel(mHero.getPoints());
    }

    /**
     * The lock fades down while the character plays the newly unlocked celebration; when the lock
     * animation ends, the celebration background fades out over 1000 ms and the next button
     * appears.
     */
    public void unlockPressed(View view) {

        ImageView lock = (ImageView)mCelebrationDialog.findViewById(R.id.celebration_lock);
        lock.setSelected(true);

        Animation lockAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_and_down);
        lockAnimation.setFillAfter(true);
        lockAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                final ImageView bg = (ImageView)mCelebrationDialog.findViewById(R.id.celebration_background);
                AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
                fadeOut.setDuration(1000);
                fadeOut.setFillAfter(true);
                bg.startAnimation(fadeOut);
                ImageButton nextButton = (ImageButton)mCelebrationDialog.findViewById(R.id.next_button);
                nextButton.setVisibility(View.VISIBLE);
                TextView celebrationSubtitle = (TextView)mCelebrationDialog.findViewById(R.id.celebration_subtitle);
                celebrationSubtitle.setText("");
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        lock.startAnimation(lockAnimation);
        mHero.getCurrentCharacter().showMove(mHero.unlockNextCelebration());
    }

    /**
     * Waits 500 ms so the erasers screen has time to add its image view before the animator is
     * attached; findViewById searches the whole window.
     */
    public void showErasersApproachingAnimation() {

        Handler handler = new Handler();
        Runnable attachAnimation = new Runnable() {
            @Override
            public void run() {
                ImageView imageView = (ImageView)findViewById(R.id.erasers_approaching_image_view);
                ErasersApproachingAnimator animator = new ErasersApproachingAnimator(imageView, HeroNavActivity.this);
                animator.startAnimating();
            }
        };
        handler.postDelayed(attachAnimation, 500);
    }

    public void showBrainBusterBonusQuestion() {
        showGameModal(new BrainBusterDialog());
    }

    /**
     * Subclasses supply the first screen shown on a fresh start.
     */
    abstract public GameScreen createSplashScreen();

    public IAPHelper getIAPHelper() {
        return iapHelper;
    }

    /**
     * Called by fragments around their animations; the flag gates button and back-key navigation.
     */
    @Override
    public void fragmentTransitionFinished(Fragment fragment) {
        fragmentTransitionRunning = false;
    }

    @Override
    public void fragmentTransitionStarted(Fragment fragment) {
        fragmentTransitionRunning = true;
    }

    /**
     * True at the start of the third artifact (navigator index 2, first description part) when
     * IAPHelper reports the current site as not purchased.
     */
    public boolean atPaywall() {
        return ((mHero.getLocation().artifact().getCurrentPartIndex() == 0) && (mHero.getNavigator().getCurrentArtifactIndex() == 2) && !iapHelper.isSitePurchased(mHero.getSite()));
    }

    /**
     * FORWARD and BACKWARD slide screens in opposite directions; NONE adds a first screen without
     * animation.
     */
    public static enum FragmentAnimationType {
        FORWARD, BACKWARD, NONE
    }
}
