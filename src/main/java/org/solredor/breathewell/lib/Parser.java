/*
 * Builds BreatheSession and Survey objects from JSON, copying each key into the matching field
 * with the org.json opt getters, so a missing key never throws. A missing number becomes 0, a
 * missing boolean becomes false, and a missing double becomes NaN. The stress and heart fields
 * therefore read 0, not the -1 that SessionDatabaseHelper.addSession treats as absent.
 */
package org.solredor.breathewell.lib;

import org.json.JSONObject;
import org.solredor.breathewell.lib.model.BreatheSession;
import org.solredor.breathewell.lib.model.Survey;

public class Parser {

    public static BreatheSession parseBreatheSession(JSONObject object)
    {
        BreatheSession session = new BreatheSession();
        session.sessionTime = object.optLong("sessionTime");
        session.completedCycles= object.optInt("completedCycles");
        session.completedHeart = object.optInt("completedHeart");
        session.initialHeart = object.optInt("initialHeart");
        session.fromReminder = object.optBoolean("fromReminder");
        session.duration = object.optLong("duration");
        session.stressAfter = object.optInt("stressAfter");
        session.stressBefore = object.optInt("stressBefore");
        session.didComplete = object.optBoolean("didComplete");
        session.exhaleTime = object.optDouble("exhaleTime");
        session.inhaleTime = object.optDouble("inhaleTime");
        // Parsed records are marked as already sent, so once addSession stores them,
        // getUnsentSessions skips them.
        session.isDirty = false;

        return session;
    }

    public static Survey parseSurvey(JSONObject object)
    {
        Survey survey = new Survey();
        survey.time = object.optLong("time");
        survey.q1 = object.optInt("q1");
        survey.q2 = object.optInt("q2");
        survey.q3 = object.optInt("q3");
        survey.q4 = object.optInt("q4");
        survey.q5 = object.optInt("q5");
        survey.q6 = object.optInt("q6");
        survey.q7 = object.optInt("q7");
        survey.q8 = object.optInt("q8");
        survey.completed = object.optBoolean("completed");
        // As with sessions, a parsed survey counts as already sent, and one without a time key
        // gets time 0.
        survey.isDirty = false;

        return survey;
    }
}
