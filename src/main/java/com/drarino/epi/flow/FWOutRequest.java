package com.drarino.epi.flow;

import java.io.IOException;
import java.io.Writer;

/**
 * Represents the generic Request effected by the manager client.
 *
 */
abstract class FWOutRequest
{
  /** Object id of this request. */
  private String objectId;

  /** Operation of this request. */
  private String operation;

  /**Timeout for wating on a reply for this request.*/
  long m_lTimeout = 60000;


	//////////////////////////////////////////////////////////////
	// Konstruktoren
	//////////////////////////////////////////////////////////////  
  
  /**
	* Creates a new <b>FWOutRequest</b> object.
	*/
	public FWOutRequest(String aObjectId, String aOperation)
	{
  	// Both values are copied into the request element's attributes as they are.
  	objectId  = aObjectId;
  	operation = aOperation;
	}
  
	//////////////////////////////////////////////////////////////
	// public overwrite methods
	//////////////////////////////////////////////////////////////  

	/**
	  * The method has to be overwritten for the request specific things.
	  * The request specific fields are put into aWriter.
	  */
  	public abstract void writeData(Writer aWriter) throws IOException;

	//////////////////////////////////////////////////////////////
	// Getters
	//////////////////////////////////////////////////////////////  
  
  public String getObjectId()
  {
    return objectId;
  }

  public String getOperation()
  {
    return operation;
  }

  /**
   * Milliseconds; 60000 unless a subclass assigns m_lTimeout, as FWOutRequestCallFlow does.
   */
  public long getReplyTimeout() 
  {
  	return m_lTimeout;
  }
}
