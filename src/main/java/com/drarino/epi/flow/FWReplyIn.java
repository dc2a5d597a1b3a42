/*
 * Reads a reply document into three fields. unmarshal rejects any root tag other than reply, then
 * copies its requestid, replystatus and ErrorMsg attributes, which the getters return afterwards;
 * before that they hold zero, zero and an empty message.
 */
package com.drarino.epi.flow;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class FWReplyIn {
	private int m_requestID;
	private int m_replyStatus;
	private String m_strErrorMsg = "";
	
	public FWReplyIn() {
		
	}

	public void unmarshal(Document doc) throws IOException {
		Element rootElem = doc.getDocumentElement();
		if (!rootElem.getTagName().equals("reply"))
			throw new IOException("The root element of the response message is " 
				+rootElem.getTagName()+ " and not reply." );
		// An absent attribute reads as an empty string, so parseInt throws NumberFormatException,
		// not IOException.
		m_requestID = Integer.parseInt(rootElem.getAttribute("requestid"));
		m_replyStatus = Integer.parseInt(rootElem.getAttribute("replystatus"));
		m_strErrorMsg = rootElem.getAttribute("ErrorMsg");
	}
	
	public String getErrorMsg() {
		return m_strErrorMsg;
	}
	
	public int getReplyStatus() {
		return m_replyStatus;
	}

	/**
	 * Gets the requestID.
	 * @return Returns a int
	 */
	public int getRequestID() {
		return m_requestID;
	}

}
