// Stand-in for the YouTube Android Player API's YouTubePlayer (not served): the player members the
// app calls, with its Provider and OnInitializedListener.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    /** Loads the video without starting playback. */
    void cueVideo(String videoId);

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }
}
