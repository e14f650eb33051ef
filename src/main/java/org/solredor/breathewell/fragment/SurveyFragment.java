/*
 * Shows an eight-question survey, where each question is answered by choosing one radio button,
 * and stores the answers as a Survey. Question rows are found by resource ids named q1 to q8, and
 * each row holds a question text, a radio group and an answer label. onCreateView wires every
 * group to one listener, which echoes the chosen answer text and enables submit once all eight
 * questions are answered. On submit the values are saved to the database, a sync is requested if a
 * Google account is signed in, and notifications are rescheduled. The host activity is then told
 * through SurveyFragmentListener, which onAttach requires it to implement.
 */
package org.solredor.breathewell.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.Calendar;

import org.solredor.breathewell.R;
import org.solredor.breathewell.SurveyHelper;
import org.solredor.breathewell.lib.database.SurveyDatabaseHelper;
import org.solredor.breathewell.lib.model.Survey;
import org.solredor.breathewell.sync.SyncAdapter;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SurveyFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SurveyFragment extends Fragment {

    /**
     * Starts disabled; enableButton turns it on, but nothing here turns it off again. Its parent
     * layout is also the container searched for the q1 to q8 rows.
     */
    Button btnSubmit;

    /**
     * Implemented by the host activity; onSurveyCompleted runs after the survey has been saved and
     * sync and notifications have been handled.
     */
    public interface SurveyFragmentListener {
        void onSurveyCompleted();
    }

    /**
     * Set in onAttach and cleared in onDetach, so it can only be used while the fragment is
     * attached.
     */
    private SurveyFragment.SurveyFragmentListener mListener;

    public SurveyFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SurveyFragment.
     */
    public static SurveyFragment newInstance() {
        return new SurveyFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void enableButton() {
        // The button's parent must contain all eight question rows, because allFieldsSelected
        // looks them up inside it.
        LinearLayout layoutButtons = (LinearLayout) btnSubmit.getParent();

        if(allFieldsSelected(layoutButtons)) {
            btnSubmit.setEnabled(true);
        }
    }

    private void onSurveySubmit(View v) {
        // v is the clicked submit button, so this is the same container that enableButton uses.
        LinearLayout layoutButtons = (LinearLayout) v.getParent();

        if(allFieldsSelected(layoutButtons)) {
            Survey survey = new Survey();

            // Each value is the 1-based position of the chosen button, so picking the third option
            // stores 3.
            survey.q1 = getSurveyValue(layoutButtons, "q1");
            survey.q2 = getSurveyValue(layoutButtons, "q2");

            survey.q3 = getSurveyValue(layoutButtons, "q3");
            survey.q4 = getSurveyValue(layoutButtons, "q4");

            survey.q5 = getSurveyValue(layoutButtons, "q5");
            survey.q6 = getSurveyValue(layoutButtons, "q6");

            survey.q7 = getSurveyValue(layoutButtons, "q7");
            survey.q8 = getSurveyValue(layoutButtons, "q8");

            survey.completed = true;

            survey.getTotal();
            survey.time = Calendar.getInstance().getTimeInMillis();
            survey.isDirty = true;

            SurveyDatabaseHelper db = new SurveyDatabaseHelper(getContext());
            db.addSurvey(survey);

            // A sync is requested only when a Google account is already signed in; otherwise no
            // sync is started here.
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getContext());

            if(account != null) {
                // Requests survey and profile sync together by OR-ing the two flags.
                SyncAdapter.performSync(SyncAdapter.SYNC_SURVEYS | SyncAdapter.SYNC_PROFILE);
            }

            SurveyHelper helper = new SurveyHelper(getContext());

            // Existing notifications are reset before the next one is scheduled.
            helper.resetNotifications();
            helper.scheduleNotification();

            // Runs last, after the data is stored; mListener is non-null here only while the
            // fragment is attached.
            mListener.onSurveyCompleted();

        } else {
            // Shown when any question is unanswered; the text is recoloured white on a red
            // background.
            Snackbar snackbar =
                    Snackbar.make(layoutButtons, R.string.complete_all_questions, Snackbar.LENGTH_SHORT);
            View snackbarView = snackbar.getView();
            TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.md_white_1000));
            snackbarView.setBackgroundColor(Color.RED);
            snackbar.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_survey, container, false);

        LinearLayout layoutSurveyTaken = (LinearLayout) v.findViewById(R.id.layoutSurveyTaken);
        SurveyHelper surveyHelper = new SurveyHelper(getContext());

        // The notice is shown but the form stays usable, so another survey can still be submitted
        // in the same week.
        if(surveyHelper.hasUserTakenSurveyThisWeek()) {
            // the survey was already taken this week
            layoutSurveyTaken.setVisibility(View.VISIBLE);
        }

        btnSubmit = (Button) v.findViewById(R.id.btnSubmit);
        // Stays disabled until every question has an answer; see the radio group listener below.
        btnSubmit.setEnabled(false);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSurveySubmit(v);
            }
        });

        RadioGroup.OnCheckedChangeListener rgListener = new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // pos is the button's index among the group's children, so the n-th option shows
                // agree_array[n]. The array therefore needs at least as many entries as the group
                // has buttons.
                View rb = group.findViewById(checkedId);
                int pos = group.indexOfChild(rb);

                // The answer label is looked up in the group's parent row, so each row shows its
                // own answer.
                TextView surveyAnswer = (TextView) ((LinearLayout) group.getParent()).findViewById(R.id.survey_answer);

                String[] agreeArray = getResources().getStringArray(R.array.agree_array);
                surveyAnswer.setText(agreeArray[pos]);

                enableButton();
            }
        };

        // Row ids q1 to q8 must match the names that allFieldsSelected and getSurveyValue build.
        setupQuestion("q1", getResources().getString(R.string.survey_q1), v, rgListener);
        setupQuestion("q2", getResources().getString(R.string.survey_q2), v, rgListener);

        setupQuestion("q3", getResources().getString(R.string.survey_q3), v, rgListener);
        setupQuestion("q4", getResources().getString(R.string.survey_q4), v, rgListener);

        setupQuestion("q5", getResources().getString(R.string.survey_q5), v, rgListener);
        setupQuestion("q6", getResources().getString(R.string.survey_q6), v, rgListener);

        setupQuestion("q7", getResources().getString(R.string.survey_q7), v, rgListener);
        setupQuestion("q8", getResources().getString(R.string.survey_q8), v, rgListener);

        return v;
    }

    private boolean allFieldsSelected(LinearLayout layout) {
         // Pre-increment means q1 is checked first: q goes from 0 to 1 for "q1". The loop returns
         // true only after "q8" has passed, when q reaches 8. Any group with no checked button (id
         // -1) ends the loop with false.
         int q = 0;

         while(true) {
             if(q == 8) {
                 return true;
             }

             RadioGroup rg = getRadioGroup(layout, "q" + ++q);

             if (rg.getCheckedRadioButtonId() == -1) {
                 return false;
             }
         }
    }

    private int getSurveyValue(View v, String question)
    {
        RadioGroup rg = getRadioGroup(v, question);

        // Only meaningful when a button is checked; onSurveySubmit calls allFieldsSelected first.
        int pos = rg.indexOfChild(rg.findViewById(rg.getCheckedRadioButtonId()));

        return pos + 1;
    }

    private RadioGroup getRadioGroup(View v, String question)
    {
        // The row id is resolved from its name at run time through getIdentifier, so q1 to q8 must
        // exist as ids in this package.
        LinearLayout layoutButtons = (LinearLayout) v.findViewById(getResources().getIdentifier(question, "id", getContext().getPackageName()));
        return (RadioGroup) layoutButtons.findViewById(R.id.survey_radiogroup);
    }

    private void setupQuestion(String id, String question, View v, RadioGroup.OnCheckedChangeListener listener)
    {
        LinearLayout layoutButtons = (LinearLayout) v.findViewById(getResources().getIdentifier(id, "id", getContext().getPackageName()));

        TextView surveyQuestion = (TextView) layoutButtons.findViewById(R.id.survey_question);
        surveyQuestion.setText(question);

        RadioGroup rgbuttons = (RadioGroup) layoutButtons.findViewById(R.id.survey_radiogroup);
        rgbuttons.setOnCheckedChangeListener(listener);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time if the host cannot receive onSurveyCompleted.
        if (context instanceof SurveyFragment.SurveyFragmentListener) {
            mListener = (SurveyFragment.SurveyFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()+
                    " must implement SurveyFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity once the fragment is detached.
        mListener = null;
    }
}
