/*
 * Robolectric tests for the instructions screen, opened through MainActivity's "menu" extra. setUp
 * signs out, starts the library providers, builds the activity and drains the main looper. Each
 * test then moves the looper clock to see when the nested player fragment appears under
 * R.id.fragment_youtube_player, checks that leaving the screen early keeps it from appearing, and
 * checks how initialization failures reach the user. The test casts the player fragment's view to
 * a TextView and reads the video id from its text.
 */
package org.solredor.breathewell.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.solredor.breathewell.MainActivity;
import org.solredor.breathewell.R;
import org.solredor.breathewell.TestSupport;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The instructions screen with the video player. */
@RunWith(RobolectricTestRunner.class)
public class InstructionFragmentTest {

    private MainActivity activity;

    @Before
    public void openInstructions() {
        TestSupport.signOut(RuntimeEnvironment.getApplication());
        TestSupport.startLibraryProviders();
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("menu", MainActivity.MENU_INSTRUCTIONS)).setup().get();
        // idle() runs only tasks that are already due, without advancing the clock, so the
        // fragment transaction has run but anything posted with a delay has not.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private InstructionFragment instructions() {
        return (InstructionFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @Test
    public void playerCuesTheVideoAfterTheDelay() {
        FragmentManager fragments = activity.getSupportFragmentManager();
        assertEquals("Instructions", activity.getSupportActionBar().getTitle());
        assertTrue(TestSupport.texts(instructions().getView()).get(0).startsWith("Start a session on your watch"));
        // Before the clock moves, the player fragment is absent; it is added only by a delayed
        // task.
        assertNull(fragments.findFragmentById(R.id.fragment_youtube_player));

        // Advancing the clock 500 ms runs that delayed task. The test pins no exact delay, only
        // that it is at most 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        TextView player = (TextView) fragments.findFragmentById(R.id.fragment_youtube_player).getView();
        assertEquals("wEiVsL6_kXs", player.getText().toString());
    }

    @Test
    public void leavingBeforeThePlayerAttachesDropsIt() {
        // The test navigates away before the delayed task runs. After the same 500 ms the player
        // must still be absent, so the pending add does not reach a screen that is gone.
        activity.navigate(MainActivity.MENU_HOME);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_youtube_player));
    }

    @Test
    public void playerFailureShowsTheFixDialogOrAToast() {
        // Host's part: the player service reports why it cannot start.
        instructions().onInitializationFailure(null, YouTubeInitializationResult.SERVICE_MISSING);
        // The provider argument is null, so the failure path must not need it. SERVICE_MISSING is
        // expected to open a dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        instructions().onInitializationFailure(null, YouTubeInitializationResult.INTERNAL_ERROR);
        assertEquals("Error initializing the video player (INTERNAL_ERROR)", ShadowToast.getTextOfLatestToast());
        // INTERNAL_ERROR only toasts the result's name. Comparing against the saved dialog proves
        // that the second failure opened no new dialog.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }
}
