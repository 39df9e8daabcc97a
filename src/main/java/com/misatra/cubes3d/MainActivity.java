/*
 * Runs a dice-rolling screen that shows a menu, lets the player pick one of two cube image sets,
 * then animates the cube when the phone is shaken or the cube area is tapped. The state flags
 * mainScreen and startShake gate input: onSensorChanged ignores events until a set is chosen, and
 * startShake is false while a roll runs, so a new roll cannot start mid-animation. A roll posts
 * cubeR on cubeH, which steps through frames with growing delays and re-enables shaking when the
 * count runs out. GAdv shows an interstitial when entering or leaving the game screen.
 */
package com.misatra.cubes3d;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Random;

public class MainActivity extends AppCompatActivity implements SensorEventListener  {

    private static final String TAG = "MainActivity";
    private static final int SHAKE_THRESHOLD = 1000;
    private SFun sFun;
    private GAdv adv;
    /**
     * Either 1 or 2, set by setChoose; selects which of cube_1 or cube_2 the animation reads.
     */
    private int choose = 1;
    private MediaPlayer dice;
    private boolean startGame = false;
    private ArrayList<Integer> cube_1 = new ArrayList<Integer>();
    private ArrayList<Integer> cube_2 = new ArrayList<Integer>();
    /**
     * Index of the frame currently shown; reset to 0 when a set is chosen or the menu reopens.
     */
    private int cubeState = 0;
    private int countCubes = 0;
    private float sensor_x = 0, sensor_y = 0, sensor_z = 0, last_sensor_x = 0, last_sensor_y = 0, last_sensor_z = 0;
    /**
     * Time in milliseconds of the last accelerometer sample that was processed; starts at 0, so
     * the first sample gives a huge diffTime and a speed near zero.
     */
    private long lastUpdate = 0;
    private SensorManager senSensorManager;
    private Sensor senAccelerometer;
    private Vibrator vibro;
    private boolean startShake = false;
    private boolean mainScreen = true;
    private int displayW, displayH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, which is why the window flags come
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // GAdv looks up the banner view by id, so it has to be created after setContentView.
        adv = new GAdv(this);
        sFun = new SFun(this);

        // init sensor
        senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        vibro = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

        setSizes();

        // Binds the views named choose1 and choose2; each passes its own number to setChoose.
        for(int i=1; i<=2; i++){
            int chooseId = getResources().getIdentifier("choose"+i, "id", getPackageName());
            final int finalI = i;
            findViewById(chooseId).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    setChoose(finalI);
                }
            });
        }

        cube_1.add(R.drawable.cube1_1);
        cube_1.add(R.drawable.cube1_2);
        cube_1.add(R.drawable.cube1_3);
        cube_1.add(R.drawable.cube1_4);
        cube_1.add(R.drawable.cube1_5);
        cube_1.add(R.drawable.cube1_6);
        cube_1.add(R.drawable.cube1_7);
        cube_1.add(R.drawable.cube1_8);
        cube_1.add(R.drawable.cube1_9);
        cube_1.add(R.drawable.cube1_10);
        cube_1.add(R.drawable.cube1_11);
        cube_1.add(R.drawable.cube1_12);
        cube_1.add(R.drawable.cube1_13);
        cube_1.add(R.drawable.cube1_14);
        cube_1.add(R.drawable.cube1_15);
        cube_1.add(R.drawable.cube1_16);
        cube_1.add(R.drawable.cube1_17);
        cube_1.add(R.drawable.cube1_18);
        cube_1.add(R.drawable.cube1_19);
        cube_1.add(R.drawable.cube1_20);
        cube_1.add(R.drawable.cube1_21);
        cube_1.add(R.drawable.cube1_22);
        cube_1.add(R.drawable.cube1_23);
        cube_1.add(R.drawable.cube1_24);

        cube_2.add(R.drawable.cube2_1);
        cube_2.add(R.drawable.cube2_2);
        cube_2.add(R.drawable.cube2_3);
        cube_2.add(R.drawable.cube2_4);
        cube_2.add(R.drawable.cube2_5);
        cube_2.add(R.drawable.cube2_6);
        cube_2.add(R.drawable.cube2_7);
        cube_2.add(R.drawable.cube2_8);
        cube_2.add(R.drawable.cube2_9);
        cube_2.add(R.drawable.cube2_10);
        cube_2.add(R.drawable.cube2_11);
        cube_2.add(R.drawable.cube2_12);
        cube_2.add(R.drawable.cube2_13);
        cube_2.add(R.drawable.cube2_14);
        cube_2.add(R.drawable.cube2_15);
        cube_2.add(R.drawable.cube2_16);
        cube_2.add(R.drawable.cube2_17);
        cube_2.add(R.drawable.cube2_18);
        cube_2.add(R.drawable.cube2_19);
        cube_2.add(R.drawable.cube2_20);
        cube_2.add(R.drawable.cube2_21);
        cube_2.add(R.drawable.cube2_22);
        cube_2.add(R.drawable.cube2_23);

        // Registering a listener makes the view clickable, so taps on it are consumed there
        // instead of reaching views behind it.
        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        findViewById(R.id.choose_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        findViewById(R.id.cube_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAnim();
            }
        });
    }

    private void startAnim(){
        if(startShake){
            startShake = false;
            stopMusic();
            // Draws 20 to 44 frames (nextInt(25) yields 0 to 24), so each roll has a random
            // length.
            countCubes = new Random().nextInt(25)+20;
            // Posted with no delay, so the first frame change happens on the next pass of the UI
            // looper.
            cubeH.postDelayed(cubeR, 0);
            startMusic();
        }
    }

    private void setSizes() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        displayH = displaymetrics.heightPixels;
        displayW = displaymetrics.widthPixels;

        Log.d(TAG, "display: "+displayW+" "+displayH);
        // Button heights follow each bitmap's height-to-width ratio so the images keep their
        // shape.
        BitmapDrawable startDrawable = (BitmapDrawable) ContextCompat.getDrawable(this, R.mipmap.button1);
        float startRatio = (float) startDrawable.getBitmap().getHeight() / startDrawable.getBitmap().getWidth();
        BitmapDrawable moreDrawable = (BitmapDrawable) ContextCompat.getDrawable(this, R.mipmap.button2);
        float moreRatio = (float) moreDrawable.getBitmap().getHeight() / moreDrawable.getBitmap().getWidth();

        // Sizes are fractions of screen height; with displayH 1080 a button is 324 px wide, and a
        // 200x100 bitmap (ratio 0.5) gives a height of 162 px, while the cube becomes a 432 px
        // square.
        findViewById(R.id.button1_start).getLayoutParams().width = (int) (displayH*.3);
        findViewById(R.id.button1_start).getLayoutParams().height = (int) (startRatio*(displayH*.3));

        findViewById(R.id.button2_more).getLayoutParams().width = (int) (displayH*.3);
        findViewById(R.id.button2_more).getLayoutParams().height = (int) (moreRatio*(displayH*.3));

        findViewById(R.id.cube).getLayoutParams().width = (int) (displayH*.4);
        findViewById(R.id.cube).getLayoutParams().height = (int) (displayH*.4);
    }

    public void startGame(View v){

        findViewById(R.id.menu).setVisibility(View.INVISIBLE);

        adv.showAD(100);

    }

    public void moreGames(View v){
        try {
            // Tries the store app's URI first; if no activity can handle it, the catch opens the
            // same search as a web URL.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExampleDev")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:ExampleDev")));
        }
    }

    /**
     * Returns to the menu and resets every roll flag; removeCallbacks drops any pending cubeR so
     * an animation in progress stops at once.
     */
    private void backButton(){
        findViewById(R.id.menu).setVisibility(View.VISIBLE);
        findViewById(R.id.inner_layout).setVisibility(View.VISIBLE);

        adv.showAD(100);

        mainScreen = true;
        startShake = false;
        countCubes = 0;
        cubeState = 0;
        stopMusic();
        cubeH.removeCallbacks(cubeR);

    }

    private void setChoose(int ch){
        choose = ch;
        // Picks the background mipmap by name, bg1 or bg2, matching the chosen set.
        int choosedIdBg = getResources().getIdentifier("bg"+ch, "mipmap", getPackageName());
        findViewById(R.id.cube_layout).setBackgroundResource(choosedIdBg);
        cubeState = 0;
        if(ch == 1){
            ((ImageView)findViewById(R.id.cube)).setImageResource(cube_1.get(cubeState));
        } else {
            ((ImageView)findViewById(R.id.cube)).setImageResource(cube_2.get(cubeState));
        }
        mainScreen = false;
        // From here shakes and taps on cube_layout can start a roll.
        startShake = true;
        findViewById(R.id.inner_layout).setVisibility(View.INVISIBLE);
    }

    private void startMusic() {

        // The player is created lazily and reused; seekTo(0) restarts the sound from the start on
        // every roll.
        if (dice == null)
            dice = MediaPlayer.create(this, R.raw.dice);
        if (dice != null) {
            dice.seekTo(0);
            dice.start();
        }
        // Repeat index 0 makes the pattern loop without end (no delay, 100 ms on, 100 ms off), so
        // it runs until stopMusic or the end of cubeR cancels it.
        vibro.vibrate(new long[]{0, 100, 100}, 0);

    }

    private void stopMusic(){
        if (dice != null && dice.isPlaying())
            dice.pause();
        if(vibro.hasVibrator()){
            vibro.cancel();
        }
    }

    /**
     * Created with the activity on the UI thread, so cubeR runs there and may touch views.
     */
    Handler cubeH = new Handler();
    Runnable cubeR = new Runnable() {
        @Override
        public void run() {

            countCubes--;
            cubeState++;

            if (choose == 1) {
                // Wraps the index to 0 when it reaches size minus one of the current list.
                if (cubeState == cube_1.size() - 1) {
                    cubeState = 0;
                }
                ((ImageView) findViewById(R.id.cube)).setImageResource(cube_1.get(cubeState));
            } else {
                if (cubeState == cube_2.size() - 1) {
                    cubeState = 0;
                }
                ((ImageView) findViewById(R.id.cube)).setImageResource(cube_2.get(cubeState));
            }

            // frames slow down as fewer remain
            if (countCubes > 0) {
                // Integer division makes the delay grow as frames run out: with 44 left it is 6
                // ms, with 7 left 42 ms, and with 1 left 300 ms.
                cubeH.postDelayed(cubeR, 300 / countCubes);
            } else {
                if(vibro.hasVibrator()){
                    vibro.cancel();
                }
                // Re-arms input only after the last frame, keeping rolls from overlapping.
                startShake = true;
            }
        }
    };

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        if(mainScreen){
            return;
        }

        if(!startShake){
            return;
        }

        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            long curTime = System.currentTimeMillis();

            // Samples less than 100 ms after the last processed one are skipped, which also keeps
            // diffTime above 100 and never zero.
            if ((curTime - lastUpdate) > 100) {
                long diffTime = (curTime - lastUpdate);
                lastUpdate = curTime;

                sensor_x = sensorEvent.values[0];
                sensor_y = sensorEvent.values[1];
                sensor_z = sensorEvent.values[2];

                // Uses the change in the sum of the three axes per millisecond, scaled by 10000; a
                // change of 12 over 101 ms gives about 1188, above the threshold of 1000.
                float speed = Math.abs(sensor_x + sensor_y + sensor_z - last_sensor_x - last_sensor_y - last_sensor_z) / diffTime * 10000;

                if (speed > SHAKE_THRESHOLD) {
                    startAnim();
                }

                // The previous values update only for processed samples, so the next comparison
                // spans at least 100 ms.
                last_sensor_x = sensor_x;
                last_sensor_y = sensor_y;
                last_sensor_z = sensor_z;

            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with onPause, so the sensor is only read while the activity is in
        // the foreground.
        senSensorManager.registerListener(this, senAccelerometer , SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops sound, vibration and the accelerometer until onResume. Queued frames of cubeR keep
        // running.
        stopMusic();
        senSensorManager.unregisterListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player created in startMusic; it stays null if no roll ever happened.
        if (dice != null)
            dice.release();
    }

    @Override
    public void onBackPressed() {
        // An invisible menu means the game screen is showing, so Back returns to the menu instead
        // of leaving the activity.
        if (findViewById(R.id.menu).getVisibility() == View.INVISIBLE){
            backButton();
        } else {
            super.onBackPressed();
        }
    }

}
