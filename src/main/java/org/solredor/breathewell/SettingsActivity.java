/*
 * Shows a tabbed screen whose pager holds a watch settings tab and an instructions tab, with the
 * app version appended to the toolbar title. A shared-preferences listener, registered in onCreate
 * and removed in onDestroy, forwards each changed key to the watch settings fragment. That
 * fragment is held in settingsFragment, which the pager adapter hands out and swaps for the
 * restored instance after recreation. Preference changes, file picks and storage-permission
 * results all go to that one instance.
 */
package org.solredor.breathewell;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.folderselector.FileChooserDialog;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.solredor.breathewell.fragment.InstructionFragment;
import org.solredor.breathewell.fragment.RemindersFragment;
import org.solredor.breathewell.fragment.WatchSettingsFragment;

public class SettingsActivity extends AppCompatActivity implements FileChooserDialog.FileCallback{

    RemindersFragment reminderFragment;
    WatchSettingsFragment settingsFragment;

    private static final int PICK_MEDIA = 123;
    private static final int READ_EXTERNAL_STORAGE = 100;

    /**
     * Kept in a field so onDestroy can unregister the same listener object that was registered.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener;

    private SectionsPagerAdapter mSectionsPagerAdapter;

    private ViewPager mViewPager;
    SharedPreferences prefs = null;

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeTablet(Context context) {
        // Masks out the screen-size bits and compares them with the extra-large size class; a
        // normal screen (size class 2) is below extra-large (4) and yields false.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    @Override
    protected void onDestroy() {
        // prefs is set in onCreate; unregistering here stops preference changes from reaching the
        // fragment after this activity is destroyed.
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupActionBar();

        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The listener and the adapter read this field when they run, not when they are created,
        // so a later replacement from instantiateItem is picked up by both.
        settingsFragment = new WatchSettingsFragment();
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                settingsFragment.preferenceChanged(key);
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(listener);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Any failure reading the package info is ignored, leaving the title unchanged.
            String version = " v" + pInfo.versionName;
            getSupportActionBar().setTitle(getSupportActionBar().getTitle() + version);
        }catch(Exception ignored){}
    }

    /**
     * Set up the {@link android.app.ActionBar}, if the API is available.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Turns off the up arrow; the null check covers a theme without an action bar.
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    protected boolean isValidFragment(String fragmentName) {
        // Accepts only these two class names; any other fragment name yields false.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || WatchSettingsFragment.class.getName().equals(fragmentName);
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Page 0 returns the shared instance rather than a new one, so the preference
                    // listener and callbacks target what this tab shows.
                    return settingsFragment;
                case 1:
                    return new InstructionFragment();
                default:
                    // getCount limits the pager to two pages, so only positions 0 and 1 are
                    // requested here.
                    return null;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a recreation the pager hands back the restored fragment without getItem, so
            // the shared instance is taken from here.
            Object item = super.instantiateItem(container, position);
            if (position == 0) {
                settingsFragment = (WatchSettingsFragment) item;
            }
            return item;
        }

        @Override
        public int getCount() {
            // Two pages: 0 is watch settings, 1 is instructions.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab labels are fixed English strings, not string resources.
            switch(position) {
                case 0:
                    return "Settings";
                case 1:
                    return "Instructions";
                case 2:
                    return "Reminders";

            }
            return null;
        }
    }

    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        // Forwards the chosen file to whichever settings fragment the field currently holds.
        settingsFragment.onFileSelection(file);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case READ_EXTERNAL_STORAGE: {
                // As in MainActivity, a grant starts the browse on a one-shot timer that cancels
                // itself after its single run; denied or empty results show a toast and go on to
                // super.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        public void run() {
                            settingsFragment.browseFile();
                            t.cancel();
                        }
                    }, 0);
                } else {
                    Toast.makeText(this, this.getResources().getString(R.string.permission_storage_failure), Toast.LENGTH_SHORT).show();
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }
}
