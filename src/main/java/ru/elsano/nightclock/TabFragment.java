package ru.elsano.nightclock;

import android.os.Bundle;
import android.support.v4.a.f;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.elsano.night_clock.R;

public class TabFragment extends f {

    private String title;
    private int tabColor;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.swipetab,null);
        TextView textView = (TextView) rootView.findViewById(R.id.textView);
        textView.setText(title);
        // tabColor is a resource ID, and 0 sets no background resource.
        rootView.setBackgroundResource(tabColor);
        return rootView;
    }

    @Override
    public void f(Bundle savedInstanceState) {
        super.f(savedInstanceState);
        // This reads the same "tab" and "color" keys that Turorial.TabPagerAdapter writes. a()
        // uses these fields, so they must be set before it runs.
        Bundle b = c();
        title = b.getString("tab");
        tabColor = b.getInt("color");
    }
}
