/*
 * Launches the Turorial activity, finds its pager's page fragments by their tags and checks each
 * page's title and background colour. A synthetic leftward drag must log under the tag NC and end
 * on the second of three pages.
 */
package ru.elsano.nightclock;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ru.elsano.night_clock.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TurorialTest {

    /**
     * Looks up the page by the tag built from the pager id and the position. The background colour
     * resource is resolved through the activity's resources to compare it with the ColorDrawable.
     */
    static void assertPage(Turorial activity, int position, String title, int color) {
        TextView page = (TextView) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView().findViewById(R.id.textView);
        assertEquals(title, page.getText().toString());
        assertEquals(activity.getResources().getColor(color), ((ColorDrawable) page.getBackground()).getColor());
    }

    @Test
    public void swipesBetweenThreeColouredPages() {
        Turorial activity = Robolectric.buildActivity(Turorial.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertPage(activity, 0, "List of Missed Calls", android.R.color.holo_blue_dark);

        long time = SystemClock.uptimeMillis();
        // Eleven events 10 ms apart drag from x = 300 to x = 300 - 10 * 25 = 50 at y = 200: down
        // first, up last, moves between them.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, action, 300 - i * 25, 200, 0));
        }
        assertFalse(ShadowLog.getLogsForTag("NC").isEmpty());
        // Jumps without animation to the item the drag made current, so no scroll is still running
        // when the page is checked.
        pager.setCurrentItem(pager.getCurrentItem(), false);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertPage(activity, 1, "List of Dialled Calls", android.R.color.holo_green_dark);
    }
}
