/*
 * Sends a message log over TCP to the TraceServer class and checks the records it prints. The
 * server's output and the test's own both go to m_out through a redirected System.out, which is
 * restored once the log has closed.
 */
package com.drarino.epi.logger;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

import tracer.TraceServer;

public class TcpLoggingTest {

	private static final ByteArrayOutputStream m_out = new ByteArrayOutputStream();

	private static void waitForOutput(String strText) throws InterruptedException {
		for (int i = 0; i < 100 && m_out.toString().indexOf(strText) < 0; i++) {
			Thread.sleep(50);
		}
	}

	@Test
	public void recordsReachTheTraceServer() throws Exception {
		PrintStream oldOut = System.out;
		System.setOut(new PrintStream(m_out, true));
		// Without a trace server the records are dropped and the log still closes.
		TCPLogManager.createLogManagerFromResource("epi.test");
		LogManagerBase.finishMessageLog();
		// Reset so the check sees only the run against the trace server.
		m_out.reset();
		// The trace-server stand-in listens on the port named in the shipped epideploy.ini.
		Thread server = new Thread() {
			public void run() {
				try {
					TraceServer.main(new String[] {"7007"});
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			}
		};
		server.setDaemon(true);
		server.start();
		// Each wait polls up to 100 times at 50 ms for its marker line.
		waitForOutput("listening");

		TCPLogManager.createLogManagerFromResource("epi.test");
		LogManagerBase.Enter_main(this, "run");
		Logger.log(1, "hello");
		Logger.logError("failed");
		LogManagerBase.Leave_main("TcpLoggingTest");
		LogManagerBase.finishMessageLog();
		// The server prints closed only when the stream ends, so this waits until every record has
		// been read.
		waitForOutput("closed");
		System.setOut(oldOut);

		// The seconds and milliseconds fields differ from run to run.
		String strRecords = m_out.toString().replaceAll("\\d{10} ;\\d\\d ;", "");
		assertEquals(Arrays.asList(
				"trace server listening on port 7007",
				"message log epi_test, version null",
				"2 ;2 ;9 ;TcpLoggingTest# ;run# ;00 ;1 ",
				"1 ;3 ;1 ;6 ;1 ;00 ;hello",
				"1 ;3 ;1 ;4 ;9 ;00 ;failed",
				"1 ;5 ;1 ;00",
				"1 ;7 ;1",
				"2 ;4",
				"message log epi_test closed"), Arrays.asList(strRecords.split("\n")));
	}
}
