/*
 * Handles a broadcast by reading the single settings row and, when both autosync and autostart are
 * enabled, starting SyncService.
 */
package ru.ixdador.sytrant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class BootUpReceiver extends BroadcastReceiver {

@Override
public void onReceive(Context context, Intent intent) {
	
	SettingsData settingsdata = new SettingsData(context);
	    
	// Open the DB_NAME for read only permission
	SQLiteDatabase db = settingsdata.getReadableDatabase();
	    
	// Query
	Cursor cursor = db.query(Constants.TABLE_NAME, Constants.FROM, null, null, null, null, null);
	
	// Moves to the first row, the one SettingsData seeds; the column indexes below follow the
	// order of Constants.FROM.
	cursor.moveToNext();
	    
	int autostart_mode = cursor.getInt(5); // get autostart mode
	int autosync_mode = cursor.getInt(4); // get autosync mode
	
	cursor.close(); // cursor
	db.close(); // database	
	
	// Both flags are stored as 0 or 1, so the service starts only when both equal 1.
	if(((autosync_mode == 1) && (autostart_mode == 1))) {
		Intent background_task = new Intent(context, SyncService.class);
		background_task.setAction("ru.ixdador.sytrant.SyncService");
		context.startService(background_task);
	} 	
	}
}
