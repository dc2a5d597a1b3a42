/*
 * Sends trace records to a log server over a TCP socket. createMessageLog opens the connection and
 * sends a fixed-size opening block. Each later record is one string of fields joined by ' ;', led
 * by two record-type numbers and a split timestamp and ending in a zero character, and
 * closeMessageLog sends a final record and disconnects. TCPLogger calls the record methods with
 * the call stack id it got from create_logger. Records written while no connection has been opened
 * are dropped without notice.
 */
package com.drarino.epi.logger;

import java.io.IOException;


public class TCPLogManager extends LogManagerBase {


    protected java.net.Socket connection;

    private java.io.OutputStream out;

    private java.io.InputStream in;

    /**
     * Shared by all instances and only read and bumped under the class lock. Ids start at 1.
     */
    private static int m_nCallStackID = 1;

    /** Per thread, so getMilSec reads the instant that getMyTime took on the same thread. */
    private ThreadLocal stringTime = new ThreadLocal();

    public TCPLogManager() {
    }

    /**
     * Same effect as LogManagerBase.setPort: both write the shared port that tcpConnect reads.
     */
    public static void setPort(int nPort) {

        m_conPort = nPort;
    }

    public void tcpConnect() {

        try {
            // The host and port come from the shared settings, so they must be set before
            // createMessageLog. If the socket can't be opened, the streams keep their old values,
            // which are null on a first attempt.
            connection = new java.net.Socket(m_strHost, m_conPort);
            out = connection.getOutputStream();
            in = connection.getInputStream();
        } catch (IOException ioe) {
            System.out.println("ERROR at tcpConnect() " + ioe.getMessage());
            System.out.println("LogHost= " + m_strHost + " LogPort= " + m_conPort);
        }
    }

    public Logger create_logger(String strClassName, String strProcedure) {

        // The new call stack is always announced with level 9, whatever the threshold is. The class
        // lock hands each logger its own id.
        synchronized (TCPLogManager.class) {
            return new TCPLogger(this, m_nCallStackID++, 9, strClassName, strProcedure);
        }
    }

    public void delete_logger(Logger theLogger) {

        theLogger.close();

    }


    public void createMessageLog(String strLogFile, String strLogHost, String strVersion) {
        try {
            tcpConnect();
            int index;
            // The whole 1024-byte buffer is sent, trailing zeros included. Four header bytes, two
            // terminators and the final 0 leave 1017 bytes for file name plus version.
            // Anything longer throws and lands in the catch.
            byte[] OutBuffer = new byte[1024];

            OutBuffer[0] = 3;
            OutBuffer[1] = 1;
            OutBuffer[2] = 1;
            OutBuffer[3] = 'N';

            index = 4;
            // copyData copies the encoded bytes of the string, so each terminator must be appended
            // to the string itself.
            index = copyData(OutBuffer, strLogFile + "\0", index);
            index = copyData(OutBuffer, strVersion + "\0", index);
            OutBuffer[index++] = 0;

            // If tcpConnect failed on a first attempt, out is null, so this throws and the catch
            // only prints the message.
            out.write(OutBuffer);
            out.flush();
        } catch (Exception ioe) {
            System.out.println("ERROR at createMessageLog() " + ioe.getMessage());
        }
    }

    public void closeMessageLog() {

        // The close record needs the open stream, so it is sent before disconnecting.
        int_closeMessageLog();
        tcpDisconnect();
    }

    public void logNewCallStack(int nCallStackID, int traceLevel, String className, String strProcedure) {


        // For example, id 7, level 9, class Foo and procedure run at time 1234567890123 give '2 ;2
        // ;1234567890 ;12 ;9 ;Foo# ;run# ;00 ;7 ' followed by a zero character.
        String outString =
                "2 ;2 ;"
                        + getMyTime()
                        + " ;"
                        + getMilSec()
                        + " ;"
                        + traceLevel + " ;" + className + "# ;" + strProcedure + "# ;00 ;" + nCallStackID + " " + '\0';


        outWrite(outString);
    }

    public void logMessage(int nMsgType, int traceLevel, String message,String className) {


        // Carries a class name instead of a call stack id, and has a fixed '.#' field where
        // logNewCallStack puts the procedure.
        String outString =
                "2 ;1 ;"
                        + getMyTime()
                        + " ;"
                        + getMilSec()
                        + " ;"
                        + nMsgType
                        + " ;"
                        + traceLevel
                        + " ;"
                        + className
                        + "# ;"
                        + ".# ;"
                        + "00 ;"
                        + message
                        + '\0';


        outWrite(outString);
    }

    public void logMessage(int nMsgType, int nCallStackID, int traceLevel, String message) {


        // Here the call stack id leads, before the message type and level.
        String outString =
                "1 ;3 ;"
                        + getMyTime()
                        + " ;"
                        + getMilSec()
                        + " ;"
                        + nCallStackID
                        + " ;"
                        + nMsgType
                        + " ;"
                        + traceLevel
                        + " ;"
                        + "00 ;"
                        + message
                        + '\0';


        outWrite(outString);
    }

    public void logEnterProcedure(int nCallStackID, int traceLevel, String methodName, String className) {


        // Class and method names end in '#'. For example, id 3, level 5, method run and class Foo
        // give '1 ;1 ;<seconds> ;<ms> ;3 ;5 ;Foo# ;run# ;00' followed by a zero.
        String outString =
                "1 ;1 ;"
                        + getMyTime()
                        + " ;"
                        + getMilSec()
                        + " ;"
                        + nCallStackID
                        + " ;"
                        + traceLevel
                        + " ;"
                        + className
                        + "# ;"
                        + methodName
                        + "# ;" + "00" + '\0';


        outWrite(outString);
    }

    public void logParameter(int nCallStackID, String name, String value) {


        String outString =
                "1 ;2 ;"
                        + getMyTime()
                        + " ;"
                        + getMilSec()
                        + " ;"
                        + nCallStackID
                        + " ;"
                        + name
                        + "# ;"
                        + value
                        + '\0';


        outWrite(outString);
    }

    public void logCallProcedure(int nCallStackID, int traceLevel) {


        String outString =
                "1 ;4 ;"
                        + getMyTime()
                        + " ;"
                        + getMilSec()
                        + " ;"
                        + nCallStackID
                        + " ;"
                        + traceLevel
                        + " ;"
                        + "00 ;"
                        + "ICSCallProcedure#" + '\0';


        outWrite(outString);
    }

    public void logLeaveProcedure(int nCallStackID) {


        // For example, id 5 at time 1234567890123 gives '1 ;5 ;1234567890 ;12 ;5 ;00' followed by
        // a zero.
        String outString = "1 ;5 ;" + getMyTime() + " ;" + getMilSec() + " ;" + nCallStackID + " ;" + "00" + '\0';


        outWrite(outString);
    }

    public void logLeaveFunction(int nCallStackID) {


        String outString =
                "1 ;6 ;" + getMyTime() + " ;" + getMilSec() + " ;" + nCallStackID + " ;" + "001 ;" + "1" + '\0';


        outWrite(outString);
    }

    public void logMethodDelete(int nCallStackID, int traceLevel) {

        String outString = "1 ;7 ;" + getMyTime() + " ;" + getMilSec() + " ;" + nCallStackID + '\0';

        outWrite(outString);
    }

    public void int_closeMessageLog() {



        // The only record without a timestamp.
        String outString = "2 ;4" + '\0';


        outWrite(outString);
    }

    public int copyData(byte[] outBuffer, String inString, int beginIndex) {

        // Encodes with the platform's default charset, so the byte count can exceed the string
        // length. The copy throws if the bytes don't fit starting at beginIndex.
        byte[] inBuffer = inString.getBytes();
        int stringLength = inBuffer.length;

        System.arraycopy(inBuffer, 0, outBuffer, beginIndex, stringLength);
        // Returns the index after the copied bytes, so 'log\0' copied at 4 fills 4 to 7 and
        // returns 8.
        return beginIndex + stringLength;
    }

    public void outWrite(String outString) {
        byte[] arMsg;

        // Nothing is sent until a connection has been opened.
        if (out == null) {
            return;
        }

        try {
            arMsg = new byte[outString.length()];

            for (int i = 0; i < outString.length(); i++) {
                // Each char is cut to its low byte, so U+0141, for example, is sent as 0x41.
                arMsg[i] = (byte) outString.charAt(i);
            }

            out.write(arMsg);
            out.flush();
        } catch (IOException ioe) {
            System.out.println("ERROR at outWrite() " + ioe.getMessage());
        }
    }

    public java.util.Date getDate() {

        return new java.util.Date();
    }

    /**
     * Splits the 13-digit epoch-millisecond string into its first 10 digits, the seconds. For
     * example, 1234567890123 gives "1234567890". The full string is kept for getMilSec on this thread.
     */
    public String getMyTime() {

        long time = getDate().getTime();
        StringBuffer sb = new StringBuffer();
        sb.insert(0, time);
        String strTime = sb.toString();
        stringTime.set(strTime);
        return strTime.substring(0, 10);
    }

    public String getMilSec() {

        // Valid only right after getMyTime on this thread. Each record calls getMyTime first in
        // its left-to-right concatenation. For example, 1234567890123 yields "12", the hundreds
        // and tens of milliseconds.
        return ((String) stringTime.get()).substring(10, 12);
    }

    /**
     * Closes in this order, and the first IOException skips the remaining closes. Without a
     * connection there is nothing to close.
     */
    public void tcpDisconnect() {

        if (out == null) {
            return;
        }

        try {
            out.close();
            in.close();
            connection.close();
        } catch (IOException ioe) {
            System.out.println("ERROR at tcpDisconnect() " + ioe.getMessage());
        }
    }

    public void int_setTraceLevel() {

    }

    public static void createLogManagerFromResource(String strMessageLog) {

        java.util.Properties axisProps = new java.util.Properties();

        try{
            try {
                java.io.InputStream iniStream = TCPLogManager.class.getClassLoader().getResourceAsStream(
                        "epideploy.ini");
                // A missing or unreadable file is only printed. The empty properties then default
                // TraceMode to OFF, so nothing is set up.
                axisProps.load(iniStream);
                iniStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
    
            if (axisProps.getProperty("TraceMode", "OFF").compareToIgnoreCase("ON") == 0) {
    
                // Set before setTraceLevel, whose getInstance call fixes the manager type. If a
                // manager already exists, it is kept.
                LogManagerBase.setLogMode(LogManagerBase.USE_TCP_LOGGING);
    
                LogManagerBase.setHost(axisProps.getProperty("LogHost", "127.0.0.1"));
                // A non-numeric port or level throws NumberFormatException, which the outer catch
                // prints, and the message log stays unopened.
                LogManagerBase.setPort(Integer.parseInt(axisProps.getProperty("LogPort", "7007")));
                LogManagerBase.setMessageLog(strMessageLog);
                // With the default 9, Logger's filter only lets levels of 10 and above through.
                LogManagerBase.setTraceLevel(Integer.parseInt(axisProps.getProperty("Tracelevel", "9")));
    
                LogManagerBase.createMessageLog();
            }
        }catch( Exception e ){
            System.err.println("Failed to create messagelog "+e.getMessage());
        }
    }
}
