/*
 * Shows a swipeable pager of three TabFragment pages. TabPagerAdapter builds each page by passing
 * a title and a background color resource id in a Bundle, which TabFragment reads in its onCreate.
 * The page change listener only logs the scroll offset.
 */
package ru.elsano.nightclock;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import ru.elsano.night_clock.R;

public class Turorial extends FragmentActivity {

    private ViewPager pager;
    private TabPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragmentpager);

        // The support fragment manager is needed because the adapter extends the support-library
        // FragmentPagerAdapter.
        adapter = new TabPagerAdapter(getSupportFragmentManager());

        // setting adapter to view pager
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Fires repeatedly during a swipe; the offset is in pixels.
                Log.e("NC", String.valueOf(positionOffsetPixels));
            }
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    class TabPagerAdapter extends FragmentPagerAdapter {


        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {

            Bundle bundle = new Bundle();
            String tabTitle = "";
            int color = 0;
            // Positions 0 to 2 match the count of 3 returned by getCount(). Any other position leaves an
            // empty title and color 0.
            switch (i) {
                case 0:
                    tabTitle = "List of Missed Calls";
                    // The value is a color resource id, not a color value, because TabFragment
                    // passes it to setBackgroundResource.
                    color = android.R.color.holo_blue_dark;
                    break;
                case 1:
                    tabTitle = "List of Dialled Calls";
                    color = android.R.color.holo_green_dark;
                    break;
                case 2:
                    tabTitle = "List of Received Calls";
                    color = android.R.color.holo_orange_dark;
                    break;
            }
            bundle.putString("tab", tabTitle);
            bundle.putInt("color", color);

            TabFragment tab = new TabFragment();
            tab.setArguments(bundle);

            return tab;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
