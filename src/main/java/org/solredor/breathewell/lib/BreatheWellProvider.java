/*
 * Exposes the session and survey SQLite tables through a ContentProvider under one authority. A
 * static UriMatcher maps each incoming URI to one of four codes, and getType, query, insert,
 * update and delete all switch on that code, throwing IllegalArgumentException for anything
 * unmatched. onCreate must run first, because it builds both helpers and opens the writable
 * connections that insert, update and delete use directly. Each change that alters rows notifies
 * the content resolver on the request URI, and query registers its cursor on that same URI so
 * observers can reload.
 */
package org.solredor.breathewell.lib;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.solredor.breathewell.lib.contract.BreatheSessionContract;
import org.solredor.breathewell.lib.database.SessionDatabaseHelper;
import org.solredor.breathewell.lib.database.SurveyDatabaseHelper;

public class BreatheWellProvider extends ContentProvider {

    /**
     * With NO_MATCH, match() returns -1 for an unregistered URI, which falls to each switch's
     * default branch and throws.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * These codes are only switch keys: the collection codes address a whole table, and the _ID
     * codes address a single row.
     */
    private static final int SESSION = 1;
    private static final int SESSION_ID = 2;
    private static final int SURVEY = 3;
    private static final int SURVEY_ID = 4;

    static {
        uriMatcher.addURI(BreatheSessionContract.CONTENT_AUTHORITY, BreatheSessionContract.PATH_SESSIONS, SESSION);
        // The "#" wildcard accepts only a numeric last segment, so sessions/1500 maps to
        // SESSION_ID while sessions/abc matches nothing.
        uriMatcher.addURI(BreatheSessionContract.CONTENT_AUTHORITY, BreatheSessionContract.PATH_SESSIONS + "/#", SESSION_ID);
        uriMatcher.addURI(BreatheSessionContract.CONTENT_AUTHORITY, BreatheSessionContract.PATH_SURVEYS, SURVEY);
        uriMatcher.addURI(BreatheSessionContract.CONTENT_AUTHORITY, BreatheSessionContract.PATH_SURVEYS + "/#", SURVEY_ID);
    }

    /**
     * Opened in onCreate for insert, update and delete; query() takes them again from the same
     * helpers, which hand back the connection they already hold.
     */
    private SessionDatabaseHelper sessionHelper;
    private SurveyDatabaseHelper surveyHelper;
    private SQLiteDatabase sessionDb;
    private SQLiteDatabase surveyDb;

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Only the four registered URI shapes get a MIME type; any other URI throws instead of
        // returning null.
        switch (uriMatcher.match(uri))
        {
            case SESSION:
                return BreatheSessionContract.SESSIONS_CONTENT_TYPE;
            case SESSION_ID:
                return BreatheSessionContract.SESSIONS_CONTENT_ITEM_TYPE;
            case SURVEY:
                return BreatheSessionContract.SURVEYS_CONTENT_TYPE;
            case SURVEY_ID:
                return BreatheSessionContract.SURVEYS_CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Invalid URI!");
        }
    }

    @Override
    public boolean onCreate() {
        // Opened here so insert, update and delete work before any query.
        sessionHelper = new SessionDatabaseHelper(getContext());
        surveyHelper = new SurveyDatabaseHelper(getContext());
        sessionDb = sessionHelper.getWritableDatabase();
        surveyDb = surveyHelper.getWritableDatabase();
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {

        Cursor cursor;

        switch (uriMatcher.match(uri))
        {
            case SESSION:
                sessionDb = sessionHelper.getReadableDatabase();
                cursor = sessionDb.query(BreatheSessionContract.SESSION_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case SESSION_ID:
                sessionDb = sessionHelper.getReadableDatabase();
                // The numeric segment is matched against the time column, which is the table's
                // INTEGER primary key, so sessions/1500 returns at most the one session whose time
                // is 1500. The caller's selection and selectionArgs are ignored in this case.
                long timeToFind = ContentUris.parseId(uri);
                cursor = sessionDb.query(BreatheSessionContract.SESSION_TABLE, projection, SessionDatabaseHelper.COL_SESSION_TIME + "=?", new String[] { String.valueOf(timeToFind) }, null, null, sortOrder);
                break;
            case SURVEY:
                surveyDb = surveyHelper.getReadableDatabase();
                cursor = surveyDb.query(BreatheSessionContract.SURVEY_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case SURVEY_ID:
                surveyDb = surveyHelper.getReadableDatabase();
                long surveyTimeToFind = ContentUris.parseId(uri);
                // Survey lookups by ID compare against a column named time, written as a literal
                // instead of a helper constant.
                cursor = surveyDb.query(BreatheSessionContract.SURVEY_TABLE, projection, "time=?", new String[] { String.valueOf(surveyTimeToFind) }, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Invalid URI!");
        }
        // Registers the cursor on the requested URI, so a later notifyChange on that URI from
        // insert, update or delete tells the cursor's holder to requery.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {

        long insertTime;
        Uri newUri;

        // Only the collection URIs accept inserts; posting to an ID URI throws.
        switch (uriMatcher.match(uri)) {
            case SESSION:
                insertTime = sessionDb.insert(BreatheSessionContract.SESSION_TABLE, null, values);
                newUri = ContentUris.withAppendedId(BreatheSessionContract.SESSIONS_CONTENT_URI, insertTime);
                break;
            case SURVEY:
                insertTime = surveyDb.insert(BreatheSessionContract.SURVEY_TABLE, null, values);
                newUri = ContentUris.withAppendedId(BreatheSessionContract.SURVEYS_CONTENT_URI, insertTime);
                break;
            default:
                throw new IllegalArgumentException("Invalid URI!");
        }

        // The notification does not depend on the row id; if the insert failed, observers are
        // still notified and the returned URI ends in -1.
        getContext().getContentResolver().notifyChange(uri, null);
        return newUri;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        int rowsUpdated;

        // Update accepts only collection URIs and applies the caller's selection to the whole
        // table. An ID URI throws, so a single row has to be targeted with a selection on the time
        // column.
        switch (uriMatcher.match(uri)) {
            case SESSION:
                rowsUpdated = sessionDb.update(BreatheSessionContract.SESSION_TABLE, values, selection, selectionArgs);
                break;
            case SURVEY:
                rowsUpdated = surveyDb.update(BreatheSessionContract.SURVEY_TABLE, values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Invalid URI!");
        }

        // Observers are notified only when at least one row changed, so an update that matches
        // nothing triggers no requery.
        if (rowsUpdated != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        int rowsDeleted;

        // As with update, only collection URIs are accepted. A null selection removes every row in
        // the table, as SQLiteDatabase.delete does.
        switch (uriMatcher.match(uri)) {
            case SESSION:
                rowsDeleted = sessionDb.delete(BreatheSessionContract.SESSION_TABLE, selection, selectionArgs);
                break;
            case SURVEY:
                rowsDeleted = surveyDb.delete(BreatheSessionContract.SURVEY_TABLE, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Invalid URI!");
        }

        // As in update, deleting zero rows sends no notification.
        if (rowsDeleted != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsDeleted;
    }
}
