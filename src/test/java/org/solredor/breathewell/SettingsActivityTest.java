/*
 * Robolectric tests that start SettingsActivity directly and check its two tabs and title. They
 * also check that preference changes made while it is paused reach the settings tab's summaries
 * once it resumes, both on a fresh activity and after a recreation. The first test follows
 * music_path through a permission grant, a picker intent and its result, which is saved to default
 * shared preferences and shown as the summary. The second sends a permission result with empty
 * arrays after recreation and expects the denial toast.
 */
package org.solredor.breathewell;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings pager of the older version, started directly. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void tabsTitleAndForwardedChangesReachTheWatchSettingsTab() throws Exception {
        // The controller is kept so the test can pause and resume the same activity.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Settings", tabs.getTabAt(0).getText());
        assertEquals("Instructions", tabs.getTabAt(1).getText());
        assertEquals("Watch settings v1.0", activity.getSupportActionBar().getTitle());

        // Changed while the screen is behind another (the tab's own listener is off): the activity forwards it.
        controller.pause();
        // commit() writes synchronously, so the new value is stored before resume.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("background_music", "Custom on phone").commit();
        controller.resume();
        // The forwarded value shows as the summary and enables the music_path preference.
        assertEquals("Custom on phone", activity.settingsFragment.findPreference("background_music").getSummary());
        assertTrue(activity.settingsFragment.findPreference("music_path").isEnabled());

        activity.settingsFragment.findPreference("music_path").performClick();
        // The click asks for permission first; the picker started for a result is what TestSupport
        // returns once the permission is granted.
        ShadowActivity.IntentForResult picker = TestSupport.grantRequestedPermissions(activity);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        Uri song = Uri.parse("content://media/external/audio/media/7");
        // The picked content URI is stored under music_path as its string form and also shown as
        // the summary.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(song));
        assertEquals(song.toString(), PreferenceManager.getDefaultSharedPreferences(activity).getString("music_path", null));
        assertEquals(song.toString(), activity.settingsFragment.findPreference("music_path").getSummary());
    }

    @Test
    public void afterARecreationChangesReachTheRestoredTabAndAnInterruptedRequestIsRefused() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // recreate() destroys and rebuilds the activity, so settingsFragment must refer to the
        // restored fragment; isAdded below checks that.
        controller.recreate();
        SettingsActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        controller.pause();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("background_music", "Custom on phone").commit();
        controller.resume();
        assertTrue(activity.settingsFragment.isAdded());
        assertEquals("Custom on phone", activity.settingsFragment.findPreference("background_music").getSummary());

        // Empty permission and result arrays are what Android delivers for an interrupted request,
        // and the activity treats them as a denial.
        activity.onRequestPermissionsResult(100, new String[0], new int[0]);
        assertEquals("Storage permission denied", ShadowToast.getTextOfLatestToast());
    }
}
