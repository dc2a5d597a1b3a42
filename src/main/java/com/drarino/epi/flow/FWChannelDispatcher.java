package com.drarino.epi.flow;

import com.drarino.epi.util.LongObjectHashMap;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Matches incoming replies to waiting requests by request id, and sends incoming requests to
 * handlers by operation name.
 */
public class FWChannelDispatcher extends ChannelDispatcher
{
	private Communicator communicator = null;
  
	/** Registered request from the Worker. This happens on background e.g. flow_complete.*/
	private HashMap workerRequestDispatcherTable;
	
	/** Reply Map*/
	private LongObjectHashMap replyMap;

	/** Counter for the unique request ids.*/
	private long requestIdCounter;
	
	/** handle the reply of the flow_complete request .*/
	private FWFlowCompleteRequestDispatcher m_completeRequestDispatcher = null;
	
	//////////////////////////////////////////////////////////////
	// public methods
	//////////////////////////////////////////////////////////////  

	/**
   	 * Creates a new <b>FWChannelDispatcher</b> object.
   	 *
   	 * @param aCommunicator Communicator, in which the dispatcher should work.
     */
  public FWChannelDispatcher(Communicator aCommunicator)
  {
  	communicator = aCommunicator;
  	//channel-specific dispatcher
  	workerRequestDispatcherTable = new HashMap();
  	replyMap = new LongObjectHashMap();
  	
  	//Handle the reply of the run flow function.
  	m_completeRequestDispatcher = new FWFlowCompleteRequestDispatcher(this);
  	// flow_complete is the only operation with a handler.
  	workerRequestDispatcherTable.put("flow_complete", m_completeRequestDispatcher);
  }
  
	/**
	 * Liest eine Nachricht und die dispatchten. Die Nachricht ist gewöhnlich eine Reply oder ein Request vom
	 * Flow worker.
	 *
	 * @param aMessage Nachricht, die behandelt werden soll. Nicht <CODE>null</CODE>.
	 */
	protected void dispatchMessage (Document aMessage) throws IOException
	{
		Element rootElement = aMessage.getDocumentElement();
		// The root tag decides the path: reply, request, or anything else, which is logged and
		// dropped.
		if (rootElement.getTagName().equals("reply"))
		{
		  dispatchReply(rootElement);
		}
		else if (rootElement.getTagName().equals("request"))
		{
		  String operation = rootElement.getAttribute("operation");
		  String objectid = rootElement.getAttribute("objectid");
		  //Achtung, hier wird immer mit flowworker dispatch. Flowworker hat nur flow_complete als reply, den anderen request hat er nicht.
		  String result = null;
		  // Only requests with objectid "flowworker" are handled; others are logged.
		  if(objectid.equals("flowworker"))
		  {
		  	if(getWorkerRequestDispatcher(operation) != null)
		  	{
					result = getWorkerRequestDispatcher(operation).dispatch(rootElement);      
					// The answer to an incoming request is written on the reading thread;
					// writeMessage serializes it with other writers.
					writeMessage(result);
		  	}
		  	else
		  	{
			  	System.err.println("No request dispatcher for object id = flowworker and operation = " + operation);
		  	}
		  }
		  else
		  {
		  	System.err.println("No request dispatcher for object id = flowworker and operation = " + operation);
		  }
		} 
		else 
		{
			System.err.println("Unknown request type " + rootElement.getTagName());
		}
	}
  
  /**
   *  Reply (from the communication partner) dispatchen.
   *
   * @param rootElement Root element der Reply. <CODE>replyElement.getNodeName()</CODE> muss
   * 	mit "reply" übereinstimmen
   */
  private void dispatchReply(Element rootElement)
  {
    String requestIdString = rootElement.getAttribute("requestid");
    // A missing requestid attribute reads as "" and raises NumberFormatException, which is not an
    // IOException.
    long requestId = Long.parseLong(requestIdString);
    FWInReply reply = null;
    
    synchronized(replyMap)
    {
    	// Removing under the lock delivers each reply at most once; a duplicate or late reply for
    	// that id only gets logged.
    	reply = (FWInReply)replyMap.remove(requestId);
    }
    if (reply != null)
    {
      reply.unmarshal(rootElement);
    }
    else
    {
      System.out.println("Unexpected or belated reply for the request with the id " + 
                requestIdString);
    }
  }
  /** Make a synchronous submit. Caller of this method is blocked until the synchronous reply is processed.
   *
   * @param request All requests derived from FWOutRequest (with overwritten writeData() function) are allowed.
   * @param reply The flow_complete request to wait for. Its result can be interesting for the caller.
   */
  public void executeFlowCall(FWOutRequest request, FWFlowCompleteRequestIn reply)
  {
  	FWInReply repCall = new FWInReply(request.getReplyTimeout());
		// Registered before the call is sent, so a flow_complete arriving right after the call's
		// reply is not lost.
		m_completeRequestDispatcher.registerCompletionRequest(reply);
  	executeCall(request, repCall);
  	if (repCall.getReplyStatus() == ReturnCodes.ER_SUCCESS )
  	{
  		// The flow_complete is awaited only after the call itself was accepted.
  		reply.waitForReply();
  		// If flow_complete arrived, the request dispatcher already removed it; this removal covers
  		// a timeout.
  		m_completeRequestDispatcher.unregisterCompletionRequest(reply);
  		//TODO: hier ergebnis auswerten. Fehler oder nicht
		}
		else
		{
			//TODO: Fehler
			System.err.println("Return from FlowCall aber ohne success");
			m_completeRequestDispatcher.unregisterCompletionRequest(reply);
		}
  }
 
  private void executeCall(
    FWOutRequest request,
    FWInReply reply)
    {
  	// The id exists in the map before the request is written, so a fast reply can be matched.
  	long requestId = registerReply(reply);
    
    // We allocate a buffer enough to hold the request message.
  	CharArrayWriter writer = new CharArrayWriter(100);
    try
    {
      // The request header.
      writer.write("<request");
      writer.write( " requestid=\"");
      writer.write( String.valueOf(requestId));
      writer.write( "\" objectid=\"");
      // Object id and operation go into the attributes unescaped, so they must not contain quotes,
      // '<' or '&'.
      writer.write( request.getObjectId());
      writer.write( "\" operation=\"");
      writer.write( request.getOperation() );
      writer.write( "\">");
      
      //Nun die konkreten Daten ausgeben.
      request.writeData(writer);
    
      // The end tag.
      writer.write( "</request>");
      // If the reply arrives before waitForReply, the changed status makes the wait return at
      // once.
      writeMessage(writer.toString());
      // Wait for the reply.
      reply.waitForReply();
      
      //Aus der Map entfernen, damit sie, sofern sie nicht schon verwendet wurde, gelöscht wird.
      synchronized(replyMap)
    	{
      	// After a timeout the entry is still in the map; removing it makes a late reply count as
      	// unexpected.
      	reply = (FWInReply)replyMap.remove(requestId);
    	}
    }
    catch (IOException e)
    {
      // Insert the retry status and
    	reply.setReplyStatus(ReturnCodes.ER_RETRY_ERROR);
    	// An I/O failure becomes a retry error for the caller, and the connection is freed.
    	reply.setErrorMsg(e.getMessage());
      // The manager client is going down. We free all resources.
      communicator.cleanUp();
    }
  }
	private IRequestDispatcher getWorkerRequestDispatcher(String procedure)
	{
		return (IRequestDispatcher)workerRequestDispatcherTable.get(procedure);
	}

	public long registerReply(FWInReply reply)
	{
		synchronized(replyMap)
		{
      // Ids start at 1. The counter increment and the put share one lock, so ids are unique and
      // already mapped when returned.
      requestIdCounter++;
      replyMap.put(requestIdCounter, reply);
      return requestIdCounter;
    }
  }
}
