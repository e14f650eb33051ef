/*
 * Receives Wearable Data Layer messages from a paired device and dispatches on the message path. A
 * new session is stored and then synced, or a setup notification is shown if no Google account is
 * signed in. Music paths start or stop a looping background track through the App object's media
 * player. Say paths play a named raw sound through a voice player the service owns and releases in
 * onDestroy. Action paths restart or stop the breathe notification. Each path prefix is tested
 * separately, so every matching branch runs.
 */
package org.solredor.breathewell;

import android.app.Notification;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.IOException;
import java.util.List;

import me.brasanor.courier.Packager;

import org.solredor.breathewell.lib.database.SessionDatabaseHelper;
import org.solredor.breathewell.lib.model.BreatheSession;
import org.solredor.breathewell.sync.SyncAdapter;

public class WearListenerService extends WearableListenerService {
    private static final String LOG_TAG = "breathewell " + WearListenerService.class.getSimpleName();
    private static final int NOTIFICATION_ID = 100;

    Handler mHandler;

    private MediaPlayer voicePlayer;


    Notification notification = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        if (voicePlayer != null) {
            voicePlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public void onConnectedNodes(List<Node> nodes) {
        for (Node n : nodes) {
            Log.i(LOG_TAG, "Node connected: " + n.getDisplayName());
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.v(LOG_TAG, "Message received: " + messageEvent.getPath());

        String path = messageEvent.getPath();

        if (path.equals("/newsession")) {

            BreatheSession bSession = Packager.unpack(this , messageEvent.getData() , BreatheSession.class);

            // Only sessions with a positive sessionTime are saved and synced; others are dropped
            // silently.
            if (bSession.sessionTime > 0) {
                SessionDatabaseHelper sessionDB = new SessionDatabaseHelper(this);
                sessionDB.addSession(bSession);

                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
                if (account != null) {
                    // Both flags are OR'ed into one request so sessions and profile sync together.
                    SyncAdapter.performSync(SyncAdapter.SYNC_SESSIONS | SyncAdapter.SYNC_PROFILE);
                } else {
                    NotificationHelper.sendSetupNotification(this);
                }

            }

        }

        if (path.startsWith("/music")) {
            handleMusic ( path) ;

        }

        if (path.startsWith("/say")) {

            int idx = path.lastIndexOf("/");

            // The last path segment names the raw resource. For example, "/say/f1a" plays raw/f1a.
            String what = path.substring(idx + 1 );

            sayResource( what);

        }

        if (path.startsWith("/action")) {

            // Any action path containing "start" hides and then shows the breathe notification
            // again. Every other action path hides it and stops the music.
            if (path.contains("start")) {
                // restart the breathe notification
                NotificationHelper.toggleBreatheNotification(this, false);
                NotificationHelper.toggleBreatheNotification(this, true);
            }else{
                //stop
                NotificationHelper.toggleBreatheNotification(this, false);
                // A bare "stop" is enough because handleMusic only checks whether the text
                // contains "stop".
                handleMusic("stop");

            }

        }

    }


    private void handleMusic ( String path){

        MediaPlayer music = ((App)getApplication()).getMediaPlayer();
        if (path.toLowerCase().contains("stop")){
            if ( music != null){

                // Stopping and releasing ignore any exception. Stop is only called while the
                // player is playing.
                try {
                    if (music.isPlaying())
                        music.stop();

                    music.release();

                }
                catch (Exception e){
                }
            }
        }else {

            // the track name is the last path segment
            int idx = path.lastIndexOf("/");

            String what = path.substring(idx + 1);

            // -1 means no built-in track matched; real resource ids are positive, so the check
            // below tells them apart.
            int resource = -1;


            if (what.equalsIgnoreCase("fan")) resource = R.raw.fan;
            if (what.equalsIgnoreCase("Meditate")) resource = R.raw.mediate;
            // Matching ignores case. For example, "/music/Ocean Wave" yields the segment "Ocean
            // Wave", which selects R.raw.oceanwave.
            if (what.equalsIgnoreCase("ocean wave")) resource = R.raw.oceanwave;
            if (what.equalsIgnoreCase("rain")) resource = R.raw.rain;
            if (what.equalsIgnoreCase("rainforest")) resource = R.raw.rainforest;
            if (what.equalsIgnoreCase("stream")) resource = R.raw.stream;
            if (what.equalsIgnoreCase("sunshine")) resource = R.raw.sunshine;


            if (what.equalsIgnoreCase("custom on phone")) {

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                // The custom track comes from the file path saved under "music_path" in the
                // default preferences, not from a raw resource.
                String filePath = sharedPref.getString("music_path", null);

                MediaPlayer m = ((App)getApplication()).getNewMediaPlayer( filePath);
                m.setLooping(true);
                m.setVolume(0.1f, 0.1f);
                m.start();
            }

            if (resource > 0) {
                MediaPlayer m = ((App)getApplication()).getNewMediaPlayer( resource);
                m.setLooping(true);
                // Both built-in and custom tracks loop at 10% volume on both channels.
                m.setVolume(0.1f, 0.1f);
                m.start();
            }
        }
    }

    private void sayResource ( String script){

        if (voicePlayer == null)
        {
            // Created once from R.raw.f1a only to have a player object. It is stopped right away,
            // and each request then loads its own data source.
            voicePlayer =  MediaPlayer.create(getApplicationContext(), R.raw.f1a);
            voicePlayer.setLooping(false);
            voicePlayer.stop();
        }

        Resources r = getResources();
        // getIdentifier returns 0 when no raw resource has that name, so the check below skips
        // unknown names.
        int resourceId = r.getIdentifier("raw/" + script, null, getPackageName());

        if (resourceId > 0  && voicePlayer != null) {

            AssetFileDescriptor afd = r.openRawResourceFd(resourceId);
            try {
                // reset returns the reused player to its idle state, which setDataSource needs
                // before a new sound is loaded and prepared.
                voicePlayer.reset();
                voicePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getDeclaredLength());
                voicePlayer.prepare();
                voicePlayer.start();

                afd.close();
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "Unable to play audio queue do to exception: " + e.getMessage(), e);
            } catch (IllegalStateException e) {
                Log.e(LOG_TAG, "Unable to play audio queue do to exception: " + e.getMessage(), e);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Unable to play audio queue do to exception: " + e.getMessage(), e);
            }

        }
    }
}
