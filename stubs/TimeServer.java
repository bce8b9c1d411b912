// Stand-in for a daytime time server (the real ones are on the network, out of reach here).
// Run: java stubs/TimeServer.java PORT. On 127.0.0.1:PORT it answers each connection with a blank
// line and then the current UTC time as "MJD YY-MM-DD HH:MM:SS TT L H msADV UTC(NIST) *", and closes.
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class TimeServer {
	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		while (true) {
			try (Socket socket = server.accept()) {
				// Unlike NIST's servers, this stub fixes every status field, so no summer-time,
				// leap-second or health flag and no advance ever arrive.
				ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
				long mjd = now.toLocalDate().toEpochDay() + 40587;
				// TT 00: standard time; L 0: no leap second; H 0: healthy; msADV 0.0: no advance
				String line = "\n" + mjd + " " + now.format(DateTimeFormatter.ofPattern("yy-MM-dd HH:mm:ss"))
						+ " 00 0 0 0.0 UTC(NIST) *\n";
				OutputStream out = socket.getOutputStream();
				out.write(line.getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		}
	}
}
