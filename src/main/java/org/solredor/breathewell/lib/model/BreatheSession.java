/*
 * Holds one breathing session as public fields, with the stress and heart readings starting at -1
 * and didComplete at true unless set. getRandom builds a sample session stamped with the current
 * time.
 */
package org.solredor.breathewell.lib.model;

import java.util.Calendar;
import java.util.Random;

import me.brasanor.courier.Deliverable;

@Deliverable
public class BreatheSession {
    public long sessionTime;
    public boolean didComplete = true;
    public long duration;
    public boolean fromReminder;
    public int stressBefore = -1;
    public int stressAfter = -1;
    public int initialHeart = -1;
    public int completedHeart = -1;
    public boolean isDirty = false;
    public int completedCycles;
    public double inhaleTime;
    public double exhaleTime;
    public String email;

    /**
     * Values stay in plausible bands: duration 0–99, initialHeart 50–89, and completedHeart up to
     * 2 below it, so an initialHeart of 72 gives 70–72. Cycles run 0–5, inhale and exhale 3–6, and
     * stressBefore 2–6, with stressAfter equal or 1 lower. The session is marked dirty and
     * completes about half the time.
     */
    public static BreatheSession getRandom(){
        BreatheSession session = new BreatheSession();

        session.sessionTime = Calendar.getInstance().getTimeInMillis();

        Random rand = new Random();
        session.duration = rand.nextInt(100);
        session.isDirty = true;
        session.initialHeart = 50+rand.nextInt(40);
        session.completedHeart = session.initialHeart - rand.nextInt(3);
        session.completedCycles = rand.nextInt(6);
        session.inhaleTime = 3 + rand.nextInt(4);
        session.exhaleTime = 3 + rand.nextInt(4);
        session.stressBefore = 2+rand.nextInt(5);
        session.stressAfter = session.stressBefore - rand.nextInt(2);
        session.didComplete = rand.nextInt(2) == 0;

        return session;
        
    }
}
