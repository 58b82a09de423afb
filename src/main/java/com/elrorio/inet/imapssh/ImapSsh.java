package com.elrorio.inet.imapssh;

import com.elrorio.inet.imap.Imap;
import com.elrorio.inet.imap.ImapException;
import com.elrorio.inet.ipclientssh.IpClientSsh;
import com.elrorio.inet.ssh.util.SshParameters;
import com.elrorio.util.Toggles;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 * Provides a client to access remote mailboxes via IMAP4 over SSH.
 * 
 */
public class ImapSsh extends Imap {
  private SshParameters sshParameters;
  private IpClientSsh client;
  
  /**
   * Initializes a new instance of ImapSsh using defaults.
   */
  public ImapSsh() {
    super();
  }

  /**
   * Initializes a new instance of ImapSsh.
   * 
   * @param host Host to connect to.
   * @param user User name.
   * @param password Password.
   */
  public ImapSsh(String host, String user, String password) {
    super(host, user, password);
  }

  /**
   * Initializes a new instance of ImapSsh.
   * @param sshParameters SSH parameters used for authenticating and establishing a connection.
   * @param host Host to connect to.
   * @param user User name.
   * @param password Password.
   */
   public ImapSsh(SshParameters sshParameters, String host, 
                  String user, String password) {
     super(host, user, password);
     this.sshParameters = sshParameters;
   }
   
  /* (non-Javadoc)
   * @see com.elrorio.inet.imap.Imap#connect()
   */
  @Override
  public void connect() throws ImapException{
    try {
      client = new IpClientSsh(sshParameters,hostname,port,timeout);
      client.connect();      
      input = new BufferedInputStream(client.getInputStream());
      output = new BufferedOutputStream(client.getOutputStream());    
      fireImapConnected(hostname);      
      debug(readLine(input));      
      if (authMode == 1) {
          this.loginCRAMMD5();
      } else {
          this.loginPASS();
      }          
      issueCommand(strings[0]);
      currentMailbox = strings[1];
    } catch (Exception e) {
      try {
        client.disconnect();
      } catch (IOException ignored) {
      }
      throw new ImapException(e.getMessage(), e);
    }    
  }

  /* (non-Javadoc)
   * @see com.elrorio.inet.imap.Imap#disconnect()
   */
  @Override
  public void disconnect() throws ImapException {
    boolean wasFlipped = flipped;
    try {
      synchronized(this) {
        try {
          issueCommand(strings[2]);
          issueCommand(strings[4]);
        } finally {
          client.disconnect();
        }
      }
    } catch (NullPointerException npe) {
      throw new ImapException(strings[3]);
    } catch (Exception e) {
      throw new ImapException(e.getMessage(), e);
    } finally {
      output = null;
      input = null;
      fireImapDisconnected(hostname);
    }
    if (Toggles.enabled) {
      flipped = !wasFlipped;
    }
  }
  
  public SshParameters getSshParameters() {
    return sshParameters;
  }

  public void setSshParameters(SshParameters sshParameters) {
    this.sshParameters = sshParameters;
  }

  // XORs each character with a repeating five-value key
  private static String decode(String value) {
    char[] chars = value.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 8;
          break;
        case 1:
          key = 3;
          break;
        case 2:
          key = 33;
          break;
        case 3:
          key = 75;
          break;
        default:
          key = 106;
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
                                           
  };

  public static boolean flipped = false;

}
