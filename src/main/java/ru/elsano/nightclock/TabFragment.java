package ru.elsano.nightclock;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.elsano.night_clock.R;

public class TabFragment extends Fragment {

    private String title;
    private int tabColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.swipetab,null);
        TextView textView = (TextView) rootView.findViewById(R.id.textView);
        textView.setText(title);
        // tabColor is a resource ID, and 0 sets no background resource.
        rootView.setBackgroundResource(tabColor);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This reads the same "tab" and "color" keys that Turorial.TabPagerAdapter writes. onCreateView()
        // uses these fields, so they must be set before it runs.
        Bundle b = getArguments();
        title = b.getString("tab");
        tabColor = b.getInt("color");
    }
}
