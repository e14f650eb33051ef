/*
 * Application subclass holding process-wide state: preference keys with a default weekly goal of
 * 7, a debug flag and one shared MediaPlayer. onCreate registers Picasso as the drawer library's
 * image loader and then calls MiriDor.init with this application.
 */
package org.solredor.breathewell;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.ImageView;

import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.squareup.picasso.Picasso;

import miridor.MiriDor;

public class App extends Application {

    public static final String PREF_GOAL = "weekly_goal";
    public static final int INITIAL_GOAL = 7;
    public static final String PREF_SHOW_INITIAL_SURVEY = "show_initial_survey";

    /**
     * Static, so one player is shared by the whole process. Each getNewMediaPlayer call replaces
     * it, and getMediaPlayer returns the latest one, or null before the first call or when
     * MediaPlayer.create fails.
     */
    private static MediaPlayer mediaPlayer;

    /**
     * Held in memory only, so it is false again after a process restart.
     */
    private boolean isDebug = false;

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public MediaPlayer getNewMediaPlayer(int resourceID) {
        mediaPlayer = MediaPlayer.create(this, resourceID);
        return mediaPlayer;
    }

    public MediaPlayer getNewMediaPlayer(String resourceUri) {
        mediaPlayer = MediaPlayer.create(this, Uri.parse(resourceUri));
        return mediaPlayer;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DrawerImageLoader.init(new AbstractDrawerImageLoader(){
            @Override
            public void set(ImageView imageView, Uri uri, Drawable placeholder) {
                Picasso.get().load(uri).placeholder(placeholder).into(imageView);
            }

            @Override
            public void cancel(ImageView imageView) {
                Picasso.get().cancelRequest(imageView);
            }
        });

        MiriDor.init(this);
    }

}
