package com.drarino.epi.flow;

import com.drarino.epi.util.DOMHelper;

import java.io.CharArrayWriter;
import java.io.IOException;

/**
 * This class represents the generic Reply effected by the flow worker.
 *
 */
class FWReply
{

    /** ID of the request. */
    protected long requestId;

    /** Return value of this reply. */
    protected long replyStatus;

    /** ErrorMessage, if replyCode != ER_SUCCESS. */
    protected String errorMsg;

	/** Writer used to build the reply text.*/
	protected CharArrayWriter writer = new CharArrayWriter(100);


	//////////////////////////////////////////////////////////////
	// Konstruktoren
	//////////////////////////////////////////////////////////////  
    public FWReply()
    {
        // A new reply starts with request id 0, success status and an empty message.
        prepare(0);
    }

    //////////////////////////////////////////////////////////////
	// public methods
	//////////////////////////////////////////////////////////////  
   
    /**
     * Reset the reply for the given request id.
     */
    public void prepare(long aRequestId)
    {
        setRequestId(aRequestId);
        // Empty rather than null, because toString passes the message to writeEscaped.
        setErrorMsg("");
        setReplyStatus(ReturnCodes.ER_SUCCESS);
    }

    //////////////////////////////////////////////////////////////
	// toString
	//////////////////////////////////////////////////////////////    
    
    public String toString()
    {
		try
		{
			// The writer is reused and cleared on each call, so two threads must not call toString
			// on one reply at once.
			writer.reset();
			// Output is one empty element, e.g. request 42 gives <reply requestid="42"
			// replystatus="…" ErrorMsg=""/>.
			writer.write("<reply");
			writer.write(" requestid=\"");
			writer.write(String.valueOf(requestId));
			writer.write("\" replystatus=\"");
			writer.write(String.valueOf(replyStatus));
			writer.write("\" ErrorMsg=\"");
			// Only the message is escaped for the attribute; the id and status are numbers.
			DOMHelper.writeEscaped(writer, errorMsg, DOMHelper.AttrEscapes);
			writer.write("\"/>");
		}
		catch(IOException e) 
		{
		}
		// After an IOException, the text written up to that point is returned.
		return writer.toString();
    }
	//////////////////////////////////////////////////////////////
	// Getter, Setter
	//////////////////////////////////////////////////////////////  

    public void setErrorMsg(String aValue)
    {
        errorMsg = aValue;
    }
    public void setReplyStatus(long aValue)
    {
        replyStatus = aValue;
    }
    public void setRequestId(long aValue)
    {
        requestId = aValue;
    }
}
