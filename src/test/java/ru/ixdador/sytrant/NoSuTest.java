/*
 * Serves one valid daytime line on loopback, so fetching the time succeeds and only setting it can
 * fail. The log must then show the set-time error and no finished message, and no clock file may
 * be written.
 */
package ru.ixdador.sytrant;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static ru.ixdador.sytrant.Support.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in its own surefire execution, with no su on the PATH. */
@RunWith(RobolectricTestRunner.class)
public class NoSuTest {

	@Test
	public void syncWithoutARunnableSuLogsTheSetTimeError() throws Exception {
		int port = serve(line("26-07-15 12:00:00"));
		setRow(Constants.SERVER, "127.0.0.1", Constants.PORT, port);
		String log = sync(launch(), s(R.string.log_settime_error));
		assertFalse(log.contains(s(R.string.log_finished_sync)));
		assertNull(clock());
	}
}
