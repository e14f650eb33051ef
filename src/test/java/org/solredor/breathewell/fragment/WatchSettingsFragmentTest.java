/*
 * Robolectric tests for the watch settings preference screen, opened through MainActivity's "menu"
 * extra. The tests read summaries directly from the preferences and change a list by clicking it
 * and then an entry in the AlertDialog it opens. The custom music file needs three steps in order:
 * choosing entry 8 of background_music enables music_path, clicking music_path asks for
 * READ_EXTERNAL_STORAGE, and only a granted permission starts the ACTION_PICK whose result is
 * stored under "music_path".
 */
package org.solredor.breathewell.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.solredor.breathewell.MainActivity;
import org.solredor.breathewell.R;
import org.solredor.breathewell.TestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Watch settings from the drawer, with the custom music file. */
@RunWith(RobolectricTestRunner.class)
public class WatchSettingsFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private WatchSettingsFragment settings;

    @Before
    public void openWatchSettings() {
        TestSupport.signOut(context);
        TestSupport.startLibraryProviders();
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("menu", MainActivity.MENU_WATCH_SETTINGS)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        settings = (WatchSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private String summary(String key) {
        CharSequence summary = settings.findPreference(key).getSummary();
        // A missing summary stays null, so a test can assert that a value with no list entry shows
        // no summary.
        return summary == null ? null : summary.toString();
    }

    /** The user opens the list and taps the entry at index. */
    private void choose(String key, int index) {
        settings.findPreference(key).performClick();
        // The looper runs after the click so the list dialog exists before getLatestDialog is
        // read, and again after the pick so any posted summary update has run.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String musicPath() {
        // The null default tells "no file stored" apart from any stored value.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("music_path", null);
    }

    @Test
    public void listsShowTheirEntriesAndTheCustomFileIsPickedAfterPermission() throws Exception {
        assertEquals("Watch settings", activity.getSupportActionBar().getTitle());
        List<String> summaries = new ArrayList<>();
        for (String key : new String[] {"cycles", "pauseincycle", "pauseoutcycle", "sound", "background_music", "voiceoption"}) {
            summaries.add(summary(key));
        }
        // The expected defaults: 6 cycles, no pauses, sound on the phone, no music and a female
        // voice.
        assertEquals(Arrays.asList("6", "None", "None", "Phone", "None", "Female"), summaries);
        Preference custom = settings.findPreference("music_path");
        // The custom file stays disabled until background music is set to the custom entry.
        assertFalse(custom.isEnabled());

        // Index 8 is the "Custom on phone" entry, as the summary after it shows; index 4 is
        // "Rain".
        choose("background_music", 8);
        assertEquals("Custom on phone", summary("background_music"));
        assertTrue(custom.isEnabled());

        custom.performClick();
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // TestSupport answers the pending permission request as granted. The asserts below show
        // that the fragment then starts the audio picker for a result.
        ShadowActivity.IntentForResult picker = TestSupport.grantRequestedPermissions(activity);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, picker.intent.getData());

        // Host's part: the picker answers with the chosen file.
        Uri song = Uri.parse("content://media/external/audio/media/42");
        // receiveResult routes the picker's answer back to the activity. The URI string is then
        // stored both as the preference value and as its summary.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(song));
        assertEquals(song.toString(), musicPath());
        assertEquals(song.toString(), summary("music_path"));
    }

    @Test
    public void deniedPermissionOrCancelledPickStoresNothing() {
        choose("background_music", 8);
        Preference custom = settings.findPreference("music_path");
        custom.performClick();
        // The request code is kept so that the hand-made answers below match the request the
        // fragment made.
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        shadowOf(activity).getNextStartedActivityForResult(); // Android's permission screen
        // Answering that request with DENIED gives a toast and starts no picker.
        activity.onRequestPermissionsResult(request, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Storage permission denied", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        // An interrupted request answers with no results: refused the same way.
        ShadowToast.reset();
        activity.onRequestPermissionsResult(request, new String[0], new int[0]);
        assertEquals("Storage permission denied", ShadowToast.getTextOfLatestToast());

        // Already granted: the picker opens at once; cancelling it keeps the old choice.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With the permission already held, the click starts the picker directly, with no
        // permission request first.
        custom.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        // RESULT_CANCELED with null data leaves music_path unset, still null as before.
        assertNull(musicPath());
    }

    @Test
    public void otherMusicDisablesTheCustomFileAndAnUnknownValueClearsItsSummary() {
        choose("background_music", 8);
        // Choosing another entry after the custom one disables music_path again.
        choose("background_music", 4);
        assertEquals("Rain", summary("background_music"));
        assertFalse(settings.findPreference("music_path").isEnabled());

        // "12" is written directly into the preferences, outside the dialog, and matches no entry
        // of the cycles list. The summary becomes null instead of keeping the old text, so the
        // screen also follows changes made elsewhere.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("cycles", "12").commit();
        assertNull(summary("cycles"));
    }
}
