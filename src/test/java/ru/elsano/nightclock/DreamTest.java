/*
 * Binds dd with the dream service intent, attaches it through the IDreamService binder and opens
 * the DreamActivity it asks the host to start. The test then checks the screen that results
 * against the saved preferences and a sticky battery broadcast, and checks that a minute tick
 * refreshes the time. Detaching must leave no clock receivers and end two threads. The time,
 * layout and shutdown checks are the static helpers of MyActivityTest.
 */
package ru.elsano.nightclock;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.service.dreams.DreamActivity;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;

import ru.elsano.night_clock.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DreamTest {

    @Test
    public void dreamShowsTheClockUntilStopped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("ru.elsano.nightclock", Context.MODE_PRIVATE).edit()
                .putInt("font", 10).putInt("color", 6).commit();
        // A sticky battery level of 37 out of a scale of 50, which must later show as 37 * 100 /
        // 50 = 74%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50));

        // The host's part: a plain stand-in for the system's "dreams" service, which Robolectric
        // lacks. It keeps the intent that the dream asks it to start its DreamActivity with.
        Intent[] dreamActivity = new Intent[1];
        // Answers every call with null and records only the first argument of startDreamActivity,
        // the intent the dream's window is launched with below.
        IDreamManager dreams = (IDreamManager) Proxy.newProxyInstance(IDreamManager.class.getClassLoader(),
                new Class<?>[]{IDreamManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("startDreamActivity")) {
                        dreamActivity[0] = (Intent) args[0];
                    }
                    return null;
                });
        ShadowServiceManager.addBinderService("dreams", IDreamManager.class, dreams);

        Intent bind = new Intent("android.service.dreams.DreamService");
        dd dream = Robolectric.buildService(dd.class, bind).create().get();
        IDreamService service = IDreamService.Stub.asInterface(dream.onBind(bind));
        // A new Binder as token, both flags false and a callback that ignores its result. The idle
        // that follows runs the work posted to the main looper, so that the startDreamActivity
        // call can fill dreamActivity[0] before it is read.
        service.attach(new Binder(), false, false, new IRemoteCallback.Stub() {
            @Override
            public void sendResult(Bundle data) {
            }
        });
        ShadowLooper.idleMainLooper();
        Robolectric.buildActivity(DreamActivity.class, dreamActivity[0]).setup();

        assertTrue(dream.isFullscreen());
        assertFalse(dream.isScreenBright());
        MyActivityTest.assertShowsNow(dream.hourView.getText() + ":" + dream.minuteView.getText(), false);
        assertEquals(View.VISIBLE, dream.meridiemView.getVisibility());
        assertEquals("74%", dream.batteryView.getText().toString());
        assertEquals(View.VISIBLE, dream.batteryView.getVisibility());
        assertEquals(View.INVISIBLE, dream.findViewById(R.id.seekBar).getVisibility());
        assertEquals(View.INVISIBLE, dream.findViewById(R.id.tutorialView).getVisibility());
        // The typeface is compared by measured width: a copy of the hour paint gets the expected
        // asset font, and both paints must measure the sample string within 0.001 of each other.
        Paint saved = new Paint(dream.hourView.getPaint());
        saved.setTypeface(Typeface.createFromAsset(app.getAssets(), "fonts/Arial_Narrow.ttf"));
        assertEquals(saved.measureText("Night 0123"), dream.hourView.getPaint().measureText("Night 0123"), 0.001f);
        assertEquals(Color.rgb(255, 0, 255), dream.minuteView.getCurrentTextColor());

        MyActivityTest.awaitOneLine(dream.hourView);
        // Checked only once the hour fits on one line; 0.9f * 320 / 2.5f is 115.2.
        assertEquals(0.9f * 320 / 2.5f, dream.hourView.getTextSize(), 0.01f);

        // Blanking the hour first means the check below passes only if the tick broadcast wrote
        // the time again.
        dream.hourView.setText("--");
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        ShadowLooper.idleMainLooper();
        MyActivityTest.assertShowsNow(dream.hourView.getText() + ":" + dream.minuteView.getText(), false);

        // After detach, no receiver for the tick or "SCALE" may remain, and the tick and scale
        // threads must end within a second each.
        service.detach();
        ShadowLooper.idleMainLooper();
        MyActivityTest.assertNoClockReceivers(app);
        MyActivityTest.assertStopped(dream.tickThread, dream.scaleThread);
    }
}
