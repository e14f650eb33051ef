/*
 * Plain data holder pairing a Calendar day with a score, session count, and initial and final
 * stress and heart readings.
 */
package org.solredor.breathewell.model;

import java.util.Calendar;

public class ReportSession {
    public Calendar day;
    public int score = 0;
    public int sessions;
    public int stressinitial;
    public int stressfinal;
    public int heartinitial;
    public int heartfinal;

    public ReportSession() {
    }
}
