package ru.ixdador.sytrant;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reads settings once when created, then sets the clock on a fixed-rate timer until destroyed.
 * Settings changes apply only after the service is recreated.
 */
public class SyncService extends Service {

private static int server_port;
private static String server_value;
private static int gmt_offset;

/**
 * The listener is called from the timer thread, not the main thread.
 */
public static ServiceUpdateUIListener UI_UPDATE_LISTENER = null;
public static Sytrant MAIN_ACTIVITY = null;

public static void setMainActivity(Sytrant s)
{
	MAIN_ACTIVITY = s; 
}

public static void setUpdateListener(ServiceUpdateUIListener l)
{
	UI_UPDATE_LISTENER = l; 
}

private Timer timer = new Timer();
/**
 * Replaced in _startService by the stored interval in milliseconds.
 */
private static long UPDATE_INTERVAL = 3600;

public IBinder onBind(Intent intent) {
return null;
}

public void onCreate() {
super.onCreate();
	_startService();
}

public void onDestroy() {
super.onDestroy();
	_shutdownService();
}

private void _startService()
{
	SettingsData settingsdata = new SettingsData(this);
    
    // Open the DB_NAME for read only permission
    SQLiteDatabase db = settingsdata.getReadableDatabase();
    
    // Query        
    Cursor cursor = db.query(Constants.TABLE_NAME, Constants.FROM, null, null, null, null, null);
    
    cursor.moveToNext();
    
    server_value = cursor.getString(1); // get server
    server_port = cursor.getInt(2); // get port
    gmt_offset = cursor.getInt(3); // get gmt offset
    // Minutes to milliseconds: 60 becomes 3600000. The 1000L moves the product into long.
    UPDATE_INTERVAL = cursor.getInt(6) * 60 * 1000L; // get autosync interval
    
    cursor.close(); // cursor
    db.close(); // database
    
	// A zero initial delay runs the first sync at once.
	timer.scheduleAtFixedRate( new TimerTask() {
		public void run() {
			_mainWorkFunc();
		}}, 0, // initial delay 
			UPDATE_INTERVAL); // subsequent rate
	
		Log.i(getClass().getSimpleName(), "Timer started");	
}

private void _mainWorkFunc() {
	
	// start background part
	Log.i(getClass().getSimpleName(), "background task - start");
    	
    String right_time = GetRightTime();
	// If reading or setting the time fails, the listener is not called.
	if(right_time != "error") {
    	right_time = PrepareTime(right_time);   	
    	long previous_time = System.currentTimeMillis();   	
    	boolean res = SetTime(right_time); // set time and count time elapsed 	    	
    	long new_time = System.currentTimeMillis();
    	
    	// end background part
    	Log.i(getClass().getSimpleName(), "background task - end");
    	
    	// update UI
    	if(res && UI_UPDATE_LISTENER != null) {
    	// Reports how long the su/date call took, not the size of the clock correction.
    	UI_UPDATE_LISTENER.updateUI((int)(new_time - previous_time));
    	}
    	}
}

private void _shutdownService() {
	if (timer != null) timer.cancel();
	Log.i(getClass().getSimpleName(), "Timer stopped");	
}

private String GetRightTime()
{	
	// Expects the server to send the time as one text line, as on port 13.
	Socket socket; // open socket with time server and download current time
	 BufferedReader reader;
	try {
		socket = new Socket(server_value, server_port); // "time-nw.nist.gov"
		reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	} catch (UnknownHostException e) {
		return "error";
	} catch (IOException e) {
		return "error";
	}
	    String response;
		try {
			response = reader.readLine();
			// A single leading empty line is skipped. Anything still lacking the marker becomes
			// "error" below.
			if(response != null && response.length() == 0){ // sometimes first call return empty string
	    		response = reader.readLine();
	    		}
			} catch (IOException e) {
				try { socket.close(); } catch (IOException e1) { e1.printStackTrace(); }
				return "error";
			} // raw string that returned by remote server like this one: '51848 09-05-09 09:21:18 50 0 0 721.3 UTC(NIST) *'
	try {
		reader.close();    
	    socket.close();
	} catch (IOException e) {
		e.printStackTrace();
	}

	// Only lines containing "UTC(NIST) *" are accepted.
	if(response == null || response.indexOf("UTC(NIST) *") < 0){ // raw string doesn't meet the condition
	    			response = "error";
	    		}else{
	    	    		String lat = response.split(" ")[6]; // get the seventh field of the raw string
	    	    		if(lat.length() == 0){
	    	    			
	    	    		}
	    		}
	return response;	    	   	
}

private String PrepareTime(String raw_time)
{
	// Fixed offsets match the layout above: in "51848 09-05-09 09:21:18" the year is at 6..8,
	// month 9..11, day 12..14, hour 15..17, minute 18..20 and second 21..23. The two-digit year
	// gets 2000 added.
	int year = Integer.parseInt(raw_time.substring(6, 8)) + 2000;
	int month = Integer.parseInt(raw_time.substring(9, 11));
	int day = Integer.parseInt(raw_time.substring(12, 14));
	int hour = Integer.parseInt(raw_time.substring(15, 17));
	int minute = Integer.parseInt(raw_time.substring(18, 20));
	int second = Integer.parseInt(raw_time.substring(21, 23));
	
	// The fields are built in the device zone, shifted, and read back in the same zone, so only
	// the stored offset moves them.
	GregorianCalendar gc = new GregorianCalendar(year, month - 1, day, hour, minute, second); // time-nw.nist.gov - UTC
	// Stored minutes to seconds, e.g. 180 becomes 10800.
	gc.add(Calendar.SECOND, gmt_offset * 60); // add GMT offset
	
	boolean bt = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("daylightsaving", true);
	if(bt) {
		// if daylight saving time
		Calendar cal = getLastSunday(year, Calendar.MARCH);
		cal.set(Calendar.HOUR_OF_DAY, 2); // set 02:00
	
		Calendar cal2 = getLastSunday(year, Calendar.OCTOBER);
		cal2.set(Calendar.HOUR_OF_DAY, 3); // set 03:00
	
		// compare current date and daylight saving borders	
		if(gc.compareTo(cal) >= 0 && gc.compareTo(cal2) < 0) {
			gc.add(Calendar.SECOND, 60 * 60);
		}
	}
	
	// Builds yyyyMMdd.HHmmss, e.g. 20090509.122118, the form passed to date -s.
	String setdate = "";
	setdate = setdate + String.valueOf(gc.get(Calendar.YEAR));
	setdate = setdate + ZeroPad(String.valueOf(gc.get(Calendar.MONTH) + 1)); // JAN starts with zero
	setdate = setdate + ZeroPad(String.valueOf(gc.get(Calendar.DAY_OF_MONTH)));
	setdate = setdate + ".";
	setdate = setdate + ZeroPad(String.valueOf(gc.get(Calendar.HOUR_OF_DAY)));
	setdate = setdate + ZeroPad(String.valueOf(gc.get(Calendar.MINUTE)));
	setdate = setdate + ZeroPad(String.valueOf(gc.get(Calendar.SECOND)));
	
	return setdate;
}

private boolean SetTime(String newtime)
{
	boolean res = true;
	Process process = null;
	DataOutputStream os = null;
	try { // set time with subprocess
		// Needs a root shell. The exit line ends the su shell so waitFor returns; res is false
		// when su can't be run or exits with an error.
		process = Runtime.getRuntime().exec("su");
		os = new DataOutputStream(process.getOutputStream());
		os.writeBytes("date -s " + newtime + "\n");
		os.writeBytes("exit\n");
		os.flush();
		res = process.waitFor() == 0;
	} catch (Exception e) {
		res = false;
	} finally {
		try {
			if (os != null) {
				os.close();
			}
			process.destroy();
		} catch (Exception e) {
		}
	}
	return res;
}

/**
 * Pads only one-character strings: "5" becomes "05".
 */
public static String ZeroPad(String input)
{
	return input.length() < 2 ? "0" + input : input;
}

/**
 * month is a 0-based Calendar constant. A DECEMBER argument rolls to January of the next year
 * through Calendar leniency.
 */
public Calendar getLastSunday(int year, int month)
{
	Calendar cal = Calendar.getInstance();
	cal.set(year, month + 1, 1, 0, 0, 0); // first day of the next month
	// step back 1..7 days to the last Sunday before it
	cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1));
	return cal;
}
}
