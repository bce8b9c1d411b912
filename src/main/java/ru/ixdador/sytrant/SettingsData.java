/*
 * Creates the settings database on first open with one table and a single seeded row of defaults
 * that the other classes read and update.
 */
package ru.ixdador.sytrant;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;
import java.util.TimeZone;

public class SettingsData extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "sytrant_settings.db";
    private static final int DATABASE_VERSION = 1;
        
    // Constructor
    public SettingsData(Context ctx) {
        // Version 1 with no cursor factory; Android calls onCreate when the file is first opened.
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Just create a default database here because we create it only once 
		// and only if it doesn't exist
		
        // detect the GMT offset
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
		// getRawOffset excludes daylight saving; the separate preference covers that shift.
		int offset = tz.getRawOffset(); // the value in ms
		
	    String statement = "CREATE TABLE "+Constants.TABLE_NAME+" ("
	        +Constants._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "
	        +Constants.SERVER+"  TEXT NOT NULL,"
	        +Constants.PORT+" INTEGER NOT NULL,"
	        +Constants.GMT_OFFSET+" INTEGER NOT NULL,"
	        +Constants.ENABLE_AUTOSYNC+" INTEGER NOT NULL,"
	        +Constants.ENABLE_AUTOSTART+" INTEGER NOT NULL,"
	        +Constants.AUTOSYNC_INTERVAL+" INTEGER NOT NULL"
	        +");";
	    
	    db.execSQL(statement);
	    
	    // The offset goes from milliseconds to minutes, e.g. 10800000 / 1000 / 60 = 180; autosync
	    // and autostart start off, with a 60-minute interval.
	    statement = "INSERT INTO settings(server,port,gmt_offset,enable_autosync,enable_autostart,autosync_interval)" +
	    		" VALUES('time-b.nist.gov', 13, " + offset / 1000 / 60 + ", 0, 0, 60);";
	    
	    db.execSQL(statement);
	    	    
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
