package com.drarino.epi.flow;

import com.drarino.epi.logger.Logger;
import com.drarino.epi.util.DOMHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Incoming messages from network channel and in the reverse direction outgoing messages.
 * <BR>
 * <BR>A message have the following structure:
 *   <BR> One byte is the message type. Currently the only supported message type is m for message.
 *   <BR> 7 bytes for message size without the header.
 *   <BR> The rest of the message is UTF-8 encoded text.
 * <BR>
 */
abstract class ChannelDispatcher 
{
	
	/** incoming flag*/
	private static final int STATE_HEADER = 0;

	/** incoming flag*/
	private static final int STATE_MESSAGE = 1;

	/**Network channel to the Flowworker. */
	private SocketChannel channel;
	
	/** Buffer for receiving header information of a message. */
	private ByteBuffer incomingMessageHeaderBuffer;
		
	/** Buffer for sending header of a message. */
	private ByteBuffer outcomingMessageHeaderBuffer;

	/** Buffer for receiving the message .*/
	private ByteBuffer incomingMessageBuffer;

	/** State of the automate for the incoming messages. Currently only header and messages are used.*/
	private int state = STATE_HEADER;
	
	/** Size of an incoming message not including the header.*/
	private int messageSize = 0;
	
	////////////////// used for encoding to string //////////////////
	private CharsetEncoder encoder;

	
	
	//////////////////
	// Constructoren
	////////////////////

	/** Constructor allocates the header buffers and the UTF-8 encoder.*/
	public ChannelDispatcher() 
	{
		// The header is always 8 bytes: one type byte followed by seven ASCII digits giving the
		// body length in bytes.
		incomingMessageHeaderBuffer = ByteBuffer.allocate(8);
		outcomingMessageHeaderBuffer = ByteBuffer.allocate(8);
		Charset charset = Charset.forName("UTF-8");
		// One encoder serves every writeMessage call; writeMessage is synchronized, so only one
		// thread uses it at a time.
		encoder = charset.newEncoder();
	}

	/** Set the channel for the incoming/outgoing messages. A new channel starts with a new header.*/
	public void setChannel(SocketChannel aChannel)
	{
		this.channel = aChannel;
		state = STATE_HEADER;
		incomingMessageHeaderBuffer.clear();
	}
	
	/** 
	 *  Call back from the Network communication receiving messages from the channel. 
	 *  Reads the header first and then the message; a complete message is parsed and
	 *  passed to dispatchMessage.
	 */
	public void dispatch() throws IOException
	{
		Logger.logEnterMethod (3, "dispatch", "ChannelDispatcher" );
		// The channel may deliver a header or body in pieces, so progress is kept in the buffers
		// and in state between calls.
		if (STATE_HEADER == state)
		{
			/*Maximal 7 stellen header*/
			int readCount = channel.read(incomingMessageHeaderBuffer);
			// A negative count means end of stream.
			if (readCount < 0)
			{
				onDisconnect();
			}	
			else if (0 == incomingMessageHeaderBuffer.remaining())
			{
				// The header is examined only once all 8 bytes have arrived; a partial header
				// waits for the next call.
				if (incomingMessageHeaderBuffer.get(0)!= 'm')
				{
					throw new java.io.StreamCorruptedException("Message must begin with m");
				}
				//Ab 1 länge der Nachricht
				//Schreibe in char buffer und dann parsen und in integer umwandeln.
				try
				{
					// Bytes 1 to 7 are the decimal size, e.g. "m0000123" gives 123. Non-digits
					// raise NumberFormatException, which is rethrown below as
					// StreamCorruptedException.
					messageSize = Integer.parseInt(new String(incomingMessageHeaderBuffer.array(), 1,7));
					// parseInt accepts a leading sign, so "-000001" parses to -1 and is rejected
					// here.
					if (messageSize < 0)
					{
						throw new StreamCorruptedException("Message header has a fault message size. " + messageSize);
					}
					// The buffer is sized before the state switch, so readMessage always reads
					// into a buffer whose limit is this message's size.
					prepareMessageBuffer();
					
					state = STATE_MESSAGE;
					// Body bytes may already be available, so the body read is attempted in the
					// same call.
					readMessage();
				}
				catch(NumberFormatException e)
				{
					throw new java.io.StreamCorruptedException("Message header has a fault message size. " + e.getMessage());
				}
			}
		}
		else
		{
			readMessage();
		}
		Logger.logLeaveMethod ();
	}
	
	
	/** 
	  * Make sure the message buffer has the needed capacity and limit. 
	  */
	private void  prepareMessageBuffer() 
	{
		// The buffer only grows. A smaller message reuses it with the limit cut to its size.
		if ((null == incomingMessageBuffer) || (incomingMessageBuffer.capacity()< messageSize))
		{
			//Neue Message-Parse-Phase
			incomingMessageBuffer = ByteBuffer.allocate(messageSize);
		}
		else
		{
			//Puffer löschen
			incomingMessageBuffer.clear();
			// The limit stops the read at the end of this body, so the next message's header stays
			// in the channel.
			incomingMessageBuffer.limit(messageSize);
		}
	}
	
	/** Read the message.*/
	private void readMessage() throws IOException
	{
		int readCount = channel.read(incomingMessageBuffer);
		if (readCount < 0)
		{
			onDisconnect();
		}	
		else if (0 == incomingMessageBuffer.remaining())
		{
			// dispatchMessage runs on this thread. Any reply it writes is sent before the next
			// header is read.
			parseMessage();
			state = STATE_HEADER;
			
			//Nächster Lesedurchgang der Header
			incomingMessageHeaderBuffer.clear();
		}
	}	
	
	/**
	 * Used only as the lock around the shared document builder.
	 */
	static String strParseLock = "XYU";
	/** 
	 * Parse an incoming message received from network.
	 * <BR>
	 * <BR>You must invoke this method when a complete message is arrived. The method parses
	 * the message and passes the document to dispatchMessage.
	 */
	private void parseMessage() throws IOException
	{
		Logger.logEnterMethod (5, "parseMessage", "ChannelDispatcher" );
		try
		{
            
			// The backing array may be larger than this message because buffers are reused, so
			// only the first messageSize bytes are parsed.
			byte[] byteArray = incomingMessageBuffer.array();
			ByteArrayInputStream inputStream = new ByteArrayInputStream(byteArray, 0, messageSize);
			 //Zerlegen
			Document document;
			
			// The shared document builder is used under a common lock.
			synchronized (strParseLock)
			{
		       // The document builder is shared, so every parse runs under the same lock.
		       document = DOMHelper.getDocumentBuilder().parse(inputStream);
			}
		    
			
			dispatchMessage(document);
		}
		catch(SAXException e)
		{
			// Parse errors become IOException, so callers handle one exception type.
			throw new IOException("Parse error: " + e.getMessage());
		}
		Logger.logLeaveMethod ();
	}
	
	/** 
	 *  @param aMsg Output message
  	 */
	public synchronized void writeMessage(String aMsg)  throws IOException
	{
		Logger.logEnterMethod (4, "writeMessage", "ChannelDispatcher" );  
		Logger.log (4, "sending message: " + aMsg);

		ByteBuffer[] arOfBuffersToWrite = new ByteBuffer[2];
		arOfBuffersToWrite[0] = outcomingMessageHeaderBuffer;
		// encode returns a buffer from position 0 to its byte count. The count is in bytes, not
		// chars: "ä" counts as 2.
		arOfBuffersToWrite[1] = encoder.encode(CharBuffer.wrap(aMsg));
	 
		// The header buffer is reused for every message and is refilled from position 0.
		outcomingMessageHeaderBuffer.clear();
		outcomingMessageHeaderBuffer.put((byte)'m');
   
		// We need to always write all data. So we store the message size in a local
		// variable.
		int nLengthForceToWrite = arOfBuffersToWrite[1].limit() + 8;
   
    	
		// Zeros pad the length on the left to seven digits, e.g. 123 gives "m0000123". A body of
		// 10,000,000 bytes or more has eight digits and overflows the 8-byte buffer with
		// BufferOverflowException.
		String lengthString = Integer.toString(arOfBuffersToWrite[1].limit());
		for(int i=0; i < 7 - lengthString.length(); i++)
		{
			outcomingMessageHeaderBuffer.put((byte)'0');
		}
		for(int i=0; i < lengthString.length(); i++)
		{
			outcomingMessageHeaderBuffer.put((byte)lengthString.charAt(i));
		}
	  
		// flip sets position 0 and limit 8, so the gathering write sends the header before the
		// body.
		outcomingMessageHeaderBuffer.flip();

		// Wir brauchen gegebenenfalls mehrere Versuche oder müssen warten, bis wir schreiben können.
		long lWrittenBytes = 0;
		while(nLengthForceToWrite > lWrittenBytes)
		{
			// Each write continues from the buffers' current positions, so the loop resumes where
			// the previous partial write stopped.
			lWrittenBytes = lWrittenBytes + channel.write(arOfBuffersToWrite);
		}
		Logger.logLeaveMethod ();
	}
	  
	protected void writeByteBuffer(ByteBuffer aToOutput)
	{
		// Prints the bytes from 0 to the limit as chars and leaves the position at 0.
		aToOutput.position(0);
		for(int i=aToOutput.position(); i < aToOutput.limit(); i++)
		{

			System.out.print((char) aToOutput.get(i));
	    
		}
	}
	
	
	
	/**Callback from the implementation to process the given message.*/
	abstract protected void dispatchMessage (Document aMessage) throws IOException;
	
	/** return the current channel. Could be used from the implemented dispatcher.*/
	protected SocketChannel getChannel()
	{
		return channel;
	}
	
	/** Called when the channel is disconnected.*/
	protected void onDisconnect() throws IOException
	{
		// Only the channel is closed; setChannel resets the read state for the next connection.
		channel.close();
	}
}
