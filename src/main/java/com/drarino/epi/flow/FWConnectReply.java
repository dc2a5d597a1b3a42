/*
 * Builds the text of a reply element with request id, reply status, escaped error message and a
 * Configured flag; FWFlowCompleteRequestDispatcher returns it for each flow_complete request.
 * Calling prepare resets all four fields before each reply.
 */
package com.drarino.epi.flow;

import com.drarino.epi.util.DOMHelper;

import java.io.IOException;

/**
 * This class handles the connect messages.
 */
class FWConnectReply extends FWReply
{
  private boolean configured;

  public FWConnectReply()
  {
  }

  public void prepare(long aRequestId) 
  {
    super.prepare(aRequestId);
    configured = false;
  }
  
  public String toString()
  {
		try
		{
			// The writer is reused, so it is cleared before each build.
			writer.reset();
			writer.write("<reply");
			writer.write(" requestid=\"");
			writer.write(String.valueOf(requestId));
			writer.write("\" replystatus=\"");
			writer.write(String.valueOf(replyStatus));
			writer.write("\" ErrorMsg=\"");
			DOMHelper.writeEscaped(writer, errorMsg, DOMHelper.AttrEscapes);
			writer.write("\" Configured=\"");
			
			if (configured) 
			{
				writer.write("true");
			}
			else 
			{
				writer.write("false");
			}

			writer.write("\"/>");
		}
		catch(IOException e) {}
		return writer.toString();
  }

  public void setConfigured(boolean aConfigured)
  {
    configured = aConfigured;
  }

}
