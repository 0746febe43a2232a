/*
 * Robolectric tests of MyActivity. Each test starts from the sticky battery broadcast sent in
 * setUp and launches the activity with start(), which keeps the controller so that a test can
 * destroy it. Touches are dispatched as MotionEvents with real sleeps between them, and real-time
 * waits let the activity's own threads run while the main looper is idled. The static helpers for
 * the formatted time, receiver leaks, thread shutdown and one-line layout are shared with
 * DreamTest.
 */
package ru.elsano.nightclock;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTypeface;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import ru.elsano.night_clock.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

    Application app;
    SharedPreferences prefs;
    /**
     * Set by start() and kept so that a test can destroy the activity it built.
     */
    ActivityController<MyActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("ru.elsano.nightclock", Context.MODE_PRIVATE);
        // Every test begins with 37 out of 50, shown as 74%; tests that need another level send
        // the broadcast again.
        sendBattery(37, 50);
    }

    void sendBattery(int level, int scale) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
    }

    /**
     * Runs the full create-to-resume cycle. Calling it again builds a second activity and replaces
     * controller.
     */
    MyActivity start() {
        controller = Robolectric.buildActivity(MyActivity.class).setup();
        return controller.get();
    }

    /**
     * Reads the font family name that Robolectric's typeface shadow holds; the tests match its end
     * against the asset font file name.
     */
    static String fontOf(Typeface typeface) {
        return ((ShadowTypeface) Shadow.extract(typeface)).getFontDescription().getFamilyName();
    }

    /** "hh:mm" as the clock shows it now. */
    static String now(boolean use24h) {
        Calendar calendar = Calendar.getInstance();
        // Turns the 0-11 hour into 1-12: 0 gives (0 + 11) % 12 + 1 = 12, and 5 gives 16 % 12 + 1 =
        // 5.
        int hour = use24h ? calendar.get(Calendar.HOUR_OF_DAY) : (calendar.get(Calendar.HOUR) + 11) % 12 + 1;
        return String.format("%02d:%02d", hour, calendar.get(Calendar.MINUTE));
    }

    static void assertShowsNow(MyActivity activity, boolean use24h) {
        assertShowsNow(activity.hourView.getText() + ":" + activity.minuteView.getText(), use24h);
    }

    static void assertShowsNow(String shown, boolean use24h) {
        // Passes when the shown text equals the time at either of two successive readings, and
        // uses the shown text as the failure message.
        String before = now(use24h);
        assertTrue(shown, shown.equals(before) || shown.equals(now(use24h)));
    }

    @Test
    public void startShowsTheSavedClock() {
        // A bri of 50 must give a window brightness of 0.5.
        prefs.edit().putInt("font", 3).putInt("color", 3).putInt("bri", 50).putBoolean("showbat", true).commit();
        MyActivity activity = start();

        assertShowsNow(activity, false);
        assertEquals(View.VISIBLE, activity.amPmView.getVisibility());
        assertEquals("74%", activity.batteryView.getText().toString());
        assertEquals(View.VISIBLE, activity.batteryView.getVisibility());
        assertTrue(fontOf(activity.hourView.getTypeface()), fontOf(activity.hourView.getTypeface()).endsWith("Herculanum.ttf"));
        assertEquals(0.9f * 320 / 2.5f, activity.hourView.getTextSize(), 0.01f);
        assertEquals(Color.rgb(23, 185, 255), activity.minuteView.getCurrentTextColor());
        assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(0f, activity.brightnessBar.getAlpha(), 0);
        assertEquals(app.getString(R.string.hint), ShadowToast.getTextOfLatestToast());

        // With the system setting at 24 hours, a new start must show the hour of day and hide the
        // AM/PM view.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        activity = start();
        assertShowsNow(activity, true);
        assertEquals(View.INVISIBLE, activity.amPmView.getVisibility());
    }

    @Test
    public void minuteTickRefreshesUntilClosed() throws InterruptedException {
        MyActivity activity = start();
        // Both texts are blanked and the battery is changed before the tick, so the checks below
        // pass only if the tick handler refreshed both the time and the battery text.
        activity.hourView.setText("--");
        activity.minuteView.setText("--");
        sendBattery(50, 100);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(activity.getMainLooper()).idle();
        assertShowsNow(activity, false);
        assertEquals("50%", activity.batteryView.getText().toString());

        controller.destroy();
        assertNoClockReceivers(app);
        assertStopped(activity.blinkThread, activity.layoutWatcher);
    }

    static void assertStopped(Thread... threads) throws InterruptedException {
        for (Thread thread : threads) {
            // Waits at most one second per thread; a thread still alive after that fails the test.
            thread.join(1000);
            assertFalse(thread.isAlive());
        }
    }

    static void assertNoClockReceivers(Application app) {
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(receiver.intentFilter.hasAction(Intent.ACTION_TIME_TICK));
            assertFalse(receiver.intentFilter.hasAction("SCALE"));
        }
    }

    /** Idles the main looper for the given real time, as the blink thread sleeps in real time. */
    static boolean colonHides(MyActivity activity, long millis) throws InterruptedException {
        boolean hidden = false;
        // Runs on wall-clock time. Each round sleeps 50 ms, runs the pending main-looper work and
        // records whether the colon was ever not visible.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(activity.getMainLooper()).idle();
            hidden |= activity.dotView.getVisibility() != View.VISIBLE;
        }
        return hidden;
    }

    @Test
    public void colonBlinksOnlyWhenShowTickIsOn() throws InterruptedException {
        MyActivity activity = start();
        // With showtick off, the colon must stay visible for the whole 2300 ms; once it is
        // switched on, it must hide at least once in the same time.
        assertFalse(colonHides(activity, 2300));
        activity.saveShowTick(true);
        assertTrue(colonHides(activity, 2300));
    }

    MotionEvent touch(int action, float x, float y) {
        long time = SystemClock.uptimeMillis();
        return MotionEvent.obtain(time, time, action, x, y, 0);
    }

    @Test
    public void brightnessBarSetsLiveAndSavesOnRelease() {
        MyActivity activity = start();
        int[] at = new int[2];
        activity.brightnessBar.getLocationInWindow(at);
        // Touches the middle of the bar's height at a share of its track, the width inside the
        // left and right padding.
        float y = at[1] + activity.brightnessBar.getHeight() / 2f;
        float left = at[0] + activity.brightnessBar.getPaddingLeft();
        float width = activity.brightnessBar.getWidth() - activity.brightnessBar.getPaddingLeft() - activity.brightnessBar.getPaddingRight();

        // Pressing makes the bar opaque. Moving to 60% of the track gives a progress of about 60,
        // one step either way, and a brightness of progress / 100, 0.6 at 60.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, left + width * 0.3f, y));
        assertEquals(1f, activity.brightnessBar.getAlpha(), 0);
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, left + width * 0.6f, y));
        int progress = activity.brightnessBar.getProgress();
        assertEquals(60, progress, 1);
        assertEquals(progress / 100f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        // Release saves the progress under bri and makes the bar transparent again.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, left + width * 0.6f, y));
        assertEquals(progress, prefs.getInt("bri", -1));
        assertEquals(0f, activity.brightnessBar.getAlpha(), 0);
    }

    /** A finger from one point to another; the pause before it keeps apart what is no double tap. */
    void gesture(MyActivity activity, float fromX, float fromY, float toX, float toY) throws InterruptedException {
        Thread.sleep(250);
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, fromX, fromY));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, toX, toY));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, toX, toY));
    }

    @Test
    public void tapInTopThirdTogglesBattery() throws InterruptedException {
        MyActivity activity = start();
        sendBattery(80, 100);
        // y = 50 is a tap in the top third. The first tap turns showbat on and shows the new 80%;
        // the second tap turns it off and hides the view.
        gesture(activity, 160, 50, 160, 50);
        assertTrue(prefs.getBoolean("showbat", false));
        assertEquals(View.VISIBLE, activity.batteryView.getVisibility());
        assertEquals("80%", activity.batteryView.getText().toString());
        gesture(activity, 160, 50, 160, 50);
        assertFalse(prefs.getBoolean("showbat", true));
        assertEquals(View.INVISIBLE, activity.batteryView.getVisibility());
    }

    @Test
    public void tapLowerDownTogglesBlinkingColon() throws InterruptedException {
        MyActivity activity = start();
        // y = 250 is lower than the top third, where a tap toggles showtick instead.
        gesture(activity, 160, 250, 160, 250);
        assertTrue(prefs.getBoolean("showtick", false));
        gesture(activity, 160, 250, 160, 250);
        assertFalse(prefs.getBoolean("showtick", true));
    }

    @Test
    public void swipeAcrossTheMiddleCyclesFontsAndWraps() throws InterruptedException {
        MyActivity activity = start();
        // A swipe to the right moves the font from 0 to 1. Two swipes to the left go to 0 and then
        // wrap to 21, and one more swipe to the right wraps back to 0.
        gesture(activity, 40, 250, 280, 250);
        assertEquals(1, prefs.getInt("font", -1));
        assertTrue(fontOf(activity.hourView.getTypeface()).endsWith("AppleGaramond.ttf"));
        gesture(activity, 280, 250, 40, 250);
        gesture(activity, 280, 250, 40, 250);
        assertEquals(21, prefs.getInt("font", -1));
        assertTrue(fontOf(activity.minuteView.getTypeface()).endsWith("Trebuchet_MS.ttf"));
        assertEquals(0.9f * 320 / 2.5f, activity.minuteView.getTextSize(), 0.01f);
        gesture(activity, 40, 250, 280, 250);
        assertEquals(0, prefs.getInt("font", -1));
    }

    @Test
    public void swipeAcrossTheTopCyclesColoursAndWraps() throws InterruptedException {
        MyActivity activity = start();
        // The same swipes along the top third change the colour instead: to 3, then to 18 after
        // two swipes left, then back to 0.
        gesture(activity, 40, 50, 280, 50);
        assertEquals(3, prefs.getInt("color", -1));
        assertEquals(Color.rgb(23, 185, 255), activity.hourView.getCurrentTextColor());
        gesture(activity, 280, 50, 40, 50);
        gesture(activity, 280, 50, 40, 50);
        assertEquals(18, prefs.getInt("color", -1));
        assertEquals(Color.rgb(255, 170, 0), activity.dotView.getCurrentTextColor());
        gesture(activity, 40, 50, 280, 50);
        assertEquals(0, prefs.getInt("color", -1));
    }

    @Test
    public void doubleTapShowsTutorialUntilTouched() throws InterruptedException {
        MyActivity activity = start();
        // The gesture's tap plus a quick second tap make a double tap, which shows the hint2 toast
        // and the tutorial. The next tap after the pause sets the tutorial to GONE.
        gesture(activity, 160, 250, 160, 250);
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 160, 250));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 160, 250));
        assertEquals(app.getString(R.string.hint2), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.tutorialView.getVisibility());
        gesture(activity, 160, 250, 160, 250);
        assertEquals(View.GONE, activity.tutorialView.getVisibility());
    }

    /** Lets the layout watcher poll in real time while the main looper lays out and takes its broadcasts. */
    static void awaitOneLine(TextView view) throws InterruptedException {
        // At most 30 rounds of 100 ms real sleep plus 100 ms of main-looper time, about three
        // seconds; the caller's own asserts then decide the result.
        for (int i = 0; i < 30 && view.getLineCount() != 1; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void timeOnTwoLinesShrinksToFit() throws InterruptedException {
        MyActivity activity = start();
        // Right after start, the hour wraps onto two lines. Waiting for a single line must leave a
        // text size of 115.2.
        assertEquals(2, activity.hourView.getLineCount());
        awaitOneLine(activity.hourView);
        assertEquals(1, activity.minuteView.getLineCount());
        assertEquals(0.9f * 320 / 2.5f, activity.hourView.getTextSize(), 0.01f);
    }

    @Test
    public void batteryLevelTruncatesToWholePercent() {
        sendBattery(1, 3);
        // 1 * 100 / 3 = 33.3 shows as 33%.
        assertEquals("33%", MyActivity.getBatteryLevel(app));
    }
}
