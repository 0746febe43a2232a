/*
 * Shows a full-screen night clock: hour and minute digits in one of the asset fonts and colors, an
 * optional battery percentage, an AM/PM marker on 12-hour devices and a blinking colon. onCreate
 * builds the views through setupViews, then starts a per-minute time receiver, a one-second blink
 * thread that posts to a main-thread Handler, and a layout watcher that broadcasts "SCALE" until
 * the digits fit on one line. Swipes and taps on the root layout change the font, the color, the
 * battery display or the colon blinking. Each of these settings is stored in shared preferences
 * and read back on every use. onDestroy tears down what onCreate started.
 */
package ru.elsano.nightclock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.TimeZone;

import ru.elsano.night_clock.R;

/**
 * Digital Clock displays hours and minutes in foreground
 */
public class MyActivity extends Activity implements OnTouchListener {
    TextView hourView;
    TextView minuteView;
    TextView dotView;
    TextView batteryView;
    TextView amPmView;
    RelativeLayout rootLayout;
    Handler handler;
    SeekBar brightnessBar;
    /**
     * Filled in setupViews from the default display; screenWidth and screenHeight are copied from
     * it and drive the text sizes and the touch zones.
     */
    ScreenMetrics metrics;
    /**
     * Holds the formatted hour, the minute and the AM/PM text; its update must run before any of
     * those are read.
     */
    ClockTime clock;
    /**
     * Time of the last finger lift; a finger down within 200 ms of it counts as a double tap in
     * onTouch.
     */
    long lastTapTime;
    View tutorialView;
    Typeface typeface;
    /**
     * Time of the last finger down that was not a double tap; a lift less than 200 ms later counts
     * as a tap.
     */
    long pressTime;
    Window window;
    WindowManager.LayoutParams layoutParams;
    private int screenWidth;
    private int screenHeight;
    private int density;
    /**
     * downX and downY come from ACTION_DOWN, and upX and upY from ACTION_UP, in view pixels; only
     * the X difference and upY choose the gesture.
     */
    private float downX, upX, downY, upY;
    /**
     * Broadcast receiver that updates texts each minute
     */
    BroadcastReceiver timeReceiver = null;
    /**
     * Broadcast receiver that trigger scaling
     */
    BroadcastReceiver scaleReceiver = null;
    /**
     * Layout watcher that automatically chosees optimal font scaling
     */
    Thread layoutWatcher = null;
    /**
     * Thread that blinks ":" once a second
     */
    Thread blinkThread = null;
    /**
     * Is ":" blink to render
     */
    boolean tickPhase = true;
    /**
     * Has Font been possley scalled
     */
    boolean scaleDone = false;
    boolean ready = false;

    /**
     * Each font has his own unique scaling factor since they all have different character widths and heights
     */
    float[] fontScales = {1, //digital_7.ttf
            1, //AppleGaramond.ttf
            1, //DIN_Condensed_Bold.ttf
            0.9f, //Herculanum.ttf
            0.8f, //Arial_Rounded_Bold.ttf
            0.7f, //Chalkduster.ttf
            0.7f, //LCDPHONE.TTF
            0.4f, //triple_dot_digital-7.ttf
            0.5f, //Aksent.ttf
            1.1f, //ALARUSS_.TTF
            1.0f, //Arial_Narrow.ttf
            0.8f, //BirchCTT.TTF
            0.8f, //Comic_Sans_MS_Bold.ttf
            1.0f, //Impact.ttf
            1.3f, //jd_lcd_rounded.ttf
            0.8f, //KremlinCTT.Ttf
            1.1f, //kuritza.TTF
            0.9f, //modern_dot_digital_7.ttf
            1.0f, //palabi_0.ttf
            0.8f, //start.ttf
            0.6f, //Taurus_Normal.ttf
            0.9f}; //Trebuchet_MS.ttf

    /**
     * Files with fonts for using in the app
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
            "Trebuchet_MS.ttf",
    };

    /**
     * Each color triple is RGB colors that in each character triple
     */
    int[] colorValues = {
            //R    G    B
            255, 255, 255,
            23, 185, 255,
            255, 0, 255,
            255, 0, 0,
            137, 70, 255,
            70, 255, 70,
            255, 170, 0
    };


    public static String getBatteryLevel(Context context) {
        // Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
        // broadcast without subscribing, so this is a one-shot read.
        Intent batteryIntent = context
                .registerReceiver(null, new IntentFilter(
                        Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer percentage of level over scale, e.g. level 57 of scale 100 gives "57%" and level
        // 3 of scale 4 gives "75%"; a missing scale extra falls back to 100.
        return String.valueOf(level*100/scale) + "%";
    }

    /**
     * Apply color to clock text
     */
    public void applyColors() {

        // The stored color index is the offset of the red entry of a triple in colorValues (0, 3,
        // ... 18), so index, index+1 and index+2 are red, green and blue; e.g. index 3 gives
        // rgb(23, 185, 255). The preference is reread on each call, and all five views get the
        // same color.
        hourView.setTextColor(Color.rgb(colorValues[getColorIndex()], colorValues[getColorIndex() + 1], colorValues[getColorIndex() + 2]));
        minuteView.setTextColor(Color.rgb(colorValues[getColorIndex()], colorValues[getColorIndex() + 1], colorValues[getColorIndex() + 2]));
        dotView.setTextColor(Color.rgb(colorValues[getColorIndex()], colorValues[getColorIndex() + 1], colorValues[getColorIndex() + 2]));
        batteryView.setTextColor(Color.rgb(colorValues[getColorIndex()], colorValues[getColorIndex() + 1], colorValues[getColorIndex() + 2]));
        amPmView.setTextColor(Color.rgb(colorValues[getColorIndex()], colorValues[getColorIndex() + 1], colorValues[getColorIndex() + 2]));
    }

    /**
     * Apply text sizes scaled by the given factor
     */
    public void applyScale(float scale) {
        // The three digit views are sized in pixels from the screen width, e.g. width 1080 and
        // factor 0.8 give 1080 * 0.8 / 2.5 = 345.6 px; the layout watcher replaces the factor if a
        // view wraps.
        hourView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * screenWidth / 2.5f);
        minuteView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * screenWidth / 2.5f);
        dotView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * screenWidth / 2.5f);
        // Battery and AM/PM are sized in scaled pixels, 40 sp times the same factor, so their size
        // does not depend on screen width.
        batteryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scale * 40);
        amPmView.setTextSize(TypedValue.COMPLEX_UNIT_SP, scale * 40);
    }

    /**
     * Set Brightness for this Activity
     */
    public void setBrightness(int brightness) {
        // Set Brightness
        window = getWindow();
        // Brightness is set through this window's screenBrightness attribute, which ranges from 0
        // to 1 and affects only this window.
        layoutParams = window.getAttributes();
        // Progress 0 is raised to 1, so the darkest value written is 0.01 rather than 0.
        if (brightness == 0) {
            brightness = 1;
        }
        // Dividing by 100 maps progress to a fraction, e.g. the default 10 gives 0.1.
        layoutParams.screenBrightness = (float) brightness / 100;
        window.setAttributes(layoutParams);
    }

    /**
     * Set font for text typeface
     */
    public void applyTypeface(Typeface typeface) {
        hourView.setTypeface(typeface);
        minuteView.setTypeface(typeface);
        dotView.setTypeface(typeface);
        batteryView.setTypeface(typeface);
        amPmView.setTypeface(typeface);
    }

    /**
     * Initialize metrics and main fields
     */
    public void setupViews(boolean hintPassed) {

        // onCreate always passes false, so the hint toast, the root touch listener and the
        // tutorial dismiss listener are all set up on each creation.
        if (!hintPassed) {
            //Show toast for the first time
            Toast.makeText(this, R.string.hint, Toast.LENGTH_SHORT).show();
        }


        // Built here, inside the activity, because ScreenMetrics asks the activity's window
        // manager for the default display.
        metrics = new ScreenMetrics();
        screenWidth = metrics.getWidth();
        screenHeight = metrics.getHeight();
        density = metrics.getDensity();

        // Does the device support 24-hours ?
        clock = new ClockTime(this);

        // Apply Font option
        typeface = Typeface.createFromAsset(getAssets(), "fonts/" + fontFiles[getFontIndex()]);

        // The content view is set here, so every findViewById in onCreate must come after
        // setupViews.
        setContentView(R.layout.nc);
        rootLayout = (RelativeLayout) findViewById(R.id.rel);
        if (!hintPassed) {
            // The activity is the touch listener for the whole clock layout, so all gestures
            // arrive in onTouch.
            rootLayout.setOnTouchListener(this);
        }
        tutorialView = findViewById(R.id.tutorialView);
        // The tutorial starts hidden and is shown by a double tap in onTouch.
        tutorialView.setVisibility(View.INVISIBLE);
        if (!hintPassed) {
            tutorialView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch on the shown tutorial removes it from the layout; returning false
                    // leaves the event unconsumed.
                    tutorialView.setVisibility(View.GONE);
                    return false;
                }
            });
        }

    }

    public void saveFontIndex(int fontIndex) {
        // All settings live in the private preferences file "ru.elsano.nightclock" under the keys
        // "font", "color", "bri", "showbat" and "showtick". commit writes synchronously before
        // returning.
        final SharedPreferences sp = getSharedPreferences("ru.elsano.nightclock", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt("font", fontIndex);
        spe.commit();
    }

    public void saveShowBattery(boolean isShowBattery) {
        final SharedPreferences sp = getSharedPreferences("ru.elsano.nightclock", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("showbat", isShowBattery);
        spe.commit();
    }

    /**
     * Reads the same system setting that ClockTime reads; onCreate uses it to decide whether the
     * AM/PM view is shown.
     */
    public boolean is24HourFormat() {
        return android.text.format.DateFormat.is24HourFormat(this);
    }

    public int getFontIndex() {
        final SharedPreferences sp = getSharedPreferences("ru.elsano.nightclock", Context.MODE_PRIVATE);
        // Default 0 selects the first entry of fontFiles.
        return sp.getInt("font", 0);
    }

    public void saveBrightness(int i) {
        final SharedPreferences sp = getSharedPreferences("ru.elsano.nightclock", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt("bri", i);
        spe.commit();
    }

    public void saveShowTick(boolean isShowTick) {
        final SharedPreferences sp = getSharedPreferences("ru.elsano.nightclock", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("showtick", isShowTick);
        spe.commit();
    }

    public void saveColorIndex(int colorIndex) {
        final SharedPreferences sp = getSharedPreferences("ru.elsano.nightclock", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt("color", colorIndex);
        spe.commit();
    }

    public boolean isShowBattery() {
        final SharedPreferences sp = getSharedPreferences("ru.elsano.nightclock", Context.MODE_PRIVATE);
        // Default false, so the battery view starts hidden until a tap enables it.
        return sp.getBoolean("showbat", false);
    }

    public boolean isShowTick() {
        final SharedPreferences sp = getSharedPreferences("ru.elsano.nightclock", Context.MODE_PRIVATE);
        // Default false: the colon stays visible and does not blink until a tap enables blinking.
        return sp.getBoolean("showtick", false);
    }

    public int getBrightness() {
        final SharedPreferences sp = getSharedPreferences("ru.elsano.nightclock", Context.MODE_PRIVATE);
        // Default 10, which becomes a window brightness of 0.1 in setBrightness.
        return sp.getInt("bri", 10);
    }

    /**
     * Increments without checking the upper bound; onTouch handles the wrap from the last font to
     * 0 itself before calling this.
     */
    public void nextFont() {
        int i = getFontIndex();
        final SharedPreferences sp = getSharedPreferences("ru.elsano.nightclock", Context.MODE_PRIVATE);
        sp.edit().putInt("font", i + 1).commit();
    }

    /**
     * Decrements without checking the lower bound; onTouch handles the wrap from 0 to the last
     * font.
     */
    public void previousFont() {
        int i = getFontIndex();
        final SharedPreferences sp = getSharedPreferences("ru.elsano.nightclock", Context.MODE_PRIVATE);
        sp.edit().putInt("font", i - 1).commit();
    }

    /**
     * Flips the stored flag; the blink Handler rereads it on each hide phase, so the change shows
     * within about a second.
     */
    public void toggleTick() {
        if (isShowTick()) {
            saveShowTick(false);
        } else {
            saveShowTick(true);
        }
    }

    /**
     * Steps by 3 because color indices address RGB triples; onTouch handles the wrap below 0.
     */
    public void previousColor() {
        int i = getColorIndex();
        final SharedPreferences sp = getSharedPreferences("ru.elsano.nightclock", Context.MODE_PRIVATE);
        sp.edit().putInt("color", i - 3).commit();
    }

    /**
     * Steps by 3 to the next triple; onTouch wraps from 18 back to 0 itself.
     */
    public void nextColor() {
        int i = getColorIndex();
        final SharedPreferences sp = getSharedPreferences("ru.elsano.nightclock", Context.MODE_PRIVATE);
        sp.edit().putInt("color", i + 3).commit();
    }

    /**
     * Default 0 selects the first triple, white.
     */
    public int getColorIndex() {
        final SharedPreferences sp = getSharedPreferences("ru.elsano.nightclock", Context.MODE_PRIVATE);
        return sp.getInt("color", 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setupViews sets the content view and the metrics, so the view lookups below depend on it
        // running first.
        setupViews(false);

        //Get view instances
        hourView = (TextView) findViewById(R.id.tv_timeH);
        minuteView = (TextView) findViewById(R.id.tv_timeM);
        dotView = (TextView) findViewById(R.id.tv_timeDot);
        batteryView = (TextView) findViewById(R.id.tv_bat);
        amPmView = (TextView) findViewById(R.id.tv_mt);
        brightnessBar = (SeekBar) findViewById(R.id.seekBar);

        // Restores the saved bar position; the saved brightness itself is applied at the end of
        // onCreate.
        brightnessBar.setProgress(getBrightness());

        // Hide the Brightness Bar and Highlight
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            AlphaAnimation alpha = new AlphaAnimation(0.0F, 0.0F);
            alpha.setDuration(0L);
            alpha.setFillAfter(true);
            brightnessBar.startAnimation(alpha);
        } else {
            brightnessBar.setAlpha(0);
        }

        // Create Listener for Brightness Bar
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Brightness changes live while dragging; it is saved only when the drag ends.
                setBrightness(progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                //Reveal it on SeekBar try
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    AlphaAnimation alpha = new AlphaAnimation(1.0F, 1.0F);
                    alpha.setDuration(0L);
                    alpha.setFillAfter(true);
                    seekBar.startAnimation(alpha);
                } else {
                    seekBar.setAlpha(1);
                }
            }

            public void onStopTrackingTouch(SeekBar seekBar) {

                // Saves the final position once, on release.
                saveBrightness(seekBar.getProgress());

                //Hide Again
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    AlphaAnimation alpha = new AlphaAnimation(0.0F, 0.0F);
                    alpha.setDuration(0L);
                    alpha.setFillAfter(true);
                    seekBar.startAnimation(alpha);
                } else {
                    seekBar.setAlpha(0);
                }

            }
        });

        // INVISIBLE rather than GONE keeps the battery view's layout space while it is hidden.
        if (isShowBattery()) {
            batteryView.setVisibility(View.VISIBLE);
        } else {
            batteryView.setVisibility(View.INVISIBLE);
        }

        if (!is24HourFormat()) {
            //Show AM/PM marker on 12h clock
            amPmView.setVisibility(View.VISIBLE);
        } else {
            amPmView.setVisibility(View.INVISIBLE);
        }


        // ACTION_TIME_TICK arrives once per minute and can only be received by a receiver
        // registered in code, hence registerReceiver below. Each tick refreshes the digits, the
        // battery level and the AM/PM text.
        timeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
                    clock.update();

                    hourView.setText(clock.getHourText());
                    minuteView.setText(clock.getMinuteText());
                    batteryView.setText(getBatteryLevel(context));
                    amPmView.setText(clock.amPm);
                }


            }
        };
        // Each "SCALE" broadcast from the layout watcher sets the size factor to 0.9, replacing
        // the current font's factor rather than multiplying it, so repeated broadcasts give the
        // same size.
        scaleReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("SCALE")) {
                    applyScale(0.9f);
                }


            }
        };

        // Both registrations are undone in onDestroy.
        registerReceiver(timeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        registerReceiver(scaleReceiver, new IntentFilter("SCALE"));


        // Created on the main thread, so handleMessage runs there and may touch dotView; the blink
        // thread only sends messages.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // msg.obj carries the Boolean phase. True always shows the colon; false hides it
                // only when blinking is enabled, so with blinking off the colon stays visible.
                if ((Boolean) msg.obj) {
                    dotView.setVisibility(View.VISIBLE);

                } else {
                    if (isShowTick()) {
                        dotView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        };

        // Alternates the phase each second: one message shows the colon and the next may hide it,
        // giving one second on and one second off.
        blinkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // The interrupt from onDestroy ends the loop here, during the sleep.
                        return;
                    }
                    if (tickPhase) {
                        Message msg = new Message();
                        msg.obj = tickPhase;
                        handler.sendMessage(msg);
                        tickPhase = false;
                    } else {
                        //Secondeperiode
                        Message msg = new Message();
                        msg.obj = tickPhase;
                        handler.sendMessage(msg);
                        tickPhase = true;
                    }

                }

            }
        });
        blinkThread.start();

        // Polls every 100 ms because line counts stay 0 until layout has run. Once all three digit
        // views report counts, it broadcasts "SCALE" while any of them wraps and stops when all
        // fit on one line. The broadcast lets the receiver resize the views on the main thread.
        layoutWatcher = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // A zero line count means the view is not laid out yet, so both checks wait
                    // for the next poll.
                    if (minuteView.getLineCount() != 0 && hourView.getLineCount() != 0 && dotView.getLineCount() != 0) {
                        if (minuteView.getLineCount() > 1 || hourView.getLineCount() > 1 || dotView.getLineCount() > 1) {
                            //Text does not fit on one line, trigger scaling down
                            sendBroadcast(new Intent("SCALE"));
                        }
                        if (minuteView.getLineCount() == 1 && hourView.getLineCount() == 1 && dotView.getLineCount() == 1) {
                            // Ends the thread for good; later font changes do not restart it.
                            break;
                        }
                    }
                }
            }
        });
        layoutWatcher.start();


        // The initial texts are set here because the first ACTION_TIME_TICK may be up to a minute
        // away.
        clock.update();
        hourView.setText(clock.getHourText());
        minuteView.setText(clock.getMinuteText());

        applyTypeface(typeface);
        setBrightness(getBrightness());
        applyColors();
        batteryView.setText(getBatteryLevel(this));
        amPmView.setText(clock.amPm);
        // Uses the font-specific size factor, e.g. index 7 uses 0.4.
        applyScale(fontScales[getFontIndex()]);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers and both threads were started in onCreate and are stopped here, so none
        // outlives the activity.
        unregisterReceiver(timeReceiver);
        unregisterReceiver(scaleReceiver);
        blinkThread.interrupt();
        layoutWatcher.interrupt();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_UP: {

                // Stamped for ACTION_DOWN to spot a double tap.
                lastTapTime = System.currentTimeMillis();
                upX = event.getX();
                upY = event.getY();


                float deltaX = upX - downX;

                // A horizontal move of over 150 px that ends in the middle third of the screen
                // changes the font; e.g. with screenHeight 1200 the lift must land between y 400
                // and 800 (integer thirds). A move to the right goes to the next font and a move
                // to the left to the previous one.
                if (Math.abs(upX - downX) > 150 && upY > screenHeight / 3 && upY < 2 * screenHeight / 3) {
                    if (deltaX > 0) {
                        // Wraps: right from the last index (21) goes to 0, and left from 0 goes to
                        // 21.
                        if (getFontIndex() == fontFiles.length - 1) {
                            saveFontIndex(0);
                        } else {
                            nextFont();
                        }
                    }
                    if (deltaX < 0) {
                        if (getFontIndex() == 0) {
                            saveFontIndex(fontFiles.length - 1);
                        } else {
                            previousFont();

                        }
                    }
                    // Reloads the typeface from assets and reapplies the new font's own factor,
                    // which replaces any 0.9 set through the layout watcher.
                    applyTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + fontFiles[getFontIndex()]));
                    applyScale(fontScales[getFontIndex()]);
                    Log.e("FONT", String.valueOf(getFontIndex()));
                    batteryView.setText(getBatteryLevel(this));
                } else {

                    // The same 150 px move ending in the top third changes the color instead.
                    if (Math.abs(upX - downX) > 150 && upY < screenHeight / 3) {
                        if (deltaX > 0) {
                            // Offsets wrap at 18, the last triple (length 21 minus 3), and at 0.
                            if (getColorIndex() == colorValues.length - 3) {
                                saveColorIndex(0);
                            } else {
                                nextColor();
                            }
                        }
                        if (deltaX < 0) {
                            if (getColorIndex() == 0) {
                                saveColorIndex(colorValues.length - 3);
                            } else {
                                previousColor();

                            }
                        }
                        applyColors();

                    } else {

                        // Anything else counts as a tap if the finger was down under 200 ms; only
                        // the elapsed time is checked here, not the movement.
                        long t = Calendar.getInstance().getTimeInMillis() - pressTime;
                        if (t < 200) {
                            // A tap in the top third toggles the battery view and its saved flag;
                            // anywhere else it toggles colon blinking.
                            if (event.getY() < screenHeight / 3) {
                                if (isShowBattery()) {
                                    saveShowBattery(false);
                                    batteryView.setVisibility(View.INVISIBLE);
                                } else {
                                    saveShowBattery(true);
                                    batteryView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                toggleTick();
                            }


                            batteryView.setText(getBatteryLevel(this));
                        }
                    }

                }

            }
            break;
            case MotionEvent.ACTION_DOWN: {
                // A finger down within 200 ms of the previous lift is a double tap. It shows the
                // tutorial and leaves downX and pressTime from the earlier press unchanged.
                if ((System.currentTimeMillis() - lastTapTime) <= 200) {
                    // Double tap shows the tutorial
                    Toast.makeText(this, R.string.hint2, Toast.LENGTH_SHORT).show();
                    tutorialView.setVisibility(View.VISIBLE);
                } else {
                    downX = event.getX();
                    downY = event.getY();
                    pressTime = Calendar.getInstance().getTimeInMillis();
                }
            }
            break;

        }
        return false;
    }

    /**
     * Snapshot of the default display's metrics, taken once in the constructor; the getters return
     * pixel sizes and dpi from that snapshot.
     */
    class ScreenMetrics {
        /**
         * Class that handles every screen metric
         */
        private DisplayMetrics metrics;

        ScreenMetrics() {

            metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

        }

        public int getWidth() {
            return metrics.widthPixels;
        }

        public int getHeight() {
            return metrics.heightPixels;
        }

        public int getDensity() {
            return metrics.densityDpi;
        }

    }

    /**
     * Formats the current local time into two-digit hour and minute strings; use24h is fixed at
     * construction from the system setting, and update sets hourText, minuteText and amPm
     * together.
     */
    class ClockTime {
        /**
         * Class that handles the current time texts
         */
        private String hourText;
        private String minuteText;
        private boolean use24h = true;
        public String amPm;

        public ClockTime(Context context) {

            use24h = android.text.format.DateFormat.is24HourFormat(context);

        }

        /**
         * Sets amPm as a side effect, from the 24-hour value before conversion. In 12-hour mode 0
         * becomes 12 and 13 to 23 become 1 to 11, e.g. 15 gives 3 PM, 0 gives 12 AM and 12 stays
         * 12 PM.
         */
        private int computeHour() {
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            if (hour >= 12) {
                amPm = "PM";
            } else {
                amPm = "AM";
            }
            if (!use24h) {
                if (hour == 0) {
                    hour = 12;
                }
                if (hour > 12) {
                    hour -= 12;
                }
            }
            return hour;
        }

        private int computeMinute() {
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            return calendar.get(Calendar.MINUTE);
        }

        public void update() {
            int hour = computeHour();
            // Pads to two digits, e.g. hour 3 and minute 7 give "03" and "07".
            if (hour < 10) {
                hourText = "0" + String.valueOf(hour);
            } else {
                hourText = String.valueOf(hour);
            }

            int minute = computeMinute();
            if (minute < 10) {
                minuteText = "0" + String.valueOf(minute);
            } else {
                minuteText = String.valueOf(minute);
            }
        }

        public String getHourText() {
            return hourText;
        }

        public String getMinuteText() {
            return minuteText;
        }

    }
}
