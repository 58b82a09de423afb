package com.elrorio.inet.imapssl;

import com.elrorio.inet.imap.Imap;
import com.elrorio.inet.imap.ImapException;
import com.elrorio.inet.ipclient.IpClient;
import com.elrorio.inet.ipclientssl.IpClientSsl;
import com.elrorio.inet.ipclientssl.SecureSocket;
import com.elrorio.util.IoUtil;
import com.elrorio.util.Toggles;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;

import javax.net.ssl.SSLContext;

/**
 * Provides a client to access remote mailboxes via IMAP4 over SSL. 
 * This client supports both implicit SSL connections and explicit 
 * SSL connections using the STARTTLS command.
 *  Server and client certificates are supported too.
 * 
 */

public class ImapSsl extends Imap {
  private IpClient client = null;
  private SSLContext sslContext = null;
  private String clientCertificate = null;
  private String clientPrivateKey = null;
  private String clientKeyPassword = null;
	private String serverCertificate = null;
	private String serverPrivateKey = null;
	private String serverKeyPassword = null;
  private int connectionType = IMPLICIT_SSL;
  
  // Proxy attributes
  private static final int defaultProxyPort;
  private static final String defaultProxyType;
  private String proxyHost = null;
  private int proxyPort = defaultProxyPort;
  private String proxyUser = null;
  private String proxyPassword = null;
  private String proxyType = defaultProxyType;

  /**
   * Represents an implicit SSL connection.
   */
  public static final int IMPLICIT_SSL = 0;

  /**
   * Represents an explicit SSL connection using STARTTLS command.
   */
  public static final int STARTTLS = 1;

  /**
   * The default IMAP port for SSL connections.
   */
  public static final int DEFAULT_PORT = 993;
  
  static {
    defaultProxyPort = 1080;
    defaultProxyType = decode("");
  }

  /**
   * Initializes a new instance of ImapSsl.
   * @param host Host to connect to.
   * @param user User name.
   * @param password Password.
   */
  public ImapSsl(String host, String user, String password) {
    super(host, user, password);
    setPort(DEFAULT_PORT);
  }
  
  /**
   * Initializes a new instance of ImapSsl.
   * @param host Host to connect to.
   * @param port Port to connect to.  
   * @param user User name.
   * @param password Password.
   */
  public ImapSsl(String host, int port, String user, String password) {
    super(host, user, password);
    boolean wasFlipped = flipped;
    setPort(port);
    if (Toggles.enabled) {
      flipped = !wasFlipped;
    }
  }
  
  /**
   * Sets the client keystore.
   * @param certificateFile Path to an OpenSSL certificate.
   * @param keyFile Path to an openssl private key file.
   */  
  public void setClientCertificates(String certificateFile, String keyFile) {
    clientCertificate = certificateFile;
    clientPrivateKey = keyFile;
  }
  
  /**
   * Sets the client keystore.
   * @param certificateFile Path to an OpenSSL certificate.
   * @param keyFile Path to an openssl private key file.
   * @param password The password associated with the key.
   */  
  public void setClientCertificates(String certificateFile, String keyFile, String password) {
    clientCertificate = certificateFile;
    clientPrivateKey = keyFile;
    clientKeyPassword = password;
  }

  /**
   * Sets the type of IMAP connection to be made.
   * @param type Type of connection to be made.
   */
  public void setConnectionType(int type) {
    connectionType = type;
  }

  /**
   * Gets the type of IMAP connection to be made.
   * @return connectionType Type of connection to be made.
   */  
  public int getConnectionType() {
    return connectionType;
  }

  /**
   * Sets the SSL context for the connection.
   * @param context SSLContext for the connection.
   */
  public void setSSLContext(SSLContext context) {
    sslContext = context;
  }
  
	/**
	 * Specifies the server certificate and private key which
	 * will be used in the SSL handshake.
	 * @param certificateFile File containing the X509 server certificate.
	 * @param keyFile File containing the private key associated with the server certificate.
	 */
	public void setServerCertificates(String certificateFile, String keyFile) {
		serverCertificate = certificateFile;
		serverPrivateKey = keyFile;
	}

	/**
	 * Specifies the server certificate and private key which
	 * will be used in the SSL handshake.
	 * @param certificateFile File containing the X509 server certificate.
	 * @param keyFile File containing the private key associated with the server certificate.
	 * @param password Password associated with the private key.
	 */
	public void setServerCertificates(String certificateFile, String keyFile, String password) {
		serverCertificate = certificateFile;
		serverPrivateKey = keyFile;
    serverKeyPassword = password;
	}  

  /**
   * Configures proxy authentication.
   */
  @Override
  public void setProxyAuthentication(String user, String password) {
    proxyUser = user; 
    proxyPassword = password;
  }

  /**
   * Configures the proxy host to be used when establishing new connections.
   */
  @Override
  public void setProxyHost(String host, int port) {
    proxyHost = host;
    proxyPort = port;
  }

  /**
   * Sets the proxy type.
   */
  @Override
  public void setProxyType(String type) {
    proxyType = type;
  }

  /**
   * Resets any proxy settings to their default values.
   */
  @Override
  public void clearProxySettings() {
    setProxyAuthentication(null, null);
    setProxyHost(null, defaultProxyPort);
    setProxyType(defaultProxyType);
  }

  /* (non-Javadoc)
   * @see com.elrorio.inet.imap.Imap#connect()
   */  
  @Override
  public void connect() throws ImapException{
    try {
      // use certificates when establishing the SSL connection
      if (connectionType == IMPLICIT_SSL) {
        client = new IpClientSsl(hostname, port, connectTimeout, sslContext);
        if (proxyHost != null) {
          // a proxy is being used, set host, port, username and password
          client.setProxyHost(proxyHost, proxyPort);
          client.setProxyAuthentication(proxyUser, proxyPassword);
          client.setProxyType(proxyType);              
        }
				if (serverCertificate != null) {
					if (serverPrivateKey != null) {
						((IpClientSsl)client).setServerCertificates(serverCertificate, serverPrivateKey, serverKeyPassword);
					}
				}	
				if (clientCertificate != null) {
					if (clientPrivateKey != null) {
						((IpClientSsl)client).setClientCertificates(clientCertificate, clientPrivateKey, clientKeyPassword);
					}
				}            
        
        client.setReadTimeout(readTimeout);
        client.connect();
      } else {
        // implicit SSL is not required, use a plain connection
        client = new IpClient(hostname, port, connectTimeout);
        if (proxyHost != null) {
          // a proxy is being used
          client.setProxyHost(proxyHost, proxyPort);
          client.setProxyAuthentication(proxyUser, proxyPassword);
          client.setProxyType(proxyType);
        }
        client.setReadTimeout(readTimeout);
        client.connect();
      }
      input = new BufferedInputStream(client.getInputStream());
      output = new BufferedOutputStream(client.getOutputStream());            
      fireImapConnected(hostname);      
      debug(readLine(input));

      // check the connection type
      if (connectionType == STARTTLS) {
        issueCommand(strings[5]);
        SecureSocket secureSocket = new SecureSocket(client.getSocket(), sslContext);          
        if (serverCertificate != null) {
          if (serverPrivateKey != null) {
            secureSocket.setServerCertificates(serverCertificate, serverPrivateKey, serverKeyPassword);
          }
        }
        if (clientCertificate != null) {
          if (clientPrivateKey != null) {
            secureSocket.setClientCertificates(clientCertificate, clientPrivateKey, clientKeyPassword);
          }
        }
        client.setSocket(secureSocket.getSocket());
        input = new BufferedInputStream(client.getInputStream());
        output = new BufferedOutputStream(client.getOutputStream());           
      }
      if (authMode == 1) {
          this.loginCRAMMD5();
      } else {
          this.loginPASS();
      }                    
      issueCommand(strings[4]);
      currentMailbox = strings[3];
    } catch (Exception e) {
      IoUtil.closeQuietly(client.getSocket());
      throw new ImapException(e.getMessage(), e);
    }
  }

  /* (non-Javadoc)
   * @see com.elrorio.inet.imap.Imap#disconnect()
   */
  @Override
  public void disconnect() throws ImapException {
    try {
      synchronized (this) {
        try {
          issueCommand(strings[2]);
          issueCommand(strings[1]);
        } finally {
          client.disconnect();
        }
      }
    } catch (NullPointerException npe) {
      throw new ImapException(strings[0]);
    } catch (Exception e) {
      throw new ImapException(e.getMessage(), e);
    } finally {
      output = null;
      input = null;
      fireImapDisconnected(hostname);
    }
  } 

  // XORs each character with a repeating five-value key
  private static String decode(String value) {
    char[] chars = value.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 86;
          break;
        case 1:
          key = 75;
          break;
        case 2:
          key = 10;
          break;
        case 3:
          key = 3;
          break;
        default:
          key = 80;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  private static final String[] strings = { /* 0 */decode(""),
                                           /* 1 */decode(""),
                                           /* 2 */decode(""),
                                           /* 3 */decode(""),
                                           /* 4 */decode(""),
                                           /* 5 */decode(""),
                                           
  };

  public static boolean flipped = false;
}
