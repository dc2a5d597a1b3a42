/*
 * Stand-in for the flow worker and process manager server that FlowCallMethodServer connects to.
 * It speaks the framed protocol (one byte 'm', seven ASCII digits giving the body length in bytes,
 * the UTF-8 XML body). A flow id named on the command line runs an echo flow that returns the
 * input's child elements as variables; any other flow id ends with an ERROR result.
 * Start: java -cp target/classes:target/test-classes flowworker.FlowWorker <port> <flowid>...
 */
package flowworker;

import com.drarino.epi.flow.ReturnCodes;
import com.drarino.epi.util.DOMHelper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FlowWorker implements Runnable {

	private Socket m_connection;

	private List m_servedFlows;

	private DocumentBuilder m_builder;

	private int m_nRequestCounter = 0;

	FlowWorker(Socket connection, List servedFlows) throws Exception {
		m_connection = connection;
		m_servedFlows = servedFlows;
		m_builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		List servedFlows = Arrays.asList(args).subList(1, args.length);
		System.out.println("flow worker listening on port " + server.getLocalPort() + ", serving flows " + servedFlows);
		while (true) {
			new Thread(new FlowWorker(server.accept(), servedFlows)).start();
		}
	}

	public void run() {
		try {
			DataInputStream in = new DataInputStream(m_connection.getInputStream());
			OutputStream out = m_connection.getOutputStream();
			byte[] header = new byte[8];
			while (readHeader(in, header)) {
				if (header[0] != 'm') {
					throw new IOException("message must begin with m");
				}
				byte[] body = new byte[Integer.parseInt(new String(header, 1, 7, "US-ASCII"))];
				in.readFully(body);
				handle(m_builder.parse(new ByteArrayInputStream(body)).getDocumentElement(), out);
			}
			System.out.println("connection closed");
		} catch (Exception e) {
			System.out.println("connection failed: " + e);
		} finally {
			try {
				m_connection.close();
			} catch (IOException e) {
			}
		}
	}

	/** @return false at the end of the stream */
	private static boolean readHeader(DataInputStream in, byte[] header) throws IOException {
		int nFirst = in.read();
		if (nFirst < 0) {
			return false;
		}
		header[0] = (byte) nFirst;
		in.readFully(header, 1, 7);
		return true;
	}

	private void handle(Element message, OutputStream out) throws IOException {
		String strOperation = message.getAttribute("operation");
		if (message.getTagName().equals("reply")) {
			System.out.println("flow_complete reply: " + DOMHelper.serialize(message));
		} else if (strOperation.equals("connect")) {
			System.out.println("connect from caller " + DOMHelper.getChildAndContent(message, "callerid"));
			acknowledge(message, out);
		} else if (strOperation.equals("call_flow")) {
			String strFlowID = DOMHelper.getChildAndContent(message, "flowid");
			System.out.println("call_flow " + strFlowID + " tid " + DOMHelper.getChildAndContent(message, "tid"));
			acknowledge(message, out);
			write(out, DOMHelper.serialize(runFlow(strFlowID, message)));
		} else {
			System.out.println("unknown message: " + DOMHelper.serialize(message));
		}
	}

	/** Runs the flow and builds its flow_complete request. */
	private Element runFlow(String strFlowID, Element callFlow) {
		Document doc = m_builder.newDocument();
		Element request = doc.createElement("request");
		request.setAttribute("requestid", String.valueOf(++m_nRequestCounter));
		request.setAttribute("objectid", "flowworker");
		request.setAttribute("operation", "flow_complete");
		DOMHelper.createChildElementAndContent(doc, request, "tid", DOMHelper.getChildAndContent(callFlow, "tid"));
		if (m_servedFlows.contains(strFlowID)) {
			DOMHelper.createChildElementAndContent(doc, request, "eventtype", "SUCCESS");
			Element variables = (Element) request.appendChild(doc.createElement("variables"));
			// The input element follows calltype; its child elements come back as the variables.
			Element input = DOMHelper.getNextSiblingElement(DOMHelper.getFirstChildElement(callFlow, "calltype"), DOMHelper.ALL);
			for (Element elem = DOMHelper.getFirstChildElement(input, DOMHelper.ALL); elem != null;
					elem = DOMHelper.getNextSiblingElement(elem, DOMHelper.ALL)) {
				variables.appendChild(doc.importNode(elem, true));
			}
		} else {
			DOMHelper.createChildElementAndContent(doc, request, "eventtype", "ERROR");
			Element error = (Element) request.appendChild(doc.createElement("ERROR"));
			DOMHelper.createErrorResult(doc, error, ReturnCodes.ER_ABORT_ERROR, "flow " + strFlowID, "The flow is unknown.", false);
		}
		return request;
	}

	private static void acknowledge(Element request, OutputStream out) throws IOException {
		write(out, "<reply requestid=\"" + request.getAttribute("requestid") + "\" replystatus=\"0\" ErrorMsg=\"\"/>");
	}

	private static void write(OutputStream out, String strBody) throws IOException {
		byte[] body = strBody.getBytes("UTF-8");
		out.write(("m" + String.format("%07d", body.length)).getBytes("US-ASCII"));
		out.write(body);
		out.flush();
	}
}
