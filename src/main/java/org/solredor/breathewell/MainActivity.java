/*
 * Hosts the app's main screen. It is a navigation drawer with an account header, and its items
 * swap fragments into one container. It also implements the callbacks that those fragments and a
 * file chooser call back into. onCreate builds the header and drawer, then opens either the home
 * entry or the entry named by the launching intent's "menu" extra. A drawer tap and a call to
 * navigate both end in showFragment, which records the identifier in currentNav for onBackPressed
 * and sets the toolbar title. Sign-in and sign-out reports update the header profile and the sync
 * account, and one WatchSettingsFragment instance is kept so file picks and storage-permission
 * results reach that fragment.
 */
package org.solredor.breathewell;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.solredor.breathewell.fragment.AboutFragment;
import org.solredor.breathewell.fragment.InstructionFragment;
import org.solredor.breathewell.fragment.ProgressFragment;
import org.solredor.breathewell.fragment.SettingsFragment;
import org.solredor.breathewell.fragment.SurveyFragment;
import org.solredor.breathewell.fragment.WatchSettingsFragment;
import org.solredor.breathewell.sync.AccountGeneral;
import org.solredor.breathewell.sync.SyncAdapter;

public class MainActivity extends AppCompatActivity implements ProgressFragment.ProgressFragmentListener, SettingsFragment.SettingsFragmentListener, SurveyFragment.SurveyFragmentListener, FileChooserDialog.FileCallback {

    /**
     * Identifiers compared against the chosen header profile; only PROFILE_SIGNOUT is checked, in
     * the header listener below.
     */
    private static final int PROFILE_SETTING = 100000;
    private static final int PROFILE_SIGNOUT = 100001;

    private static final String TAG = "MainActivity";

    /**
     * Built in onCreate, each carrying one of the MENU_ identifiers that showFragment dispatches
     * on; drawerSurvey stays in a field so onSurveyCompleted can change its icon later.
     */
    PrimaryDrawerItem drawerHome, drawerTest, drawerSurvey, drawerSettings, drawerWatchSettings, drawerAbout, drawerInstructions;
    /**
     * Created once per activity and reused each time the watch settings entry is shown, so
     * onFileSelection and the permission callback call into that same instance.
     */
    WatchSettingsFragment watchSettingsFragment;

    /**
     * Identifier last passed to showFragment, -1 until the first entry is shown; onBackPressed
     * uses it to choose between leaving the activity and returning home.
     */
    private long currentNav = -1;
    private AccountHeader headerResult = null;
    private Drawer navDrawer = null;

    /**
     * Drawer item identifiers, also used as the "menu" intent extra and as the argument to
     * navigate; for example NotificationHelper sends MENU_SURVEY so its notification opens the
     * survey entry.
     */
    public static final int MENU_HOME = 1;
    public static final int MENU_SETTINGS = 2;

    public static final int MENU_SIGNIN = 3;

    public static final int MENU_SURVEY = 4;
    public static final int MENU_INSTRUCTIONS = 5;
    public static final int MENU_REPORTS = 6;
    public static final int MENU_WATCH_SETTINGS = 7;
    public static final int MENU_ABOUT = 8;
    /**
     * Request code that onRequestPermissionsResult matches to continue the file browse once
     * storage permission is answered.
     */
    private static final int READ_EXTERNAL_STORAGE = 100;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Menu entry to open, if requested by the launching intent
        Intent intent = getIntent();
        // Gives -1 when the extra is absent, which later selects the home entry.
        int menu = intent.getIntExtra("menu", -1);

        watchSettingsFragment = new WatchSettingsFragment();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Read before the drawer exists but applied only after it is built, through updateProfile
        // near the end of this method.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

        // Create the AccountHeader
        headerResult = new AccountHeaderBuilder()
                .withActivity(this)
                .withTranslucentStatusBar(true)
                .withHeaderBackground(R.drawable.header)
                .withSelectionListEnabledForSingleProfile(false)
                .withCompactStyle(true)
                .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
                    @Override
                    public boolean onProfileChanged(View view, IProfile profile, boolean current) {
                        // Starts sign-out only for a drawer-item profile whose identifier is
                        // PROFILE_SIGNOUT; returning false leaves the event unconsumed so the
                        // header keeps its default handling.
                        if (profile instanceof IDrawerItem) {
                            if (profile.getIdentifier() == PROFILE_SIGNOUT) {
                                startSignOut();
                            }
                        }
                        return false;
                    }
                })
                .withSavedInstance(savedInstanceState)
                .build();

        DrawerBuilder drawerBuilder = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withHasStableIds(true)
                .withAccountHeader(headerResult)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // Every tap on a primary item goes through showFragment; false leaves the
                        // click unconsumed so the library carries on with its default handling.
                        if (drawerItem != null && drawerItem instanceof PrimaryDrawerItem) {
                            showFragment((PrimaryDrawerItem) drawerItem);
                        }
                        return false;
                    }
                });

        IconicsDrawable surveyIcon = new IconicsDrawable(this, GoogleMaterial.Icon.gmd_assessment)
                .actionBar()
                .colorRes(R.color.md_black_1000);
        // Red variant that replaces surveyIcon while the survey is still due this week.
        IconicsDrawable lateTakeSurvey = new IconicsDrawable(this, GoogleMaterial.Icon.gmd_assignment_late)
                .actionBar()
                .colorRes(R.color.md_red_A700);
        IconicsDrawable watchSettingsIcon = new IconicsDrawable(this, GoogleMaterial.Icon.gmd_watch)
                .actionBar()
                .colorRes(R.color.md_black_1000);
        IconicsDrawable instructionsIcon = new IconicsDrawable(this, GoogleMaterial.Icon.gmd_description)
                .actionBar()
                .colorRes(R.color.md_black_1000);
        IconicsDrawable debugIcon = new IconicsDrawable(this, GoogleMaterial.Icon.gmd_developer_board)
                .actionBar()
                .colorRes(R.color.md_black_1000);


        drawerHome = new PrimaryDrawerItem()
                .withIcon(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_home)
                        .actionBar().colorRes(R.color.md_black_1000))
                .withIdentifier(MENU_HOME)
                .withName(R.string.menu_home);

        drawerSurvey  = new PrimaryDrawerItem()
                .withIcon(surveyIcon)
                .withIdentifier(MENU_SURVEY)
                .withName(R.string.menu_survey);

        // When the helper reports no survey taken this week, the same item gets the red icon;
        // onSurveyCompleted later puts the normal icon back.
        if(!new SurveyHelper(this).hasUserTakenSurveyThisWeek()) {
            drawerSurvey = drawerSurvey.withIcon(lateTakeSurvey);
        }

        drawerInstructions = new PrimaryDrawerItem()
                .withIcon(instructionsIcon)
                .withIdentifier(MENU_INSTRUCTIONS)
                .withName(R.string.menu_instructions);

        drawerTest = new PrimaryDrawerItem()
                .withIcon(debugIcon)
                .withIdentifier(MENU_REPORTS)
                .withName(R.string.menu_debug);

        drawerSettings = new PrimaryDrawerItem()
                .withIcon(
                        new IconicsDrawable(this, GoogleMaterial.Icon.gmd_settings)
                                .actionBar().colorRes(R.color.md_black_1000))
                .withIdentifier(MENU_SETTINGS)
                .withName(R.string.settings);

        drawerWatchSettings = new PrimaryDrawerItem()
                .withIcon(watchSettingsIcon)
                .withIdentifier(MENU_WATCH_SETTINGS)
                .withName(R.string.watchsettings);

        drawerAbout = new PrimaryDrawerItem()
                .withIcon(
                        new IconicsDrawable(this, GoogleMaterial.Icon.gmd_help_outline)
                                .actionBar()
                                .colorRes(R.color.md_black_1000))
                .withIdentifier(MENU_ABOUT)
                .withName(R.string.about);

        // Entries appear in the order added: home, survey, instructions, watch settings, settings,
        // about.
        drawerBuilder.addDrawerItems(drawerHome);

        drawerBuilder.addDrawerItems(drawerSurvey);
        drawerBuilder.addDrawerItems(drawerInstructions);
        drawerBuilder.addDrawerItems(drawerWatchSettings);
        drawerBuilder.addDrawerItems(drawerSettings);
        drawerBuilder.addDrawerItems(drawerAbout);

        navDrawer = drawerBuilder.build();
        // Must come after build(), since updateProfile adds to or removes from headerResult's
        // profile list.
        updateProfile(account);

        // With no requested entry, home is shown directly; otherwise navigate selects the entry by
        // identifier, which fires the click listener and reaches showFragment. For example, a
        // survey notification carries menu 4 and so opens SurveyFragment.
        if(menu == -1) {
            showFragment((PrimaryDrawerItem) navDrawer.getDrawerItem(MENU_HOME));
        } else {
            navigate(menu);
        }
    }

    /**
     * Called by fragments through their listener interfaces to open the drawer or move to another
     * entry.
     */
    @Override
    public void openDrawer() {
        navDrawer.openDrawer();
    }

    @Override
    public void navigate(int menu) {
        // Selecting by identifier fires the drawer's click listener, so every programmatic
        // navigation reaches showFragment by this route.
        navDrawer.setSelection(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return the newest one.
        this.setIntent(intent);
        if(this.getIntent().getExtras() != null){
            Log.d("YAY", "got extras");
        }
    }

    private void showFragment(PrimaryDrawerItem drawerItem) {
        showFragment(drawerItem, false);
    }

    private void showFragment(PrimaryDrawerItem drawerItem, boolean debug) {
        Fragment fragment = null;
        // Only the home title depends on this: signed in shows the progress title, otherwise the
        // setup title.
        Boolean isSignedIn = GoogleSignIn.getLastSignedInAccount(this) != null;
        String title = "";

        long drawerIdentifier = drawerItem.getIdentifier();
        StringHolder itemName = drawerItem.getName();
        // Default title is the item's own name, resolved from its string resource.
        title = itemName.getText(this.getBaseContext());

        // Set before the fragment switch. An identifier that matches no branch still updates
        // currentNav and the title, while the container keeps its current fragment.
        currentNav = drawerIdentifier;

        if (drawerIdentifier == MENU_WATCH_SETTINGS) {
            // Reuses the shared instance; every other branch creates a new fragment.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_container, watchSettingsFragment)
                    .commit();
        } else if (drawerIdentifier == MENU_SETTINGS) {
            fragment = new SettingsFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_container, fragment)
                    .commit();
        } else if (drawerIdentifier == MENU_INSTRUCTIONS) {
            fragment = new InstructionFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_container, fragment)
                    .commit();
        } else if (drawerIdentifier == MENU_SURVEY) {
            fragment = new SurveyFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_container, fragment)
                    .commit();
        } else if (drawerIdentifier == MENU_HOME) {
            fragment = new ProgressFragment();
            title = isSignedIn ? getString(R.string.progress) : getString(R.string.setup);
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            // Only the home entry slides in, and the animations must be set before replace for
            // them to apply to it.
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            transaction.replace(R.id.frame_container, fragment)
                    .commit();
        } else if (drawerIdentifier == MENU_REPORTS) {
            // Uses the factory method, but shows the same fragment type as the home entry.
            fragment = ProgressFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_container, fragment)
                    .commit();
        } else if (drawerIdentifier == MENU_ABOUT) {
            fragment = new AboutFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_container, fragment)
                    .commit();
        }

        getSupportActionBar().setTitle(title);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; away from home it returns to home; only on home does
        // it fall through to the default behaviour.
        if (navDrawer != null && navDrawer.isDrawerOpen()) {
            navDrawer.closeDrawer();
        } else {
            if (currentNav == MENU_HOME) {
                super.onBackPressed();
            } else {
                navigate(MENU_HOME);
            }
        }
    }

    @Override
    public void onSurveyCompleted() {
        // After the survey is submitted, the normal icon goes back on the survey item. updateItem
        // redraws it, and home is selected with its click listener fired so ProgressFragment is
        // shown.
        IconicsDrawable surveyIcon = new IconicsDrawable(this, GoogleMaterial.Icon.gmd_assessment)
                .actionBar()
                .colorRes(R.color.md_black_1000);
        drawerSurvey.withIcon(surveyIcon);
        navDrawer.updateItem(drawerSurvey);
        navDrawer.setSelection(MENU_HOME, true);
    }

    private void startSignOut() {
        GoogleSignInClient client = APIHelper.getGoogleSignIn(this);
        // The listener is tied to this activity and runs whether sign-out succeeded or failed;
        // either way it clears the header profile and removes the sync account.
        client.signOut()
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        updateProfile(null);

                        AccountGeneral.removeSyncAccount(MainActivity.this);
                    }
                });
    }

    @Override
    public void onSignIn(GoogleSignInAccount account) {
        // A null account is ignored, leaving the notification, sync account and header untouched.
        if(account == null) {
            return;
        }
        // Cancel Setup Notification
        NotificationHelper.cancelSetupNotification(this);
        // The sync account is created first, and then a sync of everything is requested.
        AccountGeneral.createSyncAccount(this);
        SyncAdapter.performSync(SyncAdapter.SYNC_ALL);

        updateProfile(account);
    }

    @Override
    public void onSignOut() {
        startSignOut();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        // Passes the chosen file to the shared watch settings fragment, the instance shown for
        // that drawer entry.
        watchSettingsFragment.onFileSelection(file);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case READ_EXTERNAL_STORAGE: {
                // If granted, a one-shot timer runs browseFile with no delay and cancels itself
                // after that single run so its thread ends. An empty result, as a cancelled
                // request gives, counts as denied: it shows a toast and passes on to super.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        public void run() {
                            watchSettingsFragment.browseFile();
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

    private void updateMenu(GoogleSignInAccount account) {
    }

    private void updateProfile(GoogleSignInAccount account) {
        if(account != null) {
            // The profile identifier is fixed at 100, and the name, email and photo come from the
            // signed-in account.
            IProfile googleProfile = new ProfileDrawerItem().withName(account.getDisplayName()).withEmail(account.getEmail()).withIcon(account.getPhotoUrl()).withIdentifier(100);
            headerResult.addProfiles(googleProfile);
        } else {
            // A null account removes the first profile if there is one; with an empty list nothing
            // happens.
            if(headerResult.getProfiles().size() > 0) {
                headerResult.removeProfile(0);
            }
        }
    }
}
