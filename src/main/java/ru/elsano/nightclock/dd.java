/*
 * Runs a full-screen clock as a dream: when dreaming starts, initClock inflates the layout,
 * applies the saved font and colour, fills the hour, minute, battery and AM/PM text, and registers
 * two receivers. A minute-tick broadcast refreshes the ClockTime model and rewrites the texts. A
 * one-second thread drives the blinking separator through a Handler on the main thread. A second
 * thread polls every 100 ms and, while any clock view wraps onto more than one line, broadcasts
 * SCALE so its receiver shrinks the text. onDreamingStopped unregisters both receivers and
 * interrupts both threads.
 */
package ru.elsano.nightclock;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.service.dreams.DreamService;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

import ru.elsano.night_clock.R;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class dd extends DreamService {

    TextView hourView;
    TextView minuteView;
    TextView batteryView;
    TextView meridiemView;
    TextView dotView;
    BroadcastReceiver tickReceiver;
    BroadcastReceiver scaleReceiver;
    /**
     * Created anew in each initClock; its meridiem field is only filled once refresh has run.
     */
    ClockTime timeModel;
    Handler tickHandler;

    // sizes in pixels
    int screenWidth;
    int screenHeight;

    // per-font scaling table in relation to the screen width
    float[] scaleFactors = {1.0f, 1.0f, 1.0f, 0.9f, 0.8f, 0.7f, 0.7f, 0.4f, 0.5f, 1.1f, 1.0f, 0.8f, 0.8f, 1.0f, 1.3f, 0.8f, 1.1f,
            0.9f, 1.0f, 0.8f, 0.6f, 0.9f};

    /**
     * Written only by the tick thread, and its value before each flip is what the handler
     * receives. Because it starts true, the first message, one second in, shows the dot.
     */
    boolean tickVisible = true;
    Thread scaleThread = null;
    Thread tickThread = null;

    public void initClock(){
        // get sizes
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        // get model
        timeModel = new ClockTime(this);

        // apply font
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/"+fontFiles[getFontIndex()]);
        // The layout must be set before any findViewById call, or those calls find no views.
        setContentView(R.layout.nc);
        // The layout also holds a tutorial view and a seek bar that the dream does not use. Both
        // are made INVISIBLE rather than removed, so they still keep their space in the layout.
        View tutorialView = findViewById(R.id.tutorialView);
        tutorialView.setVisibility(View.INVISIBLE);

        // obtain elements
        hourView = (TextView) findViewById(R.id.tv_timeH);
        minuteView = (TextView) findViewById(R.id.tv_timeM);
        dotView = (TextView) findViewById(R.id.tv_timeDot);
        batteryView = (TextView) findViewById(R.id.tv_bat);
        meridiemView = (TextView) findViewById(R.id.tv_mt);
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);

        // hide the seekbar, show the battery level
        seekBar.setVisibility(View.INVISIBLE);
        batteryView.setVisibility(View.VISIBLE);

        // The AM/PM view shows only in 12-hour mode; ClockTime reads the same system setting in
        // its constructor.
        if (!is24HourFormat()){
            meridiemView.setVisibility(View.VISIBLE);
        }
        else
            meridiemView.setVisibility(View.INVISIBLE);

        // tick broadcast
        tickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // ACTION_TIME_TICK arrives at each minute change and reaches only receivers
                // registered in code, which is why registerReceiver is used below.
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_TIME_TICK)){
                    // do time change
                    timeModel.refresh();
                    hourView.setText(timeModel.getHourText());
                    minuteView.setText(timeModel.getMinuteText());
                    batteryView.setText(MyActivity.getBatteryLevel(context));
                    // meridiem is read after refresh, because computeHour is what sets it.
                    meridiemView.setText(timeModel.meridiem);
                }

            }
        };
        // scale broadcast
        scaleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Applies the fixed factor 0.9 rather than the font's table entry. On a
                // 1080-pixel-wide screen the digits become 1080 × 0.9 / 2.5 = 388.8 px.
                if (action.equals("SCALE")){
                    // do scale
                    setTextScale(0.9f );
                }

            }
        };

        // Both registrations pair with the unregister calls in onDreamingStopped, which happen
        // once per dream.
        registerReceiver(tickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        registerReceiver(scaleReceiver, new IntentFilter("SCALE"));

        // update time
        timeModel.refresh();
        hourView.setText(timeModel.getHourText());
        minuteView.setText(timeModel.getMinuteText());
        // apply font to clock
        applyTypeface(typeface);
        applyTextColor();
        // update battery level
        batteryView.setText(MyActivity.getBatteryLevel(this));
        // update meridiem
        meridiemView.setText(timeModel.meridiem);
        // call scale for current font
        setTextScale(scaleFactors[getFontIndex()]);

        // Created on the thread running initClock, so handleMessage runs there and may touch the
        // views, which the background tick thread does not do directly.
        tickHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // true always shows the dot, while false hides it only when the showtick
                // preference is on. With that preference off the dot stays visible and does not
                // blink.
                if ((Boolean)msg.obj){
                    dotView.setVisibility(View.VISIBLE);
                }
                else
                if (isTickShown())
                    dotView.setVisibility(View.INVISIBLE);
            }
        };
        // Alternates the flag every second and sends the value before flipping it, so the handler
        // sees true, false, true …. An interrupt from onDreamingStopped ends the loop.
        tickThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true){
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (tickVisible){
                        Message message = new Message();
                        message.obj = tickVisible;
                        tickHandler.sendMessage(message);
                        tickVisible = false;

                    }
                    else{
                        Message message = new Message();
                        message.obj = tickVisible;
                        tickHandler.sendMessage(message);
                        tickVisible = true;
                    }

                }

            }
        });
        tickThread.start();

        // This background thread does not resize views itself. It sends the SCALE broadcast
        // instead, and that receiver runs on the main thread.
        scaleThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true){
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // A line count of 0 means the view is not laid out yet, so the loop keeps
                    // polling. It stops once all three views fit on one line, or at an interrupt from
                    // onDreamingStopped.
                    if (minuteView.getLineCount()!=0 && hourView.getLineCount()!=0 && dotView.getLineCount()!=0){
                        // If any view still wraps after the 0.9 factor, another SCALE broadcast
                        // follows 100 ms later with the same size.
                        if (minuteView.getLineCount()>1 || hourView.getLineCount()>1 || dotView.getLineCount()>1){
                            sendBroadcast(new Intent("SCALE"));
                        }
                        if (minuteView.getLineCount()==1 && hourView.getLineCount()==1 && dotView.getLineCount()==1)
                            break;

                    }
                }
            }
        });
        scaleThread.start();

    }

    public void setTextScale(float scale){
        // apply scale for clock text
        hourView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * scale /2.5f);
        minuteView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * scale /2.5f);
        dotView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * scale /2.5f);

        // apply additional scaling to other elements
        batteryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40f * scale);
        meridiemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40f * scale);

    }

    public void applyTypeface(Typeface tf){
        hourView.setTypeface(tf);
        minuteView.setTypeface(tf);
        dotView.setTypeface(tf);
        batteryView.setTypeface(tf);
        meridiemView.setTypeface(tf);
    }

    public int getFontIndex(){
        // A missing preference gives 0, the first font and scale factor.
        return this.getSharedPreferences("ru.elsano.nightclock", Context.MODE_PRIVATE).getInt("font", 0);
    }

    public boolean is24HourFormat(){
        return DateFormat.is24HourFormat(this);
    }

    public boolean isTickShown(){
        // Defaults to false, which leaves the dot visible without blinking.
        return this.getSharedPreferences("ru.elsano.nightclock", Context.MODE_PRIVATE).getBoolean("showtick", false);
    }

    public void applyTextColor(){
        // The stored colour value is used directly as the offset of a red entry in the flat
        // colorTable, with green and blue in the next two slots. An offset of 3 reads 23, 185,
        // 255.
        hourView.setTextColor(Color.rgb(colorTable[getColorIndex()], colorTable[getColorIndex()+1], colorTable[getColorIndex()+2]));
        minuteView.setTextColor(Color.rgb(colorTable[getColorIndex()], colorTable[getColorIndex()+1], colorTable[getColorIndex()+2]));
        dotView.setTextColor(Color.rgb(colorTable[getColorIndex()], colorTable[getColorIndex()+1], colorTable[getColorIndex()+2]));
        batteryView.setTextColor(Color.rgb(colorTable[getColorIndex()], colorTable[getColorIndex()+1], colorTable[getColorIndex()+2]));
        meridiemView.setTextColor(Color.rgb(colorTable[getColorIndex()], colorTable[getColorIndex()+1], colorTable[getColorIndex()+2]));
    }

    public int getColorIndex(){
        // A missing preference gives 0, which reads the first triple, 255, 255, 255 (white).
        return this.getSharedPreferences("ru.elsano.nightclock", Context.MODE_PRIVATE).getInt("color", 0);
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        // Full screen and the dimmed screen are set before initClock builds the views.
        setFullscreen(true);
        setScreenBright(false);
        initClock();
    }

    @Override
    public void onDreamingStopped() {
        super.onDreamingStopped();
        // Each onDreamingStarted registers new receivers and starts new threads, so this must run
        // once per start.
        this.unregisterReceiver(tickReceiver);
        this.unregisterReceiver(scaleReceiver);
        // An interrupt makes the sleeping thread's Thread.sleep throw, and each loop then returns.
        // A scale thread that has already finished is unaffected.
        tickThread.interrupt();
        scaleThread.interrupt();
    }

    /**
     * Holds two-digit hour and minute strings for the current moment. refresh must run before the
     * getters or meridiem are read, because all three stay null until then.
     */
    class ClockTime {
        private String hourText;
        private String minuteText;
        private boolean use24Hour = true;
        public String meridiem;

        public ClockTime(Context context){
            use24Hour = DateFormat.is24HourFormat(context);
        }

        private int computeHour(){
            int hour;
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            // meridiem is decided from the 24-hour value before any conversion, so 12:xx is PM and
            // 00:xx is AM.
            if (hour>=12){
                meridiem = "PM";
            }
            else
                meridiem = "AM";
            if (!use24Hour){

                // 12-hour mode maps 0 to 12 and 13–23 to 1–11, while 12 stays 12. For example, 23
                // becomes 11 with PM.
                if (hour==0) hour = 12;
                if (hour>12)
                    hour-=12;
            }
            return hour;
        }

        private int computeMinute(){
            return Calendar.getInstance(TimeZone.getDefault()).get(Calendar.MINUTE);
        }

        public void refresh(){
            int value;
            value = computeHour();
            // Pads single digits, so 7 becomes "07". In 12-hour mode hours 1–9 are padded too, so
            // 1 PM shows "01".
            if (value<10) hourText = "0"+String.valueOf(value);
            else hourText = String.valueOf(value);

            value = computeMinute();
            if (value<10) minuteText = "0"+String.valueOf(value);
            else minuteText = String.valueOf(value);
        }

        public String getHourText(){
            return hourText;
        }

        public String getMinuteText(){
            return minuteText;
        }
    }

    /**
     * Asset names under fonts/, indexed by the font preference; position i matches
     * scaleFactors[i].
     */
    String[] fontFiles = {
            "digital_7.ttf",
            "AppleGaramond.ttf",
            "DIN_Condensed_Bold.ttf",
            "Herculanum.ttf",
            "Arial_Rounded_Bold.ttf",
            "Chalkduster.ttf",
            "LCDPHONE.TTF",
            "triple_dot_digital-7.ttf",
            "Aksent.ttf",
            "ALARUSS_.TTF",
            "Arial_Narrow.ttf",
            "BirchCTT.TTF",
            "Comic_Sans_MS_Bold.ttf",
            "Impact.ttf",
            "jd_lcd_rounded.ttf",
            "KremlinCTT.Ttf",
            "kuritza.TTF",
            "modern_dot_digital_7.ttf",
            "palabi_0.ttf",
            "start.ttf",
            "Taurus_Normal.ttf",
            "Trebuchet_MS.ttf"
    };

    /**
     * Seven RGB triples stored flat, read in groups of three starting at the colour preference
     * value.
     */
    int[] colorTable = {
            255,255,255,
            23,185,255,
            255,0,255,
            255,0,0,
            137,70,255,
            70,255,70,
            255,170,0
    };
}
