/*
 * Sends the signed-in user's profile, breathing sessions and surveys to an HTTP API, and fetches
 * or deletes the stored sessions and surveys. Each call exchanges the Google account's ID token
 * for AWS session credentials through a Cognito credentials provider. It then signs the OkHttp
 * request with AwsInterceptor, serialises any body with Moshi and parses the reply as a JSON
 * array. The URL is a resource base plus "dev/" or "prod/", picked by the "development"
 * preference, then an endpoint name. Failures inside the request steps are logged and surface as
 * null or false. The calls block on network I/O, so they must run off the main thread.
 */
package org.solredor.breathewell;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Tasks;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.solredor.breathewell.lib.model.BreatheSession;
import org.solredor.breathewell.lib.model.Survey;
import org.solredor.breathewell.lib.model.UserProfile;

public class APIHelper {

    private static final String TAG = "APIHelper";

    /**
     * Chooses the stage from the "development" preference and defaults to production. Example:
     * with the preference unset, a base B and the "sessions" endpoint give B + "prod/sessions",
     * and AwsInterceptor then adds a trailing slash.
     */
    private static String getBaseURL(Context context) {
        SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(context);
        String dev = preferenceManager.getBoolean("development", false) ? "dev/" : "prod/";
        String base = context.getResources().getString(R.string.base_url);
        return base + dev;
    }

    /**
     * The ID token requested with the OAuth client ID is what getIdToken later returns and what
     * Cognito exchanges for AWS credentials.
     */
    public static GoogleSignInClient getGoogleSignIn(Context context) {
        // Configure sign-in to request the user's ID, email address, and basic profile. ID and
        // basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(context.getString(R.string.oauth_clientid))
                .requestProfile()
                .build();

        return GoogleSignIn.getClient(context, gso);
    }

    /**
     * Gets a fresh ID token through a silent sign-in, unlike the other calls here, which read the
     * token cached on the last signed-in account. Returns null when no account has signed in yet,
     * or when the silent sign-in fails, in which case the failure is only logged.
     */
    private static String getGoogleToken(Context context) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null) {
            return null;
        }

        // Built with the same options as the interactive sign-in, so the silent sign-in asks for
        // the ID token too.
        GoogleSignInClient googleSignInClient = getGoogleSignIn(context);

        try {
            // blocks until the silent sign-in completes
            return Tasks.await(googleSignInClient.silentSignIn()).getIdToken();
        } catch (Exception e) {
            Log.e(TAG, "getGoogleToken error", e);
        }

        return null;
    }

    /**
     * Builds a new provider on each call. The caching provider stores the Cognito identity and
     * credentials on the device, so repeat calls can reuse them.
     */
    public static CognitoCachingCredentialsProvider getCognitoCredentialsProvider(Context context, String idToken) {
        Map<String, String> logins = new HashMap<>();
        // The key is the login provider name Cognito uses for Google ID tokens.
        logins.put("accounts.google.com", idToken);


        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                context,
                context.getString(R.string.cognito_pool), // Identity Pool ID
                Regions.US_EAST_1 // Region
        );
        credentialsProvider.setLogins(logins);
        return credentialsProvider;
    }

    public static AWSSessionCredentials getAWSCredentials(Context context, String idToken) {
        // getCredentials may block while it contacts Cognito. The returned credentials carry the
        // session token that AwsInterceptor's signer adds to requests.
        return getCognitoCredentialsProvider(context, idToken).getCredentials();
    }

    /**
     * POSTs a UserProfile built from the last signed-in Google account to the "profile" endpoint
     * and returns the reply as a JSON array, or null on failure. A signed-in account is a
     * precondition, because its ID token is read before the try block.
     */
    public static JSONArray sendProfile(Context context) {

        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(context);

        String idToken = googleAccount.getIdToken();
        try {
            //convert GoogleSignInAccount to UserProfile.
            UserProfile profile = userProfileFromGoogleAccount(googleAccount);

            AWSSessionCredentials credentials = getAWSCredentials(context, idToken);

            // "execute-api" is the signing service name for API Gateway endpoints, and the region
            // string must match the API's region for the signature to verify.
            AwsInterceptor interceptor = new AwsInterceptor(credentials, "execute-api", "us-east-1");
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();

            Moshi moshi = new Moshi.Builder().build();
            JsonAdapter<UserProfile> jsonAdapter = moshi.adapter(UserProfile.class);

            MediaType JSON = MediaType.parse("application/json");

            // Moshi leaves out null fields by default, so an account without a photo sends no
            // profileUri key at all.
            RequestBody body = RequestBody.create(JSON, jsonAdapter.toJson(profile));

            Request request = new Request.Builder()
                    .url(getBaseURL(context) + "profile")
                    .method("POST", body)
                    .build();

            // Any HTTP status is accepted, and the result depends only on whether the body parses
            // as a JSON array. An object or an error page throws JSONException, which is logged as
            // a warning, and null is returned.
            try {
                Response response = client.newCall(request).execute();
                return new JSONArray( response.body().string() );
            } catch (Exception e) {
                Log.w(TAG, e);
            }


        } catch (Exception exc) {
            Log.e(TAG, String.format("error sending profile: %s ]", exc.toString()));
        }

        return null;
    }

    private static UserProfile userProfileFromGoogleAccount(GoogleSignInAccount account) {
        UserProfile profile = new UserProfile();

        profile.displayName = account.getDisplayName();
        profile.firstName = account.getGivenName();
        profile.lastName = account.getFamilyName();
        profile.email = account.getEmail();
        // A missing photo stays null instead of becoming a string.
        profile.profileUri = account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : null;


        return profile;
    }

    /**
     * POSTs one breathing session to the "session" endpoint and returns the reply as a JSON array,
     * or null on failure. The caller's session object is changed: its email is set from the
     * signed-in account before serialisation.
     */
    public static JSONArray sendSession(Context context, BreatheSession session) {
        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(context);
        String idToken = googleAccount.getIdToken();
        try {
            AWSSessionCredentials credentials = getAWSCredentials(context, idToken);

            AwsInterceptor interceptor = new AwsInterceptor(credentials, "execute-api", "us-east-1");
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();

            session.email = googleAccount.getEmail();
            Moshi moshi = new Moshi.Builder().build();
            JsonAdapter<BreatheSession> jsonAdapter = moshi.adapter(BreatheSession.class);

            MediaType JSON = MediaType.parse("application/json");

            RequestBody body = RequestBody.create(JSON, jsonAdapter.toJson(session));

            Request request = new Request.Builder()
                    .url(getBaseURL(context) + "session")
                    .method("POST", body)
                    .build();

            try {
                Response response = client.newCall(request).execute();
                return new JSONArray( response.body().string() );
            } catch (Exception e) {
                Log.w(TAG, e);
            }

        } catch (Exception exc) {
            Log.e(TAG, String.format("error sending session %d%n: %s ]", session.sessionTime, exc.toString()));
        }

        return null;
    }

    /**
     * Follows the same flow as sendSession for one survey, posted to the "survey" endpoint. The
     * caller's survey gets the account email written into it.
     */
    public static JSONArray sendSurvey(Context context, Survey survey) {
        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(context);
        String idToken = googleAccount.getIdToken();
        try {
            AWSSessionCredentials credentials = getAWSCredentials(context, idToken);

            AwsInterceptor interceptor = new AwsInterceptor(credentials, "execute-api", "us-east-1");
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();

            survey.email = googleAccount.getEmail();
            Moshi moshi = new Moshi.Builder().build();
            JsonAdapter<Survey> jsonAdapter = moshi.adapter(Survey.class);

            MediaType JSON = MediaType.parse("application/json");

            RequestBody body = RequestBody.create(JSON, jsonAdapter.toJson(survey));

            Request request = new Request.Builder()
                    .url(getBaseURL(context) + "survey")
                    .method("POST", body)
                    .build();

            try {
                Response response = client.newCall(request).execute();
                return new JSONArray( response.body().string() );
            } catch (Exception e) {
                Log.w(TAG, e);
            }

        } catch (Exception exc) {
            Log.e(TAG, String.format("error sending survey %d%n: %s ]", survey.time, exc.toString()));
        }

        return null;
    }

    /**
     * GETs the stored sessions from the "sessions" endpoint as a JSON array. The account lookup is
     * inside the try, so with no signed-in account the resulting exception is logged and null is
     * returned.
     */
    public static JSONArray getSessions(Context context) {
        try {

            GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(context);
            AWSSessionCredentials credentials = getAWSCredentials(context, googleAccount.getIdToken());

            AwsInterceptor interceptor = new AwsInterceptor(credentials, "execute-api", "us-east-1");

            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();

            // No method is set, so the builder's default GET is used and the interceptor signs a
            // request with no body.
            Request request = new Request.Builder()
                    .url(getBaseURL(context) + "sessions")
                    .build();

            try {
                Response response = client.newCall(request).execute();
                return new JSONArray( response.body().string() );
            } catch (Exception e) {
                Log.w(TAG, e);
            }

        } catch (Exception exc) {
            Log.e(TAG, String.format("dynamo error: %s ]", exc.toString()));
        }

        return null;
    }
	
	/**
	 * Deletes through the same "sessions" path that getSessions reads.
	 */
	public static boolean deleteSessions(Context context) {
        return deleteItems(context, "sessions");
    }


    public static boolean deleteSurveys(Context context) {
        return deleteItems(context, "surveys");
    }

    /**
     * Sends a signed DELETE to the base URL plus path. It uses getGoogleToken's fresh token, so it
     * blocks on a silent sign-in first, and with no token it sends nothing and returns false. True
     * means the call completed and the body was read, whatever the HTTP status.
     */
    public static boolean deleteItems(Context context, String path) {
        try {

            String idToken = getGoogleToken(context);
            if (idToken != null) {
                AWSSessionCredentials credentials = getAWSCredentials(context, idToken);

                AwsInterceptor interceptor = new AwsInterceptor(credentials, "execute-api", "us-east-1");

                OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();
                MediaType JSON = MediaType.parse("application/json");
                // The empty JSON body makes AwsInterceptor record a Content-Length of 0 before
                // signing.
                RequestBody body = RequestBody.create(JSON, "");
                Request request = new Request.Builder()
                        .url(getBaseURL(context) + path)
                        .method("DELETE", body)
                        .build();

                try {
                    // string() reads and closes the body, and its content is not used.
                    client.newCall(request).execute().body().string();
                    return true;
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
        } catch (Exception exc) {
            Log.e(TAG, String.format("dynamo error: %s ]", exc.toString()));
        }

        return false;
    }

    /**
     * GETs the stored surveys from the "surveys" endpoint, with the same null-on-failure handling
     * as getSessions, including a missing account.
     */
    public static JSONArray getSurveys(Context context) {
        try {

            GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(context);
            AWSSessionCredentials credentials = getAWSCredentials(context, googleAccount.getIdToken());

            AwsInterceptor interceptor = new AwsInterceptor(credentials, "execute-api", "us-east-1");

            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();

            Request request = new Request.Builder()
                    .url(getBaseURL(context) + "surveys")
                    .build();

            try {
                Response response = client.newCall(request).execute();
                return new JSONArray( response.body().string() );
            } catch (Exception e) {
                Log.w(TAG, e);
            }

        } catch (Exception exc) {
            Log.e(TAG, String.format("dynamo error: %s ]", exc.toString()) );
        }

        return null;
    }
}
