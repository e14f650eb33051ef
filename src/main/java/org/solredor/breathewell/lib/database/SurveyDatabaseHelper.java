package org.solredor.breathewell.lib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.solredor.breathewell.lib.contract.BreatheSessionContract;
import org.solredor.breathewell.lib.model.Survey;

/**
 * Stores surveys in one SQLite table keyed by submit time in millis, and notifies
 * SURVEYS_CONTENT_URI observers after each write so they can requery.
 */
public class SurveyDatabaseHelper extends SQLiteOpenHelper{

	private static final String TABLE = "Surveys";
	private static final String DATABASE_NAME = "Surveys";
	private static final int DATABASE_VERSION = 1;

	public static final String COL_SUBMIT_TIME = "time";
	public static final String COL_Q1 = "q1";
	public static final String COL_Q2 = "q2";
	public static final String COL_Q3 = "q3";
	public static final String COL_Q4 = "q4";
	public static final String COL_Q5 = "q5";
	public static final String COL_Q6 = "q6";
	public static final String COL_Q7 = "q7";
	public static final String COL_Q8 = "q8";
	public static final String COL_TOTAL_SCORE = "total";
	public static final String COL_COMPLETED = "completed";
	public static final String COL_ISDIRTY = "isdirty";

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE 					+"( "
			+ COL_SUBMIT_TIME			+ " INTEGER primary key,"
			+ COL_Q1 					+ " INTEGER ,"
			+ COL_Q2 					+ " INTEGER ,"
			+ COL_Q3 					+ " INTEGER ,"
			+ COL_Q4 					+ " INTEGER ,"
			+ COL_Q5 					+ " INTEGER ,"
			+ COL_Q6 					+ " INTEGER ,"
			+ COL_Q7 					+ " INTEGER ,"
			+ COL_Q8 					+ " INTEGER ,"
			+ COL_TOTAL_SCORE			+ " INTEGER ,"
			+ COL_COMPLETED				+ " INTEGER not null,"
			+ COL_ISDIRTY				+ " INTEGER DEFAULT 1"
			+ ");";

	/**
	 * getSurveyFromCursor reads columns by position in this order, which differs from the table
	 * layout (completed is 1, total is 2). Reordering this array breaks every read.
	 */
	private static String[] allColumns = {
			COL_SUBMIT_TIME,
			COL_COMPLETED,
			COL_TOTAL_SCORE,
			COL_Q1,
			COL_Q2,
			COL_Q3,
			COL_Q4,
			COL_Q5,
			COL_Q6,
			COL_Q7,
			COL_Q8,
			COL_ISDIRTY
	};

	private Context context;

	//Constructor
	public SurveyDatabaseHelper(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Adds the given survey to the database
	 * @param survey the survey to add
     */
	public void addSurvey(Survey survey){

		SQLiteDatabase db = getWritableDatabase();

		//Put all the survey values into the content values
		ContentValues values = new ContentValues();
		// Submit time is the primary key, so a second survey with the same millisecond is not
		// stored: insert returns -1 instead of throwing, and observers are still notified.
		values.put(COL_SUBMIT_TIME, survey.time);
		values.put(COL_COMPLETED, survey.completed ? 1 : 0);
		// Stores the sum recomputed from q1..q8, not the survey's cached total field.
		values.put(COL_TOTAL_SCORE, survey.getTotal());
		values.put(COL_Q1, survey.q1);
		values.put(COL_Q2, survey.q2);
		values.put(COL_Q3, survey.q3);
		values.put(COL_Q4, survey.q4);
		values.put(COL_Q5, survey.q5);
		values.put(COL_Q6, survey.q6);
		values.put(COL_Q7, survey.q7);
		values.put(COL_Q8, survey.q8);
		values.put(COL_ISDIRTY, survey.isDirty ? 1 : 0);

		// Inserting Row
		db.insert(TABLE, null, values);
		// Closing before notifying means observers that requery see the committed row.
		db.close(); // Closing database connection
		context.getContentResolver().notifyChange( BreatheSessionContract.SURVEYS_CONTENT_URI, null, false );
	}


	/**
	 * Cursor must come from a query using allColumns. A NULL answer leaves that field at 0. The
	 * stored total (index 2) is never read; getTotal rebuilds it from the answers.
	 */
	private Survey getSurveyFromCursor(Cursor cursor){
		Survey survey = new Survey();
		survey.time = cursor.getLong(0);
		survey.completed = cursor.getInt(1) == 1;
		if(!cursor.isNull(3))
			survey.q1 = cursor.getInt(3);
		if(!cursor.isNull(4))
			survey.q2 = cursor.getInt(4);
		if(!cursor.isNull(5))
			survey.q3 = cursor.getInt(5);
		if(!cursor.isNull(6))
			survey.q4 = cursor.getInt(6);
		if(!cursor.isNull(7))
			survey.q5 = cursor.getInt(7);
		if(!cursor.isNull(8))
			survey.q6 = cursor.getInt(8);
		if(!cursor.isNull(9))
			survey.q7 = cursor.getInt(9);
		if(!cursor.isNull(10))
			survey.q8 = cursor.getInt(10);
		// Stored as 1/0; the column defaults to 1, so rows written without it count as unsent.
		survey.isDirty = cursor.getInt(11) == 1;
		survey.getTotal();
		return survey;
	}

	/**
	 * Caller owns db and must close it. Matches on submit time only, so it clears the flag on at
	 * most one row.
	 */
	public void updateSurveySent(Survey survey, SQLiteDatabase db) {
		// new value for one column
		ContentValues values = new ContentValues();
		values.put(COL_ISDIRTY, 0);

		// updating row
		db.update(TABLE, values,
				COL_SUBMIT_TIME + " = ?",
				new String[]{ String.valueOf(survey.time) });
		context.getContentResolver().notifyChange( BreatheSessionContract.SURVEYS_CONTENT_URI, null, false );
	}

	/**
	 * Gets and extracts the survey with the last or
	 * first time
	 * @param sortOrder either "ASC" or "DESC" depending on
	 * which side of the timerange you want.
     * @return the last or first survey by time.
     */
	public Survey getOneSurvey(String sortOrder){
		// sortOrder is pasted into ORDER BY, so it must be exactly "ASC" or "DESC". Returns null
		// when the table is empty.
		SQLiteDatabase db = this.getReadableDatabase();

		// Querying first or last survey in surveytable
		Cursor cursor = db.query(TABLE, allColumns,
				null, null, null, null,
				COL_SUBMIT_TIME+" "+sortOrder, "1");

		// Seeing if a survey has been found
		Survey survey;
		if (cursor != null && cursor.moveToFirst()) {
			// New survey
			survey = getSurveyFromCursor(cursor);
		}else
			survey = null;

		cursor.close();
		db.close();

		return survey;
	}

	/**
	 * Gets and extracts the survey with the last time;
	 * @return the last survey by time
     */
	public Survey getLastSurvey(){
		return getOneSurvey("DESC");
	}

	/**
	 * Gets and extracts the survey with the first time;
	 * @return the first survey by time
     */
	public Survey getFirstSurvey(){
		return getOneSurvey("ASC");
	}

	/**
	 * Creates list from all surveys in database
	 * @return List of all surveys
     */
	public List<Survey> getAllSurveys(){

		List<Survey> surveys = new ArrayList<>();

		SQLiteDatabase db = this.getReadableDatabase();

		// Querying all surveys in surveytable, newest first
		Cursor cursor = db.query(TABLE, allColumns,
				null, null, null, null,
				COL_SUBMIT_TIME+" DESC", "10000");


		// Seeing if a survey has been found
		Survey survey;
		if (cursor != null && cursor.moveToFirst()) {
			do{
				// New survey
				survey = getSurveyFromCursor(cursor);
				// Adding survey to list
				surveys.add(survey);
			}while(cursor.moveToNext());

		}

		cursor.close();
		db.close();

		return surveys;
	}

	/**
	 * Newest first.
	 */
	public List<Survey> getSurveysAfterDate(Calendar cal){
		return getSurveysAfterDate(cal,"DESC");
	}

	public List<Survey> getSurveysAfterDate(Calendar cal, String sortOrder){
		List<Survey> surveys = new ArrayList<>();

		SQLiteDatabase db = this.getReadableDatabase();

		// Querying surveys submitted after the given date
		Cursor cursor = db.query(TABLE, allColumns,
				COL_SUBMIT_TIME+">?", new String[]{String.valueOf(cal.getTimeInMillis())},
				null, null, COL_SUBMIT_TIME+" "+sortOrder, "10000");

		// Seeing if a survey has been found
		Survey survey;
		if (cursor != null && cursor.moveToFirst()) {
			do{
				// New survey
				survey = getSurveyFromCursor(cursor);
				// Adding survey to list
				surveys.add(survey);
			}while(cursor.moveToNext());

		}

		cursor.close();
		db.close();

		return surveys;
	}

	/**
	 * Surveys with isdirty 1, newest first, with no row limit.
	 */
	public List<Survey> getUnsentSurveys(){
		List<Survey> surveys = new ArrayList<>();

		SQLiteDatabase db = this.getReadableDatabase();

		// Querying surveys still marked as dirty
		Cursor cursor = db.query(TABLE, allColumns,
				COL_ISDIRTY+"=?", new String[]{"1"},
				null, null, COL_SUBMIT_TIME+" DESC");


		// Seeing if a survey has been found
		Survey survey;
		if (cursor != null && cursor.moveToFirst()) {
			do{
				// New survey
				survey = getSurveyFromCursor(cursor);
				// Adding survey to list
				surveys.add(survey);
			}while(cursor.moveToNext());

		}

		cursor.close();
		db.close();

		return surveys;
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		sqLiteDatabase.execSQL(DATABASE_CREATE);
	}

	/**
	 * Discards every stored survey by dropping and recreating the table, then notifies observers.
	 */
	public void wipe(){
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
		db.close();
		context.getContentResolver()
				.notifyChange(BreatheSessionContract.SURVEYS_CONTENT_URI,null,false);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only logs; the table is left as it is.
		Log.w(SessionDatabaseHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
	}

}
