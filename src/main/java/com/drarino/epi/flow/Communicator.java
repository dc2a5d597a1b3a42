package com.drarino.epi.flow;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Set;

/**
 * Provides the low-level communication with the Flowworker and the ProcessManager.
 * <BR>
 * <BR>The <b>Communicator</b> class provides the low-level network communication mechanisms
 * to the channel.
 * <BR>
 * <BR>For Flowworker the class provides the <CODE>flow_complete</CODE>callback-mechanisms.
 * <BR>
 * <BR>For the ProcessManager the Communicator has the <CODE>connectPMW</CODE> mechanisms.
 * <BR>
 */
public class Communicator implements Runnable
{
	/** Selector for non-blocking network io.*/
	private Selector m_selector  = null;

	/** Channel to the Flowworker worker process.*/
	private SocketChannel m_fwChannel = null;
 	
	/** internal flag for shutting down the Communicator.*/
 	private volatile boolean shutdown = false;
 	
 	/** Dispatcher for the Flowworker.*/
	private FWChannelDispatcher m_fwChannelDispatcher = null;
	
	/**Host where the ProcessManager is running.*/
	private String m_strPMWorkerHost;
	
	/** Port of the ProcessManager.*/
	private int  m_fwPort;
	
	/** Worker id defined in the xml file.*/
	private long m_lFlowWorkerID = 0;
	
	/** True if we have disconnected from the ProcessManager.*/
	private boolean m_bIsDown = true;

	//////////////////////////////////////////////////////////////
	// Konstruktoren
	//////////////////////////////////////////////////////////////  
	
	/**
	 * Constructor of this object.
	 * @param aFwPort port number.
	 * @param aPMWorker host name.
	 * @param aFlowWorkerID id of this flow worker.
	 */
	public Communicator( int aFwPort, String aPMWorker, long aFlowWorkerID) throws java.io.IOException
	{
		m_fwPort = aFwPort;
		m_strPMWorkerHost = aPMWorker;
		//channel-specific dispatcher
		
		m_fwChannelDispatcher = new FWChannelDispatcher(this);
		m_lFlowWorkerID = aFlowWorkerID;
	}
  
  
	//////////////////////////////////////////////////////////////
	// public methods
	//////////////////////////////////////////////////////////////  
	

	/**
	 * Make a synchronous submit. Caller of this method is blocked until the synchronous reply is processed.
	 *
	 * @param aRequest All requests derived from FWOutRequest (with overwritten writeData() function) are allowed.
	 * @param aReply All replies are allowed. The reply response children can be interesting for the caller.
	 */
	public synchronized void executeFlowCall(
			FWOutRequest aRequest,
			FWFlowCompleteRequestIn aReply) throws RemoteException
	{
		if (null == m_fwChannel)
		{
			// These checks and the call run under the Communicator lock.
			throw new RemoteException ("Currently not connnected to flowworker. Communication channel not available.");
		}
		else if (!m_fwChannel.isConnected())
		{
			throw new RemoteException ("Currently not connnected to flowworker. Communication channel not connected.");
		}
		m_fwChannelDispatcher.executeFlowCall(aRequest, aReply);
	}

	
	/** Connect to the Flowworker.
	  */
	public boolean connect()
	{
		try
		{
			// Each attempt opens a new selector and channel; cleanUp closes both, so a retry
			// starts from nothing.
			m_selector = Selector.open();
		   
			//connect Flowworker
			m_fwChannel = SocketChannel.open();
			// The channel is still blocking here, and connectPMW depends on that for its
			// handshake.
			m_fwChannel.connect(new InetSocketAddress(InetAddress.getByName(m_strPMWorkerHost), m_fwPort));
			m_fwChannelDispatcher.setChannel(m_fwChannel);

			connectPMW();
			return true;
		}
		catch (IOException e)
		{	 
			System.out.println("Error in connect");
			// After a failure, resources are freed and run retries after about 5 seconds.
			cleanUp();
			try
			{
				//Warte 5 Sekunden bevor noch einmal versucht wird, eine Verbindung aufzunehmen.
				Thread.sleep(5000);
			}
			catch (Exception e1)
			{
				// An interrupt only cuts the pause short; the loop runs until shutdown is set.
			}
		}
		return false;
	}	

	/** Main thread methods for removing all messages from the queue and process them.*/
	public void run()
	{
		// m_strPMWorkerHost is the monitor for the m_bIsDown handshake with shutdown().
		synchronized (m_strPMWorkerHost)
		{
			m_bIsDown = false;
		}
		while (!shutdown)
		{
			if (connect())
			{
				try
				{
					// select returns 0 when shutdown() calls wakeup with nothing ready, which ends
					// this loop. A channel closed by onDisconnect ends it too.
					while (m_fwChannel.isOpen() && m_selector.select() > 0)
					{
						// All ready keys from the selector need to be checked
						/*  Get list of keys */
						Set readyKeys    = m_selector.selectedKeys();
						Iterator readyItor = readyKeys.iterator();
						while (readyItor.hasNext())
						{
							SelectionKey key = (SelectionKey) readyItor.next();
							// The selector never removes keys from the selected set itself;
							// without this the key is reported again.
							readyItor.remove();
							if (key.isReadable())
							{
								// The attachment is the dispatcher registered in connectPMW.
								ChannelDispatcher dispatcher = (ChannelDispatcher) key.attachment();
								dispatcher.dispatch();
							}
						}
					}
				}
				catch (IOException e)
				{
					// Any IOException drops the connection; the outer loop reconnects unless
					// shutdown is set.
					System.out.println("Fehler Communicator: " +e.getMessage());
				}   
				cleanUp();
			}
		}
		cleanUp();
		
		//Tell shutdown-caller that we are ready with cleanUp
		synchronized (m_strPMWorkerHost)
		{
			m_bIsDown = true;
			// Wakes shutdown(), which waits on the same monitor.
			m_strPMWorkerHost.notify();
		}
	}

	
	/** Connect to the ProcessManager after an open channel is established.
	 */
	public void connectPMW() throws IOException
	{
		//Register to the ProcessManager reply function and get his request id.
		FWInReply repConnect = new FWInReply(60000); //1 Minute
		// The reply is registered before sending, so it can be matched as soon as the answer
		// arrives.
		long nRequestID = m_fwChannelDispatcher.registerReply(repConnect);
		String request = PMWRequests.getRequestConnectFW(nRequestID, m_lFlowWorkerID);
		
		//Send connect request with our id.
		m_fwChannelDispatcher.writeMessage(request);
		// The channel is still blocking, so each call waits for data instead of returning with
		// nothing read. A reply that arrives in pieces takes several calls.
		while (repConnect.getReplyStatus() == ReturnCodes.ER_RESPONSE_TIMEOUT)
		{
			m_fwChannelDispatcher.dispatch();
		}
		//Check the reply from the ProcessManager.
		if ( repConnect.getReplyStatus() != ReturnCodes.ER_SUCCESS) 
		{
			// Only ER_SUCCESS is accepted; any other status fails the connect and triggers a retry.
			throw new IOException("Connect to PWM failed: " + repConnect.getErrorMsg());
		}
		//Connect to the Flowworker worker succesfull
		m_fwChannel.configureBlocking(false);
		
		//If this worker have the Flowworker channels. Register it to the selector.
		m_fwChannel.register(m_selector, SelectionKey.OP_READ, m_fwChannelDispatcher);
	
		//Tell activator of run() method that we are connected.
		synchronized (this)
		{
			// Wakes any thread waiting on this Communicator for the connection.
			notify();
		}
	}
   
	/**
	 * Die Ausführung des Work stoppen.
	 * Dabei darf die Methode execute nicht abgebrochen werden, damit die Mainapplikation die Verbindung danach freigeben kann.
	 */
	public void shutdown() throws IOException, InterruptedException
	{
		// Markieren, dass wir den Communicator shutdown wollen.
		if (!shutdown)
		{
			// The flag is set before wakeup, so the run loop sees it once select returns.
			shutdown = true;
			//Wake up the thread blocked in select.
			if (null != m_selector)
			{
				m_selector.wakeup();
			}
			
			//Shutdown the connection to the Flowworker/ProcessManager
			//Wait until the thread is finished with cleanUp function.
			synchronized(m_strPMWorkerHost)
			{
				//The run method says when its finished with cleanUp.
				if (!m_bIsDown)
				{
					// The wait lasts at most 10 seconds; shutdown can return before run has
					// finished cleanUp.
					m_strPMWorkerHost.wait(10000);
				}
			}
		}
	}
   
	/** Free all ressources. * */
	public synchronized void cleanUp()
	{
		try
		{
			if (null != m_fwChannel)
			{
				// Closing the channel also cancels its selector registration.
				m_fwChannel.close();
				m_fwChannel = null;
			}
			if (null != m_selector)
			{
				m_selector.close();
				m_selector = null;
			}
		}
		catch(IOException e)
		{
		   // cleanUp shares the Communicator lock with executeFlowCall, so a call from the run
		   // thread waits until a running flow call returns.
		   e.printStackTrace();
		}
   }

}
