/*
 * Log manager for DCOM mode that hands message-log handling, trace levels and logger creation to
 * native methods. It attaches itself to each logger it creates so that closing the logger reaches
 * the native side.
 */
package com.drarino.epi.logger;

public class DCOMLogManager extends LogManagerBase {


    protected DCOMLogManager() {
    }

    public static native void nativeSetTraceLevel(int nTraceLevel);

    private static native Logger nativeCreateLogger(String strProcedure, String strClassName);

    private static native void nativeCreateMessageLog(String strLogFile, String strLogHost, String strVersion);

    private static native void nativeCloseMessageLog();

    public void createMessageLog(String strLogFile, String strLogHost, String strVersion) {

        nativeCreateMessageLog(strLogFile, strLogHost, strVersion);
    }

    public void closeMessageLog() {

        nativeCloseMessageLog();
    }

    static {

        // Only a failed probe call loads the library and prints the message.
        try {
            nativeSetTraceLevel(0);
        }
        catch (UnsatisfiedLinkError e) {
            System.loadLibrary("JLog2Epi");
            System.out.println("LogManager's static initializer executed!");
        }
    }

    public Logger create_logger(String strClassName, String strProcedure) {

        // The arguments go to native code in reverse order, procedure first, and the result must
        // be a DCOMLogger.
        DCOMLogger theLogger = (DCOMLogger) nativeCreateLogger(strProcedure, strClassName);
        theLogger.setLogManager(this);

        return theLogger;
    }

    public void delete_logger(Logger theLogger) {

        theLogger.close();
    }

    public void int_setTraceLevel() {

        nativeSetTraceLevel(m_nTraceLevel);
    }
}
