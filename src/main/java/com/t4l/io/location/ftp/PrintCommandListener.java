/*
 * Echoes FTP traffic to a writer: each command sent and each reply received is printed and flushed
 * at once, with the password command's argument masked.
 */
package com.t4l.io.location.ftp;

import com.t4l.io.location.IOLocationListener;

import java.io.PrintWriter;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;

class PrintCommandListener implements ProtocolCommandListener, IOLocationListener {

    private PrintWriter __writer;

    public PrintCommandListener(PrintWriter writer) {
        __writer = writer;
    }

    public void protocolCommandSent(ProtocolCommandEvent event) {
        String message = event.getMessage();
        //never write the password to the log
        if ("PASS".equalsIgnoreCase(event.getCommand())) {
            message = "PASS *******\r\n";
        }
        logCommand(message);
    }

    public void protocolReplyReceived(ProtocolCommandEvent event) {
        logReply(event.getMessage());
    }

    /**
     * Flushing after every message keeps the log complete up to the last command even if the
     * session stops abruptly.
     */
    public void logCommand(String cmd) {
        __writer.print(cmd);
        __writer.flush();
    }

    public void logReply(String reply) {
        __writer.print(reply);
        __writer.flush();
    }

}
