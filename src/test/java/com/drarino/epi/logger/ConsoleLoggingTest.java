/*
 * Checks the console trace format of Logger at trace level 2 inside an Enter_main context, reading
 * what it prints to a redirected System.out. Only records above the trace level are printed,
 * indented with leading dots by nesting.
 */
package com.drarino.epi.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConsoleLoggingTest {

	private final ByteArrayOutputStream m_out = new ByteArrayOutputStream();

	private PrintStream m_oldOut;

	@Before
	public void enterMain() {
		m_oldOut = System.out;
		System.setOut(new PrintStream(m_out, true));
		LogManagerBase.setTraceLevel(2);
		LogManagerBase.Enter_main(this, "test");
		// Cleared so the expected text starts after what Enter_main printed.
		m_out.reset();
	}

	@After
	public void leaveMain() {
		LogManagerBase.Leave_main("ConsoleLoggingTest");
		System.setOut(m_oldOut);
	}

	@Test
	public void callIsPrintedOnlyAboveTheTraceLevel() {
		// The class name a.b.Service is printed without its package, as Service.
		Logger.logEnterMethod(3, "call", "a.b.Service");
		Logger.log(3, "inside");
		Logger.log(2, "hidden");
		// At level 2 nothing prints; the level-3 call prints with no leading dots.
		Logger.logCallMethod(2);
		Logger.logCallMethod(3);
		Logger.logLeaveMethod();
		// An enter that is not printed keeps its leave silent as well.
		Logger.logEnterMethod(2, "quiet", Object.class);
		Logger.logLeaveMethod();
		assertEquals(".logEnterMethod( traceLevel=3, methodName=call, className=Service)\n"
				+ ".log( traceLevel=3): message=inside\n"
				+ "logCallMethod( traceLevel=3)\n"
				+ ".logLeaveMethod()\n", m_out.toString());
	}

	@Test
	public void leaveIsPrintedOnlyForAPrintedEnter() {
		Logger.logEnterMethod(3, "outer", "Service");
		// The level-1 enter prints nothing and adds no indentation, so deep gets two dots like a
		// direct child of outer.
		Logger.logEnterMethod(1, "inner", "Service");
		Logger.logEnterMethod(3, "deep", "Service");
		Logger.logLeaveMethod();
		Logger.logLeaveMethod();
		Logger.logLeaveMethod();
		assertEquals(".logEnterMethod( traceLevel=3, methodName=outer, className=Service)\n"
				+ "..logEnterMethod( traceLevel=3, methodName=deep, className=Service)\n"
				+ "..logLeaveMethod()\n"
				+ ".logLeaveMethod()\n", m_out.toString());

		// Depths 0 to 60 are traced; deeper enters and their leaves print nothing.
		m_out.reset();
		for (int i = 0; i < 70; i++) {
			Logger.logEnterMethod(3, "nested", "Service");
		}
		for (int i = 0; i < 70; i++) {
			Logger.logLeaveMethod();
		}
		String[] lines = m_out.toString().split("\n");
		// 61 printed enters and their 61 leaves give 122 lines, so index 61 is the first leave.
		assertEquals(122, lines.length);
		assertTrue(lines[61].endsWith("logLeaveMethod()"));
	}

	@Test
	public void stackTraceIsLoggedAsOneError() {
		Logger.logThrowableStackTraceAsError(new IllegalStateException("broken"));
		String strOut = m_out.toString();
		assertTrue(strOut.startsWith("logError( message= java.lang.IllegalStateException: broken\n"
				+ "\tat com.drarino.epi.logger.ConsoleLoggingTest.stackTraceIsLoggedAsOneError("));
		// One occurrence means the whole trace, frames included, went out as a single logError
		// record.
		assertEquals(strOut.indexOf("logError("), strOut.lastIndexOf("logError("));
	}
}
