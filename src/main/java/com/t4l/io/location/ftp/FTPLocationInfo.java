/*
 * Opens an FTP session to one host with the stored user name and password. connect builds a new
 * client that prints every command and reply to standard output, checks the reply code after
 * connecting and after logging in, chooses passive or active data mode, and then moves to the root
 * directory; getClient hands out that client and quit ends the session.
 */
package com.t4l.io.location.ftp;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FTPLocationInfo {

    private String host, user, pass;
    FTPClient ftp;

    public FTPLocationInfo(String host, String user, String pass) {
        this.host = host;
        this.user = user;
        this.pass = pass;
    }

    public FTPClient getClient() {
        return ftp;
    }

    /**
     * A reply other than a positive completion after connecting or logging in disconnects and
     * throws an Exception carrying the server's reply text; otherwise the result is true.
     */
    public boolean connect() throws SocketException, IOException, Exception {

        ftp = new FTPClient();
        ftp.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out)));
        ftp.connect(host);
        int reply = ftp.getReplyCode();
        String replyStr = ftp.getReplyString();
        if (!FTPReply.isPositiveCompletion(reply)) {
            ftp.disconnect();
            throw new Exception(replyStr);
        }

        ftp.login(user, pass);
        reply = ftp.getReplyCode();
        replyStr = ftp.getReplyString();
        if (!FTPReply.isPositiveCompletion(reply)) {
            ftp.disconnect();
            throw new Exception(replyStr);
        }
        ftp.enterLocalPassiveMode();
        // Passive mode is kept unless the probe listing gets reply 500 or throws.
        try {
            ftp.listFiles();
            reply = ftp.getReplyCode();
            //fall back to active mode if passive listing is rejected
            if (reply == 500) {
                ftp.enterLocalActiveMode();
            }
        } catch (Exception e1) {
            ftp.enterLocalActiveMode();
        }
        ftp.changeWorkingDirectory("/");

        return true;
    }

    /**
     * Errors from sending QUIT or disconnecting are printed, not thrown.
     */
    public void quit() {
        try {
            ftp.quit();
            ftp.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
