/*
 * The library's example: a server that calls one flow in a flow worker, hands it the name=value
 * pairs of its command line as input and prints the variables that the flow returns.
 * Run: java -cp target/classes:target/test-classes FlowCallExample <host> <port> <flowid> name=value...
 */
import com.drarino.epi.flow.FlowCallInstance;
import com.drarino.epi.flow.FlowCallMethodServer;
import com.drarino.epi.logger.LogManagerBase;
import com.drarino.epi.logger.TCPLogManager;
import com.drarino.epi.util.DOMHelper;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FlowCallExample extends FlowCallInstance {

	private List m_parameters;

	public FlowCallExample(long lFlowID, List parameters) {
		setFlowCallID(lFlowID);
		m_parameters = parameters;
	}

	public Element getRequestParameters() {
		Document doc = DOMHelper.getDocumentBuilder().newDocument();
		Element input = doc.createElement("input");
		for (int i = 0; i < m_parameters.size(); i++) {
			String strParameter = (String) m_parameters.get(i);
			int nEqual = strParameter.indexOf('=');
			DOMHelper.createChildElementAndContent(doc, input, strParameter.substring(0, nEqual), strParameter.substring(nEqual + 1));
		}
		return input;
	}

	protected void setResponse(Element elemData) {
		for (Element elem = DOMHelper.getFirstChildElement(elemData, DOMHelper.ALL); elem != null;
				elem = DOMHelper.getNextSiblingElement(elem, DOMHelper.ALL)) {
			System.out.println(elem.getTagName() + " = " + DOMHelper.getTextContent(elem));
		}
	}

	public static void main(String[] args) throws Exception {
		TCPLogManager.createLogManagerFromResource("flow.example");
		FlowCallExample call = new FlowCallExample(Long.parseLong(args[2]), Arrays.asList(args).subList(3, args.length));
		LogManagerBase.Enter_main(call, "main");

		FlowCallMethodServer server = new FlowCallMethodServer(Integer.parseInt(args[1]), args[0]);
		server.invokeFlowMethod(call);
		if (call.hasErrorOccured()) {
			System.out.println("flow call failed: " + call.getLastException());
		}
		server.shutdown();

		LogManagerBase.Leave_main("FlowCallExample");
		LogManagerBase.finishMessageLog();
	}
}
