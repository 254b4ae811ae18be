/*
 * Holds the table name, column keys and create and drop statements for the stored station list.
 * The database helper runs the statements, and RecordTable reuses the name and the number column
 * for its foreign key.
 */
package fm.webradio.mobile.android.database;

import android.provider.BaseColumns;

public final class RadioTable {
    public static final String TABLE_NAME = "radio";
    
    /**
     * Column keys visible only inside this package; ID reuses the platform's _id name, which
     * cursor-based list adapters expect.
     */
    interface Columns {
        String ID = BaseColumns._ID;
        String NAME = "name";
        String LOGO = "logo";
        String STREAM_URL = "streamUrl";
        String NUMBER = "number";
        String STATE = "state";
        String FAVORITE = "favorite";
        String POSITION = "position";
    }
    
    public static final String CREATE_TABLE_SQL = 
            "CREATE TABLE " + TABLE_NAME + 
                    " ("+ 
                    Columns.ID + " INTEGER PRIMARY KEY," +
                    Columns.NUMBER + " INTEGER" + "," +
                    Columns.NAME + " TEXT NOT NULL" + "," +
                    Columns.LOGO + " TEXT NOT NULL" + "," +
                    Columns.STREAM_URL + " TEXT" + "," +
                    Columns.STATE + " INTEGER" + "," +
                    Columns.FAVORITE + " INTEGER" + "," +
                    Columns.POSITION + " INTEGER" +
                    " )";
    public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " + TABLE_NAME;
}
