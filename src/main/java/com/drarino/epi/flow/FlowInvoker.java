package com.drarino.epi.flow;

import java.io.IOException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;

public class FlowInvoker
{
		private Communicator m_com = null;
		private Thread m_ComServer = null;
		private SimpleDateFormat m_dateFormatter  = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		private int nCounter = 0; 
//========================================================
// Definitiones
//  Reply-Timeout (aufbau Verbindung) = 60 sec.
//  Function-Timeout (gesamter Methodenaufruf) = 120 sec.
//  Wartezyklus (Thread) = 10 sec. (hardcoded)
	
		private void createFlowInvoker(int nPort, String strHost, int nWorkerID) throws Exception
		{
			// Create listerner
			m_com = new Communicator(nPort, strHost, nWorkerID);
			// start listerner as a separate thread
			m_ComServer = new Thread(m_com);
			m_ComServer.start(); 
			// wait must hold the monitor of m_com. It returns after 10 seconds even if the
			// listener never calls notify, and construction then continues.
			try
			{
				synchronized (m_com) { m_com.wait(10000); }
			}
			catch (InterruptedException e)
			{
				// No invoker is created, so nothing else could stop the listener.
				m_com.shutdown();
				throw e;
			}
		}
		
		public FlowInvoker(int nPort, String strHost, int nWorkerID) throws Exception
		{
			createFlowInvoker(nPort, strHost, nWorkerID);
		}
		
		public synchronized String getUniqueExternalID()
		{
			// The counter runs 0 to 99 and is appended unpadded to a millisecond timestamp. The
			// method is synchronized so concurrent callers don't interleave the update.
			nCounter = (nCounter + 1) % 100;
			return m_dateFormatter.format(new Date()) + nCounter;
		}

		public Element executeFlowCall(
				long lFlowID, Element elemRequest, String strRequestID, long lReplyTimeout, long lFunctionTimeout) 
				throws Exception
		{
			FWOutRequestCallFlow reqCallFlow = new FWOutRequestCallFlow(lFlowID, strRequestID, elemRequest, lReplyTimeout);
			FWFlowCompleteRequestIn reqResponse = new FWFlowCompleteRequestIn(strRequestID, lFunctionTimeout);

			m_com.executeFlowCall(reqCallFlow, reqResponse);

			// Any status other than ER_SUCCESS surfaces as RemoteException with the reply's error
			// message.
			if (reqResponse.getReplyStats() != ReturnCodes.ER_SUCCESS)
				throw new RemoteException(reqResponse.getErrorMessage());

			return reqResponse.getResult();
		}
		// STOP flow server. Close all open connections
		// and release all resources
    public void shutdown() throws IOException,InterruptedException
    {
      m_com.shutdown();
    }
}
