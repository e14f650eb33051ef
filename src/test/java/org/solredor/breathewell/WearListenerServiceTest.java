/*
 * Exercises WearListenerService by passing messages to Courier.deliverMessage on the paths the
 * watch uses. Results are read from the session table, the notification manager, the app's media
 * player and the players recorded by TestSupport. A fresh service is created before each test and
 * destroyed after it, with sign-in cleared both times. The tests cover session upload with and
 * without sign-in, breathing start and stop, looping background music, and voice prompts.
 */
package org.solredor.breathewell;

import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import me.brasanor.courier.Courier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;
import org.solredor.breathewell.lib.database.SessionDatabaseHelper;
import org.solredor.breathewell.lib.model.BreatheSession;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

/** Messages from the watch, handled by the phone's WearListenerService. */
@RunWith(RobolectricTestRunner.class)
public class WearListenerServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private List<ShadowMediaPlayer> players;
    private ServiceController<WearListenerService> phone;

    @Before
    public void startListener() {
        TestSupport.signOut(context);
        // Runs before the service is created, so every player the service makes is recorded.
        players = TestSupport.recordMediaPlayers();
        phone = Robolectric.buildService(WearListenerService.class).create();
    }

    @After
    public void stopListener() {
        phone.destroy();
        TestSupport.signOut(context);
    }

    /** The watch sends over the link as the watch app does; the link delivers on the main thread. */
    private void send(String path, Object data) {
        // Idling afterwards runs whatever the handler posted to the main looper.
        Courier.deliverMessage(context, path, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Background music must use the given source, be started and looping, and play at volume 0.1
     * on both channels; the zero delta demands an exact match.
     */
    private static void assertPlaysLoopingQuietly(DataSource source, MediaPlayer player) {
        assertEquals(source, shadowOf(player).getDataSource());
        assertEquals(STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());
        assertEquals(0.1f, shadowOf(player).getLeftVolume(), 0);
        assertEquals(0.1f, shadowOf(player).getRightVolume(), 0);
    }

    @Test
    public void newSessionIsStoredAndSyncedWhenSignedIn() throws Exception {
        TestSupport.signIn(context, "Ann");

        // Signed in: the session is stored, a sync with flags 5 is requested, and no notification
        // is posted.
        send("/newsession", TestSupport.session(0, 5, 3, 80, 75));

        List<BreatheSession> stored = new SessionDatabaseHelper(context).getAllSessions();
        assertEquals(1, stored.size());
        assertEquals(3, stored.get(0).stressAfter);
        assertEquals(75, stored.get(0).completedHeart);
        assertEquals(5, TestSupport.lastSyncFlags());
        assertEquals(0, notifications().size());
    }

    @Test
    public void newSessionSignedOutPostsSetupNotificationAndOneWithoutTimeIsDropped() {
        BreatheSession timeless = TestSupport.session(0, 5, 3, 80, 75);
        // A sessionTime of 0 gets the session dropped: nothing is stored and no notification is
        // posted.
        timeless.sessionTime = 0;
        send("/newsession", timeless);
        assertTrue(new SessionDatabaseHelper(context).getAllSessions().isEmpty());
        assertEquals(0, notifications().size());

        send("/newsession", TestSupport.session(0, 5, 3, 80, 75));
        assertEquals(1, new SessionDatabaseHelper(context).getAllSessions().size());
        assertNotNull(notifications().getNotification(NotificationHelper.notify_setup));
        // Signed out: the session is still stored, but a setup notification appears and no sync is
        // requested.
        assertEquals(-1, TestSupport.lastSyncFlags());
    }

    @Test
    public void musicLoopsQuietlyAndStopsWithItsMessageOrAnyActionButStart() {
        App app = (App) context;
        send("/action/start", "");
        assertNotNull(notifications().getNotification(NotificationHelper.notify_breathing));

        send("/music/rain", "");
        MediaPlayer rain = app.getMediaPlayer();
        // Built-in tracks are addressed as android.resource URIs ending in the raw id;
        // "/music/rain" plays R.raw.rain.
        assertPlaysLoopingQuietly(DataSource.toDataSource("android.resource://org.solredor.breathewell/" + R.raw.rain), rain);
        send("/music/stop", "");
        // END means the player was released, not merely paused or stopped.
        assertEquals(END, shadowOf(rain).getState());

        String song = "file:///sdcard/Music/song.mp3";
        // The custom track comes from the "music_path" preference, and commit stores it before the
        // message arrives.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("music_path", song).commit();
        send("/music/custom on phone", "");
        MediaPlayer custom = app.getMediaPlayer();
        assertPlaysLoopingQuietly(DataSource.toDataSource(context, Uri.parse(song)), custom);

        // A stop action also ends the music and removes the breathing notification.
        send("/action/stop", "");
        assertNull(notifications().getNotification(NotificationHelper.notify_breathing));
        assertEquals(END, shadowOf(custom).getState());
    }

    @Test
    public void sayPlaysThatVoiceClipOnOnePlayer() throws Exception {
        send("/say/f3b", "");
        // The newest recorded player speaks the prompt. The second prompt reuses that same player,
        // so the last element of the list does not change.
        ShadowMediaPlayer voice = players.get(players.size() - 1);
        // rawClip names the clip by its offset in the apk, the same way the player saw it through
        // the transform.
        assertEquals(TestSupport.rawClip(context, R.raw.f3b), voice.getDataSource());
        assertEquals(STARTED, voice.getState());

        send("/say/m2a", "");
        assertEquals(voice, players.get(players.size() - 1));
        assertEquals(TestSupport.rawClip(context, R.raw.m2a), voice.getDataSource());
        assertEquals(STARTED, voice.getState());
    }
}
