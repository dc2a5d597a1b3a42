/*
 * Manager for console mode, which getInstance also picks for any unknown mode. Each logger it
 * hands out is a ConsoleLogger, and opening or closing the message log only prints the arguments
 * to standard output.
 */
package com.drarino.epi.logger;


public class ConsoleLogManager extends LogManagerBase {

    public ConsoleLogManager() {
        super();
    }

    public Logger create_logger(String strClassName, String strProcedure) {
        System.out.println("create_logger " + strClassName);
        return new ConsoleLogger();
    }

    public void closeMessageLog() {
        System.out.println("closeMessageLog-Called");
    }

    public void delete_logger(Logger theLogger) {
        theLogger.close();
    }

    public void createMessageLog(String strLogFile, String strLogHost, String strVersion) {
        System.out.println("CreateMessageLog : " + strLogFile + "," + strLogHost + "," + strVersion);
    }

    public void int_setTraceLevel() {
    }

}
