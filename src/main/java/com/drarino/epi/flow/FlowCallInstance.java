package com.drarino.epi.flow;

import com.drarino.epi.util.DOMHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * This class represent an abstract flow call
 * instance. To make specific flow call the the
 * class has to be implemented  
 */
public abstract class FlowCallInstance {
  /**
   * The flow identifer as is is defined in document root
   * attribute
   */
  private long   m_nFlowCallID;
  /**
   * This flag indicate then an error has occured
   * during the flow call
   */
  private boolean m_bErrorOccured = false;
  /**
   * The communication identifer for this flow call
   */
  private String m_strCommID = null;
  /**
   * Counter to create unique ID's
   */
  private static long m_nCounter = 0;
  /**
   * Class to get string representation of Date Objects
   */
  private static SimpleDateFormat m_dateFormatter  = new SimpleDateFormat("yyyyMMddHHmmssSSS");
  /**
   * Timout to wait for connection establishment and flow results back in mill seconds
   */ 
  private long m_lReplyTimeout = 60*1000; // one minute
  /**
   * Global timeout value for flow call 
   */
  private long m_lFunctionTimeout = 120*1000; 	// call sequence two minutes
  /**
   *  This var holds the last exception occured
   */
  private Exception  m_eLastException = null;
	
  /** 
   * Get the global default timeout for the complete
   * call in mill seconds
   * @return the global timeout
   */ 
  public long getFunctionTimeout()
  {
    return m_lFunctionTimeout; 
  }
  /**
   * Set the global default timeout for the complete
   * call in mill seconds
   * @param lFunctionTimeout the new global timeout
   */
  public void setFunctionTimeout(long lFunctionTimeout)
  {
    m_lFunctionTimeout=lFunctionTimeout; 
  }
  /**
   * Timeout to wait for connection establishment and flow results back
   * in mill seconds
   * @return the reply timeout 
   */
  public long getReplyTimeout()
  {
    // Defaults to 60000 ms, half the 120000 ms function default. Both go unchanged to
    // FlowInvoker.executeFlowCall with each call.
    return m_lReplyTimeout;
  }	
  /** 
   * Timout to wait for connection establishment and flow results back
   * in mill seconds
   * @param lReplyTimeout the new reply timout
   */
  public void setReplyTimeout(long lReplyTimeout)
  {
    m_lReplyTimeout = lReplyTimeout;
  }
  
  /**
   * Defines the target flow
   * @param lFlowID The flow identifer as is is defined in document root
   * attribute.
   */
  public void setFlowCallID(long lFlowID)
  {
    m_nFlowCallID = lFlowID;	
  }
  /**
   * Gets the target flow
   * @return the target flow
   */
  public long getFlowCallID()
  {
    return m_nFlowCallID;	
  }
  /**
   * Indicate then an error has occured
   */
  public boolean hasErrorOccured()
  {
    return m_bErrorOccured;	
  }
  
  /**
   * Intended to invoke by the flow creator
   * to inform this object about an occured error.
   * For more information, on the occured error
   * the method setCommunicationError might be overwrite
   * @param eGivenException the occured exception
   */
  public void setCommunicationError(Exception eGivenException) 
  {
    // Nothing in this class clears the flag again. Once it is set, handeResponse no longer passes
    // results to setResponse.
    m_bErrorOccured = true;
    // keep the occured exception for later 
    // use (getLastException())
    m_eLastException = eGivenException;
  }
  /**
  * @return the last occured exception 
  * If more than one errors has occured the only the last one
  * is returned. Only errors that are indicate by the method
  * SetCommunicationError are register
  */
  public Exception getLastException()
  {
    return m_eLastException;
  }
	  
  /**
  * This method returns an unique identifer for the comunication
  * @return an unique communication identfer
  */
  public static synchronized String getStatndardIdentifier()
  {
    // calculate next id
    m_nCounter = (m_nCounter+1)%100;
    // A 17-digit millisecond timestamp followed by the counter without padding, so ids differ in
    // length: counter 7 adds one digit, counter 42 two. The counter wraps from 99 to 0 and is
    // shared by all instances; the class lock guards it and the shared formatter.
    return  m_dateFormatter.format(new Date())+ m_nCounter;
  }
	
  /**
   * This method returns an unique identifer for the comunication
   * @return a unique communication identfer
   */
  public String getCommunicationIdentifier()
  {
    // Created on the first request and kept, so repeated calls on one instance return the same id.
    if (m_strCommID == null)
      m_strCommID = getStatndardIdentifier();
    return m_strCommID;
  }

  /** 
   * End extract and return all relevant data/parameter for the
   * flow call.
   * @return all relevant flow call parameter
   */
  public abstract Element getRequestParameters();

  /**
   * Set the response in all concrete classes by this method
   * @param  elemData the result of the flow call
   */
  protected abstract void setResponse(Element elemData);
	
  /**
   * Invoke by flow server. For internal use only.
   * @param elemData the result of the flow call
   */
  public void handeResponse(Element elemData)
  {
    // A missing ErrorFlag counts as success. Any text other than "ok", in any letter case, marks
    // the call failed and setResponse is skipped.
    Element elemError = DOMHelper.getFirstChildElement(elemData, "ErrorFlag");
    if (elemError != null)
    {
      String strErrorCode = DOMHelper.getTextContent(elemError);
      if (strErrorCode.compareToIgnoreCase("ok") != 0)
      {
	m_bErrorOccured = true;			
      }			
    }
    // now set function result into 
    // concrete call implementation
    if (!m_bErrorOccured)
      setResponse(elemData);
  }	
}
