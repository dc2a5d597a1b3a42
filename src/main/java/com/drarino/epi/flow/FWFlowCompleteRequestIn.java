package com.drarino.epi.flow;

import com.drarino.epi.util.DOMHelper;

import java.io.IOException;
import java.io.StringWriter;

import org.w3c.dom.Element;

/**
 * Holds an incoming flow_complete request and lets the caller wait for it.
 *
 */
public class FWFlowCompleteRequestIn
{
	/** Unique transaction used for recognize the timeout task.*/
  private String m_strTid;
  
  /** Sequence id.*/
  private long m_lSeqID;
  
  private Element m_elemData;
  
  private long timeout = 20000;
  private static String TIMEOUT_MESSAGE = "The reply timeout exceeded.";
  /**
   * Status and message start as timeout, and stay that way if no flow_complete arrives within the
   * timeout.
   */
  private long replyStatus = ReturnCodes.ER_RESPONSE_TIMEOUT;
  private String errorMsg = TIMEOUT_MESSAGE;

  /** Ergebniscode.*/
  private boolean m_bIsSuccess = false;
  
  public FWFlowCompleteRequestIn(String strTid, long aTimeout)
  {
  	m_strTid = strTid;
  	// The sequence id is always 1.
  	m_lSeqID = 1;
  	timeout = aTimeout;
  }
  
  public String getTid()
  {
  	return m_strTid;
  }
  
  public Element getResult()
  {
  	return m_elemData;
  }
  public String getErrorMessage()
  {
  	return errorMsg;
  	}
  public long getReplyStats()
  {
  	return replyStatus;
  }
  
  /** Wait ernsthaft for a reply.*/
  public synchronized void waitForReply()
  {
	  	try
	  	{
	  		// No wait if the result is already in, so a notify sent before the wait is not lost.
	  		// A wakeup without the result waits again for the rest of the timeout.
	  		long lLeft = timeout;
	  		long lEnd = System.currentTimeMillis() + timeout;
	  		while (replyStatus == ReturnCodes.ER_RESPONSE_TIMEOUT && lLeft > 0)
		  	{
		  		wait(lLeft);
		  		lLeft = lEnd - System.currentTimeMillis();
		  	}
	  	}
	  	catch (InterruptedException e)
	  	{
	  		System.err.println("timouet");
	  		// The caller sees the timeout status, and the thread keeps its interrupt.
	  		Thread.currentThread().interrupt();
	  	}
  }
/**
 * Extract the result of the flow_complete request and wake up the waiting caller.
 */
  public synchronized void unmarshal(Element aEle)
  {
  	String strEventType = DOMHelper.getTextContent(DOMHelper.getFirstChildElement(aEle, "eventtype"));
  	// Only the exact text "SUCCESS" counts as success; any other event type is treated as an
  	// error.
  	if (strEventType.compareTo("SUCCESS") == 0)
  	{
  		m_bIsSuccess = true;
  		// The variables element stays part of the incoming document.
  		m_elemData = DOMHelper.getFirstChildElement(aEle, "variables");
  		replyStatus = ReturnCodes.ER_SUCCESS;
  	}
  	else //ERROR
  	{
  		StringWriter writer = new StringWriter();
  		try {
			// The error message is the serialized ERROR child element.
			DOMHelper.writeNode(writer, DOMHelper.getFirstChildElement(aEle, "ERROR"));
			errorMsg = writer.toString();
		} catch (IOException ioe) {
			errorMsg = ioe.getMessage();
		}
  		replyStatus = ReturnCodes.ER_ABORT_ERROR;
  	}
  	notify();
  }
}
