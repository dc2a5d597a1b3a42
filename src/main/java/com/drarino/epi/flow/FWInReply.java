package com.drarino.epi.flow;

import org.w3c.dom.Element;

/**
 * Reply messages for the Flowworker.
 * <BR>
 */
class FWInReply
{
	/** length to wait for a reply.
	 * <BR>
	 * <BR>After this timeout a reply must be replyed from the receiver.
	 */
	private long m_lTimeout = 60000;
	
  /** String identifiesr for a timout error. */
  private static String TIMEOUT_MESSAGE = "The reply timeout exceeded.";

  /**Error code. */
  private long replyStatus = ReturnCodes.ER_RESPONSE_TIMEOUT;
 
  /** ErrorMessage, if the reply status is not success. */
  private String errorMsg = TIMEOUT_MESSAGE;
   
	//////////////////////////////////////////////////////////////
	// Konstruktoren
	//////////////////////////////////////////////////////////////  
	/**
	 * Creates a new <b>FWInReply</b> object.
	 *
	 * @param aTimeout Timeout for wating on the reply.
	 */
	public FWInReply(long aTimeout)
	{
		// Timeout in milliseconds for waitForReply.
		m_lTimeout = aTimeout;
	}
  
	//////////////////////////////////////////////////////////////
	// public methods
	//////////////////////////////////////////////////////////////  
	   
	/**
	 * Extract the reply fields.
	 */
	public synchronized void unmarshal(Element rootElement)
	{
		String replyStatusString = rootElement.getAttribute("replystatus");
		// A missing replystatus attribute reads as "" and raises NumberFormatException.
		replyStatus= Long.parseLong(replyStatusString);
		errorMsg = rootElement.getAttribute("ErrorMsg");
		// Wakes the thread in waitForReply; unmarshal and waitForReply share this object's lock.
		notify();
	}

	public synchronized void waitForReply()
	{
		try
		{
			// Waits only while the status is still the initial timeout value. A reply already
			// stored returns at once; a wakeup without it waits for the rest of the timeout.
			long lLeft = m_lTimeout;
			long lEnd = System.currentTimeMillis() + m_lTimeout;
			while (replyStatus == ReturnCodes.ER_RESPONSE_TIMEOUT && lLeft > 0)
			{
				wait(lLeft);
				lLeft = lEnd - System.currentTimeMillis();
			}
		}
		catch (InterruptedException e)
		{
			// The caller sees the timeout status, and the thread keeps its interrupt.
			Thread.currentThread().interrupt();
		}
	}

	//////////////////////////////////////////////////////////////
	// Getter und Setter
	//////////////////////////////////////////////////////////////  
	
	public String getErrorMsg()
	{
	    return errorMsg;
	}
	
	public long getReplyStatus()
	{
	    return replyStatus;
	}
	public void setErrorMsg(String aValue)
	{
	    errorMsg = aValue;
	}
	/**
	 * Setters are unsynchronized; executeCall uses them on the calling thread.
	 */
	public void setReplyStatus(long aValue)
	{
	    replyStatus = aValue;
	}
}
