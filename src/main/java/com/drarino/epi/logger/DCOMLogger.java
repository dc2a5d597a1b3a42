/*
 * Logger whose every record goes to a native method. A logger reaches nativeClose only once
 * setLogManager has attached a manager, as DCOMLogManager.create_logger does. Finalizing a logger
 * that is still attached also asks that manager to delete it, and the field is cleared first so
 * the nested close skips the native part.
 */
package com.drarino.epi.logger;

import java.io.PrintStream;

public class DCOMLogger extends Logger {

    private static PrintStream ps =
            new PrintStream(new EPIBuffer());

    DCOMLogManager m_dcomLogMgr;

    long loggerID;

    DCOMLogger() {

        // Every construction redirects System.err, for the whole process, to the one shared
        // stream.
        System.setErr(ps);
    }

    public void setLogManager(DCOMLogManager dcomLog) {

        m_dcomLogMgr = dcomLog;
    }

    public void close() {
        finalClose(false);
    }

    public void int_logCallMethod(int traceLevel) {

        nativeCallMethod(traceLevel);
    }

    /**
     * nativeClose runs only while a manager is attached. Clearing the field makes a repeated
     * close, also the one that delete_logger makes, skip the native part.
     */
    private void finalClose(boolean bIsFinalized) {
        if (m_dcomLogMgr != null) {
            nativeClose();
            if (bIsFinalized) {
                DCOMLogManager dcomLogMgr = m_dcomLogMgr;
                m_dcomLogMgr = null;
                dcomLogMgr.delete_logger(this);
            }

            m_dcomLogMgr = null;
        }

        // This runs even with no manager attached, so every close clears the calling thread's
        // current logger and later static Logger calls on that thread do nothing.
        logger.set(null);
    }

    private native void nativeTrace(int traceLevel, String message);

    private native void nativeLeaveMethod();

    private native void nativeEnterMethod(int traceLevel, String methodName, String className);

    private native void nativeCallMethod(int traceLevel);

    private native void nativeLogError(String message);

    private native void nativeClose();

    public void finalize() throws Throwable {
        if (m_dcomLogMgr != null) {
            finalClose(true);
        }
    }

    public void int_logLeaveMethod() {

        nativeLeaveMethod();
    }

    public void int_logEnterMethod(int traceLevel, String methodName, String className) {

        nativeEnterMethod(traceLevel, methodName, className);
    }

    public void int_logError(String message) {

        nativeLogError(message);
    }

    public void int_log(int traceLevel, String message) {

        nativeTrace(traceLevel, message);
    }
}
