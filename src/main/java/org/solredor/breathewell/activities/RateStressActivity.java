/*
 * Offers six buttons and answers with the index of the one tapped. BUTTONS maps each index to a
 * view id, so its order fixes the value reported for each button.
 */
package org.solredor.breathewell.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.solredor.breathewell.R;

/**
 * Asks how stressed the user feels, from relaxed (0) to stressed (5). A choice is answered as
 * RESULT_OK with the int extra "stress"; leaving without a choice gives RESULT_CANCELED.
 */
public class RateStressActivity extends Activity {

    private static final int[] BUTTONS = {R.id.stress0, R.id.stress1, R.id.stress2,
            R.id.stress3, R.id.stress4, R.id.stress5};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_stress);

        for (int i = 0; i < BUTTONS.length; i++) {
            // Copied to a final local so that each listener keeps its own index rather than the
            // loop counter.
            final int stress = i;
            findViewById(BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For example, tapping stress4 returns an intent with stress = 4.
                    setResult(RESULT_OK, new Intent().putExtra("stress", stress));
                    finish();
                }
            });
        }
    }
}
