/*
 * Runs a guided breathing session on a wearable. An optional stress rating comes first; a tap then
 * starts timed inhale, optional hold, exhale and optional hold phases for a set number of cycles,
 * and the session is saved as a BreatheSession. Timing comes from a Runnable posted on the circle
 * view every 20 ms, which redraws progress and calls heartBeat to compare the time since startTime
 * with the current phase length; the start methods switch the phase flags, reset startTime and
 * give vibration and voice cues. Those flags, startTime, currentcycle and beating are shared by
 * the tick, the gesture handlers and the lifecycle callbacks. Sound either plays locally through
 * MediaPlayer or goes out as Courier messages, depending on the "sound" preference.
 */
package org.solredor.breathewell.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.wearable.activity.WearableActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.brasanor.courier.Courier;

import org.solredor.breathewell.R;
import org.solredor.breathewell.SessionService;
import org.solredor.breathewell.Utils;
import org.solredor.breathewell.lib.database.SessionDatabaseHelper;
import org.solredor.breathewell.lib.model.BreatheSession;
import org.solredor.breathewell.views.CircleTimerView;

public class BreatheActivity extends WearableActivity implements SensorEventListener {

    /**
     * Request codes for startActivityForResult, told apart in onActivityResult;
     * REQUEST_SENSOR_CODE (1) is used for the permission request, so all four codes stay distinct.
     */
    private static final int REQUEST_STRESS_RATING_BEFORE = 2;
    private static final int REQUEST_STRESS_RATING_AFTER = 3;
    private static final int QUIT_BREATHING_REQUEST = 4;

    private static final String LOG_TAG = BreatheActivity.class.getName();

    private static final SimpleDateFormat AMBIENT_DATE_FORMAT =
            new SimpleDateFormat("HH:mm", Locale.US);
    Sensor mHeartRateSensor;
    FrameLayout layout;
    RelativeLayout layoutHeartRate;
    SensorManager mSensorManager;
    private GestureDetector mGestureDetector;
    private CircleTimerView mCircleView;
    private FrameLayout mContainerView;

    /**
     * Phase lengths in seconds. getOptions replaces them from preferences, and horizontal swipes
     * move them in 0.5 second steps.
     */
    float inhale = 5f;
    float exhale = 6f;
    /**
     * Hold lengths in whole seconds, where 0 skips the hold; pauseTime is the length of whichever
     * hold is running, read by refreshView for its countdown.
     */
    int pauseInhale = 0;
    int pauseExhale = 0;
    int pauseTime = 0;
    /**
     * Last hold second drawn, so the number animation starts once per second and not on every 20
     * ms tick; it is reset to 0 at the start of each inhale and exhale.
     */
    int lastPauseDisplay = 0;
    /**
     * Only positive sensor readings are stored here, so a zero reading leaves the previous value
     * in place.
     */
    int lastHeartRate = 0;
    /**
     * Time the current phase began, from Utils.getTimeNow; the tick, heartBeat and the hold
     * countdown all measure elapsed time against it.
     */
    long startTime;
    /**
     * True from the first tap until the session ends or is quit; heartBeat, the fling handler and
     * onResume act only while it is set.
     */
    boolean beating = false;
    /**
     * Each start method sets one of these four flags and clears the other three; heartBeat checks
     * them in order and falls through to the after-exhale hold when the first three are false.
     */
    boolean isInhale = true;
    boolean isExhale = false;
    boolean isPauseAfterInhale = false;
    boolean isPauseAfterExhale = false;
    int counter = 0;
    /**
     * currentcycle is the 1-based number of the cycle in progress. breathecycles is the target,
     * replaced in getOptions, where the default is "6".
     */
    int currentcycle = 0;
    int breathecycles = 16;
    boolean useMusic = true;
    boolean useVoice = true;
    boolean isFemale = true;
    boolean hasSensorPermission = false;
    boolean hasHeartSensor = false;
    Date sessionStart;
    Date sessionEnd;

    private boolean fromReminder = false;
    private boolean rateStress;

    Vibrator vibrator;



    private BreatheSession session;

    TextView tvTapToStart = null;
    TextView tvBreatheLabel = null;
    TextView tvCycleLabel = null;
    TextView tvHeartRate = null;
    TextView tvInstructions = null;
    ImageView lockImageView=null;
    boolean bSaidRelax = false;

    private MediaPlayer mediaPlayer;
    private MediaPlayer voicePlayer;



    /**
     * "wear" plays sound on this device, "none" turns music and voice off in getOptions, and any
     * other value sends sound requests as Courier messages.
     */
    String soundDestination = "phone";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Every phase change vibrates through this, so it is fetched before any session can start.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        if(getIntent() != null) {
            // Copied into the saved session by logResults.
            fromReminder = getIntent().getBooleanExtra("reminder", false);
        }

        // Created before the rating screen opens, so stressBefore can be stored when that screen
        // returns.
        session = new BreatheSession();

        rateStress = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("rate_stress", true);

        // With rating enabled, the layout is built only in onActivityResult, and only when the
        // rating screen returns RESULT_OK; otherwise the activity finishes.
        if(rateStress) {
            startActivityForResult(new Intent(this, RateStressActivity.class), REQUEST_STRESS_RATING_BEFORE);
        } else {
            setupLayout();
        }
    }

    /**
     * Decides whether heart rate can be shown. Without the heart-rate feature both flags are
     * false; with it, a granted permission sets hasSensorPermission, a rationale case leaves it
     * false, and otherwise the system dialog opens and onRequestPermissionsResult records the
     * answer. The sensor itself is registered later, by handleTap.
     */
    private void requestPermissions() {

        PackageManager packageManager = this.getPackageManager();
        boolean hasSystemFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE);
        if(hasSystemFeature) {

            hasHeartSensor = true;

            if (ContextCompat.checkSelfPermission(BreatheActivity.this,
                    Manifest.permission.BODY_SENSORS)
                    != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(BreatheActivity.this,
                        Manifest.permission.BODY_SENSORS)) {

                    // The lock icon shown by setupSensorLock on the first tap lets the user
                    // request the permission later.
                    hasSensorPermission = false;
                    refreshView();

                } else {

                    // No explanation needed, we can request the permission.

                    ActivityCompat.requestPermissions(BreatheActivity.this,
                            new String[]{Manifest.permission.BODY_SENSORS},
                            REQUEST_SENSOR_CODE);


                    // REQUEST_SENSOR_CODE is an
                    // app-defined int constant. The callback method gets the
                    // result of the request.
                }

            } else {
                // Permission has already been granted
                hasSensorPermission = true;
                refreshView();

            }



        } else {
            hasHeartSensor = false;
            hasSensorPermission = false;
            refreshView();
        }
    }


    /**
     * Shared by the first request and by the lock icon's click handler, so one result branch
     * handles both.
     */
    private static final int REQUEST_SENSOR_CODE = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SENSOR_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    hasSensorPermission = true;

                    // If the session started while the lock icon was shown, the sensor is
                    // registered now and setupSensor hides the lock.
                    if(beating) {
                        //If the user is currently beating, set up the sensor now.
                        setupSensor();
                    }

                } else {

                    hasSensorPermission = false;

                }
                refreshView();
                return;
            }



        }
    }

    /**
     * Runs either straight from onCreate or after the rating screen returns RESULT_OK. The views
     * must be found by onLayoutSetup before createGestureDetector and getOptions, because those
     * paths touch the views and the music player.
     */
    private void setupLayout() {

        setContentView(R.layout.activity_breathe);

        onLayoutSetup();

        mGestureDetector = createGestureDetector(this);

        Window w = getWindow();
        // Wakes the screen when this activity opens, for example from a reminder, and keeps it on
        // for the whole session.
        w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // get settings
        getOptions();
    }

    /**
     * Registers this activity for heart-rate events. When no default heart-rate sensor exists,
     * mHeartRateSensor stays null, and onResume and onPause then skip registering and
     * unregistering.
     */
    private void setupSensor() {

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Hidden before the lookup so the lock icon goes away even if no sensor is found.
        lockImageView.setVisibility(View.GONE);


        if (mSensorManager != null) {
            mHeartRateSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);

            if (mHeartRateSensor == null) {
                Log.i(LOG_TAG, "Heart rate sensor NOT found");
            } else {

                Log.i(LOG_TAG, "Heart rate sensor found");
                mSensorManager.registerListener(this, mHeartRateSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }

    }

    /**
     * Shows the heart-rate area with only the lock icon. A tap on the icon asks for BODY_SENSORS
     * again, and the answer arrives in onRequestPermissionsResult.
     */
    private void setupSensorLock() {

        layoutHeartRate.setVisibility(View.VISIBLE);
        lockImageView.setVisibility(View.VISIBLE);
        tvHeartRate.setVisibility(View.GONE);

        lockImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCompat.requestPermissions(BreatheActivity.this, new String[]{Manifest.permission.BODY_SENSORS}, REQUEST_SENSOR_CODE);
            }
        });
    }

    /**
     * Loads sound, voice, cycle and timing settings, then starts music. Stored values are strings,
     * so a non-numeric value makes parseFloat or parseInt throw NumberFormatException.
     */
    private void getOptions() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String showmusic = prefs.getString("background_music", "None");
        // The stored value "None" matches case-insensitively, and with the default "None" music
        // stays off.
        if (showmusic.equalsIgnoreCase("none")) {
            useMusic = false;
        }

        String voiceprefs = prefs.getString("voiceoption", "f");
        // "f" picks the female voice and "m" the male voice; any other value turns voice off. The
        // choice sets the first letter of the clip names built in sayInhale and sayExhale.
        if (voiceprefs.equals("f")) {
            useVoice = true;
            isFemale = true;
        } else if (voiceprefs.equals("m")) {
            useVoice = true;
            isFemale = false;
        } else
            useVoice = false;

        soundDestination = prefs.getString("sound", "phone");
        // "none" overrides the music and voice settings read above.
        if(soundDestination.equalsIgnoreCase("none")) {
            useVoice = false;
            useMusic = false;
        }

        // Runs before the inhale and exhale strings are read below.
        Utils.importCycleSettings(this);

        // These keys are the ones cycleChanged writes, so swipe changes carry over to the next
        // session.
        String ic = prefs.getString("inhale_cycle_s", "5.0");
        String ec = prefs.getString("exhale_cycle_s", "6.0");
        inhale = Float.parseFloat(ic);
        exhale = Float.parseFloat(ec);


        pauseInhale = Integer.parseInt(prefs.getString("pauseincycle", "0"));
        pauseExhale = Integer.parseInt(prefs.getString("pauseoutcycle", "0"));

        breathecycles = Integer.parseInt(prefs.getString("cycles", "6"));
        startMusic();

    }

    /**
     * Voice clips are not played here: a voice player is created and stopped, and sayResource
     * later resets it and loads each clip into it.
     */
    private void startMusic() {

        if (useMusic) {
            playMusic();
        }

        if (useVoice) {
            voicePlayer = MediaPlayer.create(BreatheActivity.this, R.raw.f1a);
            voicePlayer.setLooping(false);
            voicePlayer.stop();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gestures get the first chance at every touch; the default handler runs only when the
        // detector does not consume the event.
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }


    /**
     * Finds the views, hides the timer circle and heart-rate area until a session starts, makes
     * the "tap to start" text blink, and then checks the heart-rate permission, which calls
     * refreshView and so needs these views already found.
     */
    private void onLayoutSetup() {
        mContainerView = (FrameLayout) findViewById(R.id.layout);

        mCircleView = (CircleTimerView) findViewById(R.id.timer_time);

        mCircleView.setTimerMode(true);

        mCircleView.setVisibility(View.GONE);

        // Prevent screen dimming and screen off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        layoutHeartRate = (RelativeLayout) findViewById(R.id.layoutHeartRate);
        tvBreatheLabel = (TextView) findViewById(R.id.breatheLabel);
        tvCycleLabel = (TextView) findViewById(R.id.cycleLabel);
        tvHeartRate = (TextView) findViewById(R.id.tvHeartRate);
        tvTapToStart = (TextView) findViewById(R.id.tvTapToStart);

        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        // Fades from 0 to 1 over 500 ms, then reverses, so one full blink takes about one second.
        anim.setDuration(500); //You can manage the blinking time with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        tvTapToStart.startAnimation(anim);

        layout = (FrameLayout) findViewById(R.id.layout);
        lockImageView = (ImageView) findViewById(R.id.lockImageView);
        lockImageView.setVisibility(View.GONE);


        tvInstructions = (TextView) findViewById(R.id.tvInstructions);

        layoutHeartRate.setVisibility(View.GONE);


        requestPermissions();

    }


    private void setupAnimationTimers() {

    }


    /**
     * True only for "wear". Every other sound value makes playMusic and sayResource send Courier
     * messages instead.
     */
    private boolean isLocalPlay() {
        return (soundDestination.equalsIgnoreCase("wear"));
    }


    private boolean isRemotePlay() {
        return (soundDestination.equalsIgnoreCase("phone"));
    }


    /**
     * Any heart-rate event makes the heart-rate area visible and hides the lock icon.
     */
    @Override
    public void onSensorChanged(final SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_HEART_RATE) {

            Log.i(LOG_TAG, "Heart rate: " + event.values[0]);
            layoutHeartRate.setVisibility(View.VISIBLE);
            lockImageView.setVisibility(View.GONE);

            // The reading is truncated to an int, so 72.8 shows as "72bpm"; a value below 1 shows
            // " - " and leaves lastHeartRate unchanged.
            if ((int)event.values[0] > 0) {
                lastHeartRate = (int)event.values[0];
                tvHeartRate.setText((int)event.values[0] + "bpm");
            } else {
                tvHeartRate.setText(" - ");
            }


        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.i(LOG_TAG, "onAccuracyChanged: " + accuracy);
    }

    /**
     * Sends the start message on every resume. While a session is running, startBeat restarts the
     * tick and resets startTime, so the current phase starts its timing again from zero.
     */
    @Override
    protected void onResume() {
        Log.i(LOG_TAG, "onResume");

        //remote action start event
        Courier.deliverMessage(this, "/action/start", "");

        // Re-registers the listener that onPause removed, but only when setupSensor has already
        // found a sensor.
        if (mSensorManager != null && mHeartRateSensor != null) {
            mSensorManager.registerListener(this, mHeartRateSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        if (beating) {
            startBeat();
            if (useMusic) {
                playMusic();
            }

            refreshView();
        }

        super.onResume();

    }

    /**
     * Stops the tick and music and unregisters the sensor listener. beating stays true, so
     * onResume can pick the session back up.
     */
    @Override
    public void onPause() {
        super.onPause();

        Courier.deliverMessage(this, "/action/stop", "");


        Log.i(LOG_TAG, "onPause");

        stopTimer();
        stopMusic();

        if (mSensorManager != null && mHeartRateSensor != null) {
            mSensorManager.unregisterListener(this);
        }


    }

    /**
     * The stop message is sent every time, whether or not a local player exists.
     */
    private void stopMusic() {

        Log.i(LOG_TAG, "stopping music  /music/stop");
        Courier.deliverMessage(this, "/music/stop", "");

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            // Cleared after release so the next playMusic creates a new player.
            mediaPlayer = null;
        }
    }

    @Override
    protected void onDestroy() {

        // Removes any pending tick so the Runnable does not run on a finished activity.
        stopTimer();
        Log.i(LOG_TAG, "onDestroy");

        if (voicePlayer != null) {
            voicePlayer.stop();
            voicePlayer.release();

        }

        beating = false;
        super.onDestroy();

    }

    /**
     * Reads the music name again from preferences. For local play, a name that matches none of the
     * listed tracks leaves resourceID at -1, and nothing plays. Any other sound setting sends
     * "/music/" plus the name, for example "/music/rain".
     */
    private void playMusic() {


        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String music = sharedPref.getString("background_music", "None");

        if(isLocalPlay()) {

            int resourceID = -1;
            if (music.equalsIgnoreCase("fan"))
                resourceID = R.raw.fan;
            if (music.equalsIgnoreCase("Meditate"))
                resourceID = R.raw.mediate;
            if (music.equalsIgnoreCase("ocean wave"))
                resourceID = R.raw.oceanwave;
            if (music.equalsIgnoreCase("rain"))
                resourceID = R.raw.rain;
            if (music.equalsIgnoreCase("rainforest"))
                resourceID = R.raw.rainforest;
            if (music.equalsIgnoreCase("stream"))
                resourceID = R.raw.stream;
            if (music.equalsIgnoreCase("sunshine"))
                resourceID = R.raw.sunshine;


            if (resourceID > 0) {
                // An existing player is reused, so calling this again after onResume restarts the
                // same track.
                if (mediaPlayer == null)
                    mediaPlayer = MediaPlayer.create(this, resourceID);

                mediaPlayer.setLooping(true);
                // Background music is kept at a tenth of full volume, under the voice cues.
                mediaPlayer.setVolume(0.1f, 0.1f);
                mediaPlayer.start();
            }
        } else {
            Log.i(LOG_TAG, "/music/" + music);
            Courier.deliverMessage(this, "/music/" + music, "");
        }
    }


    /**
     * Draws the labels for the current state. It is called from the UI thread and from heartBeat
     * through runOnUiThread on every tick during a hold.
     */
    private void refreshView() {

        if (beating) {

            tvTapToStart.setText("");
            tvInstructions.setVisibility(View.GONE);
            tvTapToStart.setVisibility(View.GONE);


            if (isInhale) {
                tvBreatheLabel.clearAnimation();
                // With the default of 5 seconds, this shows "Inhale 5.0 seconds".
                tvBreatheLabel.setText("Inhale " + String.format("%.1f", inhale) + " seconds");

            } else if (isExhale) {

                tvBreatheLabel.clearAnimation();
                tvBreatheLabel.setText("Exhale " + String.format("%.1f", exhale) + " seconds");
            } else {

                tvTapToStart.setVisibility(View.VISIBLE);
                tvTapToStart.setText("HOLD");
                tvTapToStart.clearAnimation();

                int pauseDisplay;
                // Counts up from 1 during a hold. At 1500 ms elapsed with a 3 second hold it shows
                // 2; at 3200 ms the value would be 4, which is above pauseTime, so the label keeps
                // showing 3 until heartBeat ends the hold.
                int timerMS = (int)(Utils.getTimeNow() - startTime);
                pauseDisplay = (timerMS / 1000) + 1;

                if (pauseDisplay != lastPauseDisplay) {

                    if (pauseDisplay <= pauseTime) {
                        tvBreatheLabel.setText(String.format("%d", pauseDisplay));

                        final Animation numberScaleAnim = AnimationUtils.loadAnimation(this, R.anim.numberscale);
                        tvBreatheLabel.startAnimation(numberScaleAnim);

                        lastPauseDisplay = pauseDisplay;
                    }
                }
            }

                // For example "Cycle 3 of 6". Swipes up and down change the second number while
                // breathing continues.
                tvCycleLabel.setText("Cycle " + String.format("%d", currentcycle) + " of " + String.format("%d", breathecycles));


        } else {

            tvTapToStart.setText("tap to start");
            tvBreatheLabel.setText("");
            tvCycleLabel.setText("");

        }
    }


    /**
     * A long press closes the activity, a single tap starts or ends the session, and flings act
     * only while a session is running.
     */
    private GestureDetector createGestureDetector(Context context) {
        GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            private static final int SWIPE_THRESHOLD = 50;
            private static final int SWIPE_VELOCITY_THRESHOLD = 10;

            @Override
            public void onLongPress(MotionEvent e) {
                finish();
            }


            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                handleTap();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                boolean result = false;
                if (beating) {
                    try {

                        float diffY = e2.getY() - e1.getY();
                        float diffX = e2.getX() - e1.getX();
                        // The larger of the two movements decides the axis. Horizontal flings of
                        // more than 50 pixels at more than 10 pixels per second change the current
                        // phase length; vertical ones change the cycle count.
                        if (Math.abs(diffX) > Math.abs(diffY)) {
                            if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                                if (diffX > 0) {
                                    swipeRight();
                                } else {
                                    swipeLeft();
                                }
                            }
                            result = true;
                        } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                            if (diffY > 0) {
                                swipeDown();
                            } else {
                                swipeUp();
                            }
                        }
                        result = true;


                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                return result;
            }
        });

        return gestureDetector;
    }


    /**
     * Saves both phase lengths as strings, for example 5.5 as "5.5", which getOptions reads back
     * with parseFloat, and gives the circle the new length. Any phase other than inhale gets the
     * exhale length.
     */
    private void cycleChanged() {

          SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("inhale_cycle_s", String.valueOf(inhale));
        editor.putString("exhale_cycle_s", String.valueOf(exhale));
        editor.commit();

        if(this.isInhale) {
            mCircleView.setIntervalTime((long)(inhale * 1000));
        } else {
            mCircleView.setIntervalTime((long)(exhale * 1000));
        }

        refreshView();
    }

    /**
     * Fixes the end time and final heart rate, then either asks for a second stress rating, whose
     * result calls logResults from onActivityResult, or logs straight away.
     */
    private void doneBreathing() {


        sessionEnd = new Date();

        if(hasHeartSensor) {
            session.completedHeart = lastHeartRate;
        }

        if(rateStress) {
            startActivityForResult(new Intent(this, RateStressActivity.class), REQUEST_STRESS_RATING_AFTER);
        } else {
            logResults();
        }
    }

    /**
     * Fills in the session and stores it. Duration is in whole seconds: a start at 10,000 ms and
     * an end at 105,400 ms give 95,400 / 1000 = 95. sessionStart is set only in startBreathing, so
     * this needs a session to have been started.
     */
    private void logResults() {

        session.isDirty = true;
        session.inhaleTime = inhale;
        session.exhaleTime = exhale;
        session.completedCycles = currentcycle;
        session.sessionTime = new Date().getTime();
        session.fromReminder = fromReminder;
        session.duration = (sessionEnd.getTime() - sessionStart.getTime()) / 1000;

        SessionDatabaseHelper db = new SessionDatabaseHelper(this);
        db.addSession(session);

        // Hands an empty Intent to SessionService once the session is in the database.
        SessionService.enqueueWork(this, new Intent());

        setResult(RESULT_OK);
        // RESULT_OK tells the caller that a session was recorded, including one that was quit
        // early.
        finish();
    }


    /**
     * Runs once per session on the first tap: it records the start time, shows the timer circle,
     * starts the 20 ms tick and begins the first inhale, which moves currentcycle from 0 to 1.
     */
    private void startBreathing() {

        sessionStart = new Date();

        mCircleView.startIntervalAnimation();
        mCircleView.setVisibility(View.VISIBLE);

        setupAnimationTimers();

        startBeat();
        startInhale();
    }

    private void startBeat() {
        Log.i(LOG_TAG, "startBeat");
        startTime = Utils.getTimeNow();
        mCircleView.postDelayed(mClockTick, 20);
    }


    /**
     * Runs on the circle view's handler every 20 ms. It passes the elapsed time of the current
     * phase to the circle, reposts itself, and then lets heartBeat decide whether the phase is
     * over. stopTimer removes the pending post.
     */
    private final Runnable mClockTick = new Runnable() {

        static final int TIME_DELAY_MS = 20;
        static final int TIME_PERIOD_MS = 1000;
        static final int SPLIT = 500;

        boolean mVisible = true;

        @Override
        public void run() {

            final boolean visible =
                    (Utils.getTimeNow() % TIME_PERIOD_MS) < SPLIT;
            if (mVisible != visible) {
                mVisible = visible;
            }

            // The phase flag is read once, so the redraw and the following heartBeat call start
            // from the same state.
            boolean inhale = isInhale;

            mCircleView.setPassedTime(Utils.getTimeNow() - startTime, inhale);
            mCircleView.postDelayed(mClockTick, TIME_DELAY_MS);

            heartBeat();
        }

    };

    /**
     * Safe to call before the layout exists, because it checks mCircleView for null.
     */
    public  void stopTimer()
    {
        if(mCircleView != null) {
            mCircleView.removeCallbacks(mClockTick);
        }
    }



    /**
     * Moves to the next phase once the elapsed time passes the current phase's length. With inhale
     * 5.0, at 5020 ms the check 5000 < 5020 is true, so it starts the inhale hold if pauseInhale
     * is above 0, or else the exhale. Holds compare whole seconds the same way, and each phase
     * start resets startTime.
     */
    private void heartBeat() {

        if (beating) {

            long timerMS = Utils.getTimeNow() - startTime;

            if (isInhale) {
                if (inhale * 1000 < timerMS) {
                    if (pauseInhale > 0) {
                        Log.i(LOG_TAG, "start Pause ");
                        startAfterInhalePause();
                    } else {
                        Log.i(LOG_TAG, "start Exhale ");
                        startExhale();
                    }
                }

            } else if (isExhale) {

                if (exhale * 1000 < timerMS) {
                    if (pauseExhale > 0) {
                        Log.i(LOG_TAG, "start Pause ");
                        startAfterExhalePause();
                    } else {
                        Log.i(LOG_TAG, "start Inhale ");
                        startInhale();
                    }
                }


            } else if (isPauseAfterInhale) {

                //breathing in is paused (holding breath)

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshView();
                    }
                });
                //pause between inhale and exhale

                if ((pauseInhale * 1000) < timerMS) {

                    Log.i(LOG_TAG, "start Exhale ");
                    startExhale();
                }
            } else {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshView();
                    }
                });


                //pause between exhale and inhale

                if ((pauseExhale * 1000) < timerMS) {

                    Log.i(LOG_TAG, "start Inhale ");
                    startInhale();
                }
            }

            if (useVoice) {
            }

        }

    }

    /**
     * Starts a cycle: a 20 ms vibration, a full circle reset for the inhale length, and a cycle
     * count increase. The -1 in vibrate means the pattern plays once.
     */
    private void startInhale() {
        long[] pattern = {0, 20};
        vibrator.vibrate(pattern, -1);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCircleView.resetColor();
                mCircleView.setIntervalTime((long)(inhale * 1000));
                mCircleView.setPassedTime(0, false);
                mCircleView.setTimerMode(true);
            }
        });




        startTime = Utils.getTimeNow();
        // The counter goes up at the start of each inhale, so the session ends on the inhale after
        // the last cycle. With 6 cycles, the seventh call ends it and takes the count back to 6.
        currentcycle += 1;

        if(currentcycle > breathecycles) {
            currentcycle --;
            beating = false;
            doneBreathing();
        } else {

            // The other flags are cleared together so heartBeat sees exactly one active phase.
            lastPauseDisplay = 0;
            isInhale = true;
            isExhale = false;
            isPauseAfterInhale = false;
            isPauseAfterExhale = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshView();
                }
            });

            // start inhale
            sayInhale();
        }

    }


    /**
     * Starts the hold after inhale with a three-pulse vibration of 30, 20 and 10 ms separated by
     * 30 ms gaps. The circle gets the pause color and a zero interval, and pauseTime takes the
     * inhale hold length for the countdown.
     */
    private void startAfterInhalePause() {

        long[] pattern = {0, 30, 30, 20, 30, 10};
        vibrator.vibrate(pattern, -1);

        startTime = Utils.getTimeNow();
        pauseTime = pauseInhale;


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCircleView.setPauseColor();
                mCircleView.setIntervalTime(0);
            }
        });


        isInhale = false;
        isExhale = false;
        isPauseAfterInhale = true;
        isPauseAfterExhale = false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshView();
            }
        });

    }

    /**
     * The same as the inhale hold, but it uses pauseExhale, and heartBeat ends this hold with
     * startInhale.
     */
    private void startAfterExhalePause() {

        long[] pattern = {0, 30, 30, 20, 30, 10};
        vibrator.vibrate(pattern, -1);

        startTime = Utils.getTimeNow();
        pauseTime = pauseExhale;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mCircleView.setPauseColor();
                mCircleView.setIntervalTime(0);
            }
        });

        isInhale = false;
        isExhale = false;
        isPauseAfterInhale = false;
        isPauseAfterExhale = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshView();
            }
        });


    }


    /**
     * Starts the exhale: two 10 ms pulses 80 ms apart, a circle reset to the exhale length
     * counting in the other direction, and the voice cue.
     */
    private void startExhale() {


        if(hasHeartSensor) {
            // Only the first positive reading taken at an exhale is kept as the initial heart
            // rate, while the field is still -1; later exhales leave it unchanged.
            if (session.initialHeart == -1 && lastHeartRate > 0) {
                session.initialHeart = lastHeartRate;
            }
        }

        long[] pattern = {0, 10, 80, 10};
        vibrator.vibrate(pattern, -1);

        bSaidRelax = false;

        startTime = Utils.getTimeNow();

        // Reset so the next hold's countdown starts again from 1.
        lastPauseDisplay = 0;

        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              mCircleView.reset();
                              mCircleView.resetColor();
                              mCircleView.setIntervalTime((long)(exhale * 1000));
                              mCircleView.setPassedTime(0, false);
                              mCircleView.setTimerMode(false);
                          }
                      }
        );

        isInhale = false;
        isExhale = true;
        isPauseAfterInhale = false;
        isPauseAfterExhale = false;

            // start exhale
            sayExhale();


            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  refreshView();
                              }
                          }
            );

    }

    /**
     * The first tap sets up heart-rate display, with the sensor or the lock icon depending on the
     * permission, and starts breathing. A later tap opens a confirmation screen labelled
     * "Exiting", and onActivityResult ends the session if it returns RESULT_OK.
     */
    private void handleTap() {

        Log.i(LOG_TAG, "handleTap");

        if (!beating) {
            beating = true;


            if (hasHeartSensor) {
                if (hasSensorPermission) {
                    setupSensor();
                } else {
                    setupSensorLock();
                }
            }


            startBreathing();

        } else {

            Intent intent = new Intent(this, DelayedConfirmationActivity.class);
            intent.putExtra("display", "Exiting");
            startActivityForResult(intent, QUIT_BREATHING_REQUEST);

        }
    }

    private void vibrateSwipe() {

        long[] pattern = {0, 10, 10};
        vibrator.vibrate(pattern, -1);
    }

    /**
     * Written with commit, so the new count is stored before the method returns, and the next
     * session reads it back in getOptions.
     */
    private void saveCycles() {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        editor.putString("cycles", String.valueOf(breathecycles));
        editor.commit();
    }
    /**
     * Adds one cycle up to a maximum of 16, for example 16 stays 16.
     */
    private void swipeUp() {

        breathecycles = breathecycles + 1;
        if (breathecycles >= 16) {
            breathecycles = 16;
        }

        saveCycles();


        Animation scaleAnim = AnimationUtils.loadAnimation(this, R.anim.scale);
        tvCycleLabel.startAnimation(scaleAnim);
        vibrateSwipe();

        refreshView();
    }

    /**
     * Removes one cycle but never goes below the cycle in progress: with currentcycle 4 and a
     * target of 4, the target stays 4 and the session ends after this cycle.
     */
    private void swipeDown() {


        breathecycles = breathecycles - 1;
        if (breathecycles <= currentcycle) {
            breathecycles = currentcycle;
        }

        saveCycles();

        Animation scaleAnim = AnimationUtils.loadAnimation(this, R.anim.scale);
        tvCycleLabel.startAnimation(scaleAnim);
        vibrateSwipe();

        refreshView();
    }

    /**
     * Shortens the current phase by 0.5 seconds only while it is above 4, so 4.5 goes to 4.0 and
     * stops there. Any phase other than inhale, holds included, changes exhale.
     */
    private void swipeLeft() {

        boolean bChanged = false;
        if (isInhale) {
            if(inhale > 4) {
                inhale = (float) (inhale - .5);
                bChanged = true;
            }
        } else {
            if(exhale > 4) {
                exhale = (float) (exhale - .5);
                bChanged = true;
            }
        }

        if(bChanged) {
            cycleChanged();
            Animation scaleAnim = AnimationUtils.loadAnimation(this, R.anim.scale);
            tvBreatheLabel.startAnimation(scaleAnim);
            vibrateSwipe();
        }
    }

    /**
     * Lengthens the current phase by 0.5 seconds, so 5.0 becomes 5.5; as in swipeLeft, any phase
     * other than inhale changes exhale.
     */
    private void swipeRight() {

        if (isInhale) {
            inhale = (float) (inhale + .5);
        } else {
            exhale = (float) (exhale + .5);
        }

        cycleChanged();

        Animation scaleAnim = AnimationUtils.loadAnimation(this, R.anim.scale);
        tvBreatheLabel.startAnimation(scaleAnim);

        vibrateSwipe();

    }



    /**
     * Builds a clip name from voice letter, clip number and "b". Cycles above 8 go back by 7 and
     * cycle 16 uses 2, so cycle 9 gives 2, cycle 12 gives 5, and a female voice in cycle 3 gives
     * "f3b".
     */
    private void sayExhale() {

        //TODO: fix a hard code..
        int cycle = currentcycle;
        if(cycle > 8) {
            cycle = cycle - 7;
        }

        if(currentcycle == 16) {
            cycle = 2;
        }

        String stext = (isFemale) ? "f" : "m";
        stext += cycle;
        stext += "b";
        Log.i(LOG_TAG, stext);
        sayResource(stext);

    }

    /**
     * Same numbering as sayExhale with the suffix "a", so the male voice in cycle 10 says "m3a".
     */
    private void sayInhale() {

        //TODO: fix a hard code..
        int cycle = currentcycle;
        if(cycle > 8) {
            cycle = cycle - 7;
        }

        if(currentcycle == 16) {
            cycle = 2;
        }

        String stext = (isFemale) ? "f" : "m";
        stext += cycle;
        stext += "a";
        Log.i(LOG_TAG, stext);
        sayResource(stext);
    }

    /**
     * For local play, the name is looked up as a raw resource and a missing one, with id 0, is
     * skipped. The shared voice player is reset and given the clip's byte range before prepare and
     * start. Other sound settings send "/say/" plus the name.
     */
    private void sayResource(String resourceName) {
        if(useVoice) {

            if (isLocalPlay()) {
                int resid = getResources().getIdentifier("raw/" + resourceName,null,getPackageName());
                if (resid > 0) {
                    AssetFileDescriptor afd = getResources().openRawResourceFd(resid);

                    try {
                        if (voicePlayer != null) {

                            voicePlayer.reset();
                            voicePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
                            voicePlayer.prepare();
                            voicePlayer.start();
                        }

                        // Closed only when no exception is thrown; an exception goes to one of the
                        // catch blocks below.
                        afd.close();

                    } catch (IllegalArgumentException e) {

                        Log.e(LOG_TAG, "Unable to play audio queue do to exception: " + e.getMessage(), e);
                    } catch (IllegalStateException e) {

                        Log.e(LOG_TAG, "Unable to play audio queue do to exception: " + e.getMessage(), e);
                    } catch (IOException e) {

                        Log.e(LOG_TAG, "Unable to play audio queue do to exception: " + e.getMessage(), e);
                    }

                }
            } else {
                Courier.deliverMessage(this, "/say/" + resourceName, "");
            }
        }
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);
        updateDisplay();
    }

    @Override
    public void onUpdateAmbient() {
        super.onUpdateAmbient();
        updateDisplay();
    }

    @Override
    public void onExitAmbient() {
        updateDisplay();
        super.onExitAmbient();
    }

    /**
     * In ambient mode the container turns black, and it has no background otherwise; before
     * setupLayout the container is null and nothing changes.
     */
    private void updateDisplay() {
        if (mContainerView != null) {
            if (isAmbient()) {
                mContainerView.setBackgroundColor(getResources().getColor(android.R.color.black));
            } else {
                mContainerView.setBackground(null);
            }
        }
    }

    /**
     * Each request code and result pair is checked on its own, so more than one branch can run for
     * a single call only if the codes match, which they do not.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode == QUIT_BREATHING_REQUEST && resultCode == RESULT_OK) {

            session.didComplete = false;
            // The cycle that was in progress is not counted, so quitting during cycle 3 records 2
            // completed cycles.
            currentcycle --;
            // Cleared before doneBreathing so a resume starts no ticks or music again.
            beating = false;
            doneBreathing();
        }

        if(requestCode == REQUEST_STRESS_RATING_BEFORE && resultCode == RESULT_OK) {
            // The rating screen returns its value in the "stress" extra, and 0 is used if it is
            // missing.
            session.stressBefore = data.getIntExtra("stress", 0);
            setupLayout();
        }

        // Backing out of the rating before the session leaves the session.
        if(requestCode == REQUEST_STRESS_RATING_BEFORE && resultCode != RESULT_OK) {
            finish();
        }

        if(requestCode == REQUEST_STRESS_RATING_AFTER && resultCode == RESULT_OK) {
            session.stressAfter = data.getIntExtra("stress", 0);
            logResults();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
