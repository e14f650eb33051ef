/*
 * Holds one survey's eight integer answers along with the submit time, email, a cached total and
 * completion and dirty flags.
 */
package org.solredor.breathewell.lib.model;

import java.util.Calendar;
import java.util.Random;

public class Survey {
    public long time;
    public String email;
    public int q1, q2, q3, q4, q5, q6, q7, q8;
    public int total;
    public boolean completed;
    public boolean isDirty = false;

    /**
     * Recomputes and stores the sum of all eight answers, so eight answers of 5 give 40. Reading
     * total without calling this first can return a stale value.
     */
    public int getTotal(){
        total = q1+q2+q3+q4+q5+q6+q7+q8;
        return total;
    }

    /**
     * Each answer falls in 4–6, so the total lies in 32–48; the survey is marked completed and
     * dirty.
     */
    public static Survey getRandom() {
        Survey survey = new Survey();

        survey.time = Calendar.getInstance().getTimeInMillis();

        Random rand = new Random();
        survey.q1 = 4+rand.nextInt(3);
        survey.q2 = 4+rand.nextInt(3);
        survey.q3 = 4+rand.nextInt(3);
        survey.q4 = 4+rand.nextInt(3);
        survey.q5 = 4+rand.nextInt(3);
        survey.q6 = 4+rand.nextInt(3);
        survey.q7 = 4+rand.nextInt(3);
        survey.q8 = 4+rand.nextInt(3);
        survey.getTotal();
        survey.isDirty = true;
        survey.completed = true;

        return survey;
    }
}
