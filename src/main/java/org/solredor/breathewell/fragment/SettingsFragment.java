/*
 * Builds its screen from the preferences XML and passes a tap on the sign_out entry to the host
 * through SettingsFragmentListener. The listener is captured in onAttach and cleared in onDetach,
 * so it is set only while the fragment is attached.
 */
package org.solredor.breathewell.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.solredor.breathewell.R;

/**
 * The phone's own settings: the wellness-reminders switch (read by the survey notification) and
 * sign out, which the host activity carries out.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    public interface SettingsFragmentListener {
        void onSignOut();
    }

    /**
     * Non-null only between onAttach and onDetach.
     */
    private SettingsFragmentListener mListener;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);

        // The preferences XML must define an entry with the key sign_out, or findPreference
        // returns null here.
        findPreference("sign_out").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                mListener.onSignOut();
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement SettingsFragmentListener, or attaching throws.
        if (context instanceof SettingsFragmentListener) {
            mListener = (SettingsFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement SettingsFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means the fragment no longer holds the activity after it is
        // detached.
        mListener = null;
    }
}
