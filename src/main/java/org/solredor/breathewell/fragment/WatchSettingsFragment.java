/*
 * Builds a settings screen from R.xml.settings, keeps each bound preference's summary in step with
 * its stored value, and lets the user pick a music file. onCreatePreferences loads the preferences
 * and keeps music_path and background_music in static fields. It then binds summaries through one
 * shared static listener, which also enables music_path only when background_music is "custom on
 * phone". Between onResume and onPause, a SharedPreferences listener calls preferenceChanged so
 * that switch and list widgets follow changes written elsewhere. Clicking music_path checks the
 * storage permission and either opens the audio picker or requests the permission. A picked URI
 * comes back through onActivityResult and is stored under music_path.
 */
package org.solredor.breathewell.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.MenuItem;

import java.io.File;

import org.solredor.breathewell.R;
import org.solredor.breathewell.SettingsActivity;

/**
 * Tells lint that the class targets API level 11.
 */
@TargetApi(11)
public class WatchSettingsFragment extends PreferenceFragmentCompat {

    /**
     * Default shared preferences, fetched in onResume; onPause uses this field to unregister,
     * which relies on onResume having run first.
     */
    SharedPreferences prefs = null;
    /**
     * A new listener is created on each onResume and the same one is unregistered in onPause, so
     * only one is registered at a time.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener;

    @Override
    public void onPause() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // set a preference change listener:
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // called when a shared preference is changed, added, or removed
                preferenceChanged(key);
            }
        };

        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Helper method to determine if the device has an extra-large screen.
     */
    private static boolean isXLargeTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Static and shared by every bound preference; returning true lets the new value be saved.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 for a value that is not among the entry values, such
                // as the empty default, and the summary is then cleared to null.
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

                // customMusic must already be set, since this branch dereferences it;
                // onCreatePreferences assigns it before binding background_music.
                if (preference.getKey().equals("background_music")) {
                    String music = (String) value;

                    // Case-insensitive match against the new value; any other value disables the
                    // file picker row.
                    if (music.equalsIgnoreCase("custom on phone")) {
                        customMusic.setEnabled(true);
                    } else {
                        customMusic.setEnabled(false);
                    }

                }

            } else {
                preference.setSummary(stringValue);
            }

            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Runs the listener once with the stored string, defaulting to "", so the summary is
        // correct before any change. getString expects the value under this key to be a string.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * Static so that the static listener can reach them; they are reassigned on each
     * onCreatePreferences.
     */
    static ListPreference musicPref;
    static Preference customMusic;

    public void preferenceChanged(String key) {
        // update toggles, summaries, etc. to reflect the new value
        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Keys without a preference on this screen are ignored.
        Preference pref = findPreference(key);
        if (pref != null) {
            if (pref instanceof SwitchPreferenceCompat) {
                SwitchPreferenceCompat switchPref = (SwitchPreferenceCompat) pref;
                // Sets the widget from storage, defaulting to false when the key is missing.
                boolean b = prefs.getBoolean(key, false);
                switchPref.setChecked(b);
            } else if (pref instanceof ListPreference) {
                ListPreference listPref = (ListPreference) pref;
                String s = prefs.getString(key, "");
                listPref.setValue(s);
                // setValue does not go through the change listener, so the summary is refreshed by
                // calling the listener directly.
                sBindPreferenceSummaryToValueListener.onPreferenceChange(pref, s);
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings);

        // Assigned before any bindPreferenceSummaryToValue call, because binding background_music
        // reads customMusic.
        customMusic = findPreference("music_path");
        musicPref = (ListPreference) findPreference("background_music");

        customMusic.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                browseFile();//invoke the custom method
                // Returning false reports the click as not handled here.
                return false;
            }
        });

        // Each bind also sets the initial summary from the stored value.
        bindPreferenceSummaryToValue(findPreference("cycles"));

        bindPreferenceSummaryToValue(findPreference("pauseoutcycle"));
        bindPreferenceSummaryToValue(findPreference("pauseincycle"));

        bindPreferenceSummaryToValue(findPreference("sound"));

        bindPreferenceSummaryToValue(findPreference("background_music"));
        bindPreferenceSummaryToValue(findPreference("voiceoption"));
        bindPreferenceSummaryToValue(findPreference("music_path"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick with this request code is handled; a cancel or any other request
        // code is ignored.
        if (requestCode == PICK_MEDIA && Activity.RESULT_OK == resultCode) {
            Uri file = data.getData();
            onFileSelection(file);
        }
    }

    /**
     * Request codes: 100 for the permission request, and 123 for the audio picker result checked
     * in onActivityResult.
     */
    private final static int READ_EXTERNAL_STORAGE = 100;
    private final static int PICK_MEDIA = 123;

    public void browseFile() {
        // With permission granted, the picker opens on external audio; otherwise only the
        // permission request is made and no picker is opened.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {

            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, PICK_MEDIA);

        } else {
            requestPermission(getActivity());
        }
    }

    public void onFileSelection(@NonNull File selectedFile) {
        Uri file = Uri.fromFile(selectedFile);

    }

    public void onFileSelection(Uri selectedFile) {

        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the content URI as text; commit writes synchronously and also fires the
        // SharedPreferences listener registered in onResume.
        editor.putString("music_path", selectedFile.toString());
        editor.commit();

        // Reloads the stored value so that music_path's summary is refreshed through the shared
        // listener.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(customMusic, android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(customMusic.getContext()).getString(customMusic.getKey(), ""));
    }

    private static void requestPermission(final Context context) {
        // context must be an Activity; browseFile passes getActivity().
        Activity thisActivity = (Activity) context;

        // When the system advises showing a rationale, the explanation dialog comes first and the
        // request is made only after OK; otherwise the permission is requested at once.
        if (ActivityCompat.shouldShowRequestPermissionRationale(thisActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {

            new AlertDialog.Builder(context).setMessage(context.getResources().getString(R.string.permission_readstorage)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE);

                }
            }).show();
        } else {
            ActivityCompat.requestPermissions(thisActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up button opens SettingsActivity; returning true marks the item as handled so the
        // superclass does not also act on it.
        if (id == android.R.id.home) {

            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            startActivity(intent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
