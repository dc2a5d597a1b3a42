package com.drarino.epi.flow;

import com.drarino.epi.util.DOMHelper;

import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * Dispatches the flow_complete requests from the Flowworker.
 *
 */
public class FWFlowCompleteRequestDispatcher extends  FWRequestDispatcher
{
	/** Reply object for the request.*/
  private FWReply reply;
  
  /**Handle the channel implementation for the Flowworker.*/
  private FWChannelDispatcher channelDispatcher = null;

  public FWFlowCompleteRequestDispatcher(FWChannelDispatcher aChannelDispatcher)
  {
    // One reply object is shared by every call to dispatch and rebuilt by prepare each time.
    reply = new FWConnectReply();
    channelDispatcher = aChannelDispatcher;
  }
  /**
   * Requests waiting until their flow is finished, by transaction id.
   */
  private HashMap m_flowCompleteRequest = new HashMap();
  public void registerCompletionRequest (FWFlowCompleteRequestIn completionRequest)
  {
  		synchronized (m_flowCompleteRequest)
  		{
  			// Keyed by transaction id; registering the same tid again replaces the earlier waiter.
  			m_flowCompleteRequest.put(completionRequest.getTid(), completionRequest);
  		}
  }
  public void unregisterCompletionRequest (FWFlowCompleteRequestIn completionRequest)
  {
  		synchronized (m_flowCompleteRequest)
  		{		  			
  			m_flowCompleteRequest.remove(completionRequest.getTid());
  		}
  }

  
  
/**
 * Reply to the flow_complete call implementation.
 */
  public String dispatch(Element rootElement)
  {
 	// Parsing the requestid.
    super.parseRequestId(rootElement);
    //Parse the transaction id and find the waiting request.
    FWFlowCompleteRequestIn completeReqIn = null;
    
    // The tid is the text of the first <tid> child of the request.
    String strTid = DOMHelper.getTextContent(DOMHelper.getFirstChildElement(rootElement, "tid"));
    synchronized (m_flowCompleteRequest)
    {
  	  if (m_flowCompleteRequest.containsKey(strTid))
  	  {
  	  		// Removed on match, so a second flow_complete with the same tid is only acknowledged.
  	  		completeReqIn = (FWFlowCompleteRequestIn)m_flowCompleteRequest.remove(strTid);
  	  }
    }
    if (completeReqIn != null)
    {
    	// unmarshal stores the result and wakes the caller blocked in waitForReply.
    	completeReqIn.unmarshal(rootElement);
    }
    //Die Reply muss erstellt werden, damit der Flowworker weiterlaufen kann.
    //TODO: Hier konnte es bei Fehler wichtig sein, da gegebenenfalls kein Reply zur warteschlange gesetzt wurde.
    reply.prepare(getRequestId());
    return (reply.toString());
  }
}
