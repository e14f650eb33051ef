// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment (not served): a
// support Fragment whose initialize reports success with a player; the player records the cued
// video id and shows it in a plain placeholder TextView, the fragment's view.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private String videoId;
    private TextView placeholder;

    private final YouTubePlayer player = new YouTubePlayer() {
        @Override
        public void cueVideo(String id) {
            videoId = id;
            if (placeholder != null) {
                placeholder.setText(id);
            }
        }
    };

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // Succeeds at once and ignores the key, where the real fragment starts the YouTube service
        // and may report onInitializationFailure.
        listener.onInitializationSuccess(this, player, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        placeholder = new TextView(inflater.getContext());
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setText(videoId);
        return placeholder;
    }

    @Override
    public void onDestroyView() {
        placeholder = null;
        super.onDestroyView();
    }
}
