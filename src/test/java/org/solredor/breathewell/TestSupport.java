/*
 * Provides static helpers that play the part of the platform and libraries where the tests cannot
 * act through the UI. They write a signed-in Google account into play-services-auth's store,
 * answer the sign-in and permission screens, read the last requested sync's flags, and script the
 * media player's responses. Tests call signOut and startLibraryProviders in setup, because the
 * sign-in store outlives a test and providers otherwise start only on demand. The helpers also
 * build completed BreatheSession rows and collect visible texts from a view tree.
 */
package org.solredor.breathewell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zzp;

import org.json.JSONArray;
import org.json.JSONObject;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.solredor.breathewell.lib.model.BreatheSession;
import org.solredor.breathewell.sync.AccountGeneral;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The host's parts the tests play (Google's sign-in screen, Android's sync bookkeeping) and view helpers. */
public final class TestSupport {

    /** Leaves a signed-in account where play-services-auth keeps it, as its sign-in screen does. */
    public static GoogleSignInAccount signIn(Context context, String givenName) throws Exception {
        // expirationTime is in seconds: now plus 3600, one hour ahead. The ids, token, email and
        // names are all built from givenName, so different names give distinct accounts.
        JSONObject json = new JSONObject()
                .put("expirationTime", System.currentTimeMillis() / 1000 + 3600)
                .put("obfuscatedIdentifier", "id-" + givenName)
                .put("grantedScopes", new JSONArray().put("email").put("openid").put("profile"))
                .put("id", "id-" + givenName)
                .put("tokenId", "token-" + givenName)
                .put("email", givenName.toLowerCase() + "@example.com")
                .put("displayName", givenName + " Tester")
                .put("givenName", givenName)
                .put("familyName", "Tester");
        GoogleSignInAccount account = GoogleSignInAccount.zaa(json.toString());
        // The options ask for email, an ID token for the app's own client id, and the profile.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(context.getString(R.string.oauth_clientid))
                .requestProfile()
                .build();
        // Stores the account together with its options; GoogleSignIn.getLastSignedInAccount in
        // answerSignIn reads the account back from there.
        zzp.zzd(context).zzc(options, account);
        return account;
    }

    /** Google's sign-in screen, started by the activity's last request: it stores the account and answers with it. */
    public static void answerSignIn(Activity activity, String givenName) throws Exception {
        // Takes the activity the app started for a result. assertNotNull makes the test fail here
        // if the app never asked to sign in.
        ShadowActivity.IntentForResult signInScreen = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(signInScreen);
        signIn(activity, givenName);
        // The result is delivered against the request's own intent and carries the stored account
        // under "googleSignInAccount"; idling then runs the app's handling of it.
        shadowOf(activity).receiveResult(signInScreen.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", GoogleSignIn.getLastSignedInAccount(activity)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sign-in store is process-wide and outlives Robolectric's reset: clear it around each test. */
    public static void signOut(Context context) {
        // Empties the same store that signIn writes to.
        zzp.zzd(context).clear();
    }

    /** Android creates the providers of the manifest when the app starts; Robolectric only on first use. */
    public static void startLibraryProviders() {
        // The authority string has to match the one the manifest gives this provider.
        Robolectric.buildContentProvider(PicassoProvider.class).create("org.solredor.breathewell.com.squareup.picasso");
    }

    /**
     * The host's part of a permission request: the user grants what the activity last asked for and
     * Android delivers the result. Returns the activity the app then starts for a result (from a Timer).
     */
    public static ShadowActivity.IntentForResult grantRequestedPermissions(Activity activity) throws InterruptedException {
        // Only the last permission request is answered.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Drops the permission screen's entry, so the entry returned later is the app's own.
        shadowOf(activity).getNextStartedActivityForResult(); // Android's permission screen
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, which is PERMISSION_GRANTED for every requested
        // permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        // The app starts its next activity from a Timer thread, so this waits up to 250 × 20 ms =
        // 5 s for it; the return is null if it never appears.
        for (int i = 0; i < 250 && shadowOf(activity).peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(20);
        }
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Flags of the last sync requested for the app's account, or -1 when none was requested. */
    public static int lastSyncFlags() {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(AccountGeneral.getAccount(), "org.solredor.breathewell");
        // getStatus is null when no sync was recorded for this account and authority; missing
        // extras also map to -1.
        return status == null || status.syncExtras == null ? -1 : status.syncExtras.getInt("SYNC_FLAGS");
    }

    /**
     * The media player's part: every clip opens (1 s long); a res/raw clip opened as a file is
     * known by its place in the apk. Returns the players in the order they are made.
     */
    public static List<ShadowMediaPlayer> recordMediaPlayers() {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every data source reports a clip of 1000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // File descriptors are named by their offset alone, so two opens of the same raw clip
        // compare equal and different clips differ; rawClip relies on this.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        // This is static Robolectric state. The returned list keeps growing after return, one
        // shadow per player created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    /** The source of a res/raw clip opened as a file (a voice prompt). */
    public static DataSource rawClip(Context context, int id) throws IOException {
        // The resulting DataSource is compared through the offset-based name set in
        // recordMediaPlayers, so only the start offset matters and the descriptor can be closed at
        // once.
        AssetFileDescriptor clip = context.getResources().openRawResourceFd(id);
        clip.close();
        return DataSource.toDataSource(clip.getFileDescriptor(), clip.getStartOffset(), clip.getLength());
    }

    /**
     * Builds a completed, unsent session daysAgo days and daysAgo minutes before now. For example,
     * daysAgo 3 gives now minus 3 days 3 minutes, and daysAgo 0 gives now.
     */
    public static BreatheSession session(int daysAgo, int stressBefore, int stressAfter, int heartBefore, int heartAfter) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DATE, -daysAgo);
        time.add(Calendar.MINUTE, -daysAgo);
        BreatheSession session = new BreatheSession();
        session.sessionTime = time.getTimeInMillis();
        session.didComplete = true;
        session.duration = 60;
        session.stressBefore = stressBefore;
        session.stressAfter = stressAfter;
        session.initialHeart = heartBefore;
        session.completedHeart = heartAfter;
        session.completedCycles = 6;
        session.inhaleTime = 5;
        session.exhaleTime = 6;
        // isDirty marks the session unsent, so a push picks it up.
        session.isDirty = true;
        return session;
    }

    /** Texts of the shown TextViews (buttons included) under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Recursion stops at a view that is not VISIBLE, so a visible child of a hidden parent is
        // never collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews, so their labels are included; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first in child order, so a parent's own text comes before the texts of its
            // children.
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
