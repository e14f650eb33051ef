/*
 * Drives a three-step onboarding screen: Google sign-in, then taking or skipping an initial
 * survey, then a final step. determineSteps reads the last signed-in account and the SurveyHelper
 * flags, hides each finished step's pending panel and shows its completed panel. It runs when the
 * view is created, after a sign-in result and after a skip. Navigation requests and sign-in
 * outcomes go to the host activity through the listener cast in onAttach.
 */
package org.solredor.breathewell.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import org.solredor.breathewell.APIHelper;
import org.solredor.breathewell.MainActivity;
import org.solredor.breathewell.R;
import org.solredor.breathewell.SurveyHelper;

public class HomeFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "HomeFragment";

    private LinearLayout llStep1;
    private LinearLayout llStep1Complete;
    private LinearLayout llStep2;
    private LinearLayout llStep2Complete;
    private LinearLayout llStep3;
    private LinearLayout llNextSteps;

    /**
     * onActivityResult compares incoming results against this request code to recognize the
     * sign-in result.
     */
    private static final int RC_SIGN_IN = 1;

    /**
     * The host activity, set in onAttach; it receives navigation requests and sign-in outcomes.
     */
    private ProgressFragment.ProgressFragmentListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.zzfragment_home, container, false);

        SignInButton signInButton = view.findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_STANDARD);
        signInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startSignIn();
            }
        });

        llStep1 = view.findViewById(R.id.step1);
        llStep1Complete = view.findViewById(R.id.step1complete);
        llStep2 = view.findViewById(R.id.step2);
        llStep2Complete = view.findViewById(R.id.step2complete);
        llStep3 = view.findViewById(R.id.step3);
        llNextSteps = view.findViewById(R.id.nextsteps);

        Button getStartedButton = (Button) view.findViewById(R.id.btnGetStarted);
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SurveyHelper surveyHelper = new SurveyHelper(getContext());
                // Only records the flag; the step panels are not recomputed here.
                surveyHelper.setIntroAcknowledged(true);
            }
        });

        Button skipSurveyButton = (Button) view.findViewById(R.id.skipSurveyButton);
        skipSurveyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SurveyHelper surveyHelper = new SurveyHelper(getContext());

                // Skipping still schedules the survey notification before it marks the skip, then
                // refreshes the panels so step 3 appears.
                surveyHelper.scheduleNotification();

                surveyHelper.setSurveySkipped(true);

                determineSteps();
            }
        });

        Button takeSurveyButton = (Button) view.findViewById(R.id.takeSurveyButton);
        takeSurveyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mListener.navigate(MainActivity.MENU_SURVEY);
            }
        });

        determineSteps();

        return view;
    }

    /**
     * Only moves panels forward: with no account nothing changes and the layout's initial
     * visibility stands. Step 2 counts as complete when the survey was either taken or skipped,
     * and only then is step 3 shown.
     */
    private void determineSteps() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getContext());

        if (account != null) {
            TextView nameTextView = (TextView) llStep1Complete.findViewById(R.id.loggedinname);
            // Fills the greeting with the account's given name.
            nameTextView.setText(String.format(getString(R.string.loggedinname), account.getGivenName()));

            // Step 1 complete
            llStep1.setVisibility(View.GONE);
            llStep1Complete.setVisibility(View.VISIBLE);

            llStep2.setVisibility(View.VISIBLE);

            SurveyHelper surveyHelper = new SurveyHelper(getContext());
            if (surveyHelper.hasUserTakenSurvey() || surveyHelper.surveySkipped()) {
                // Step 2 complete
                llStep2.setVisibility(View.GONE);
                llStep2Complete.setVisibility(View.VISIBLE);

                llStep3.setVisibility(View.VISIBLE);
            }
        }
    }


    public void onClick(View view) {
        if (view.getId() == R.id.sign_in_button) {
            startSignIn();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ProgressFragment.ProgressFragmentListener; otherwise this cast
        // throws ClassCastException at attach time.
        mListener = (ProgressFragment.ProgressFragmentListener) context;
    }

    /**
     * Launches the sign-in activity from the client that APIHelper builds; its result returns
     * through onActivityResult under RC_SIGN_IN.
     */
    public void startSignIn() {
        GoogleSignInClient googleSignInClient = APIHelper.getGoogleSignIn(getActivity());
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Throws ApiException when sign-in failed; on success the panels refresh before
                // the listener receives the account.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                determineSteps();
                mListener.onSignIn(account);
            } catch (ApiException e) {
                // A failure is logged with its status code and reported to the listener as a null
                // account.
                Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
                mListener.onSignIn(null);
            }
        }
    }
}
