package com.drarino.epi.flow;

import java.io.IOException;

import org.w3c.dom.Element;

public class FlowCallMethodServer {

	FlowInvoker m_FlowInvoker;
	// Why m_FlowInvoker could not be created; every call records it.
	Exception m_eCreateException;
	// Counter for creating next worker id.
	// used in connection with:
	// static int m_nStartOffset;
	// static int m_nIntervall;
	static int m_nWorkerCounter = 0; 
	// this values usded to calculate the next worker id
	static int m_nStartOffset = 100;
	static int m_nIntervall = 10000;
	static String m_strSync = "";

	public  FlowCallMethodServer(int nPort, String strHost,int nWorkerID )
	{
		try 
		{
			// A failure here is printed and m_FlowInvoker stays null. Every later
			// invokeFlowMethod then records this exception via setCommunicationError.
			m_FlowInvoker = new  FlowInvoker(nPort, strHost,nWorkerID);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			m_eCreateException = e;
		}
	}
	
	// if no specific worker id given a calculate it
	public  FlowCallMethodServer(int nPort, String strHost )
	{
		// calculate a unique id and start server call
		this(nPort, strHost, getNextWorkerID());
	}
	
	/**
	* This methods defines and returns the next WorkerID
	* 
	* The absolute value of the new generated worker id have to be unique but
	* the must lye in a specified range.
	*  
	*               <- ----- [  (m_nIntervall)  ]  ----- <=
	* m_nStartOffset          m_nWorkerCounter
	* 
	* used definitions:
	* - m_strSync is used to make [m_nWorkerCounter]=[m_nWorkerCounter+1] a atomic operation. 
	* - m_nStartOffset: defines the offset from 0 from where the range starts.
	*   The generated worker ids are negative.
	* - m_nIntervall defines the maximum numbers which are created. After we reached the maximum
	*   the next value is again m_nStartOffset -> m_nWorkerCounter = 0   
	*                  
	* @return the next unique WorkerID
	*/
	private static int getNextWorkerID() {
		int nID = 0;
		synchronized (m_strSync) {
			// With the defaults 100 and 10000 the ids run -101, -102, ... -10099, then -100 once
			// the counter wraps to 0.
			m_nWorkerCounter = (m_nWorkerCounter + 1) % m_nIntervall;
			nID = -1 * (m_nStartOffset + m_nWorkerCounter) ;				
		}		
		return nID;
	}

	// &&&&& static methods


	/**
	 * Sets the start offset used to calculate the next worker id
	 */
	public static void setStartOffset(int nOffset) {
		// Only ids generated after this call use the new offset.
		m_nStartOffset = nOffset;
	}

	/**
	 * Sets the range size used to calculate the next worker id
	 */
	public static void setIntervall(int nIntervall) {
		// An interval of 0 makes the next id generation throw ArithmeticException.
		m_nIntervall = nIntervall;
	}
	// §§§§§§§§§ Server methods

	public void invokeFlowMethod(FlowCallInstance flwInstance) 
	{
		try 
		{
			if (m_FlowInvoker == null)
				throw m_eCreateException;
			Element elemReturn = m_FlowInvoker.executeFlowCall(
					flwInstance.getFlowCallID(),
					flwInstance.getRequestParameters(),
					flwInstance.getCommunicationIdentifier(),
					flwInstance.getReplyTimeout(),
					flwInstance.getFunctionTimeout()
			);
			flwInstance.handeResponse(elemReturn);
		} 
		catch (Exception e)
		{
			System.out.println("Exception occured "+ e.getMessage());
			// Exceptions are stored on the instance, not rethrown, so callers check
			// hasErrorOccured.
			flwInstance.setCommunicationError(e);
		}
	}
	
	// STOP flow server. Close all open connections
	// and release all resources
	public void shutdown() throws IOException,InterruptedException
	{
		if (m_FlowInvoker != null)
			m_FlowInvoker.shutdown();
	}
}
