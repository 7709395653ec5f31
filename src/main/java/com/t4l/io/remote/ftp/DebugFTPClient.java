/*
 * Logs every call made through an FTP client, together with its result, while the real work is
 * done by a wrapped client. DebugFTPClient subclasses FTPClient so it can stand wherever an
 * FTPClient is expected, but each override forwards to the wrapped instance `c`. Before
 * forwarding, it prints the call and its arguments to `out`, and afterwards it prints the returned
 * value on a tab-indented line. The constructor chooses once whether `out` goes to standard error
 * or nowhere, based on the roaming preference "debug.ftp". Any FTPClient method not overridden
 * here acts on this object's own inherited state instead of on `c`, so a call that must reach the
 * live connection needs a forwarding override.
 */
package com.t4l.io.remote.ftp;

import com.t4l.prefs.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPListParseEngine;
import org.apache.commons.net.ftp.parser.FTPFileEntryParserFactory;

/**
 * A debugging proxy for FTPClient.
 *
 */
public class DebugFTPClient extends FTPClient {
    /**
     * The wrapped client that owns all real connection state; every logging override forwards
     * here. It stays null while the FTPClient superclass constructor runs, because field
     * assignment in the subclass constructor happens only after super() returns.
     */
    FTPClient c;
    /**
     * Destination for the call and result lines: System.err when debugging is on, otherwise a
     * stream that drops every byte. It is unassigned until the constructor body runs, the same as
     * `c`.
     */
    PrintStream out;
    
    /**
     * Wraps an already built client. The "debug.ftp" preference is read only here, so changing it
     * later has no effect on existing wrappers; only newly constructed ones pick up the new value.
     */
    public DebugFTPClient(FTPClient c) {
        this.c = c;
        
        if (PreferenceManager.roaming.getBoolean("debug.ftp", false)) {
            out = System.err;
            
            // Registered on the wrapped client directly rather than through this class's
            // addProtocolCommandListener, so the registration itself is not logged. This listener
            // echoes the raw protocol commands and replies that `c` exchanges, interleaved on
            // System.err with the method-level lines written to `out`.
            c.addProtocolCommandListener(new org.apache.commons.net.PrintCommandListener(new PrintWriter(System.err)));
        } else {
            // With debugging off, every write overload is a no-op, so println calls still build
            // their strings but nothing is emitted. This keeps `out` non-null for the override
            // bodies and avoids a flag check in each method.
            out = new PrintStream(new OutputStream() {
                @Override
                public void write(byte[] b, int off, int len) throws IOException { }
                @Override
                public void write(byte[] b) throws IOException { }
                public void write(int b) throws IOException { }
            });
        }
    }

    /**
     * Every value-returning override follows this order: print the call, forward to `c`, print the
     * result after a tab, then return it unchanged. If `c` throws, the exception passes through
     * untouched and no result line is printed, so a call line with no tab line after it marks a
     * call that threw.
     */
    public int abor() throws IOException {
        out.println("abor()");
        int v= c.abor();
        out.println("\t"+v);
        return v;
    }

    public boolean abort() throws IOException {
        out.println("abort()");
        boolean v= c.abort();
        out.println("\t"+v);
        return v;
    }

    /**
     * The account string is printed as given. Unlike the password arguments further down, it is
     * not masked.
     */
    public int acct(String account) throws IOException {
        out.println("acct( " + account + " )");
        int v= c.acct(account);
        out.println("\t"+v);
        return v;
    }

    /**
     * The listener is attached to `c`, so it observes the wrapped client's command traffic, not
     * that of this object. The log line shows only the listener's toString.
     */
    public void addProtocolCommandListener(ProtocolCommandListener listener) {
        out.println("addProtocolCommandListener( " + listener + " )");
        c.addProtocolCommandListener( listener ); 
    }

    public int allo(int bytes, int recordSize) throws IOException {
        out.println("allo( " + bytes + ", " + recordSize + "): ");
        int v= c.allo( bytes, recordSize ); 
        out.println("\t"+v);
        return v;
    }

    public int allo(int bytes) throws IOException {
        out.println("allo( " + bytes + "): ");
        int v= c.allo( bytes );
        out.println("\t"+v);
        return v;
    }

    /**
     * Returns the boolean success flag computed by `c`, whereas allo returns the raw numeric reply
     * code. Both are logged the same way.
     */
    public boolean allocate(int bytes, int recordSize) throws IOException {
        out.println("allocate( " + bytes + ", " + recordSize + "): ");
        boolean v= c.allocate( bytes, recordSize );
        out.println("\t"+v);
        return v;
    }

    public boolean allocate(int bytes) throws IOException {
        out.println("allo( " + bytes + "): ");
        boolean v= c.allocate(bytes);
        out.println("\t"+v);
        return v;
    }

    public int appe(String pathname) throws IOException {
        out.println("appe( " + pathname + "): ");
        int v= c.appe(pathname);
        out.println("\t"+v);
        return v;
    }

    /**
     * The local stream is logged by its toString only. Logging never reads from the stream, so all
     * of its bytes still reach `c` for the upload.
     */
    public boolean appendFile(String remote, InputStream local) throws IOException {
        out.println("appendFile( " + remote + ", " + local + "): ");
        boolean v= c.appendFile(remote, local);
        out.println("\t"+v);
        return v;
    }

    /**
     * The returned stream belongs to `c` and is logged by identity, so data written to it is not
     * echoed. The transfer's final reply is read through completePendingCommand, which this class
     * forwards to `c` as well.
     */
    public OutputStream appendFileStream(String remote) throws IOException {
        out.println("appendFileStream( " + remote + "): ");
        OutputStream v= c.appendFileStream(remote);
        out.println("\t"+v);
        return v;
    }

    public int cdup() throws IOException {
        out.println("cdup(): ");
        int v= c.cdup();
        out.println("\t"+v);
        return v;
    }

    public boolean changeToParentDirectory() throws IOException
    {
        out.println("changeToParentDirectory(): ");
        boolean v= c.changeToParentDirectory();
        out.println("\t"+v);
        return v;
    }

    public boolean changeWorkingDirectory(String pathname) throws IOException
    {
        out.println("changeWorkingDirectory( " + pathname + "): ");
        boolean v= c.changeWorkingDirectory(pathname);
        out.println("\t"+v);
        return v;
    }

    /**
     * Reads the pending transfer reply on `c`. It pairs with the *FileStream methods and is logged
     * like any other call, so the log shows whether the stream transfer ended successfully.
     */
    public boolean completePendingCommand() throws IOException {
        out.println("completePendingCommand(): ");
        boolean v= c.completePendingCommand();
        out.println("\t"+v);
        return v;
    }

    /**
     * Configuration is applied to `c` alone. This object's inherited configuration, if any, is
     * never read by the forwarding overrides.
     */
    public void configure(FTPClientConfig config) {
        out.println("configure( " + config + ")");
        c.configure(config);
    }

    /**
     * Every connect overload returns void, so only the call line is logged, and success is shown
     * by the absence of an exception. The sockets are opened inside `c`, and later calls reach
     * them only because every override forwards to `c`.
     */
    public void connect(InetAddress host, int port, InetAddress localAddr, int localPort) throws SocketException, IOException {
        out.println("connect( " + host + ", " + port + ", " + localAddr + ", " + localPort + ")");
        c.connect( host, port, localAddr, localPort );
    }

    public void connect(InetAddress host, int port) throws SocketException,
            IOException {
        out.println("connect( " + host + ", " + port + "): ");
        c.connect(host, port);
    }

    public void connect(InetAddress host) throws SocketException, IOException {
        out.println("connect( " + host + "): ");
        c.connect(host);
    }

    public void connect(String hostname, int port, InetAddress localAddr,
            int localPort) throws SocketException, IOException {
        out.println("connect( " + hostname + ", " + port + ", " + localAddr + ", " + localPort + "): ");
        c.connect(hostname, port, localAddr, localPort);
    }

    public void connect(String hostname, int port) throws SocketException,
            IOException {
        out.println("connect( " + hostname + ", " + port + "): ");
        c.connect(hostname, port);
    }

    public void connect(String hostname) throws SocketException, IOException {
        out.println("connect( " + hostname + "): ");
        c.connect(hostname);
    }

    public int cwd(String directory) throws IOException {
        out.println("cwd( " + directory + "): ");
        int v= c.cwd(directory);
        out.println("\t"+v);
        return v;
    }

    public int dele(String pathname) throws IOException {
        out.println("dele( " + pathname + "): ");
        int v= c.dele(pathname);
        out.println("\t"+v);
        return v;
    }

    public boolean deleteFile(String pathname) throws IOException {
        out.println("deleteFile( " + pathname + "): ");
        boolean v= c.deleteFile(pathname);
        out.println("\t"+v);
        return v;
    }

    /**
     * Closes the wrapped client's connection. The wrapper keeps holding `c`, so a later connect
     * call reaches the same wrapped instance.
     */
    public void disconnect() throws IOException {
        out.println("disconnect()");
        c.disconnect();
    }

    /**
     * Switches the data connection mode of `c`. getDataConnectionMode, below, then reports the
     * mode of `c`, not a value held by this object.
     */
    public void enterLocalActiveMode() {
        out.println("enterLocalActiveMode()");
        c.enterLocalActiveMode();
    }

    public void enterLocalPassiveMode() {
        out.println("enterLocalPassiveMode()");
        c.enterLocalPassiveMode();
    }

    public boolean enterRemoteActiveMode(InetAddress host, int port) throws IOException {
        out.println("enterRemoteActiveMode( " + host + ", " + port + " ): ");
        boolean v= c.enterRemoteActiveMode(host, port);
        out.println("\t"+v);
        return v;
    }

    public boolean enterRemotePassiveMode() throws IOException {
        out.println("enterRemotePassiveMode(): ");
        boolean v= c.enterRemotePassiveMode();
        out.println("\t"+v);
        return v;
    }

    /**
     * Identity short-circuits to true without logging. Any other object is compared through
     * `c.equals`, and that result is logged without a call line. For example, `d.equals(c)`
     * becomes `c.equals(c)`, which is true by equals' reflexive contract, so the wrapper compares
     * equal to its own wrapped client.
     */
    public boolean equals(Object obj) {
        if( this == obj ) return true;
        boolean v= c.equals(obj);
        out.println("\t"+v);
        return v;
    }

    /**
     * Plain getters are logged as well. With debugging on, code that polls settings or reply state
     * adds two lines per read.
     */
    public int getBufferSize() {
        out.println("getBufferSize(): ");
        int v= c.getBufferSize();
        out.println("\t"+v);
        return v;
    }

    public String getControlEncoding() {
        out.println("getControlEncoding(): ");
        String v= c.getControlEncoding();
        out.println("\t" + v );
        return v;
    }

    public int getDataConnectionMode() {
        out.println("getDataConnectionMode(): ");
        int v= c.getDataConnectionMode();
        out.println("\t"+v);
        return v;
    }

    public int getDefaultPort() {
        out.println("getDefaultPort(): ");
        int v= c.getDefaultPort();
        out.println("\t"+v);
        return v;
    }

    public int getDefaultTimeout() {
        out.println("getDefaultTimeout(): ");
        int v= c.getDefaultTimeout();
        out.println("\t"+v);
        return v;
    }

    public InetAddress getLocalAddress() {
        out.println("getLocalAddress(): ");
        InetAddress v= c.getLocalAddress();
        out.println("\t"+v);
        return v;
    }

    public int getLocalPort() {
        out.println("getLocalPort(): ");
        int v= c.getLocalPort();
        out.println("\t"+v);
        return v;
    }

    public String getPassiveHost() {
        out.println("getPassiveHost(): ");
        String v= c.getPassiveHost();
        out.println("\t"+v);
        return v;
    }

    public int getPassivePort() {
        out.println("getPassivePort(): ");
        int v= c.getPassivePort();
        out.println("\t"+v);
        return v;
    }

    public InetAddress getRemoteAddress() {
        out.println("getRemoteAddress(): ");
        InetAddress v= c.getRemoteAddress();
        out.println("\t"+v);
        return v;
    }

    public int getRemotePort() {
        out.println("getRemotePort(): ");
        int v= c.getRemotePort();
        out.println("\t"+v);
        return v;
    }

    public int getReply() throws IOException {
        out.println("getReply(): ");
        int v= c.getReply();
        out.println("\t"+v);
        return v;
    }

    /**
     * Reports the reply code of the last command that `c` sent. Any call made directly on `c`,
     * bypassing the wrapper, also changes what this returns.
     */
    public int getReplyCode() {
        out.println("getReplyCode(): ");
        int v= c.getReplyCode();
        out.println("\t"+v);
        return v;
    }

    public String getReplyString() {
        out.println("getReplyString(): ");
        String v= c.getReplyString();
        out.println("\t"+v);
        return v;
    }

    /**
     * The reply lines are rendered by the static helper below, which caps output at twenty entries
     * and prints "null" for a null array.
     */
    public String[] getReplyStrings() {
        out.println("getReplyStrings(): ");
        String[] v= c.getReplyStrings();
        out.println("\t"+toString(v));
        return v;
    }

    public long getRestartOffset() {
        out.println("getRestartOffset(): ");
        long v= c.getRestartOffset();
        out.println("\t"+v);
        return v;
    }

    public int getSoLinger() throws SocketException {
        out.println("getSoLinger(): ");
        int v= c.getSoLinger();
        out.println("\t"+v);
        return v;
    }

    public int getSoTimeout() throws SocketException {
        out.println("getSoTimeout(): ");
        int v= c.getSoTimeout();
        out.println("\t"+v);
        return v;
    }

    public String getStatus() throws IOException {
        out.println("getStatus(): ");
        String v= c.getStatus();
        out.println("\t"+v);
        return v;
    }

    public String getStatus(String pathname) throws IOException {
        out.println("getStatus( " + pathname + " ): ");
        String v= c.getStatus(pathname);
        out.println("\t"+v);
        return v;
    }

    public String getSystemName() throws IOException {
        out.println("getSystemName(): ");
        String v= c.getSystemName();
        out.println("\t"+v);
        return v;
    }

    public boolean getTcpNoDelay() throws SocketException {
        out.println("getTcpNoDelay(): ");
        boolean v= c.getTcpNoDelay();
        out.println("\t"+v);
        return v;
    }

    /**
     * Returns the wrapped client's hash without logging. This keeps it consistent with equals:
     * since `d.equals(c)` holds, `d` and `c` also share a hash code.
     */
    public int hashCode() {
        return c.hashCode();
    }

    public int help() throws IOException {
        out.println("help(): ");
        int v= c.help();
        out.println("\t"+v);
        return v;
    }

    public int help(String command) throws IOException {
        out.println("help( " + command + " ): ");
        int v= c.help(command);
        out.println("\t"+v);
        return v;
    }

    /**
     * The parse engine is built by `c` from `c`'s own data connection. Iterating the engine
     * afterwards does not pass through this class, so its pages are not logged.
     */
    public FTPListParseEngine initiateListParsing() throws IOException {
        out.println("initiateListParsing(): ");
        FTPListParseEngine v= c.initiateListParsing();
        out.println("\t"+v);
        return v;
    }

    public FTPListParseEngine initiateListParsing(String parserKey,
            String pathname) throws IOException {
        out.println("initiateListParsing( " + parserKey + ", " + pathname + "): ");
        FTPListParseEngine v= c.initiateListParsing(parserKey, pathname);
        out.println("\t"+v);
        return v;
    }

    public FTPListParseEngine initiateListParsing(String pathname) throws IOException {
        out.println("initiateListParsing( " + pathname + " ): ");
        FTPListParseEngine v= c.initiateListParsing(pathname);
        out.println("\t"+v);
        return v;
    }

    public boolean isConnected() {
        out.println("isConnected(): ");
        boolean v= c.isConnected();
        out.println("\t"+v);
        return v;
    }

    public boolean isRemoteVerificationEnabled() {
        out.println("isRemoteVertificationEnabled(): ");
        boolean v= c.isRemoteVerificationEnabled();
        out.println("\t"+v);
        return v;
    }

    public int list() throws IOException {
        out.println("list(): ");
        int v= c.list();
        out.println("\t"+v);
        return v;
    }

    public int list(String pathname) throws IOException {
        out.println("list( " + pathname + " ): ");
        int v= c.list(pathname);
        out.println("\t"+v);
        return v;
    }

    /**
     * Only the first twenty entries are logged. A listing of 25 files prints twenty FTPFile
     * toString values followed by " ...", but the full array is still returned.
     */
    public FTPFile[] listFiles() throws IOException {
        out.println("listFiles(): ");
        FTPFile[] v= c.listFiles();
        out.println("\t"+toString(v));
        return v;
    }

    public FTPFile[] listFiles(String pathname) throws IOException {
        out.println("listFiles( " + pathname + " ): ");
        FTPFile[] v= c.listFiles(pathname);
        out.println("\t"+toString(v));
        return v;
    }

    public String listHelp() throws IOException {
        out.println("listHelp(): ");
        String v= c.listHelp();
        out.println("\t"+v);
        return v;
    }

    public String listHelp(String command) throws IOException {
        out.println("listHelp( " + command + " ): ");
        String v= c.listHelp(command);
        out.println("\t"+v);
        return v;
    }

    public String[] listNames() throws IOException {
        out.println("listNames(): ");
        String[] v= c.listNames();
        out.println("\t"+toString(v));
        return v;
    }

    public String[] listNames(String s) throws IOException {
        out.println("listNames( " + s + " ): ");
        String[] v= c.listNames(s);
        out.println("\t"+toString(v));
        return v;
    }

    /**
     * The password is replaced by a fixed mask in the log, so its length and content never reach
     * `out`. The username and account are printed as given.
     */
    public boolean login(String username, String password, String account)
            throws IOException {
        out.println("login( " + username + ", ****, " + account + " ): ");
        boolean v= c.login(username, password, account);
        out.println("\t"+v);
        return v;
    }

    public boolean login(String username, String password) throws IOException
    {
        out.println("login( " + username + ", **** ): ");
        boolean v= c.login(username, password);
        out.println("\t"+v);
        return v;
    }

    public boolean logout() throws IOException {
        out.println("logout(): ");
        boolean v= c.logout();
        out.println("\t"+v);
        return v;
    }

    public boolean makeDirectory(String pathname) throws IOException {
        out.println("makeDirectory( " + pathname + " ): ");
        boolean v= c.makeDirectory(pathname);
        out.println("\t"+v);
        return v;
    }

    public int mkd(String pathname) throws IOException {
        out.println("mkd( " + pathname + " ): ");
        int v= c.mkd(pathname);
        out.println("\t"+v);
        return v;
    }

    public int mode(int mode) throws IOException {
        out.println("mode( " + mode + " ): ");
        int v= c.mode(mode);
        out.println("\t"+v);
        return v;
    }

    public int nlst() throws IOException {
        out.println("nlst(): ");
        int v= c.nlst();
        out.println("\t"+v);
        return v;
    }

    public int nlst(String pathname) throws IOException {
        out.println("nlst( " + pathname + " ): ");
        int v= c.nlst(pathname);
        out.println("\t"+v);
        return v;
    }

    public int noop() throws IOException {
        out.println("noop(): ");
        int v= c.noop();
        out.println("\t"+v);
        return v;
    }

    /**
     * The password is masked here too, so the log shows only that PASS was sent and which reply
     * code followed.
     */
    public int pass(String password) throws IOException {
        out.println("pass( **** ): ");
        int v= c.pass(password);
        out.println("\t"+v);
        return v;
    }

    public int pasv() throws IOException {
        out.println("pasv(): ");
        int v= c.pasv();
        out.println("\t"+v);
        return v;
    }

    public int port(InetAddress host, int port) throws IOException {
        out.println("port( " + host + ", " + port + " ): ");
        int v= c.port(host, port);
        out.println("\t"+v);
        return v;
    }

    public String printWorkingDirectory() throws IOException {
        out.println("printWorkingDirectory(): ");
        String v= c.printWorkingDirectory();
        out.println("\t"+v);
        return v;
    }

    /**
     * The warning is suppressed because `c.pwd()` is a deprecated API. The override must still
     * exist, or calls would run on this object's own inherited state.
     */
    @SuppressWarnings("deprecation")
    public int pwd() throws IOException {
        out.println("pwd(): ");
        int v= c.pwd();
        out.println("\t"+v);
        return v;
    }

    public int quit() throws IOException {
        out.println("quit(): ");
        int v= c.quit();
        out.println("\t"+v);
        return v;
    }

    public int rein() throws IOException {
        out.println("rein(): ");
        int v= c.rein();
        out.println("\t"+v);
        return v;
    }

    public boolean remoteAppend(String filename) throws IOException {
        out.println("remoteAppend( " + filename + " ): ");
        boolean v= c.remoteAppend(filename);
        out.println("\t"+v);
        return v;
    }

    public boolean remoteRetrieve(String filename) throws IOException {
        out.println("remoteRetrieve( " + filename + " ): ");
        boolean v= c.remoteRetrieve(filename);
        out.println("\t"+v);
        return v;
    }

    public boolean remoteStore(String filename) throws IOException {
        out.println("remoteStore( " + filename + " ): ");
        boolean v= c.remoteStore(filename);
        out.println("\t"+v);
        return v;
    }

    public boolean remoteStoreUnique() throws IOException {
        out.println("remoteStoreUnique(): ");
        boolean v= c.remoteStoreUnique();
        out.println("\t"+v);
        return v;
    }

    public boolean remoteStoreUnique(String filename) throws IOException {
        out.println("remotreStoreUnique( " + filename + " ): ");
        boolean v= c.remoteStoreUnique(filename);
        out.println("\t"+v);
        return v;
    }

    public boolean removeDirectory(String pathname) throws IOException {
        out.println("removeDirectory( " + pathname + " ): ");
        boolean v= c.removeDirectory(pathname);
        out.println("\t"+v);
        return v;
    }

    public void removeProtocolCommandListener(ProtocolCommandListener listener) {
        out.println("removeProtocolListener( " + listener + " ): ");
        c.removeProtocolCommandListener(listener);
    }

    public boolean rename(String from, String to) throws IOException {
        out.println("rename( " + from + ", " + to + " ): ");
        boolean v= c.rename(from, to);
        out.println("\t"+v);
        return v;
    }

    public int rest(String marker) throws IOException {
        out.println("rest( " + marker + " ): ");
        int v= c.rest(marker);
        out.println("\t"+v);
        return v;
    }

    /**
     * Logs the reply code of the RETR command only. The file data travels over the data connection
     * opened by `c` and is not logged.
     */
    public int retr(String pathname) throws IOException {
        out.println("retr( " + pathname + " ): ");
        int v= c.retr(pathname);
        out.println("\t"+v);
        return v;
    }

    public boolean retrieveFile(String remote, OutputStream local) throws IOException {
        out.println("retrieveFile( " + remote + ", " + local + " ): ");
        boolean v= c.retrieveFile( remote, local );
        out.println("\t"+v);
        return v;
    }

    /**
     * The returned stream comes from `c`. Once it is closed, completePendingCommand must still be
     * called, and calling it on this wrapper reaches `c`. A null result, logged as "null", means
     * the transfer did not start.
     */
    public InputStream retrieveFileStream(String remote) throws IOException {
        out.println("retrieveFileStream( " + remote + " ): ");
        InputStream v= c.retrieveFileStream(remote);
        out.println("\t"+v);
        return v;
    }

    public int rmd(String pathname) throws IOException {
        out.println("rmd( " + pathname + " ): ");
        int v= c.rmd(pathname);
        out.println("\t"+v);
        return v;
    }

    public int rnfr(String pathname) throws IOException {
        out.println("rnfr( " + pathname + " ): ");
        int v= c.rnfr(pathname);
        out.println("\t"+v);
        return v;
    }

    public int rnto(String pathname) throws IOException {
        out.println("rnto( " + pathname + " ): ");
        int v= c.rnto(pathname);
        out.println("\t"+v);
        return v;
    }

    /**
     * The integer form takes a command index and the string form takes the command text. All four
     * overloads return the numeric reply from `c` and log it.
     */
    public int sendCommand(int command, String args) throws IOException {
        out.println("sendCommand( " + command + ", " + args + " ): ");
        int v= c.sendCommand(command, args);
        out.println("\t"+v);
        return v;
    }

    public int sendCommand(int command) throws IOException {
        out.println("setCommand( " + command + " ): ");
        int v= c.sendCommand(command);
        out.println("\t"+v);
        return v;
    }

    public int sendCommand(String command, String args) throws IOException {
        out.println("sendCommand( " + command + ", " + args + " ): ");
        int v= c.sendCommand(command, args);
        out.println("\t"+v);
        return v;
    }

    public int sendCommand(String command) throws IOException {
        out.println("setCommand( " + command + " ): ");
        int v= c.sendCommand(command);
        out.println("\t"+v);
        return v;
    }

    public boolean sendNoOp() throws IOException {
        out.println("setNoOp(): ");
        boolean v= c.sendNoOp();
        out.println("\t"+v);
        return v;
    }

    public boolean sendSiteCommand(String arguments) throws IOException {
        out.println("sendSiteCommand( " + arguments + " ): ");
        boolean v= c.sendSiteCommand(arguments);
        out.println("\t"+v);
        return v;
    }

    public void setBufferSize(int bufSize) {
        out.println("setBufferSize( " + bufSize + " )");
        c.setBufferSize(bufSize);
    }

    public void setControlEncoding(String encoding) {
        out.println("setControlEncoding( " + encoding + " )");
        c.setControlEncoding(encoding);
    }

    public void setDataTimeout(int timeout) {
        out.println("setDataTimeout( " + timeout + " )");
        c.setDataTimeout(timeout);
    }

    /**
     * Besides `c`, `out` is also still null during superclass construction, so this path writes to
     * System.out and re-reads the preference itself instead of using `out`. The port value passed
     * in that early call is dropped rather than stored.
     */
    public void setDefaultPort(int port) {
        // may be called from the superclass constructor, before c is assigned
        if(c==null) {
            if (PreferenceManager.roaming.getBoolean("debug.ftp", false)) {
                System.out.println("ignoring call to setDefaultPort( " + port + " )");
            }
            return;
        }
        out.println("setDefaultPort( " + port + " )");
        c.setDefaultPort(port);
    }

    /**
     * Applies the timeout to `c`. It only affects `c`'s later connections, so it must be called
     * before connect for the timeout to be in effect.
     */
    public void setDefaultTimeout(int timeout) {
        out.println("setDefaultTimeout( " + timeout + " )");
        c.setDefaultTimeout(timeout);
    }

    public boolean setFileStructure(int structure) throws IOException {
        out.println("setFileStructure( " + structure + " ): ");
        boolean v= c.setFileStructure(structure);
        out.println("\t"+v);
        return v;
    }

    public boolean setFileTransferMode(int mode) throws IOException {
        out.println("setFileTransferMode( " + mode + " ): ");
        boolean v= c.setFileTransferMode(mode);
        out.println("\t"+v);
        return v;
    }

    /**
     * Sets the transfer type on `c`'s session. The boolean is `c`'s success flag for the TYPE
     * command, logged before being returned.
     */
    public boolean setFileType(int fileType, int formatOrByteSize) throws IOException {
        out.println("setFileType( " + fileType + ", " + formatOrByteSize + " ): ");
        boolean v= c.setFileType(fileType, formatOrByteSize);
        out.println("\t"+v);
        return v;
    }

    public boolean setFileType(int fileType) throws IOException {
        out.println("setFileType( " + fileType + " ): ");
        boolean v= c.setFileType(fileType);
        out.println("\t"+v);
        return v;
    }

    public void setParserFactory(FTPFileEntryParserFactory parserFactory) {
        out.println("setParserFactory( " + parserFactory + " )");
        c.setParserFactory(parserFactory);
    }

    public void setRemoteVerificationEnabled(boolean enable) {
        out.println("setRemoteVerificationEnabled( " + enable + " )");
        c.setRemoteVerificationEnabled(enable);
    }

    public void setRestartOffset(long offset) {
        out.println("setRestartOffset( " + offset + " )");
        c.setRestartOffset(offset);
    }

    /**
     * Socket options are set on `c`'s control socket, which exists only while `c` is connected. A
     * SocketException from `c` propagates without a result line.
     */
    public void setSoLinger(boolean on, int val) throws SocketException {
        out.println("setSoLinger( " + on + ", " + val + " )");
        c.setSoLinger(on, val);
    }

    public void setSoTimeout(int timeout) throws SocketException {
        out.println("setSoTimeout( " + timeout + " )");
        c.setSoTimeout(timeout);
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        out.println("setTcpNoDelay( " + on + " )");
        c.setTcpNoDelay(on);
    }

    public int site(String parameters) throws IOException {
        out.println("site( " + parameters + " ):");
        int v= c.site(parameters);
        out.println("\t"+v);
        return v;
    }

    public int smnt(String dir) throws IOException {
        out.println("smnt( " + dir + " ): ");
        int v= c.smnt(dir);
        out.println("\t"+v);
        return v;
    }

    public int stat() throws IOException {
        out.println("stat(): ");
        int v= c.stat();
        out.println("\t"+v);
        return v;
    }

    public int stat(String pathname) throws IOException {
        out.println("stat( " + pathname + " ): ");
        int v= c.stat(pathname);
        out.println("\t"+v);
        return v;
    }

    public int stor(String pathname) throws IOException {
        out.println("stor( " + pathname + " ): ");
        int v= c.stor(pathname);
        out.println("\t"+v);
        return v;
    }

    /**
     * Uploads through `c` from the given stream. Only the stream's toString is logged, so the log
     * identifies the source object but not its bytes.
     */
    public boolean storeFile(String remote, InputStream local) throws IOException {
        out.println("storeFile( " + remote + ", " + local + " ): ");
        boolean v= c.storeFile(remote, local);
        out.println("\t"+v);
        return v;
    }

    public OutputStream storeFileStream(String remote) throws IOException {
        out.println("storeFileStream( " + remote + " ): ");
        OutputStream v= c.storeFileStream(remote);
        out.println("\t"+v);
        return v;
    }

    public boolean storeUniqueFile(InputStream local) throws IOException {
        out.println("storeUniqueFile( " + local + " ): ");
        boolean v= c.storeUniqueFile(local);
        out.println("\t"+v);
        return v;
    }

    public boolean storeUniqueFile(String remote, InputStream local) throws IOException {
        out.println("storeUniqueFile( " + remote + ", " + local + " ): ");
        boolean v= c.storeUniqueFile(remote, local);
        out.println("\t"+v);
        return v;
    }

    public OutputStream storeUniqueFileStream() throws IOException {
        out.println("storeUniqueFileStream(): ");
        OutputStream v= c.storeUniqueFileStream();
        out.println("\t"+v);
        return v;
    }

    /**
     * The returned upload stream belongs to `c`, as with storeFileStream. Its completion is read
     * through completePendingCommand on this wrapper.
     */
    public OutputStream storeUniqueFileStream(String remote) throws IOException {
        out.println("storeUniqueFileStream( " + remote + " ): ");
        OutputStream v= c.storeUniqueFileStream(remote);
        out.println("\t"+v);
        return v;
    }

    public int stou() throws IOException {
        out.println("stou(): ");
        int v= c.stou();
        out.println("\t"+v);
        return v;
    }

    public int stou(String pathname) throws IOException {
        out.println("stou( " + pathname + " ): ");
        int v= c.stou(pathname);
        out.println("\t"+v);
        return v;
    }

    public int stru(int structure) throws IOException {
        out.println("stru( " + structure + " ): ");
        int v= c.stru(structure);
        out.println("\t"+v);
        return v;
    }

    public boolean structureMount(String pathname) throws IOException {
        out.println("structureMount( " + pathname + " ): ");
        boolean v= c.structureMount(pathname);
        out.println("\t"+v);
        return v;
    }

    public int syst() throws IOException {
        out.println("syst(): ");
        int v= c.syst();
        out.println("\t"+v);
        return v;
    }

    /**
     * Logs and then returns the wrapped client's string. Any string concatenation that includes
     * this object therefore writes a "toString(): " line and a result line to `out` as a side
     * effect.
     */
    public String toString() {
        out.println("toString(): ");
        String v= c.toString();
        out.println("\t"+v);
        return v;
    }

    public int type(int fileType, int formatOrByteSize) throws IOException {
        out.println("type( " + fileType + ", " + formatOrByteSize + " ): ");
        int v= c.type(fileType, formatOrByteSize);
        out.println("\t"+v);
        return v;
    }

    public int type(int fileType) throws IOException {
        out.println("type( " + fileType + " ): ");
        int v= c.type(fileType);
        out.println("\t"+v);
        return v;
    }

    public int user(String username) throws IOException {
        out.println("user( " + username + " ): ");
        int v= c.user(username);
        out.println("\t"+v);
        return v;
    }

    /**
     * Checks the given socket using `c`'s remote-verification setting, which
     * setRemoteVerificationEnabled, above, also changes on `c`.
     */
    public boolean verifyRemote(Socket socket) {
        out.println("verifyRemote( " + socket + " ): ");
        boolean v= c.verifyRemote( socket );
        out.println("\t"+v);
        return v;
    }
    
    /**
     * Has a different arity from the instance toString(), so calls passing a String[] or FTPFile[]
     * resolve here. Elements are rendered with String.valueOf. Both null and empty arrays are
     * handled: null returns "null", and an empty array yields "[  ]" because nothing is appended
     * between the opening and closing brackets.
     */
    private static String toString(Object[] array) {
        if( array==null ) return "null";
        
        StringBuffer sb= new StringBuffer();
        sb.append("[ ");
        
        // The loop stops at the smaller of the length and twenty. For a 3-element array it prints
        // all three; for 50 it prints indices 0 through 19.
        for( int i=0; i<Math.min( array.length, 20 ); i++ ) {
            if( i!=0 ) sb.append(", ");
            // A null element is shown as "null".
            sb.append( String.valueOf( array[i] ) );
        }
        
        // The ellipsis appears only when elements were actually left out, so an array of exactly
        // twenty prints in full without it.
        if( array.length>20 ) {
            sb.append(" ...");
        }
        
        sb.append(" ]");
        return sb.toString();
    }
}
