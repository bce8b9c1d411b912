/*
 * Static helpers shared by the Robolectric tests. They read and write the single settings row
 * through SettingsData, run a loopback socket server that plays scripted daytime answers, and
 * launch the main activity. They also tap Sync now and poll until its log is complete. The file
 * named by SYTRANT_CLOCK records the time given to su: sync deletes it first and clock reads it
 * back, so each check sees only its own sync.
 */
package ru.ixdador.sytrant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helpers: the settings row, a loopback daytime server, the launched main screen and a sync. */
final class Support {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static String s(int string_resource_id) {
		return app().getString(string_resource_id);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Writes column, value pairs into the settings row. */
	static void setRow(Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			// Each value is put as its String form, so 1313 goes in as "1313"; an odd number of
			// arguments throws ArrayIndexOutOfBoundsException.
			values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		SQLiteDatabase db = new SettingsData(app()).getWritableDatabase();
		// Only the row whose _ID is 1 changes; if no such row exists, nothing is updated.
		db.update(Constants.TABLE_NAME, values, Constants._ID + "=?", new String[] {"1"});
		db.close();
	}

	static ContentValues row() {
		SQLiteDatabase db = new SettingsData(app()).getReadableDatabase();
		Cursor cursor = db.query(Constants.TABLE_NAME, Constants.FROM, null, null, null, null, null);
		// Takes the first row of an unordered query; on an empty table moveToNext gives false and
		// reading the row fails.
		cursor.moveToNext();
		ContentValues values = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(cursor, values);
		cursor.close();
		db.close();
		return values;
	}

	/** A daytime line as the server sends it, for a "YY-MM-DD HH:MM:SS" time. */
	static String line(String time) {
		// For example, line("26-07-15 12:00:00") gives that time between fixed fields; the 268.3
		// field is what the sync later logs as latency.
		return "61000 " + time + " 50 0 0 268.3 UTC(NIST) *\n";
	}

	/** Answers the connections on loopback in turn, each with the next answer once gate is open. */
	static int serve(CountDownLatch gate, String... answers) throws IOException {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			// Closing the server after the last answer means further connections are refused.
			try (ServerSocket s = server) {
				for (String answer : answers) {
					try (Socket socket = s.accept()) {
						// The wait comes after accept, so the client is connected but gets no data
						// until the test counts down, which lets it observe the sync in progress.
						gate.await();
						socket.getOutputStream().write(answer.getBytes(StandardCharsets.US_ASCII));
					}
				}
			} catch (IOException | InterruptedException e) {
				// the test is over
			}
		});
		// As a daemon thread, a pending accept never keeps the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return server.getLocalPort();
	}

	static int serve(String... answers) throws IOException {
		return serve(new CountDownLatch(0), answers);
	}

	/** Starts the manifest's launcher activity, as the home screen does. */
	static Sytrant launchFirst() {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return Robolectric.buildActivity(Sytrant.class, launcher).setup().get();
	}

	/** Starts the launcher activity after the first start. */
	static Sytrant launch() {
		// Marks the first start as done, so the main screen skips its first-start toast and
		// automatic opening of Settings.
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putBoolean(Constants.FIRST_START, false).commit();
		return launchFirst();
	}

	static boolean menu(Activity activity, int id) {
		return activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
	}

	static File clockFile() {
		// new File(null) throws NullPointerException when SYTRANT_CLOCK is unset.
		return new File(System.getenv("SYTRANT_CLOCK"));
	}

	/** The time the stand-in su was last given, or null. */
	static String clock() throws IOException {
		return clockFile().exists() ? Files.readString(clockFile().toPath()).trim() : null;
	}

	/** Taps Sync now on a cleared log and waits for its end; returns the log. */
	static String sync(Sytrant activity, String marker) throws Exception {
		clockFile().delete();
		((TextView) activity.findViewById(R.id.log_textview)).setText("");
		activity.findViewById(R.id.sync_button).performClick();
		return await(activity, marker);
	}

	/** Runs the main looper until the log holds marker and the sync button is enabled again. */
	static String await(Sytrant activity, String marker) throws Exception {
		// Polls for up to 10 s, sleeping 10 ms between checks. The re-enabled button is required
		// too, because the marker can show before the sync has ended.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			String log = text(activity, R.id.log_textview);
			if (log.contains(marker) && activity.findViewById(R.id.sync_button).isEnabled()) {
				return log;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no \"" + marker + "\" in the log:" + log);
			}
			Thread.sleep(10);
		}
	}

	/** Asserts that the texts stand in the log in this order. */
	static void assertInOrder(String log, String... texts) {
		int at = 0;
		for (String t : texts) {
			// Each search starts after the previous match ends, so repeated texts need separate
			// occurrences.
			at = log.indexOf(t, at);
			if (at < 0) {
				throw new AssertionError("\"" + t + "\" not in order in the log:" + log);
			}
			at += t.length();
		}
	}
}
