package app.basic.runtime;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Holds one TCP link, either connected out as a client or accepted as a server, with string reads
 * that never block when no data is waiting.
 */
public class SocketLink {
	// socket
	// state: 0 closed, 1 connected, 2 open failed, 3 connection lost, 4 waiting
	public int state = 0;
	
	// first error message since the last clear
	public String error = null;

	// server
	public ServerSocket serverSocket = null;
	public Socket socket = null;
	  
	// メッセージの入出力  
	public DataInputStream input = null;  
	public DataOutputStream output = null;  
	public SocketLink() {
		// closed
		state = 0;
		setError(null);
		serverSocket = null; 
		socket = null;
		input = null; 
		output = null;
	  }

	  public boolean open(String host, int port, char mode, int timeoutMs, int soTimeoutMs) {
	    // Any earlier link is closed first, so a failed open leaves state 2 with no sockets held.
	    close();

	    if(mode == 'c') {
	      // mode == "c"
	      state = 4;
	      try {
		InetAddress addr = InetAddress.getByName(host);
		InetSocketAddress saddr = new InetSocketAddress(addr,port);
		socket = new Socket();
		// timeoutMs bounds only the connect; soTimeoutMs then bounds each blocking read.
		socket.connect(saddr,timeoutMs);
		socket.setSoTimeout(soTimeoutMs);
		input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		output = new DataOutputStream(socket.getOutputStream());
	      } catch(Exception e) {
		setError(e.toString());
		close();
		state = 2;
		return false;
	      }
	    } else if(mode == 's') {
	      // mode == "s"
	      state = 4;
	      try {
		serverSocket = new ServerSocket(port);
		// Here timeoutMs bounds how long accept waits for a client; on timeout accept throws and
		// state becomes 2.
		serverSocket.setSoTimeout(timeoutMs);
	      }  catch(Exception e) {
		setError(e.toString());
		state = 2;
		return false;
	      }
	      try {
		socket = serverSocket.accept();
		socket.setSoTimeout(soTimeoutMs);
		input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		output = new DataOutputStream(socket.getOutputStream());
	      } catch(Exception e) {
		setError(e.toString());
		close();
		state = 2;
		return false;
	      }
	    } else {
	      // mode != "s" && mode != "c"
	      return false;
	    }
	    state = 1;
	    return true;
	  }


	  public String readUTF() {
	    String value = new String("");
	    // Returns an empty string, not null, when not connected, when no bytes are waiting, or on
	    // a read error.
	    if(isConnected() == false) return value;
	    if(input == null) {
	      state = 3;
	      return value;
	    }
	    try {
	      // readUTF reads a two-byte length then that many bytes, so a partly arrived message can
	      // block until soTimeoutMs; its bytes are then put back by reset for a later read.
	      if(input.available() > 0) {
	        input.mark(65537);
	        try {
	          value = input.readUTF();
	        } catch(SocketTimeoutException e) {
	          input.reset();
	          throw e;
	        }
	      }
	      else {
	        // With nothing waiting, a read of at most 1 ms tells a peer that hung up (-1, state 3)
	        // from a quiet one; a byte that arrives meanwhile is put back by reset.
	        int soTimeout = socket.getSoTimeout();
	        socket.setSoTimeout(1);
	        input.mark(1);
	        try {
	          if(input.read() < 0) state = 3;
	        } catch(SocketTimeoutException e) {
	        } finally {
	          input.reset();
	          socket.setSoTimeout(soTimeout);
	        }
	      }
	    } catch(Exception e) {
	      setError(e.toString());
	    }
	    if(value == null) value = "";
	    return value;
	  }


      public String getRemoteAddress() {
	    String value = new String("");
	    if(isConnected() == false) return value;
	    if(input == null) {
	      state = 3;
	      return value;
	    }
	    InetAddress addr = socket.getInetAddress();
	    if(addr == null) {
	      state = 3;
	      return value;
	    }
	    // Gives InetAddress.toString form, "hostname/address", with the hostname part possibly
	    // empty.
	    value = addr.toString();
	    return value;
	  }


	  /**
	   * Only state 1 counts; a missing or unconnected socket downgrades it to 3 so later calls
	   * fail fast.
	   */
	  public boolean isConnected() {
	    if(state != 1) return false;
	    if(socket == null) {
	      state = 3;
	      return false;
	    }
	    if(socket.isConnected() == false) {
	      state = 3;
	      return false;
	    }
	    return true;
	  }


	  public void close() {
	    if(serverSocket != null) {
	      try {
	  	    serverSocket.close();
	      } catch(Exception e) {
		    setError(e.toString());
	      }
	    }
	    if(socket != null) {
	      try {
	  	    socket.close();
	      } catch(Exception e) {
		    setError(e.toString());
	      }
	    }
	    serverSocket = null; 
	    socket = null;
	    input = null; 
	    output = null;
	    // Resets to closed even if a close threw; the error text is kept.
	    state = 0;
	  }
	  
	/**
	 * Final so the constructor's call cannot reach an override.
	 */
	public final void setError(String message) {
	  	// keeps the first error until it is cleared with null
	  	if(error == null || message == null) {
	  	  error = message;
	  	}
	}
	
}
