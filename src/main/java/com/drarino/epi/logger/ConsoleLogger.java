/*
 * Prints trace records to standard output, indenting enter, leave and message lines by one dot per
 * open traced call. Logger only forwards enters and leaves that passed its level filter, so this
 * counter tracks traced calls alone.
 */
package com.drarino.epi.logger;

public class ConsoleLogger extends Logger {

    private int callStackDepth = 0;  
    ConsoleLogger() {
    }

    public void close() {
        System.out.println("Stopp logging: Logger: " + this);
    }

    public void int_logCallMethod(int traceLevel) {

        System.out.println("logCallMethod( traceLevel=" + traceLevel + ")");
    }

    public void int_logEnterMethod(int traceLevel, String methodName, String className) {
        
        // Raised before printing and lowered after, so enter A prints '.', enter B '..', leave B
        // '..' and leave A '.'.
        callStackDepth++;
        
        for (int i = 1; i <= callStackDepth; i++) {
            System.out.print(".");
        }

        System.out.println("logEnterMethod( traceLevel=" + traceLevel + ", methodName=" + methodName
                + ", className=" + className + ")");
    }

    public void int_logLeaveMethod() {
        
        for (int i = 1; i <= callStackDepth; i++) {
            System.out.print(".");
        }
        System.out.println("logLeaveMethod()");
        
        callStackDepth--;
    }

    public void int_log(int traceLevel, String message) {

        for (int i = 1; i <= callStackDepth; i++) {
            System.out.print(".");
        }
        System.out.println("log( traceLevel=" + traceLevel + "): message=" + message);
    }

    public void int_logError(String message) {

        System.out.println("logError( message= " + message + ")");
    }

}
