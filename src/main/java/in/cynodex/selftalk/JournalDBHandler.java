/*
 * Stores journal pages and pending question ids in a SQLite database through SQLiteOpenHelper.
 * Pages live in a journal table of id, date and desc. A page number is a 1-based position in
 * ascending date order, and getPage, deletePage and getPageCount all use that numbering. Pending
 * questions live in a questions table of id and qid, capped at ten by both getQue and getQueCount.
 * Each method opens its own database handle and closes it before returning, so no connection is
 * held between calls.
 */
package in.cynodex.selftalk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.SQLException;

public class JournalDBHandler extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 2;

    // Database Name
    private static final String DATABASE_NAME = "journalManager";

    // Table names
    private static final String TABLE_JOURNAL = "journal";
    private static final String TABLE_QUE = "questions";

    // Table columns
    private static final String KEY_QID = "qid";
    private static final String KEY_ID = "id";
    private static final String KEY_DESC = "desc";
    private static final String KEY_DATE = "date";

    public JournalDBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Tables are created only on the first open of the database; id is an INTEGER PRIMARY KEY,
        // so SQLite assigns it when an insert leaves it out.
        String CREATE_JOURNAL_TABLE = "CREATE TABLE " + TABLE_JOURNAL + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_DATE + " TEXT,"
                + KEY_DESC + " TEXT" + ")";

        db.execSQL(CREATE_JOURNAL_TABLE);

        String CREATE_QUE_TABLE = "CREATE TABLE " + TABLE_QUE + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_QID + " TEXT"
                + ")";

        db.execSQL(CREATE_QUE_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * All CRUD Operations
     */

    // Adding new data to DB
    void addData(String jdate, String jdesc) {
        // The date is stored as TEXT, so page order is the text ordering of these strings, and it
        // follows time only if the strings sort that way.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_DATE, jdate); // Date
        values.put(KEY_DESC, jdesc); // Description

        // Inserting Row
        db.insert(TABLE_JOURNAL, null, values);
        values.clear();
        db.close(); // Closing database connection
    }

    // Adding new question to DB
    void addQue(String qid) {
        // qid has no uniqueness constraint, so adding the same id twice stores two rows.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_QID, qid); // Que Id

        // Inserting Row
        db.insert(TABLE_QUE, null, values);
        values.clear();
        db.close(); // Closing database connection
    }

    // Get up to 10 pending questions
    public String[] getQue() {
        String selectQuery = "SELECT  * FROM " + TABLE_QUE;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        int q = 0;
        // Fixed at ten slots; slots past the number of stored questions stay null, so callers must
        // stop at getQueCount or check for null.
        String[] pendingQueId = new String[10];

        if (cursor.moveToFirst()) {
            do {

                // Rows after the tenth are skipped, matching the cap in getQueCount.
                if(q > 9) {
                    break;
                }

                // Column 1 is qid, since the table columns are id then qid.
                pendingQueId[q] = cursor.getString(1); // Que Id
                q++;

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return pendingQueId;
    }

    // Get 1 page
    public String getPage(int pageNum) {
        // Page numbers below 1 are treated as page 1. Example: page 3 becomes OFFSET 2 in the
        // query below.
        if (pageNum < 1) {
            pageNum = 1;
        }

        String selectQuery = "SELECT  * FROM " + TABLE_JOURNAL + " ORDER BY " + KEY_DATE + " ASC LIMIT 1 OFFSET " + String.valueOf(pageNum - 1);

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // Returned when the offset is past the last row.
        String pageDesc = "Nothing to see.";

        if (cursor.moveToFirst()) {
            do {
                // Column 2 is desc, after id and date; LIMIT 1 means this loop reads at most one
                // row.
                pageDesc = cursor.getString(2); // Description
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return pageDesc;
    }


    // Delete one question
    public void deleteQue(String q) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row with this qid, so duplicates go together.
        db.delete(TABLE_QUE, KEY_QID + " = ?", new String[]{q});
        db.close();
    }

    // Delete all question
    public void deleteAllQue() {
        String deleteQuery = "DELETE FROM " + TABLE_QUE;

        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(deleteQuery);
        db.close();
    }

    // Delete all pages
    public void deleteAllPages() {
        String deleteQuery = "DELETE FROM " + TABLE_JOURNAL;

        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(deleteQuery);
        db.close();
    }

    public void deletePage(int pageNum) {

        if (pageNum < 1) {
            pageNum = 1;
        }

        // Picks the row with the same ordering and offset as getPage, so deleting page n removes
        // the row getPage(n) returns; a page number past the end deletes nothing.
        String deleteQuery = "DELETE FROM " + TABLE_JOURNAL + " WHERE " + KEY_ID + " in (SELECT " + KEY_ID + " FROM " + TABLE_JOURNAL + " ORDER BY " + KEY_DATE + " ASC LIMIT 1 OFFSET " + String.valueOf(pageNum - 1) + ")";

        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(deleteQuery);
        db.close();
    }

    // Getting que Count
    public int getQueCount() {
        // Counts by fetching every row, then caps the result at ten to match the array returned by
        // getQue.
        String countQuery = "SELECT  * FROM " + TABLE_QUE;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int qcount = cursor.getCount();
        cursor.close();
        db.close();

        if (qcount > 10) {
            qcount = 10;
        }

        return qcount;
    }

    // Getting page Count
    public int getPageCount() {
        String countQuery = "SELECT  * FROM " + TABLE_JOURNAL;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int pagecount = cursor.getCount();
        cursor.close();
        db.close();

        return pagecount;
    }

    // Reset DB
    public void resetDB() throws SQLException
    {
        // Empties both tables but keeps the tables themselves.
        SQLiteDatabase db=this.getWritableDatabase();
        db.delete(TABLE_JOURNAL,null,null);
        db.delete(TABLE_QUE,null,null);
        db.close();
    }

}
