/*
 * Runs the Validator in a separate JVM with two classpaths and checks its exit code and
 * per-library report.
 */
package com.drarino.epi.webservice.validate;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Test;

public class ValidatorTest {

	/** Runs the Validator in a java process of its own and returns its exit code and output. */
	private static String validate(String strClassPath) throws Exception {
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", strClassPath,
				Validator.class.getName()).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		// Reads the merged output to its end before waitFor, so the child cannot block on a full
		// pipe.
		for (int b = in.read(); b >= 0; b = in.read()) {
			out.write(b);
		}
		return process.waitFor() + "\n" + out.toString();
	}

	@Test
	public void reportsMissingLibrariesAndExitCode() throws Exception {
		String strComplete = validate("target/classes" + File.pathSeparator + "target/test-classes"
				+ File.pathSeparator + "target/lib/*");
		assertTrue(strComplete, strComplete.startsWith("0\n"));
		assertTrue(strComplete.contains("JavaBridge   : ok !!"));
		assertTrue(strComplete.contains("Java-Compiler: ok !!"));
		assertTrue(strComplete.contains("Apache-Axis  : ok !!"));

		String strBare = validate("target/classes");
		// With only target/classes the JavaBridge and Axis checks fail and the exit code is 1,
		// while the compiler check still passes.
		assertTrue(strBare, strBare.startsWith("1\n"));
		assertTrue(strBare.contains("JavaBridge   : Not availabe."));
		assertTrue(strBare.contains("Java-Compiler: ok !!"));
		assertTrue(strBare.contains("Apache-Axis  : Not available."));
	}
}
