// Stand-in for the YouTube Android Player API's YouTubeInitializationResult (not served): why a
// player could not start. The stand-in player always starts, so these are only reported by a host.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    /** The player service is not installed; the user can install it. */
    SERVICE_MISSING(true),
    INTERNAL_ERROR(false);

    private final boolean userRecoverable;

    YouTubeInitializationResult(boolean userRecoverable) {
        this.userRecoverable = userRecoverable;
    }

    public boolean isUserRecoverableError() {
        return userRecoverable;
    }

    /** A dialog telling the user what to fix. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        // Only names the error with an OK button; the real dialog offers to install or update
        // YouTube.
        return new AlertDialog.Builder(activity)
                .setMessage("The video player cannot start: " + name())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
