/*
 * Shows an instruction layout and, half a second after creating its view, swaps a YouTube player
 * fragment into the layout's player container. The fragment itself receives the player's
 * initialization callbacks. On success it cues a fixed video, and on failure it shows either the
 * library's recovery dialog or a toast with the error.
 */
package org.solredor.breathewell.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import org.solredor.breathewell.R;

public class InstructionFragment extends Fragment implements  YouTubePlayer.OnInitializedListener {

    private static final int RECOVERY_DIALOG_REQUEST = 1;

    /**
     * Holds the delayed attach so onDestroyView can cancel it.
     */
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.instructions, container, false);

        // Captured so the Runnable can pass this fragment as the initialization listener and reach
        // its activity.
        final InstructionFragment frag = this;

        // attach the player fragment after a short delay
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                YouTubePlayerSupportFragment youTubePlayerFragment = new YouTubePlayerSupportFragment();
                youTubePlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", frag);

                // Uses the activity's fragment manager, so the player replaces whatever occupies
                // that container id in the activity.
                FragmentTransaction ft = frag.getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_youtube_player, youTubePlayerFragment);
                ft.commit();
            }
        }, 500);

        return view;
    }

    @Override
    public void onDestroyView() {
        // The player goes into this view, so a pending attach is dropped with it.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // A restored player keeps its earlier state, so the video is cued only on a fresh start;
        // cueing loads the video without playing it.
        if (!wasRestored) {
            player.cueVideo("wEiVsL6_kXs"); // single video
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        // Recoverable errors get the library's dialog under RECOVERY_DIALOG_REQUEST; all others
        // are shown as a long toast.
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(getActivity(), RECOVERY_DIALOG_REQUEST).show();
        } else {
            String errorMessage = String.format(getString(R.string.error_player), errorReason.toString());
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
        }
    }
}
