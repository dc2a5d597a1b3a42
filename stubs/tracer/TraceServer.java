/*
 * Stand-in for the trace server that TCPLogManager sends its message log to. It prints the
 * message-log header and then every record it receives.
 * Start: java -cp target/classes:target/test-classes tracer.TraceServer <port>
 */
package tracer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class TraceServer {

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("trace server listening on port " + server.getLocalPort());
		while (true) {
			Socket connection = server.accept();
			try {
				serve(connection.getInputStream());
			} catch (IOException e) {
				System.out.println("connection failed: " + e.getMessage());
			}
			connection.close();
		}
	}

	/** Reads the 1024-byte header (3, 1, 1, 'N', file name, NUL, version, NUL) and the records. */
	static void serve(InputStream in) throws IOException {
		byte[] header = new byte[1024];
		new DataInputStream(in).readFully(header);
		if (header[0] != 3 || header[1] != 1 || header[2] != 1 || header[3] != 'N') {
			throw new IOException("not a message-log header");
		}
		int nEnd = indexOfNul(header, 4);
		String strFile = new String(header, 4, nEnd - 4, "ISO-8859-1");
		int nVersionEnd = indexOfNul(header, nEnd + 1);
		String strVersion = new String(header, nEnd + 1, nVersionEnd - nEnd - 1, "ISO-8859-1");
		System.out.println("message log " + strFile + ", version " + strVersion);

		ByteArrayOutputStream record = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0) {
			if (b == 0) {
				System.out.println(record.toString("ISO-8859-1"));
				record.reset();
			} else {
				record.write(b);
			}
		}
		System.out.println("message log " + strFile + " closed");
	}

	private static int indexOfNul(byte[] buffer, int nFrom) throws IOException {
		for (int i = nFrom; i < buffer.length; i++) {
			if (buffer[i] == 0) {
				return i;
			}
		}
		throw new IOException("header field without NUL");
	}
}
