package com.drarino.epi.logger;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * The stream behind DCOMLogger's PrintStream, which DCOMLogger installs as System.err. Each
 * completed line, and what is pending at flush, goes to the writing thread's logger as an error.
 */
public class EPIBuffer extends OutputStream {

    private ByteArrayOutputStream m_pending = new ByteArrayOutputStream();

    public synchronized void write(int b) {
        if (b == '\n') {
            flush();
        } else {
            m_pending.write(b);
        }
    }

    public synchronized void flush() {
        if (m_pending.size() > 0) {
            String strLine = m_pending.toString();
            m_pending.reset();
            Logger.logError(strLine);
        }
    }
}
