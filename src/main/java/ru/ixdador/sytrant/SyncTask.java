package ru.ixdador.sytrant;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Runs one time sync off the UI thread. The button is toggled off when a sync starts, and run()
 * toggles it back exactly once on every path it takes, so the two toggles always pair up.
 */
public class SyncTask implements Runnable {
	
	private final int server_port;
	private final int gmt_offset;
	private final String server_value;
	private final Sytrant sytr;

    public static final String ERROR = "error";
	
    // Constructor
	SyncTask(Sytrant sytrant) {
		sytr = sytrant;
		SettingsData settingsdata;

		//поехали параться с базой данных
		settingsdata = new SettingsData(sytr);
		SQLiteDatabase db = settingsdata.getReadableDatabase(); 
		Cursor cursor = db.query(Constants.TABLE_NAME, Constants.FROM, null,null, null, null, null);
		sytr.startManagingCursor(cursor);
		// Only the first row of "settings" is used. Columns: 1 is the server, 2 is the port, 3 is
		// the offset in minutes.
		cursor.moveToNext();
		// здесь у нас сервер,порт,гмт
		server_value = cursor.getString(1);
		server_port = cursor.getInt(2);
		gmt_offset = cursor.getInt(3);
		
		//  параднулись
		db.close();
	}

	// main
	public void run() {
		// States:
		//   - failed to read right time from server
		//   - failed to set time
		//   - succeed to set time
		
				// start:
				String right_time = GetRightTime();
				// GetRightTime returns the ERROR constant itself on failure, so comparing
				// references matches it.
				if (right_time == ERROR) {
					// failed to read right time from server
					sytr.EnableDisableButton();
				} else {
					// prepare the time
					right_time = PrepareTime(right_time);
					// set time
					{
						// set time
						boolean res = SetTime(right_time);
						if (res) {
							// message "Finished sync"
							sytr.WriteLog(R.string.log_finished_sync);
							sytr.WriteLog(R.string.log_finished_sync2);
						}
						// This toggles the button back whether or not SetTime succeeded.
						sytr.EnableDisableButton();
					}
				} // if (right_time != ERROR)
	}

	// получить правильное время с сервера
	// "Returns ERROR if something went wrong"
	
	// берем время от сервера(NIST)
	private String GetRightTime() {
		sytr.WriteLog(R.string.log_connecting);
		Socket socket;
		BufferedReader reader;

		// try connect to server
		try {
			socket = new Socket(server_value, server_port);
			reader = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
		} catch (UnknownHostException e) {
			// message "Time error"
			sytr.WriteLog(R.string.log_gettime_error);
			// message "Unknown host: ..."
			sytr.WriteLog("Unknown host: " + e.getMessage());
			return ERROR;
		} catch (IOException e) {
			// message "Time error"
			sytr.WriteLog(R.string.log_gettime_error);
			// message "IO exception: ..."
			sytr.WriteLog("IO exception: " + e.getMessage());
			return ERROR;
		}
		String response;
		try {
			// Reads a single line. One leading blank line is skipped, and a second one ends up
			// rejected by the UTC(NIST) check below.
			response = reader.readLine();
			// if empty -- repeat
			if (response != null && response.length() == 0) {
				response = reader.readLine();
			}
		} catch (IOException e) {
			// message "Time error"
			sytr.WriteLog(R.string.log_gettime_error);
			// message "IO exception: ..."
			sytr.WriteLog("IO exception: " + e.getMessage());
			try { socket.close(); } catch (IOException e1) { e1.printStackTrace(); }
			return ERROR;
		}
		// close connection
		try {
			reader.close();
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A null response means the server closed the connection without sending a line.
		if (response == null || response.indexOf("UTC(NIST) *") < 0) {
			sytr.WriteLog(R.string.log_unknown_response);
			// When response is null, the log shows "null".
			sytr.WriteLog(response);
			response = ERROR;
		}
		else {
			sytr.WriteLog(R.string.log_network_latency);
			// the seventh field of the response is the network latency
			String lat = response.split(" ")[6];
			if(lat.length() == 0){
				lat ="1";
			}
		    sytr.WriteLog(lat, R.string.log_milliseconds);
		}
		return response;
	}

	// выделение из строки времени как такового
	private String PrepareTime(String raw_time) {

		sytr.WriteLog(R.string.log_analyzing);

		// Parse the right time from server's response
		// sample:
		// 54191 09-04-26 22:23:30 50 0 0 268.3 UTC(NIST) *
		int year = Integer.parseInt(raw_time.substring(6, 8)) + 2000;
		int month = Integer.parseInt(raw_time.substring(9, 11));
		int day = Integer.parseInt(raw_time.substring(12, 14));
		int hour = Integer.parseInt(raw_time.substring(15, 17));
		int minute = Integer.parseInt(raw_time.substring(18, 20));
		int second = Integer.parseInt(raw_time.substring(21, 23));

		// Adjust timezone offset to defined in settings
		Calendar gc = GregorianCalendar.getInstance();
		// Calendar months are zero-based, so 04 becomes 3 (April).
		gc.set(year, month - 1, day, hour, minute, second);
		// gmt_offset is in minutes. For example, 180 adds 10800 seconds, which is 3 hours.
		gc.add(Calendar.SECOND, gmt_offset * 60);


        // Daylight time saving
        Boolean usedaylightsaving = PreferenceManager.getDefaultSharedPreferences(sytr).getBoolean("daylightsaving", true);
        if (usedaylightsaving) {
            // Summer time covers the last Sunday of March from 02:00 up to the last Sunday of
            // October at 03:00, compared against the already offset time.
            Calendar dst_begin = getLastSunday(year, Calendar.MARCH);
            dst_begin.set(Calendar.HOUR_OF_DAY, 2);
            Calendar dst_end = getLastSunday(year, Calendar.OCTOBER);
            dst_end.set(Calendar.HOUR_OF_DAY, 3);
            if (gc.compareTo(dst_begin) >= 0 && gc.compareTo(dst_end) < 0) {
                gc.add(Calendar.SECOND, 3600);
            }
        }

        // create date in form 'yyyyMMdd.HHmmss'
		String setdate = "";
		setdate += gc.get(Calendar.YEAR);
		setdate += ZeroPad(String.valueOf(gc.get(Calendar.MONTH) + 1));
		setdate += ZeroPad(String.valueOf(gc.get(Calendar.DAY_OF_MONTH)));
		setdate += ".";
		setdate += ZeroPad(String.valueOf(gc.get(Calendar.HOUR_OF_DAY)));
		setdate += ZeroPad(String.valueOf(gc.get(Calendar.MINUTE)));
		setdate += ZeroPad(String.valueOf(gc.get(Calendar.SECOND)));
        return setdate;
    }

	// move the time
	private boolean SetTime(String newtime) {
		
		sytr.WriteLog(R.string.log_adjusting);
		Process process = null;
		DataOutputStream os = null;

		long previous_time = System.currentTimeMillis();
		boolean res = true;
		try {
			// Needs root. A single shell receives the date command followed by exit, and exit lets
			// waitFor return.
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());

			// send a bunch of strings to the process
			os.writeBytes("date -s " + newtime + "\n");
			// "date -s 20100116.0400"
			os.writeBytes("exit\n");
			os.flush();

			if (process.waitFor() != 0) {
				throw new IOException("su exit value " + process.exitValue());
			}
		} catch (Exception e) {
			sytr.WriteLog(R.string.log_settime_error);
			sytr.WriteLog(e.getMessage());
			// res becomes false when su can't be run or exits with an error.
			res = false;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				// If exec failed, process is still null. The empty catch also absorbs that.
				process.destroy();
			} catch (Exception e) {
				// nothing
			}
		}
		
		long new_time = System.currentTimeMillis();
		// message "Time changed for ... secs."
		sytr.WriteLog(R.string.log_time_change);
		// The wall-clock difference includes the jump made by date, so it shows roughly how far
		// the clock moved, in whole seconds. It is negative if the clock moved back.
		sytr.WriteLog(
				String.valueOf((new_time - previous_time)/1000)
				, R.string.log_seconds);
		
		return res; 
	}

    // "доводим"число до формата '00', например 9 -> 09
	public static String ZeroPad(String input) {
		// Pads to two characters only: "9" becomes "09", and longer input is returned unchanged.
		if (input.length() < 2) {
			return "0" + input;
		}
		return input;
	}

    /**
     * month is zero-based. Asking for month + 1 on day 1 and stepping back one day lands on the
     * last day of month; for month 11, leniency rolls over into January of the next year.
     */
    public Calendar getLastSunday(int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month + 1, 1, 0, 0, 0);
        // step back to the last day of the requested month
        cal.add(Calendar.DATE, -1);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        // SUNDAY is 1, so this steps back dayOfWeek - 1 days. For example, Tuesday 31 March 2009
        // (3) goes back 2 days to Sunday 29 March.
        cal.add(Calendar.DATE, -(dayOfWeek - 1));
        return cal;
    }
}
