/*
 * Per-thread front end for tracing. The static methods find the current thread's logger in a
 * ThreadLocal that each constructor fills, apply the level filter and the nesting bookkeeping, and
 * forward to the subclass's int_ methods. Calls on a thread without a logger do nothing. Enters
 * and leaves must be paired, because a leave uses the flag its enter stored at the same depth to
 * decide whether to report.
 */
package com.drarino.epi.logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;


public abstract class Logger {

    private int m_StackDepth = 0;


    private final int maxDepth = 60;

    /**
     * Holds one flag per nesting depth from 0 to maxDepth, saying whether the enter at that depth
     * was reported.
     */
    private byte traceFlags[] = new byte[maxDepth + 2];


    protected static ThreadLocal logger = new ThreadLocal();

    Logger() {
        // A newly built logger replaces whatever logger the constructing thread had.
        logger.set(this);
    }

    public static void logCallMethod(int traceLevel) {

        if (traceLevel > LogManagerBase.m_nTraceLevel) {

            Logger theLogger = (Logger) logger.get();
            if (theLogger != null) {
                theLogger.int_logCallMethod(traceLevel);
            }
            theLogger = null;
        }
    }

    public abstract void int_logCallMethod(int traceLevel);

    public static void logEnterMethod(int traceLevel, String methodName, String className) {

        Logger theLogger = (Logger) logger.get();
        if (theLogger == null) {
            return;
        }

        // The depth grows even when the enter is filtered or too deep, which keeps it in step with
        // the leaves.
        int depth = theLogger.m_StackDepth++;

        // Beyond 61 open calls nothing is recorded or reported. The matching leave comes back to
        // the same depth and is skipped too.
        if (depth > theLogger.maxDepth) {
            return;
        }

        if (traceLevel > LogManagerBase.m_nTraceLevel) {
            theLogger.traceFlags[depth] = 1;
            // Drops the package, so a.b.Foo gives Foo. Without a dot the whole name stays.
            className = className.substring(className.lastIndexOf(".") + 1, className.length());
            theLogger.int_logEnterMethod(traceLevel, methodName, className);
        }else{
            theLogger.traceFlags[depth] = 0;
        }
    }

    public static void logEnterMethod(int traceLevel, String methodName, Class cls) {
        Logger theLogger = (Logger) logger.get();

        if (theLogger == null) {
            return;
        }

        int depth = theLogger.m_StackDepth++;

        if (depth > theLogger.maxDepth) {
            return;
        }

        if (traceLevel > LogManagerBase.m_nTraceLevel) {
            theLogger.traceFlags[depth] = 1;
            String className = cls.getName();

            className = className.substring(className.lastIndexOf(".") + 1, className.length());
            theLogger.int_logEnterMethod(traceLevel, methodName, className);
        }else{
            theLogger.traceFlags[depth] = 0;
        }
    }

    public static void logLeaveMethod(int nTraceLevel) {
        logLeaveMethod();
    }

    public static void logLeaveMethod() {
        Logger theLogger = (Logger) logger.get();

        if (theLogger == null) {
            return;
        }

        int depth = --theLogger.m_StackDepth;

        if (depth > theLogger.maxDepth) {
            return;
        }
        // Reports only if the matching enter did, so a filtered enter yields a silent leave.
        if (theLogger.traceFlags[depth] == 1) {
            theLogger.int_logLeaveMethod();
        }
    }

    public abstract void int_logLeaveMethod();

    public static void log(int nTraceLevel, String message) {

        if (nTraceLevel > LogManagerBase.m_nTraceLevel) {
            Logger theLogger = (Logger) logger.get();
            if (theLogger == null) {
                return;
            }
            theLogger.int_log(nTraceLevel, message);
        }
    }

    public abstract void int_log(int traceLevel, String message);

    /**
     * Errors skip the level filter.
     */
    public static void logError(String message) {
        Logger theLogger = (Logger) logger.get();
        if (theLogger == null) {
            return;
        }
        theLogger.int_logError(message);
    }

    public abstract void int_logEnterMethod(int traceLevel, String methodName, String klassName);

    public abstract void int_logError(String message);

    public static void logThrowableStackTraceAsError(final Throwable t) {
        
        ByteArrayOutputStream baous = new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                String errorString = this.toString();
                Logger.logError(errorString);
                super.close();
            }
            @Override
            public void flush() throws IOException {
                String errorString = this.toString();
                Logger.logError(errorString);
                super.flush();
            }
        };
        
        PrintStream ps = new PrintStream(baous);
        
        t.printStackTrace(ps);
        // The stream has no auto-flush, so this single flush reaches the overridden flush and
        // passes the whole trace to logError as one message.
        ps.flush();
    }
    
    public abstract void close();

    protected static String translate(String str) {
        return str.replace('.', '_');
    }

    public static Logger getCurrentInstance() {

        return (Logger) logger.get();
    }

}
