/*
 * Shared static configuration and factory for the logging back end. The log mode picks which
 * manager getInstance builds, once, and the managers and Logger's filter read the host, port, file
 * name, version and trace level. Enter_main creates a logger, which becomes the calling thread's
 * current logger, and Leave_main deletes the thread's current one. The mode must be set before
 * anything calls getInstance, directly or through setTraceLevel or the message-log methods,
 * because a manager once built is never replaced.
 */
package com.drarino.epi.logger;

public abstract class LogManagerBase {

    public static final int USE_TCP_LOGGING = 1;

    public static final int USE_DCOM_LOGGING = 2;

    public static final int USE_CONSOLE_LOGGING = 3;

    static int m_nLogMode = USE_CONSOLE_LOGGING;

    /**
     * Logger's static methods emit a record only for levels strictly above this value. With 0, for
     * example, level 1 is logged and level 0 is not.
     */
    static int m_nTraceLevel = 0;

    static LogManagerBase m_theLogManager = null;

    static String m_strHost;

    static int m_conPort;

    static String m_logfileName;

    static String m_strVersion;

    private static int m_nLoggerCount = 0;


    public static void setTraceLevel(int nTraceLevel) {

        m_nTraceLevel = nTraceLevel;
        // This builds the manager if none exists yet, so this call already fixes the log mode.
        LogManagerBase.getInstance().int_setTraceLevel();
    }

    public static int getTraceLevel() {
        return m_nTraceLevel;
    }

    public static void setLogMode(int nLogMode) {
        m_nLogMode = nLogMode;
    }

    /**
     * Lazily builds the single manager from m_nLogMode, under the class lock so that concurrent
     * first calls share one. Any mode other than TCP or DCOM falls back to console.
     */
    public static synchronized LogManagerBase getInstance() {
        if (m_theLogManager == null) {
            switch (m_nLogMode) {
            case LogManagerBase.USE_TCP_LOGGING:
                m_theLogManager = new TCPLogManager();
                break;
            case LogManagerBase.USE_DCOM_LOGGING:
                m_theLogManager = new DCOMLogManager();
                break;
            default:
                m_theLogManager = new ConsoleLogManager();
            }
        }

        return m_theLogManager;
    }

    public static void setHost(String strHost) {

        m_strHost = strHost;
    }

    public static void setPort(int strPort) {

        m_conPort = strPort;
    }

    public static void setVersion(String strVersion) {
        m_strVersion = strVersion;
    }

    public static void setMessageLog(String strName) {

        m_logfileName = strName;

        // A null name throws here. Dots become underscores, so app.v1 becomes app_v1.
        m_logfileName = m_logfileName.replace('.', '_');
    }

    public static Logger Enter_main(Object objClass, String strProcedure) {

        Logger theLogger;
        String strClassName = objClass.getClass().getName();

        m_nLoggerCount++;

        // Only the simple name goes to the manager, so a.b.Foo gives Foo. A name without a dot is
        // passed whole.
        if (strClassName.lastIndexOf('.') >= 0) {

            theLogger = LogManagerBase.getInstance().create_logger(
                    strClassName.substring(strClassName.lastIndexOf(".") + 1, strClassName.length()),
                    strProcedure);
        } else {

            theLogger = LogManagerBase.getInstance().create_logger(strClassName, strProcedure);
        }
        return theLogger;
    }

    public static void Leave_main(String strClassName) {

        m_nLoggerCount--;

        LogManagerBase.getInstance().delete_logger(Logger.getCurrentInstance());

    }

    public static void createMessageLog() {
        LogManagerBase.getInstance().createMessageLog(m_logfileName, m_strHost, m_strVersion);
    }

    public static void finishMessageLog() {
        LogManagerBase.getInstance().closeMessageLog();
    }

    public abstract void createMessageLog(String strProtokollFile, String strHost, String strVersion);

    public abstract void closeMessageLog();

    public abstract Logger create_logger(String strClassName, String strProcedure);

    public abstract void delete_logger(Logger theLogger);

    public abstract void int_setTraceLevel();
}
