/*
 * Base for request dispatchers; it stores the requestid attribute parsed from a request's root
 * element for getRequestId.
 */
package com.drarino.epi.flow;

import org.w3c.dom.Element;

abstract class FWRequestDispatcher implements IRequestDispatcher{
	private long requestId;
	
	public void parseRequestId(Element rootElement){
		String requestIdString =  rootElement.getAttribute("requestid");
		requestId = Long.parseLong(requestIdString);
	}
	
	public long getRequestId(){
		return requestId;
	}
}
