/*
 * Opens the app's SQLite database and creates the radio and record tables on first open. When the
 * stored version differs from DATABASE_VERSION, whether higher or lower, both tables are dropped
 * and created again, so every saved row is lost.
 */
package fm.webradio.mobile.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "WebRadio.db";
    /**
     * Changing this number makes the next open run onUpgrade or onDowngrade, which wipe both
     * tables.
     */
    private static final int DATABASE_VERSION = 2;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(RadioTable.CREATE_TABLE_SQL);
        db.execSQL(RecordTable.CREATE_TABLE_SQL);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(RadioTable.DROP_TABLE_SQL);
        db.execSQL(RecordTable.DROP_TABLE_SQL);
        onCreate(db);
    }
}
