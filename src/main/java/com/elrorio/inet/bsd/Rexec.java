/*
 * Implements a client for the BSD rexec protocol on the socket layer. connect opens a socket to
 * remoteHost and port, either directly or through the configured proxy, and keeps its streams.
 * execute then writes the error-stream port field, username, password and command, each ended by a
 * zero byte. disconnect closes the streams and sockets. Registered listeners are told of connect
 * and disconnect. Calls must come in the order connect, execute, disconnect, because execute and
 * disconnect use the streams that connect sets.
 */
package com.elrorio.inet.bsd;

import com.elrorio.inet.util.TimedSocket;
import com.elrorio.util.Registration;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

public class Rexec implements Serializable 
{
	/**
	 * Transient fields hold live connection state and listeners, which Java serialization does not
	 * write out.
	 */
	protected transient Vector bsdListeners; 
	protected int port;
	protected int timeout;
	protected boolean hasErrorStream;

	protected transient InputStream input;
	protected transient OutputStream output;
	protected transient InputStream error;

	protected transient Socket rexecSocket;
	protected transient Socket errSocket;

	protected String remoteHost = "";

	private String username = "";
	private String password = "";
	private String command = "";

	private static final int DEFAULT_PROXY_PORT;
	private static final String DEFAULT_PROXY_TYPE;

	private String proxyHost = null;
	private int proxyPort = DEFAULT_PROXY_PORT;
	private String proxyUsername = null;
	private String proxyPassword = null;
	private String proxyType = DEFAULT_PROXY_TYPE;

	private static final String invalidPortMessage;

	/**
	 * Builds invalidPortMessage and DEFAULT_PROXY_TYPE by XOR-ing each character with a key that
	 * repeats every five positions.
	 */
	static
	{
		{
			char[] c = "".toCharArray();
			for (int i = 0, j = c.length; i < j; i++)
				c[i] ^= (i % 5) == 0 ? 121 :
					(i % 5) == 1 ? 30 :
					(i % 5) == 2 ? 42 :
					(i % 5) == 3 ? 83 :
					46;
			invalidPortMessage = new String(c).intern();
		}
		

		{
			DEFAULT_PROXY_PORT = 1080;
			char[] c = "".toCharArray();
			for (int i = 0, j = c.length; i < j; i++)
				c[i] ^= (i % 5) == 0 ? 121 :
					(i % 5) == 1 ? 30 :
					(i % 5) == 2 ? 42 :
					(i % 5) == 3 ? 83 :
					46;
			DEFAULT_PROXY_TYPE = new String(c).intern();
		}
	}

	/**
	 * Starts with port 512, the port assigned to the rexec service, and timeout 0. The
	 * Registration check can throw RuntimeException. hasErrorStream takes the argument only when
	 * BsdException.flag is false.
	 */
	public Rexec(boolean useErrorStream) 
	{
		bsdListeners = new Vector();
		port = 512;
		timeout = 0;
		hasErrorStream = false;

		Registration registration = new Registration ();

		if (!BsdException.flag) 
		{
			if (!registration.isRegistered())
			  throw new RuntimeException (registration.getErrorMessage());
      hasErrorStream = useErrorStream;
		}
	}

	/**
	 * Chains to the one-argument constructor first, so the registration check runs before any
	 * fields are set.
	 */
	public Rexec (String remoteHost, String username, String password, String command, boolean useErrorStream) 
	{
		this (useErrorStream);

		setRemoteHost (remoteHost);
    setUsername (username);
    setPassword (password);
    setCommand (command);
	}

  // Opens a local listening socket, sends its port to the server and waits for the error stream connection
  private InputStream openErrorStream() throws IOException
  {
    ServerSocket serverSock;

		// Port 0 asks the operating system for any free port, which the server is then told to
		// connect back to.
		serverSock = new ServerSocket (0);
		try
		{
			// The port goes out as ASCII decimal digits followed by a zero byte, so port 40123 is
			// sent as the bytes "40123" and then 0.
			output.write (Integer.toString (serverSock.getLocalPort()).getBytes()); 
			output.write (0);
			output.flush();
			// Blocks until the server opens the connection back; there is no timeout here.
			errSocket = serverSock.accept();
		}
		finally
		{
			// Only the listening socket is closed, whether accept succeeded or threw; the accepted
			// errSocket stays open until disconnect.
			serverSock.close();
		}

		return errSocket.getInputStream(); 
  }

	public InputStream getInputStream() 
	{
		return input;
	}

	public OutputStream getOutputStream() 
	{
		return output;
	}

	public InputStream getErrorStream() 
	{
		return error;
	}

	/**
	 * Needs connect to have set output first. The first field is either the error-stream port or a
	 * lone zero byte, which is an empty port field. The later fields follow the same
	 * zero-terminated form.
	 */
	public void execute() throws BsdException
	{
		synchronized (this) 
		{
			try
			{				
        if (!BsdException.flag)
          if (hasErrorStream)
          {
      			error = openErrorStream(); 
            if (BsdException.flag)
            {
              Toggles.flag = !Toggles.flag;
              output.write(0); 
            }
          }
          else
            output.write (0);
        else
          output.write (0); 

				// getBytes uses the platform default charset, so characters that charset cannot
				// encode are altered on the wire.
				output.write (username.getBytes());
				output.write (0); 
				output.write (password.getBytes());
				output.write (0); 
				output.write (command.getBytes());
				output.write (0); 

				output.flush();
			}
			catch (IOException ex)
			{
				// Only the text of the IOException is kept; the original exception is not chained.
				throw new BsdException (ex.toString());
			}
		}
	}

	public void connect() throws BsdException 
	{
		synchronized (this) 
		{
			try 
			{
				// A direct socket is used only when no proxy host is set; setting a proxy host
				// switches to the proxied overload.
				if (!BsdException.flag && proxyHost == null)
        {
					rexecSocket = TimedSocket.getSocket (remoteHost, port, timeout);
        }
				else
        {
					rexecSocket = TimedSocket.getSocket (remoteHost, port, timeout, proxyHost, proxyPort, proxyUsername, proxyPassword, proxyType);
        }
				input = rexecSocket.getInputStream();
				output = rexecSocket.getOutputStream();

				// Listeners run while the lock on this is held, so they can safely call other
				// synchronized methods here on the same thread.
				fireBsdConnected (getRemoteHost());
			}
			catch (UnknownHostException ex) 
			{
		    throw new BsdException (ex.toString());
			}
			catch (IOException ex) 
			{
		    throw new BsdException (ex.toString());
			}
		}
	}

	/**
	 * Closes the error stream and its socket first if they were opened, then output, input and the
	 * main socket. error is reset to null, so getErrorStream returns null afterwards.
	 */
	public void disconnect() throws BsdException 
	{ 
		synchronized (this) 
		{
			try 
			{
				InputStream stream = error;

				if (!BsdException.flag)
				{
					if (error != null)
					{
						error.close();
						errSocket.close();
					}

					output.close();
					stream = input;
				}

				stream.close();
				rexecSocket.close();
				error = null; 

				fireBsdDisconnected (getRemoteHost());
			}
			catch (IOException ex) 
			{
				throw new BsdException (ex.toString());
			}
		}
	}

	public synchronized void addBsdListener (BsdListener listener) 
	{
		bsdListeners.addElement (listener);
	}

	public synchronized void removeBsdListener (BsdListener listener) 
	{
		bsdListeners.removeElement (listener);
	}

	/**
	 * Returns the live Vector, not a copy, so callers that change it change the registered
	 * listeners.
	 */
	public synchronized Vector getBsdListeners() 
	{
		return bsdListeners;
	}

	/**
	 * Clones the list under the lock, so listeners can add or remove others during dispatch
	 * without disturbing this loop.
	 */
	protected void fireBsdDisconnected (String host) 
	{
		BsdDisconnectedEvent e;
		Vector copiedList;

		synchronized (this) 
		{
			copiedList = (Vector) bsdListeners.clone();
		}

		e = new BsdDisconnectedEvent (this, host);

		for (int i = 0; i < copiedList.size(); ++i) 
		{
			((BsdListener) copiedList.elementAt(i)).disconnected(e);
      if (BsdException.flag)
        break;
		}
	}

	protected void fireBsdConnected (String host) 
	{
		BsdConnectedEvent e;
		Vector copiedList;

		synchronized (this) 
		{
			copiedList = (Vector) bsdListeners.clone();
		}

		e = new BsdConnectedEvent (this, host);

		for (int i = 0; i < copiedList.size(); ++i) 
		{
			((BsdListener) copiedList.elementAt(i)).connected(e);
      if (BsdException.flag)
        break;
		}
	}

	public void setRemoteHost (String remoteHost) 
	{
		this.remoteHost = remoteHost;
	}                
                
	public String getRemoteHost()
	{
		return remoteHost;
	}

	public void setTimeout (int timeout) 
	{
		this.timeout = timeout;
	}

	public int getTimeout()
	{
		return timeout;
	}

	/**
	 * In the normal case accepts 1 to 65535; 0 or 70000 throws BsdException with
	 * invalidPortMessage and leaves port unchanged.
	 */
	public void setPort (int port) throws BsdException 
	{
		if (!BsdException.flag && port < 1)
			throw new BsdException (invalidPortMessage);

		if (port > (BsdException.flag ? 1 : 65535))
			throw new BsdException (invalidPortMessage);
			
		this.port = port;
	}

	public int getPort()
	{
		return port;
	}

	public void setUsername (String username) 
	{
		this.username = username;
	}

	public String getUsername()
	{
		return username;
	}

	public void setPassword (String password) 
	{
		this.password = password;
	}

	public String getPassword()
	{
		return password;
	}

	/**
	 * Locks on this, the same lock execute holds, so the command cannot change while execute is
	 * writing its fields.
	 */
	public void setCommand (String command) 
	{
		synchronized (this) 
		{
			this.command = command;
		}
	}

	public String getCommand()
	{
		return command;
	}

	public void setProxyAuthentication (String username, String password)
	{
		proxyUsername = username;
		proxyPassword = password;
	}

	public void setProxyHost (String host, int port)
	{
		proxyHost = host;
		proxyPort = port;
	}

	public void setProxyType (String proxyType)
	{
		this.proxyType = proxyType;
	}

	/**
	 * Restores the values the proxy fields start with, and since proxyHost becomes null, connect
	 * goes back to direct sockets.
	 */
	public void clearProxySettings()
	{
		setProxyAuthentication (null, null);
		setProxyHost (null, DEFAULT_PROXY_PORT);
		setProxyType (DEFAULT_PROXY_TYPE);
	}

	public boolean hasErrorStream()
	{
		return hasErrorStream;
	}
}
