/*
 * Writes the body of a call_flow request to the flowworker object: flow id, transaction id, a
 * fixed sequence id of 1, call type synchron, then the input element. FWChannelDispatcher wraps it
 * in the request element.
 */
package com.drarino.epi.flow;

import com.drarino.epi.util.DOMHelper;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Element;

/**
 * The call_flow request sent to the Flowworker.
 *
 */
public class FWOutRequestCallFlow extends FWOutRequest
{
	private String m_strTID;
	private Element m_eInputElement;
	private long m_lFlowID;

	public FWOutRequestCallFlow(long aFlowID, String aTransactionID, Element aInputElement, long aReplyTimeout)
	{
		super("flowworker", "call_flow");
	  	m_strTID = aTransactionID;
	  	m_eInputElement = aInputElement;
	  	m_lFlowID = aFlowID;
		// Replaces the 60000 ms default; executeFlowCall waits this long for the reply.
		m_lTimeout = aReplyTimeout;
	}

  	public void writeData(Writer aWriter) throws IOException
	{
		aWriter.write("<flowid>");
		aWriter.write(String.valueOf(m_lFlowID));
		aWriter.write("</flowid>");
		
		aWriter.write("<tid>");
		aWriter.write(m_strTID);
		aWriter.write("</tid>");
		
		aWriter.write("<seqid>");
		//Fixed sequence id.
		aWriter.write("1");
		aWriter.write("</seqid>");
		
		aWriter.write("<calltype>");
		aWriter.write("synchron");
		aWriter.write("</calltype>");
		
		DOMHelper.writeNode(aWriter, m_eInputElement);
	}

}
