/*
 * Robolectric tests that start MainActivity with a given intent, drain the main looper, then check
 * what the toolbar, navigation drawer and fragment container show. Sign-in state is cleared before
 * and after every test, and library providers are started before each, so every test begins signed
 * out. Small helpers find the shown fragment, the drawer's list, the DrawerLayout above a view and
 * the account header name. The tests drive clicks, back presses and sign-in results, then assert
 * on titles, view visibility, sync accounts, sync flags and notifications.
 */
package org.solredor.breathewell;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.Status;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.solredor.breathewell.fragment.AboutFragment;
import org.solredor.breathewell.fragment.ProgressFragment;
import org.solredor.breathewell.fragment.SettingsFragment;
import org.solredor.breathewell.fragment.SurveyFragment;
import org.solredor.breathewell.sync.AccountGeneral;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, navigation, signed-out Home, sign in and sign out. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Application context used for sign-in state, AccountManager lookups and notification checks;
     * the same object for the whole test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs both before and after each test, so a signed-in account left by one test cannot leak
     * into the next.
     */
    @Before
    @After
    public void clearSignIn() {
        TestSupport.signOut(context);
    }

    @Before
    public void startProviders() {
        // JUnit gives no order among several @Before methods of one class, so this and clearSignIn
        // must not depend on each other.
        TestSupport.startLibraryProviders();
    }

    private static MainActivity start(Intent intent) {
        // setup() drives the activity through create, start, resume and visible; the idle then
        // runs work posted to the main looper during those steps, such as fragment transactions,
        // so assertions see the settled screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Object shown(MainActivity activity) {
        // Idles first because fragments switched by a click or back press are committed on the
        // looper, and without draining it findFragmentById can still return the previous screen.
        // Returns null when the container holds no fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private static RecyclerView drawerList(MainActivity activity) {
        // The list is looked up by the drawer library's own resource id, since the library builds
        // it rather than the app layout.
        return activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
    }

    private static DrawerLayout drawerLayout(View view) {
        // Climbs parents until it reaches a DrawerLayout; the loop has no stop at the root, so it
        // throws if no ancestor is one.
        while (!(view instanceof DrawerLayout)) {
            view = (View) view.getParent();
        }
        return (DrawerLayout) view;
    }

    private static String headerName(MainActivity activity) {
        // Text of the drawer's account header; it is empty when signed out, as the sign-out test
        // expects.
        TextView name = activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_account_header_name);
        return name.getText().toString();
    }

    @Test
    public void startShowsToolbarDrawerAndSignedOutHome() {
        MainActivity activity = start(new Intent());

        // Signed out, the title is "Setup"; after a successful sign-in the same screen shows
        // "Progress".
        assertEquals("Setup", activity.getSupportActionBar().getTitle());
        List<String> names = new ArrayList<>();
        // Only PrimaryDrawerItem entries contribute; items of other types are skipped, so names
        // holds the primary item names in adapter order.
        FastAdapter adapter = (FastAdapter) drawerList(activity).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) instanceof PrimaryDrawerItem) {
                names.add(((PrimaryDrawerItem) adapter.getItem(i)).getName().getText(activity));
            }
        }
        // List equality, so a drawer with items reordered, added or removed fails here.
        assertEquals(Arrays.asList("Home", "Survey", "Instructions", "Watch settings", "Settings", "About"), names);

        // Signed out, Home hosts ProgressFragment with the login card shown and the surveys card
        // hidden.
        assertTrue(shown(activity) instanceof ProgressFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardLogin).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_button).getVisibility());
        assertTrue(TestSupport.texts(activity.findViewById(R.id.tvPrivacyPolicy)).get(0).contains("privacy policy"));
        assertEquals(View.GONE, activity.findViewById(R.id.cardSurveys).getVisibility());
    }

    @Test
    public void drawerClickOpensItsScreenAndBackGoesHomeThenLeaves() {
        MainActivity activity = start(new Intent());
        RecyclerView list = drawerList(activity);
        // The list was never laid out by a window, so measuring and laying it out with fixed
        // bounds makes the RecyclerView bind rows into child views. Without this, getChildCount is
        // zero and no row can be clicked. The 2000 px height leaves room for all six rows,
        // including About at the end.
        list.measure(0, 0);
        list.layout(0, 0, 600, 2000);
        View aboutRow = null;
        // Keeps the last child whose texts contain "About"; if none matches, aboutRow stays null
        // and performClick throws a NullPointerException.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestSupport.texts(list.getChildAt(i)).contains("About")) {
                aboutRow = list.getChildAt(i);
            }
        }
        aboutRow.performClick();
        assertTrue(shown(activity) instanceof AboutFragment);
        assertEquals("About", activity.getSupportActionBar().getTitle());

        DrawerLayout drawer = drawerLayout(list);
        // Child 1 of the DrawerLayout is treated as the drawer panel; opening it without animation
        // puts it in the open state at once.
        drawer.openDrawer(drawer.getChildAt(1), false);
        // With the drawer open, the first back press only closes the drawer and leaves the About
        // screen in place, as the checks after the frame loop show.
        activity.onBackPressed();
        // The drawer slides closed as frames are drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(600, 1000, Bitmap.Config.ARGB_8888));
        // 30 frames of 50 ms advance 1500 ms of looper time, and each draw of the decor view moves
        // the closing slide on until isDrawerOpen turns false.
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(canvas);
        }
        assertFalse(drawer.isDrawerOpen(drawer.getChildAt(1)));
        assertTrue(shown(activity) instanceof AboutFragment);

        // With the drawer closed, back from a screen other than Home returns to Home instead of
        // finishing.
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof ProgressFragment);
        assertFalse(activity.isFinishing());

        // Back on Home finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuExtraOpensThatItem() {
        // The "menu" extra picks the starting drawer item; MENU_SURVEY opens SurveyFragment with
        // the title "Survey".
        MainActivity activity = start(new Intent().putExtra("menu", MainActivity.MENU_SURVEY));

        assertTrue(shown(activity) instanceof SurveyFragment);
        assertEquals("Survey", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void signInShowsProfileCreatesSyncAccountAndRequestsFullSync() throws Exception {
        // The setup notification is posted first so the test can show that signing in removes it:
        // the count is 0 at the end.
        NotificationHelper.sendSetupNotification(context);
        MainActivity activity = start(new Intent());

        ((ViewGroup) activity.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        // TestSupport answers the pending sign-in request for "Ann"; the header then reads "Ann
        // Tester".
        TestSupport.answerSignIn(activity, "Ann");

        assertEquals("Ann Tester", headerName(activity));
        // Exactly one account of the app's type, so creating it twice would make this 2.
        assertEquals(1, AccountManager.get(context).getAccountsByType("org.solredor.breathewell").length);
        // Compared as a raw value; the failed sign-in below expects -1 instead, so the last
        // recorded flags tell the two outcomes apart.
        assertEquals(15, TestSupport.lastSyncFlags());
        assertEquals(0, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertEquals("Progress", activity.getSupportActionBar().getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.cardLogin).getVisibility());
    }

    @Test
    public void failedSignInChangesNothing() {
        MainActivity activity = start(new Intent());

        ((ViewGroup) activity.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        // Takes the sign-in screen MainActivity started for a result and answers it as cancelled,
        // carrying a failure Status under "googleSignInStatus".
        ShadowActivity.IntentForResult signInScreen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signInScreen.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(12501)));
        // The result is handled through the looper, so it is drained before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // Nothing changes: no account, no sync request, and the title and login card stay as they
        // were before sign-in.
        assertEquals(0, AccountManager.get(context).getAccountsByType("org.solredor.breathewell").length);
        assertEquals(-1, TestSupport.lastSyncFlags());
        assertEquals("Setup", activity.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardLogin).getVisibility());
    }

    @Test
    public void signOutFromSettingsRemovesProfileAndSyncAccount() throws Exception {
        // Starts already signed in with a sync account, so only the sign-out path is exercised;
        // the menu extra opens Settings directly.
        TestSupport.signIn(context, "Ann");
        AccountGeneral.createSyncAccount(context);
        MainActivity activity = start(new Intent().putExtra("menu", MainActivity.MENU_SETTINGS));
        assertEquals("Ann Tester", headerName(activity));

        SettingsFragment settings = (SettingsFragment) shown(activity);
        // Clicks the "sign_out" preference; the idle lets sign-out finish before the checks.
        settings.findPreference("sign_out").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After sign-out, GoogleSignIn reports no last account, the header name is empty and the
        // account of the app's type is gone.
        assertNull(GoogleSignIn.getLastSignedInAccount(context));
        assertEquals("", headerName(activity));
        assertEquals(0, AccountManager.get(context).getAccountsByType("org.solredor.breathewell").length);
    }
}
