/*
 * Drives MainActivity under Robolectric and checks its menu, theme picker, dice roll, shake
 * handling, Back key, pausing and ads. Each test builds the activity in start(), after a fake
 * accelerometer and media info for the dice sound are registered, so both exist when setup() takes
 * it through create and resume. Helpers read private fields by reflection and advance the main
 * looper's clock, so frame timing is checked in controlled time and not wall time. The ad checks
 * depend on the stub ad classes, which record requests and show counts.
 */
package com.misatra.cubes3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so tests can drive later lifecycle steps such as pause and resume.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Sensor accelerometer;
    private SensorManager sensorManager;

    @Before
    public void start() {
        sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // Added before the activity is built, so its sensor lookup during startup finds this
        // accelerometer.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        // Gives the dice sound a 300 ms duration and no preparation delay; Robolectric's
        // MediaPlayer needs such info for a data source before it can be prepared and played.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://com.misatra.cubes3d/" + R.raw.dice),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        // setup() runs create, start, resume and makes the window visible, so views already have
        // their laid-out sizes.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Resource id the cube ImageView's current drawable was created from, read through its shadow.
     */
    private int frame() {
        return shadowOf(((ImageView) view(R.id.cube)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Drawable names are one-based, so index 0 of theme 1 maps to cube1_1 and index 22 to
     * cube1_23.
     */
    private int frameId(int theme, int index) {
        return activity.getResources().getIdentifier("cube" + theme + "_" + (index + 1), "drawable",
                activity.getPackageName());
    }

    /**
     * Frames left in the current roll; 0 when no roll is running.
     */
    private int countCubes() {
        return ReflectionHelpers.getField(activity, "countCubes");
    }

    private ShadowVibrator vibrator() {
        return shadowOf(activity.getSystemService(android.os.Vibrator.class));
    }

    /**
     * False when the player was never created as well as when it is stopped.
     */
    private boolean dicePlaying() {
        MediaPlayer dice = ReflectionHelpers.getField(activity, "dice");
        return dice != null && dice.isPlaying();
    }

    private GAdv adv() {
        return ReflectionHelpers.getField(activity, "adv");
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Calls onSensorChanged directly, bypassing SensorManager, so the reading arrives
     * synchronously.
     */
    private void shake(float x, float y, float z) {
        activity.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, y, z}).build());
    }

    /** Start, let the interstitial that Start queues run, then choose theme 1. */
    private void openCubeScreen() {
        view(R.id.button1_start).performClick();
        idle(100);
        view(R.id.choose1).performClick();
    }

    /**
     * Steps the clock 1 ms at a time until the next frame task changes the count; it never returns
     * if no roll is running.
     */
    private void nextFrame() {
        int left = countCubes();
        while (countCubes() == left) {
            idle(1);
        }
    }

    @Test
    public void startShowsFullScreenMenuSizedToScreenListensToAccelerometerAndRequestsAds() {
        Window window = activity.getWindow();
        assertTrue(shadowOf(window).getFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertTrue(shadowOf(window).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());

        int height = activity.getResources().getDisplayMetrics().heightPixels;
        View start = view(R.id.button1_start);
        // The Start button is 30% of screen height wide and keeps a 240:80 shape; an 800 px tall
        // screen gives 240 by 80, and the cube 320 by 320.
        assertEquals((int) (height * .3), start.getWidth());
        assertEquals((int) (80f / 240 * (height * .3)), start.getHeight());
        assertEquals((int) (height * .4), view(R.id.cube).getWidth());
        assertEquals((int) (height * .4), view(R.id.cube).getHeight());
        assertTrue(shadowOf(sensorManager).hasListener(activity, accelerometer));

        List<String> devices =
                Arrays.asList(activity.getResources().getStringArray(R.array.devices_id));
        assertEquals(2, devices.size());
        assertEquals(devices, ((AdView) view(R.id.adv_bottom)).request.testDevices);
        assertEquals(devices, adv().interstitial.request.testDevices);
        // The interstitial is already loaded at startup, before Start is pressed.
        assertTrue(adv().interstitial.isLoaded());
    }

    @Test
    public void startGameShowsPickerThenInterstitialAfter100msAndLoadsTheNext() {
        view(R.id.button1_start).performClick();
        assertEquals(View.INVISIBLE, view(R.id.menu).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.inner_layout).getVisibility());

        // idle(99) followed by idle(1) pins the interstitial delay at exactly 100 ms.
        idle(99);
        assertEquals(0, adv().interstitial.shown);
        idle(1);
        assertEquals(1, adv().interstitial.shown);
        // The stub's show() clears loaded, so loaded being true again means a new load followed
        // the close.
        assertTrue(adv().interstitial.isLoaded());
    }

    @Test
    public void moreGamesOpensStoreSearchOrItsWebAddress() {
        // Without activity checking, the market intent is simply recorded as started.
        view(R.id.button2_more).performClick();
        assertEquals(Uri.parse("market://search?q=pub:ExampleDev"),
                shadowOf(activity).getNextStartedActivity().getData());

        Uri web = Uri.parse("http://play.google.com/store/search?q=pub:ExampleDev");
        // From here, starting an intent nobody resolves throws, so the market link fails and only
        // the web address, resolved to the fake browser, can start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        view(R.id.button2_more).performClick();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void choosingThemeSetsBackgroundFirstFrameAndHidesPicker() {
        view(R.id.button1_start).performClick();
        view(R.id.choose2).performClick();
        assertEquals(R.mipmap.bg2, shadowOf(view(R.id.cube_layout).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.cube2_1, frame());
        assertEquals(View.INVISIBLE, view(R.id.inner_layout).getVisibility());

        // choose1 is clicked while the picker is invisible; performClick ignores visibility, so
        // only the handler is checked.
        view(R.id.choose1).performClick();
        assertEquals(R.mipmap.bg1, shadowOf(view(R.id.cube_layout).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.cube1_1, frame());
    }

    @Test
    public void tapRollsSlowingFramesWithSoundAndVibrationUntilTheEnd() {
        // Before a theme is chosen a tap starts nothing.
        view(R.id.cube_layout).performClick();
        assertEquals(0, countCubes());
        assertFalse(vibrator().isVibrating());

        openCubeScreen();
        view(R.id.cube_layout).performClick();
        int frames = countCubes();
        // Any roll length from 20 to 44 frames is accepted.
        assertTrue(frames >= 20 && frames <= 44);
        assertTrue(vibrator().isVibrating());
        assertTrue(dicePlaying());

        long lastTime = SystemClock.uptimeMillis();
        long lastDelay = 0;
        for (int i = 1; i <= frames; i++) {
            nextFrame();
            // Frames cycle through indices 0 to size() - 2 of the theme's 24.
            assertEquals(frameId(1, i % 23), frame());
            long delay = SystemClock.uptimeMillis() - lastTime;
            // Gaps between frames never shrink, so the roll slows down.
            assertTrue(delay >= lastDelay);
            lastDelay = delay;
            lastTime = SystemClock.uptimeMillis();
            if (i == 1) {
                // A tap during a roll does not restart it: the count stays at the one frame
                // already used.
                view(R.id.cube_layout).performClick();
                assertEquals(frames - 1, countCubes());
            }
        }
        assertEquals(0, countCubes());
        assertFalse(vibrator().isVibrating());

        // Once a roll has ended, a tap starts a new one.
        view(R.id.cube_layout).performClick();
        assertTrue(countCubes() >= 20);
        assertTrue(vibrator().isVibrating());
    }

    @Test
    public void shakeAboveThresholdRollsOnlyOnCubeScreenAndNotWithin100ms() throws Exception {
        // Shakes before the cube screen is open never roll.
        shake(50, 50, 50);
        Thread.sleep(150);
        shake(0, 0, 0);
        assertEquals(0, countCubes());

        openCubeScreen();
        // Only 10 ms separate these readings, less than the 100 ms the test name requires, so even
        // a large change does not roll.
        shake(0, 0, 9.8f);
        Thread.sleep(10);
        shake(50, 50, 50);
        assertEquals(0, countCubes());
        Thread.sleep(150);
        // A small reading 150 ms later stays below the threshold.
        shake(0, 0, 10);
        assertEquals(0, countCubes());
        Thread.sleep(150);
        // A large change more than 100 ms after the last reading starts a roll.
        shake(50, 50, 50);
        int frames = countCubes();
        assertTrue(frames >= 20);
        assertTrue(vibrator().isVibrating());

        // Thread.sleep does not advance the looper clock, so no frames run; an unchanged count
        // shows the shake did not restart the roll.
        Thread.sleep(150);
        shake(0, 0, 0);
        assertEquals(frames, countCubes());
    }

    @Test
    public void backStopsRollAndShowsMenuThenFinishesOnMenu() {
        openCubeScreen();
        view(R.id.cube_layout).performClick();
        nextFrame();
        nextFrame();
        int frame = frame();

        // Both the down and up events are sent, as a real key press does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.inner_layout).getVisibility());
        assertFalse(vibrator().isVibrating());
        assertFalse(dicePlaying());
        // Ten seconds of idling leave the frame as it was, so Back cancelled the pending frame
        // tasks.
        idle(10000);
        assertEquals(frame, frame());
        // One show comes from Start and one from Back.
        assertEquals(2, adv().interstitial.shown);
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back on the menu finishes the activity rather than returning anywhere.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseStopsSoundVibrationAndAccelerometerUntilResume() {
        openCubeScreen();
        view(R.id.cube_layout).performClick();
        assertTrue(dicePlaying());

        controller.pause();
        assertFalse(dicePlaying());
        assertFalse(vibrator().isVibrating());
        // Pausing unregisters the accelerometer, and resuming registers it again.
        assertFalse(shadowOf(sensorManager).hasListener(activity, accelerometer));

        controller.resume();
        assertTrue(shadowOf(sensorManager).hasListener(activity, accelerometer));
    }
}
