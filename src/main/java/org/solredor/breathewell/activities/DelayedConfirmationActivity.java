/*
 * Gives the user a few seconds to cancel an action the caller has already chosen. A main-thread
 * Handler reposts mTick every second, and each tick counts mSecondsLeft down from COUNTDOWN_S and
 * shows it. When the count reaches zero the activity finishes with RESULT_OK. A tap removes the
 * pending tick before setting the cancel result, so a late tick cannot turn the cancel into a
 * confirmation.
 */
package org.solredor.breathewell.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import org.solredor.breathewell.R;

/**
 * Shows the "display" extra with a countdown of COUNTDOWN_S seconds. When it runs out the action is
 * confirmed (RESULT_OK); a tap before that cancels it (RESULT_CANCELED).
 */
public class DelayedConfirmationActivity extends Activity {

    private static final int COUNTDOWN_S = 3;

    private final Handler mHandler = new Handler();
    private TextView mCountdown;
    private int mSecondsLeft = COUNTDOWN_S;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // Trace with COUNTDOWN_S 3: the screen starts at 3, the ticks at 1 s and 2 s show 2
            // and 1, and the tick at 3 s confirms.
            mSecondsLeft--;
            if (mSecondsLeft <= 0) {
                setResult(RESULT_OK);
                finish();
            } else {
                mCountdown.setText(String.valueOf(mSecondsLeft));
                mHandler.postDelayed(mTick, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delayed_confirmation);

        ((TextView) findViewById(R.id.display)).setText(getIntent().getStringExtra("display"));
        mCountdown = (TextView) findViewById(R.id.countdown);
        mCountdown.setText(String.valueOf(mSecondsLeft));

        findViewById(R.id.confirmationLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the tick first keeps a tick already queued from replacing
                // RESULT_CANCELED with RESULT_OK.
                mHandler.removeCallbacks(mTick);
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // The first tick is delayed a full second, so the starting number stays on screen for one
        // second like the others.
        mHandler.postDelayed(mTick, 1000);
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown when the activity is left some other way, such as by back, so mTick
        // never runs on a destroyed activity.
        mHandler.removeCallbacks(mTick);
        super.onDestroy();
    }
}
