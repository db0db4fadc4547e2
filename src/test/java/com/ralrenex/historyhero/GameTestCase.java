package com.ralrenex.historyhero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreBillingStandIn;
import com.ralrenex.historyhero.models.Character;
import com.ralrenex.historyhero.models.City;
import com.ralrenex.historyhero.models.Feedback;
import com.ralrenex.historyhero.models.Hero;
import com.ralrenex.historyhero.models.SiteData;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import filestore.FileStoreServer;

/**
 * Starts the game as the app joins it, with the file store's stand-in on this machine, and plays
 * it through its controls.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestCase {
    /**
     * The action the app binds with; registration matches it together with the package.
     */
    static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    protected Application mApp;
    protected File mStoreFolder;
    protected FileStoreServer mStore;
    protected PlayStoreBillingStandIn mBilling;
    protected ActivityController<AllCitiesHeroNavActivity> mController;
    protected HeroNavActivity mActivity;
    protected PausedExecutorService mHeldTasks;

    @Before
    public void setUpGame() throws Exception {
        // The app keeps its cities, characters, site downloads and feedback in static fields,
        // which outlive one test's application.
        setStatic(City.class, "mAllCities", null);
        setStatic(Character.class, "mAllCharacters", null);
        setStatic(SiteData.class, "activeSite", null);
        ((Map<?, ?>) getStatic(SiteData.class, "urlLoaders")).clear();
        ((Collection<?>) getStatic(Feedback.class, "mCache")).clear();
        // Each test starts as if the survey has not been offered yet.
        setStatic(OtherSitesScreen.class, "askedToTakeSurvey", false);

        mApp = RuntimeEnvironment.getApplication();
        // A new temporary folder per test, so no test sees another's files.
        mStoreFolder = Files.createTempDirectory("file-store").toFile();
        // Screen assets are served under assets/screens, below the asset_base_url set below.
        copyFolder(new File("stubs/filestore/screens").toPath(), new File(mStoreFolder, "assets/screens").toPath());
        File data = new File(mStoreFolder, "data");
        data.mkdirs();
        // The folder must exist, or listFiles returns null and the loop throws.
        for (File site : new File("src/main/assets/cities/riverton").listFiles()) {
            Files.copy(site.toPath(), new File(data, site.getName()).toPath());
        }
        mStore = new FileStoreServer(mStoreFolder);
        // These go into the meta-data that IOUtils.readProperty reads, so the app loads from the
        // local server. The data and feedback URLs end in a slash because paths are appended.
        setSetting("asset_base_url", mStore.baseUrl() + "/assets");
        setSetting("site_data_url", mStore.baseUrl() + "/data/");
        setSetting("feedback_url_base", mStore.baseUrl() + "/feedback/");

        // The app's background downloads and tasks wait until settle() runs them, so whether one
        // has finished never depends on timing.
        mHeldTasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(mHeldTasks);
    }

    @After
    public void stopStore() {
        // Drops tasks still held, so none run into the next test.
        mHeldTasks.shutdownNow();
        mStore.stop();
    }

    /**
     * Registers the billing stand-in as the store's billing service, as the Play Store would be.
     */
    protected void registerBilling(Map<String, String> prices) {
        // A set mBilling also keeps launchGame from marking the billing action unbindable.
        mBilling = new PlayStoreBillingStandIn(mApp, prices);
        registerBillingService(mApp, mBilling);
    }

    static void registerBillingService(Application app, PlayStoreBillingStandIn billing) {
        // The bind intent must name com.android.vending, as the app's does, or the registration
        // does not match.
        Intent bind = new Intent(BILLING_BIND).setPackage("com.android.vending");
        ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        // Binding returns the registered billing binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, billing);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = name.getPackageName();
        resolveInfo.serviceInfo.name = name.getClassName();
        // The resolve entry lets a query for the billing action find the service.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolveInfo);
    }

    protected void giveDeviceACamera() {
        // Both the camera feature and an activity for ACTION_IMAGE_CAPTURE, so either check the
        // app makes passes.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /**
     * What the game told Unity to do, as the Unity stand-in logs it.
     */
    protected List<String> unityMessages() {
        List<String> messages = new ArrayList<String>();
        // Messages to Unity are logged under the UnityPlayer tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }

    protected void setSetting(String name, Object value) {
        // The mutable package info is what getApplicationInfo returns, so changes show up in the
        // app.
        ApplicationInfo info = shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).applicationInfo;
        // There is no bundle until the first setting.
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        if (value instanceof Boolean) {
            info.metaData.putBoolean(name, (Boolean) value);
        } else {
            // Every value that is not a Boolean must be a String, or the cast throws.
            info.metaData.putString(name, (String) value);
        }
    }

    /**
     * Starts the activity as Android does.
     */
    protected void launchGame() {
        if (mBilling == null) {
            // A device without the Play Store cannot bind its billing service.
            shadowOf(mApp).declareActionUnbindable(BILLING_BIND);
        }
        // setup takes the activity through create, start, resume and visible.
        mController = Robolectric.buildActivity(AllCitiesHeroNavActivity.class).setup();
        mActivity = mController.get();
    }

    /**
     * Starts the activity and lets the Unity start delay pass.
     */
    protected void startGame() {
        launchGame();
        // 3000 ms of looper time covers the start delay.
        idle(3000);
    }

    /**
     * From the Erasers screen through Story and City select to the first city's sites.
     */
    protected void playToSiteSelect() {
        next();
        next();
        // Row 0 is the first city; site select reuses the same list id.
        tapRow(R.id.city_list_view, 0);
    }

    /**
     * Chooses a site of the first city (0 Old Mill, 1 Harbor Fort) and waits for its pictures.
     */
    protected void playToSiteView(int site) throws InterruptedException {
        playToSiteSelect();
        tapRow(R.id.city_list_view, site);
        settle();
    }

    /**
     * Plays from the start to the first instruction of a mission, with the first hero.
     */
    protected void playToMission(int site, int mission) throws InterruptedException {
        playToSiteView(site);
        next();
        tap(R.id.choose_hero_button);
        // The mission index picks the button in the container.
        tap(((ViewGroup) mActivity.findViewById(R.id.button_container)).getChildAt(mission));
        next();
    }

    /**
     * Taps an answer of the question that shows and lets the points count up.
     */
    protected void answer(int index) throws InterruptedException {
        tap(((ViewGroup) missionFragment().getView().findViewById(R.id.answer_container)).getChildAt(index));
        settle();
    }

    /**
     * Opens the help dialog: the first press may show the instruction's alternate clue instead.
     */
    protected void openHelp() {
        tap(R.id.question_button);
        // With no modal, the first press showed the alternate clue as an alert; it is closed and
        // the button pressed again.
        if (modal() == null) {
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            tap(R.id.question_button);
        }
    }

    protected String instructionText() {
        Fragment text = missionFragment().getChildFragmentManager().findFragmentById(R.id.instruction_text_container);
        // The first TextView in depth-first order.
        for (View view : allViews(text.getView())) {
            if (view instanceof TextView) {
                return ((TextView) view).getText().toString();
            }
        }
        return null;
    }

    protected Hero hero() {
        return mActivity.getHero();
    }

    protected void idle(long millis) {
        // Advances the main looper's clock without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the app's background downloads and tasks, and those that their results start, and lets
     * the results reach the main thread. It waits in real time too, as the points count up by the
     * wall clock.
     */
    protected void settle() throws InterruptedException {
        // At least 40 rounds, and more while tasks are queued, so tasks that results start also
        // run. That is at least 2 s of real sleep and 4 s of looper time.
        for (int i = 0; i < 40 || mHeldTasks.hasQueuedTasks(); i++) {
            mHeldTasks.runAll();
            Thread.sleep(50);
            idle(100);
        }
    }

    protected Fragment gameScreen() {
        return mActivity.getSupportFragmentManager().findFragmentByTag("GameScreen");
    }

    protected Fragment modal() {
        return mActivity.getSupportFragmentManager().findFragmentByTag("Modal");
    }

    protected Fragment missionFragment() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.hero_nav_fragment_container);
    }

    /**
     * Taps the view and lets the screen change that follows run.
     */
    protected void tap(View view) {
        view.performClick();
        // 1000 ms of looper time lets posted screen changes run.
        idle(1000);
    }

    protected void tapRow(int listId, int position) {
        ListView list = (ListView) mActivity.findViewById(listId);
        // The row must be visible, as getChildAt counts only shown rows.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle(1000);
    }

    protected void tap(int id) {
        tap(mActivity.findViewById(id));
    }

    /**
     * Taps the Next control of the game screen that shows.
     */
    protected void next() {
        // The control must be shown and read exactly Next.
        tap(viewWithText(gameScreen().getView(), "Next"));
    }

    protected void pressBack() {
        // Only the key-down is sent, straight to the activity.
        mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(1000);
    }

    /**
     * A horizontal fling across the view, to the left (dx below 0) or to the right.
     */
    protected void swipe(View view, float dx) {
        // Starts half of dx from the centre so the fling is centred. With width 400 and dx -300, x
        // runs from 350 to 50 in 40 ms.
        float x = view.getWidth() / 2f - dx / 2, y = view.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
        idle(1000);
    }

    protected void touch(View view, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A 50 ms press counts as a tap, not a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(1000);
    }

    protected View viewWithText(View root, String text) {
        for (View view : allViews(root)) {
            // Hidden views with the same text are skipped; the first shown match in depth-first
            // order wins.
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
                return view;
            }
        }
        throw new AssertionError("No view shows \"" + text + "\"");
    }

    protected String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected List<View> allViews(View root) {
        List<View> views = new ArrayList<View>();
        views.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views.addAll(allViews(((ViewGroup) root).getChildAt(i)));
            }
        }
        return views;
    }

    private static void copyFolder(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The relative path goes in as a string, so it resolves in the target's file
                // system.
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    // Existing files are overwritten.
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        // Opens private fields for reading and writing.
        field.setAccessible(true);
        return field;
    }

    static Object getStatic(Class<?> owner, String name) throws Exception {
        // The target is null because the field is static.
        return field(owner, name).get(null);
    }

    static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        field(owner, name).set(null, value);
    }
}
