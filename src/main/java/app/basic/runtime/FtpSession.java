package app.basic.runtime;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

/**
 * The state field is 0 when idle, 1 when connected and 2 or 3 after a failed connect, where 3
 * means the login was rejected.
 */
public class FtpSession {
    public e.a.a.b.a.d_2 session = null;
    public String passiveReply = null;
    public int state = 0;
    public String errorMessage = null;
    public e.a.a.b.a.h[] entries = null;

    public FtpSession() {
        this.state = 0;
        this.session = null;
        this.state = 0;
        this.errorMessage = null;
        this.passiveReply = null;
    }

    public boolean connect(String host, int port, String user, String password, int timeout) {
        String reply;
        try {
            // The same timeout value is applied to all three of the client's timeout fields.
            this.session = new e.a.a.b.a.d_2();
            this.session.g = timeout;
            this.session.v = timeout;
            this.session.a_4 = timeout;
            this.session.a(host, port);
            // A connect greeting that is not a completion reply leaves state 2 with the session
            // still set.
            if (!a.a.a_2.b(this.session.j)) {
                this.state = 2;
                return false;
            }
            e.a.a.b.a.c_2 client = this.session;
            client.a(0, user);
            // a completed USER reply needs no password; otherwise PASS has to follow an intermediate reply
            if (!a.a.a_2.b(client.j) && (!a.a.a_2.c(client.j) || !a.a.a_2.b(client.a(1, password)))) {
                this.state = 3;
                return false;
            }
            this.session.b(2);
            this.session.u = 2;
            e.a.a.b.a.d_2 passiveClient = this.session;
            passiveClient.x = null;
            passiveClient.w = -1;
        } catch (Exception e) {
            this.state = 2;
            setError(e.toString());
            return false;
        }
        this.passiveReply = null;
        try {
            reply = null;
            e.a.a.b.a.c_2 client = this.session;
            // A 257 reply carries the directory name between double quotes (character 34), and the
            // text between the first pair of quotes is kept.
            if (client.a(25) == 257) {
                ArrayList<String> lines = client.k;
                // Only the last line of a multi-line reply is parsed.
                String lastLine = lines.get(lines.size() - 1);
                int start = lastLine.indexOf(34) + 1;
                reply = lastLine.substring(start, lastLine.indexOf(34, start));
            }
            this.passiveReply = reply;
        } catch (Exception e) {
            setError(e.toString());
            return false;
        }
        // Without a quoted directory name the connect counts as failed, although the login has
        // already succeeded.
        if (this.passiveReply == null) {
            this.state = 2;
            return false;
        }
        try {
            this.entries = this.session.g();
        } catch (IOException e) {
            this.state = 2;
            return false;
        }
        // State 1 is set only after the listing has loaded, so isConnected stays false until then.
        this.state = 1;
        return true;
    }

    /**
     * Whether or not closing fails, the session, reply and state are always reset, so a later
     * connect starts from scratch.
     */
    public boolean disconnect() {
        if (this.session != null) {
            try {
                e.a.a.b.a.c_2 client = this.session;
                client.a(7);
                e.a.a.b.a.d_2 closing = this.session;
                // The three sockets or streams are closed before their references are cleared.
                closing.a(closing.b_4);
                closing.a(closing.c);
                closing.a(closing.d);
                closing.b_4 = null;
                closing.c = null;
                closing.d = null;
                closing.q = null;
                closing.r = null;
                closing.l_2 = false;
                closing.m = null;
                closing.h();
            } catch (Exception e) {
                setError(e.toString());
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
        if (this.session == null || this.state != 1) {
            return false;
        }
        Socket socket = this.session.b_4;
        // A missing or unconnected control socket tears the session down as a side effect.
        if (socket != null ? !socket.isConnected() : true) {
            disconnect();
            return false;
        }
        return true;
    }

    /**
     * Keeps the first error message; a null argument clears it.
     */
    public final void setError(String message) {
        String current = this.errorMessage;
        if (current != null && message != null) {
            return;
        }
        this.errorMessage = message;
    }
}
