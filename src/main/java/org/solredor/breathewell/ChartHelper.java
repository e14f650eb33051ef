/*
 * Turns time-stamped breathing sessions and surveys into chart series: session counts per day, per
 * seven-day week and per month, plus weekly survey counts with summed totals. Each public builder
 * steps a Calendar from an offset start up to the present period and asks a private counter for
 * each period's ReportSession. The counters scan from the front and stop at the first item past
 * the period, so lists must be in ascending time order. The offset is added in days, so negative
 * values reach back.
 */
package org.solredor.breathewell;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.solredor.breathewell.lib.model.BreatheSession;
import org.solredor.breathewell.lib.model.Survey;
import org.solredor.breathewell.model.ReportSession;

public class ChartHelper {



    public static boolean sameDay(Calendar day1, Calendar day2) {
        return day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR) && day1.get(Calendar.DAY_OF_YEAR) == day2.get(Calendar.DAY_OF_YEAR);

    }

    /**
     * Counts sessions on the same calendar day as day. The early stop keeps day's time of day: for
     * 5 Mar 14:00, scanning ends at the first session after 6 Mar 14:00.
     */
    private static ReportSession getSessionsForDate(List<BreatheSession> sessions, Calendar day) {
        ReportSession data = new ReportSession();
        // Cloned because getSessionData keeps moving the caller's Calendar forward after this
        // returns.
        data.day = (Calendar)day.clone();
        for (BreatheSession session : sessions) {
            Calendar calendarEventTime = Calendar.getInstance();
            calendarEventTime.setTimeInMillis(session.sessionTime);

            if (sameDay(calendarEventTime, day)) {
                ++data.sessions;
            }

            if (calendarEventTime.getTimeInMillis() - (60L * 60 * 1000 * 24) > day.getTimeInMillis()) {
                break;
            }
        }
        return data;
    }

    /**
     * Counts sessions in seven days from date: Sunday 2 Mar covers 2 Mar 00:00:00 to 8 Mar
     * 23:59:59, with both bounds excluded by eventDuringThisTime.
     */
    private static ReportSession getSessionsForWeek(List<BreatheSession> sessions, Calendar date) {
        ReportSession data = new ReportSession();
        data.day = (Calendar)date.clone();
        Calendar startOfDay = (Calendar)date.clone();
        startOfDay.set(Calendar.HOUR_OF_DAY, 0);
        startOfDay.set(Calendar.MINUTE, 0);
        startOfDay.set(Calendar.SECOND, 0);

        Calendar endOfWeek = (Calendar)date.clone();
        endOfWeek.add(Calendar.DAY_OF_MONTH, 6);
        endOfWeek.set(Calendar.HOUR_OF_DAY, 23);
        endOfWeek.set(Calendar.MINUTE, 59);
        endOfWeek.set(Calendar.SECOND, 59);

        for (BreatheSession session : sessions) {
            Calendar calendarEventTime = Calendar.getInstance();
            calendarEventTime.setTimeInMillis(session.sessionTime);

            if (eventDuringThisTime(calendarEventTime, startOfDay, endOfWeek) ) {
                ++data.sessions;
            }

            if (calendarEventTime.getTimeInMillis() > endOfWeek.getTimeInMillis()) {
                break;
            }
        }
        return data;
    }

    /**
     * The window starts on the first of a month only if date does.
     */
    private static ReportSession getSessionsForMonth(List<BreatheSession> sessions, Calendar date) {
        ReportSession data = new ReportSession();
        data.day = (Calendar)date.clone();
        Calendar startOfDay = (Calendar)date.clone();
        startOfDay.set(Calendar.HOUR_OF_DAY, 0);
        startOfDay.set(Calendar.MINUTE, 0);
        startOfDay.set(Calendar.SECOND, 0);

        // One month on, less a millisecond. Example: 1 Mar 00:00 gives 31 Mar 23:59:59.
        Calendar endOfTheMonth = (Calendar)startOfDay.clone();
        endOfTheMonth.add(Calendar.MONTH, 1);
        endOfTheMonth.add(Calendar.MILLISECOND, -1);

        for (BreatheSession session : sessions) {
            Calendar calendarEventTime = Calendar.getInstance();
            calendarEventTime.setTimeInMillis(session.sessionTime);

            if (eventDuringThisTime(calendarEventTime, startOfDay, endOfTheMonth) ) {
                ++data.sessions;
            }

            if (calendarEventTime.getTimeInMillis() > endOfTheMonth.getTimeInMillis()) {
                break;
            }
        }
        return data;
    }

    /**
     * Starts at the first of the current month shifted by weeksAgo days. Example: weeksAgo 0 on 15
     * May yields one entry from 1 May, because the next start, 1 Jun, is after now.
     */
    public static List<ReportSession> getMonthlySessionData(List<BreatheSession> sessions, int weeksAgo) {
        Calendar now = Calendar.getInstance();
        Calendar firstMonth = (Calendar)now.clone();
        // Go to the first of the month
        firstMonth.set(Calendar.DAY_OF_MONTH, 1);
        firstMonth.add(Calendar.DATE, weeksAgo);

        List<ReportSession> data = new ArrayList<>();

        // now + 1 > start means start is not after now, so the period containing now is included.
        while (now.getTimeInMillis() + 1 > firstMonth.getTimeInMillis()) {
            data.add(getSessionsForMonth(sessions, firstMonth));
            firstMonth.add(Calendar.MONTH, 1);
        }

        return data;
    }

    /**
     * Example: -14 gives three weeks, starting two Sundays ago, last Sunday and this Sunday. An
     * offset that is not a multiple of 7 gives weeks that don't start on Sunday.
     */
    public static List<ReportSession> getWeeklySessionData(List<BreatheSession> sessions, int weeksAgo) {
        Calendar thisSunday = getSundayOfDate(Calendar.getInstance());
        Calendar firstDayOfTheWeek = (Calendar)thisSunday.clone();
        firstDayOfTheWeek.add(Calendar.DATE, weeksAgo);

        List<ReportSession> data = new ArrayList<>();

        while (thisSunday.getTimeInMillis() + 1 > firstDayOfTheWeek.getTimeInMillis()) {
            data.add(getSessionsForWeek(sessions, firstDayOfTheWeek));
            firstDayOfTheWeek.add(Calendar.DAY_OF_MONTH, 7);
        }

        return data;
    }

    /**
     * Yields one entry per day through today and stops on reaching tomorrow's day of the year, so
     * -6 gives 7 entries.
     */
    public static List<ReportSession> getSessionData(List<BreatheSession> sessions, int daysAgo) {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);

        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, daysAgo);

        List<ReportSession> sessionData = new ArrayList<>();

        while (tomorrow.get(Calendar.DAY_OF_YEAR) != date.get(Calendar.DAY_OF_YEAR)) {
            ReportSession day_session = getSessionsForDate(sessions, date);
            sessionData.add(day_session);
            date.add(Calendar.DATE, 1);
        }
        return sessionData;
    }

    public static Calendar getSundayOfDate(Calendar date) {
        Calendar sunday = (Calendar)date.clone();
        // move one day ahead, then back to the Sunday of that week
        sunday.add(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7. A Wednesday moves to Thursday (5) and
        // back 4 days to the Sunday before, while a Saturday becomes Sunday (1) and stays there,
        // giving the next day. Time of day is kept.
        int weekDay = sunday.get(Calendar.DAY_OF_WEEK);
        sunday.add(Calendar.DAY_OF_WEEK, -(weekDay - 1));

        return sunday;
    }

    /**
     * Both bounds are strict, so an event exactly at either instant is not counted.
     */
    public static boolean eventDuringThisTime(Calendar checkTime, Calendar startTime, Calendar endTime) {
        return checkTime.getTimeInMillis() > startTime.getTimeInMillis() && checkTime.getTimeInMillis() < endTime.getTimeInMillis();
    }

    private static ReportSession getSurveysForWeek(List<Survey> surveys, Calendar date) {
        ReportSession data = new ReportSession();
        data.day = (Calendar)date.clone();
        Calendar startOfDay = (Calendar)date.clone();
        startOfDay.set(Calendar.HOUR_OF_DAY, 0);
        startOfDay.set(Calendar.MINUTE, 0);
        startOfDay.set(Calendar.SECOND, 0);

        Calendar endOfTheWeek = (Calendar)date.clone();
        endOfTheWeek.add(Calendar.DAY_OF_MONTH, 6);
        endOfTheWeek.set(Calendar.HOUR_OF_DAY, 23);
        endOfTheWeek.set(Calendar.MINUTE, 59);
        endOfTheWeek.set(Calendar.SECOND, 59);

        for (Survey survey : surveys) {
            Calendar calendarEventTime = Calendar.getInstance();
            calendarEventTime.setTimeInMillis(survey.time);

            if (eventDuringThisTime(calendarEventTime, startOfDay, endOfTheWeek)) {
                ++data.sessions;
                // Two surveys with totals 10 and 14 give sessions 2 and score 24.
                data.score += survey.total;
            }

            if (calendarEventTime.getTimeInMillis() > endOfTheWeek.getTimeInMillis()) {
                break;
            }
        }
        return data;
    }

    /**
     * Uses the same stepping as getWeeklySessionData.
     */
    public static List<ReportSession> getSurveyData(List<Survey> surveys, int weeksAgo) {
        Calendar thisSunday = getSundayOfDate(Calendar.getInstance());
        Calendar firstDayOfTheWeek = (Calendar)thisSunday.clone();
        firstDayOfTheWeek.add(Calendar.DATE, weeksAgo);

        List<ReportSession> data = new ArrayList<>();

        while (thisSunday.getTimeInMillis() + 1 > firstDayOfTheWeek.getTimeInMillis()) {
            data.add(getSurveysForWeek(surveys, firstDayOfTheWeek));
            firstDayOfTheWeek.add(Calendar.DAY_OF_MONTH, 7);
        }
        return data;
    }
}
