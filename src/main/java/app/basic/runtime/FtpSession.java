/*
 * Wraps an Apache Commons Net FTPClient with a state code: 0 disconnected, 1 connected, 2
 * connection or protocol failure, 3 login rejected. connect opens the control connection and logs
 * in, then switches to binary and passive mode. It then reads the working directory from the PWD
 * reply into passiveReply and lists it into entries. Any failing step calls disconnect, which
 * resets state to 0, and then sets the failure code. errorMessage keeps the text of the first
 * exception.
 */
package app.basic.runtime;

import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpSession {
    public FTPClient session = null;
    public String passiveReply = null;
    public int state = 0;
    public String errorMessage = null;
    public FTPFile[] entries = null;

    public FtpSession() {
        this.state = 0;
        this.session = null;
        this.state = 0;
        this.errorMessage = null;
        this.passiveReply = null;
    }

    /**
     * Returns true only when every step succeeds, leaving state 1. The timeout is passed to the
     * connect, data and default timeouts of the client, which take milliseconds.
     */
    public boolean connect(String host, int port, String user, String password, int timeout) {
        String directory;
        try {
            this.session = new FTPClient();
            this.session.setConnectTimeout(timeout);
            this.session.setDataTimeout(timeout);
            this.session.setDefaultTimeout(timeout);
            this.session.connect(host, port);
            // A connect greeting that is not a completion reply leaves state 2; each failure closes
            // the control connection through disconnect().
            if (!FTPReply.isPositiveCompletion(this.session.getReplyCode())) {
                disconnect();
                this.state = 2;
                return false;
            }
            FTPClient client = this.session;
            client.user(user);
            // a completed USER reply needs no password; otherwise PASS has to follow an intermediate reply
            if (!FTPReply.isPositiveCompletion(client.getReplyCode()) && (!FTPReply.isPositiveIntermediate(client.getReplyCode()) || !FTPReply.isPositiveCompletion(client.pass(password)))) {
                disconnect();
                this.state = 3;
                return false;
            }
            // Binary type keeps file bytes unchanged in transfer. Local passive mode makes the
            // client open each data connection to the server.
            this.session.setFileType(FTP.BINARY_FILE_TYPE);
            this.session.enterLocalPassiveMode();
        } catch (Exception e) {
            setError(e.toString());
            disconnect();
            this.state = 2;
            return false;
        }
        this.passiveReply = null;
        try {
            directory = null;
            FTPClient client = this.session;
            if (client.pwd() == FTPReply.PATHNAME_CREATED) {
                String[] lines = client.getReplyStrings();
                String lastLine = lines[lines.length - 1];
                int start = lastLine.indexOf(34) + 1;
                directory = lastLine.substring(start, lastLine.indexOf(34, start));
            }
            this.passiveReply = directory;
        } catch (Exception e) {
            setError(e.toString());
            disconnect();
            this.state = 2;
            return false;
        }
        // A server that reports no directory is treated as a failed connection.
        if (this.passiveReply == null) {
            disconnect();
            this.state = 2;
            return false;
        }
        try {
            // Lists the current directory right after login, so entries reflect it at connect
            // time.
            this.entries = this.session.listFiles();
        } catch (IOException e) {
            setError(e.toString());
            disconnect();
            this.state = 2;
            return false;
        }
        this.state = 1;
        return true;
    }

    /**
     * Sends QUIT and closes the connection. It returns false only when QUIT or the close threw;
     * either way the fields end in the disconnected state.
     */
    public boolean disconnect() {
        if (this.session != null) {
            try {
                this.session.quit();
                // Closes the control socket and its streams and restores the client's defaults.
                this.session.disconnect();
            } catch (Exception e) {
                setError(e.toString());
                // A failed QUIT still closes the control connection.
                try {
                    this.session.disconnect();
                } catch (IOException e2) {
                }
                this.session = null;
                this.passiveReply = null;
                this.state = 0;
                return false;
            }
        }
        this.session = null;
        this.passiveReply = null;
        this.state = 0;
        return true;
    }

    public boolean isConnected() {
        // Also asks the client whether the socket is still open, so a connection the server
        // dropped is detected here and reset.
        if (this.session == null || this.state != 1) {
            return false;
        }
        if (!this.session.isConnected()) {
            disconnect();
            return false;
        }
        return true;
    }

    /**
     * Keeps the first error message; a null argument clears it.
     */
    public final void setError(String message) {
        if (this.errorMessage != null && message != null) {
            return;
        }
        this.errorMessage = message;
    }
}
