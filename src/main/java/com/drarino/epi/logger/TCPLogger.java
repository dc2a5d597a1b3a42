/*
 * Logger that turns each trace call into a record on its TCPLogManager under one call stack id.
 * Building it announces the new call stack at once, and closing or finalizing it sends the leave
 * and delete records.
 */
package com.drarino.epi.logger;

public class TCPLogger extends Logger {

	private TCPLogManager m_tcpLogMgr=null;

	private int m_nCallStackID;

	public TCPLogger( TCPLogManager tcpLogMgr, int nCallStackID, int nTraceLevel, String strClassName, String strProcedure ) {
		m_nCallStackID = nCallStackID;
		m_tcpLogMgr = tcpLogMgr;
		m_tcpLogMgr.logNewCallStack( m_nCallStackID, nTraceLevel, strClassName, strProcedure);
	}

	/**
	 * The leave and delete records are sent at most once. Clearing m_tcpLogMgr makes later closes,
	 * also the one that delete_logger makes, skip them.
	 */
	private void finalClose(boolean bIsFinalized){
		if( m_tcpLogMgr != null) {
		    m_tcpLogMgr.logLeaveProcedure( m_nCallStackID );
		    m_tcpLogMgr.logMethodDelete( m_nCallStackID, 2 );

		    if( bIsFinalized ){

		        TCPLogManager tcpLogMgr = m_tcpLogMgr;
		        m_tcpLogMgr = null;
		        tcpLogMgr.delete_logger( this );
		    }
		    m_tcpLogMgr = null;
		}
		
		// Clears the calling thread's current logger, so later static Logger calls on that thread
		// do nothing.
		logger.set(null);
        
	}
	
	public void close() {
	    finalClose(false);

	}

	public void int_logCallMethod(int traceLevel) {
		m_tcpLogMgr.logCallProcedure( m_nCallStackID, traceLevel);
	}

	public void int_logEnterMethod(int traceLevel, String methodName, String className) {
		m_tcpLogMgr.logEnterProcedure( m_nCallStackID, traceLevel, methodName, className);
	}

	public void int_logLeaveMethod() {
		m_tcpLogMgr.logLeaveProcedure( m_nCallStackID );
	}

	public void int_log(int traceLevel, String message) {
		// Plain messages are record type 6 at the caller's level, while int_logError below uses
		// type 4 at a fixed level 9.
		m_tcpLogMgr.logMessage( 6, m_nCallStackID, traceLevel, message );
	}

	public void int_logError(String message) {
		m_tcpLogMgr.logMessage( 4, m_nCallStackID, 9, message );
	}

    public void finalize() {
        finalClose(true);
    }
}
