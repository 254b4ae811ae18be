/*
 * Defines the table for saved recordings, each with a name, start and end times, a file path and a
 * radio_id declared as a foreign key onto the radio table's number column. The database helper
 * runs these statements on create and on every version change.
 */
package fm.webradio.mobile.android.database;

import android.provider.BaseColumns;

public final class RecordTable {
    /**
     * Package-private, unlike RadioTable's name, so only this package refers to the table by name.
     */
    static final String TABLE_NAME = "record";
    
    interface Columns {
        String ID = BaseColumns._ID;
        String RADIO_ID = "radio_id";
        String NAME = "name";
        String START_TIME = "startTime";
        String END_TIME = "endTime";
        String FILE_PATH = "filePath";
    }
    
    public static final String CREATE_TABLE_SQL = 
            "CREATE TABLE " + TABLE_NAME +
                     " ("+ Columns.ID + " INTEGER PRIMARY KEY," +
                     "id" + " INTEGER" + "," +
                     Columns.NAME + " TEXT NOT NULL" + "," +
                     Columns.START_TIME + " TEXT NOT NULL" + "," +
                     Columns.END_TIME + " TEXT NOT NULL" + "," +
                     Columns.FILE_PATH + " TEXT NOT NULL" + "," +
                     Columns.RADIO_ID + " TEXT NOT NULL" + "," +
                     " FOREIGN KEY(" + Columns.RADIO_ID + ") REFERENCES " +
                        RadioTable.TABLE_NAME + "(" +
                         RadioTable.Columns.NUMBER + ")" + 
                     " )";
    public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " + TABLE_NAME;
}
