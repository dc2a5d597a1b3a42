/*
 * Runs flow calls end to end through FlowCallMethodServer against the FlowWorker class, which a
 * daemon thread starts once for the whole class on a free loopback port, serving only flow 1.
 * System.out stays redirected into m_out for the class, both to wait for the worker's listening
 * line and to read the caller ids it prints on each connect. Each call creates a server, invokes
 * the flow and shuts the server down, and Call keeps the response element for the checks.
 */
package com.drarino.epi.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarino.epi.util.DOMHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import flowworker.FlowWorker;

public class FlowCallTest {

	private static final ByteArrayOutputStream m_out = new ByteArrayOutputStream();

	private static int m_nPort;

	/** A flow call whose input is given as XML text and whose response is kept. */
	private static class Call extends FlowCallInstance {
		private String m_strInput;

		private Element m_response;

		Call(long lFlowID, String strInput) {
			setFlowCallID(lFlowID);
			m_strInput = strInput;
		}

		public Element getRequestParameters() {
			try {
				// Parse errors are rethrown unchecked because the overridden method declares no
				// checked exceptions.
				return DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new InputSource(new StringReader(m_strInput))).getDocumentElement();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		protected void setResponse(Element elemData) {
			m_response = elemData;
		}
	}

	/**
	 * Binds port 0 so the system names a free port, then releases it for the worker or a test to
	 * use.
	 */
	private static int freePort() throws Exception {
		ServerSocket probe = new ServerSocket(0);
		int nPort = probe.getLocalPort();
		probe.close();
		return nPort;
	}

	@BeforeClass
	public static void startFlowWorker() throws Exception {
		System.setOut(new PrintStream(m_out, true));
		m_nPort = freePort();
		Thread worker = new Thread() {
			public void run() {
				try {
					FlowWorker.main(new String[] {String.valueOf(m_nPort), "1"});
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			}
		};
		worker.setDaemon(true);
		worker.start();
		// Polls up to 100 times at 50 ms, about five seconds, for the worker's listening line.
		for (int i = 0; i < 100 && m_out.toString().indexOf("listening") < 0; i++) {
			Thread.sleep(50);
		}
	}

	private static Call call(int nPort, long lFlowID, String strInput) throws Exception {
		FlowCallMethodServer server = new FlowCallMethodServer(nPort, "127.0.0.1");
		Call call = new Call(lFlowID, strInput);
		server.invokeFlowMethod(call);
		server.shutdown();
		return call;
	}

	private static Thread communicatorThread() {
		// Finds the thread running Communicator.run by its stack frames, or null if none is
		// running.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement frame : thread.getStackTrace()) {
				if (frame.getClassName().equals(Communicator.class.getName()) && frame.getMethodName().equals("run")) {
					return thread;
				}
			}
		}
		return null;
	}

	@Test
	public void callHandsTheVariablesToSetResponse() throws Exception {
		FlowCallMethodServer server = new FlowCallMethodServer(m_nPort, "127.0.0.1");
		Call call = new Call(1, "<input><name>Anna</name><city>Berlin</city><ErrorFlag>OK</ErrorFlag></input>");
		server.invokeFlowMethod(call);
		// Looked up before shutdown, while the communicator still runs; the join then checks that
		// shutdown ends it within a second.
		Thread communicator = communicatorThread();
		server.shutdown();
		communicator.join(1000);
		assertFalse(communicator.isAlive());

		assertFalse(call.hasErrorOccured());
		// The echo flow returns the input's children as variables, so the values sent come back
		// unchanged.
		assertEquals("Anna", DOMHelper.getChildAndContent(call.m_response, "name"));
		assertEquals("Berlin", DOMHelper.getChildAndContent(call.m_response, "city"));
	}

	@Test
	public void errorFlagOtherThanOkFailsTheCall() throws Exception {
		// ErrorFlag is echoed back as well; a value other than OK marks the call failed, with no
		// response and no exception.
		Call call = call(m_nPort, 1, "<input><ErrorFlag>failed</ErrorFlag></input>");
		assertTrue(call.hasErrorOccured());
		assertNull(call.m_response);
		assertNull(call.getLastException());
	}

	@Test
	public void unknownFlowStoresTheErrorElement() throws Exception {
		// Flow 7 is not served by the worker, so it answers with an ERROR result, which reaches
		// the call as a RemoteException holding the serialized element.
		Call call = call(m_nPort, 7, "<input/>");
		assertTrue(call.hasErrorOccured());
		assertTrue(call.getLastException() instanceof RemoteException);
		String strMessage = call.getLastException().getMessage();
		assertTrue(strMessage, strMessage.startsWith("<ERROR><CODE>"));
		assertTrue(strMessage, strMessage.contains("<CONTEXT>flow 7</CONTEXT>"));
		assertTrue(strMessage, strMessage.endsWith("<RETRY>ABORT</RETRY></ERROR>"));
	}

	@Test
	public void serverWithoutWorkerIsNotConnected() throws Exception {
		// A freshly probed port has no listener, so the server has nothing to connect to.
		Call call = call(freePort(), 1, "<input/>");
		assertTrue(call.getLastException() instanceof RemoteException);
		assertTrue(call.getLastException().getMessage().startsWith("Currently not connnected to flowworker."));
	}

	@Test
	public void failedCreationIsRecordedOnEachCall() throws Exception {
		// With the interrupt flag of this thread set, the call is expected to record an
		// InterruptedException.
		Thread.currentThread().interrupt();
		Call call = call(m_nPort, 1, "<input/>");
		assertTrue(call.getLastException() instanceof InterruptedException);
	}

	@Test
	public void concurrentCallsGetDistinctIds() throws Exception {
		for (int nRound = 0; nRound < 20; nRound++) {
			final Set ids = Collections.synchronizedSet(new HashSet());
			Thread[] threads = new Thread[4];
			for (int i = 0; i < threads.length; i++) {
				threads[i] = new Thread() {
					public void run() {
						for (int j = 0; j < 25; j++) {
							ids.add(FlowCallInstance.getStatndardIdentifier());
						}
					}
				};
				threads[i].start();
			}
			for (int i = 0; i < threads.length; i++) {
				threads[i].join();
			}
			// Four threads times 25 ids give 100; any duplicate would shrink the set, and twenty
			// rounds give races more chances to show.
			assertEquals(100, ids.size());
		}
	}

	@Test
	public void workerIdsCountDownFromMinus101() throws Exception {
		new FlowCallMethodServer(m_nPort, "127.0.0.1").shutdown();
		new FlowCallMethodServer(m_nPort, "127.0.0.1").shutdown();
		// m_out holds all the worker has printed since the class started, so the loop keeps the
		// last two caller ids, those of the two servers just created.
		Matcher matcher = Pattern.compile("connect from caller (-?\\d+)").matcher(m_out.toString());
		int nPrevious = 0;
		int nLast = 0;
		while (matcher.find()) {
			nPrevious = nLast;
			nLast = Integer.parseInt(matcher.group(1));
		}
		// Other tests connect too and their order is not fixed, so the earlier id is only bounded
		// by -101; consecutive servers differ by one, as in -101 then -102.
		assertTrue(nPrevious <= -101);
		assertEquals(nPrevious - 1, nLast);
	}
}
