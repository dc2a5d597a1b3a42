/*
 * Builds the request and result messages of the pm and flow worker exchange as XML text, by string
 * concatenation rather than a DOM. Most builders write docHead, then requestHead or resultHead,
 * then name="value" pairs through appendAttribute, and finish with elementTail.
 * getRequestConnectFW instead writes a bare request element with a callerid child.
 */
package com.drarino.epi.flow;

// Helper class to return the request/response messages 
// used in pm and flow worker communication
class PMWRequests
{
	private static String domVer = "1.0";
	private static String domEnc = "UTF-8";
	private static String docType = "pmworker";
	private static String pmVer = "1.0";
	// Document start
	private static String docHead = "<?xml version=\"" + domVer + "\" encoding=\"" + domEnc + "\"?>\n\r" + "<!DOCTYPE " + docType + ">\n\r<!-- @version: -->";
	/**
	 * Opens the root element named by docType with a fixed version and asynchron="no". The tag
	 * stays open so that attributes can follow; the doubled spaces are allowed inside a tag.
	 */
	private static String requestHead = "<" + docType + " " + " version=\"" + pmVer + "\" " + " asynchron=\"no\" ";
	private static String resultHead = "<result ";
	private static String elementTail = "/>";
	private static char elementEnd = '>';
	private static String resultEndTag = "</result>";
	private static String attEqualQuote = "=\"";
	private static String attQuoteBlank = "\" ";

	// Attribut definitionsm
	private static String procedureAtt = "procedure";
	private static String programIdAtt = "programid";
	private static String processNameAtt = "processname";
	private static String flowportAtt = "flowport";

  // Definitionen für Prozeduren
	private static String connect = "connect_worker";
	private static String connectFW = "connect_flow_worker";
	private static String regWorker = "reg_worker";
	private static String unregWorker = "check_unreg";
	
	// Defintion für Antworten
	private static String MethodRcAtt = "MethodRc";
	private static String MethodMsgAtt = "MethodMsg";
	private static String RequestRcAtt = "RequestRc";
	private static String RequestMsgAtt = "RequestMsg";
	private static String nullString = "0";
	private static String StartTimeAtt = "StartTime";
	private static String FileVersionAtt = "FileVersion";

	private static String StateStringBegin = "<StateString><![CDATA[";
	private static String StateStringEnd = "]]></StateString>";
	   
	// STATIC HELPER: append methodes
	private static void appendAttribute(StringBuffer buf, String attName, String attValue)
	{
		// Writes name="value" followed by a space, so the last attribute also leaves a space
		// before /> or >, which XML allows. Example: appendAttribute(buf, "programid", "P1") adds
		// programid="P1" and a space.
		buf.append(attName);
		buf.append(attEqualQuote);
		buf.append(attValue);
		buf.append(attQuoteBlank);		
	}
	private static void appendAttribute(StringBuffer buf, String attName, int attValue)
	{
		// Same layout for integers; append(int) writes the decimal form, so a flow port of 4711
		// becomes flowport="4711".
		buf.append(attName);
		buf.append(attEqualQuote);
		buf.append(attValue);
		buf.append(attQuoteBlank);		
	}
	

	// §§§§§§§§§ Request methosd
	// connect via request pmwroker document
	public static String getRequestFlowConnect(String processName, String progId, int flowPort)
	{
		// The capacity of 1024 only presizes the buffer; longer messages grow it.
		StringBuffer buf = new StringBuffer(1024);
		buf.append(docHead);
		buf.append(requestHead);
		appendAttribute(buf, procedureAtt, connectFW);
		appendAttribute(buf, programIdAtt, progId);
		appendAttribute(buf, processNameAtt, processName);
		appendAttribute(buf, flowportAtt, flowPort);
		buf.append(elementTail);
		return buf.toString();
	}
	//DOM Document directly send from Java Server to Java Flow Worker
	public static String getRequestConnectFW(long nRequestID,long lFlowWorkerID)
	{
		StringBuffer buf = new StringBuffer(1024);
		// Has no XML prolog. requestid is the attribute that FWRequestDispatcher.parseRequestId
		// and FWReplyIn read back.
		buf.append("<request" );
		buf.append(" requestid=\"");
		buf.append(nRequestID);
		buf.append("\" objectid=\"flowworker\" operation=\"connect\" >" );
		buf.append("<callerid>");
		buf.append(lFlowWorkerID);
		buf.append( "</callerid>");
		buf.append("</request>");
		return buf.toString();
		}
	// new methods for Java worker services
	public static String getRequestConnect(String processName, String progId)
	{
		StringBuffer buf = new StringBuffer(1024);
		buf.append(docHead);
		buf.append(requestHead);
		appendAttribute(buf, procedureAtt, connect);
		appendAttribute(buf, programIdAtt, progId);
		appendAttribute(buf, processNameAtt, processName);
		buf.append(elementTail);
		return buf.toString();
	}
	// §§§§§§§§§ Result methosd
	public static String getResult(int MethodRc, String MethodMsg, int RequestRc, String RequestMsg)
	{
		StringBuffer buf = new StringBuffer(1024);
		buf.append(docHead);
		buf.append(resultHead);
		// The element is self-closed, so this result carries no child content.
		appendAttribute(buf, MethodRcAtt, MethodRc);
		appendAttribute(buf, MethodMsgAtt, MethodMsg);
		appendAttribute(buf, RequestRcAtt, RequestRc);
		appendAttribute(buf, RequestMsgAtt, RequestMsg);
		buf.append(elementTail);
		return buf.toString();
	}
	// §§§§§§§§§ create result for GetState response
	public static String getResultGetState(String startTime,String fileVersion, String stateMessage)
	{
		StringBuffer buf = new StringBuffer(1024);
		buf.append(docHead);
		buf.append(resultHead);
		// Both return codes are fixed to the string 0 and both messages are empty, so a state
		// reply always carries zero codes.
		appendAttribute(buf, MethodRcAtt, nullString);
		appendAttribute(buf, MethodMsgAtt, "");
		appendAttribute(buf, RequestRcAtt, nullString);
		appendAttribute(buf, RequestMsgAtt, "");
		appendAttribute(buf, StartTimeAtt, startTime);
		appendAttribute(buf, FileVersionAtt, fileVersion);
		// Closes the start tag without self-closing, so the state text can follow inside a CDATA
		// section before resultEndTag.
		buf.append(elementEnd);
		buf.append(StateStringBegin);
		buf.append(stateMessage);
		buf.append(StateStringEnd);
		buf.append(resultEndTag);
		return buf.toString();
	}
	// §§§§§§§§§ Registrand des Servers beim Master
	public static String getRequestRegServer(String programId)
	{
		StringBuffer buf = new StringBuffer(1024);
		buf.append(docHead);
		buf.append(requestHead);
		// Registration and unregistration differ only in the procedure value: reg_worker here,
		// check_unreg in getRequestUnRegServer.
		appendAttribute(buf, procedureAtt, regWorker);
		appendAttribute(buf, programIdAtt, programId);
		buf.append(elementTail);
		return buf.toString();		
	}
  // Request UnRegister Java Server
  public static String getRequestUnRegServer(String programId)
  {
    StringBuffer buf = new StringBuffer(1024);
    buf.append(docHead);
    buf.append(requestHead);
    appendAttribute(buf, procedureAtt, unregWorker);
    appendAttribute(buf, programIdAtt, programId);
    buf.append(elementTail);
    return buf.toString();   
  }
}
