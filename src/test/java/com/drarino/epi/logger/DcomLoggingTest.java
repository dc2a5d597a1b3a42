/*
 * Writes a DCOM-mode message log to a file and compares it line by line, covering logger
 * numbering, trace records, errors written to System.err, and closing.
 */
package com.drarino.epi.logger;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class DcomLoggingTest {

	@Test
	public void recordsAndStandardErrorGoToTheMessageLog() throws Throwable {
		// setMessageLog turns the dot into an underscore.
		File log = new File("target/dcom_test");
		// Deleted first so that a file left by an earlier run cannot pass the check.
		log.delete();
		LogManagerBase.setLogMode(LogManagerBase.USE_DCOM_LOGGING);
		LogManagerBase.setHost("localhost");
		LogManagerBase.setVersion("2");
		LogManagerBase.setMessageLog("target/dcom.test");
		LogManagerBase.createMessageLog();

		LogManagerBase.Enter_main(this, "run");
		Logger.logEnterMethod(1, "step", "a.b.Step");
		Logger.log(1, "traced");
		Logger.logCallMethod(1);
		Logger.logLeaveMethod();
		Logger.logError("failed");
		// Goes through the EPIBuffer stream installed as System.err and arrives as an error of
		// logger 1.
		System.err.println("from stderr");
		LogManagerBase.Leave_main("DcomLoggingTest");
		// A logger that is never left is closed once when it is finalized.
		((DCOMLogger) LogManagerBase.Enter_main(this, "abandoned")).finalize();
		LogManagerBase.finishMessageLog();

		assertEquals(Arrays.asList(
				"message log on host localhost, version 2",
				"logger 1 created: class DcomLoggingTest, procedure run",
				"logger 1 enter level 1 Step.step",
				"logger 1 trace level 1: traced",
				"logger 1 call level 1",
				"logger 1 leave",
				"logger 1 error: failed",
				"logger 1 error: from stderr",
				"logger 1 close",
				"logger 2 created: class DcomLoggingTest, procedure abandoned",
				"logger 2 close"), Files.readAllLines(log.toPath()));
	}
}
