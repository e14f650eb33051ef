package org.solredor.breathewell.lib.contract;

import android.net.Uri;

public final class BreatheSessionContract {

    /**
     * These are package-private and separate from the values the database helper uses.
     */
    static final int DB_VERSION = 1;
    static final String DB_NAME = "Sessions";

    public static final String SESSION_TABLE = "Sessions";
    public static final String SURVEY_TABLE = "Surveys";

    public static final String CONTENT_AUTHORITY = "org.solredor.breathewell";
    static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    public static final String PATH_SESSIONS = "sessions";
    public static final Uri SESSIONS_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SESSIONS).build();
    public static final String SESSIONS_CONTENT_TYPE = "vnd.android.cursor.dir/" + SESSIONS_CONTENT_URI + "/sessions";
    public static final String SESSIONS_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + SESSIONS_CONTENT_URI + "/sessions";

    public static final String PATH_SURVEYS = "surveys";
    public static final Uri SURVEYS_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SURVEYS).build();
    public static final String SURVEYS_CONTENT_TYPE = "vnd.android.cursor.dir/" + SURVEYS_CONTENT_URI + "/surveys";
    public static final String SURVEYS_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + SURVEYS_CONTENT_URI + "/surveys";
}
