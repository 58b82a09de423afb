/*
 * Starts a local sftp-server process, uses its stdout and stdin as the two ends of a Connection,
 * and prints what SftpClient3.stat returns for the first argument.
 */
import com.elrorio.inet.sftp.SftpConfiguration;
import com.elrorio.inet.sftp.v3.SftpClient3;
import com.elrorio.inet.util.connection.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Prints the attributes of a path, read over SFTP from a local OpenSSH sftp-server process. */
public class SftpStat {

  public static void main(String[] args) throws IOException {
    Process server = new ProcessBuilder("/usr/lib/openssh/sftp-server").redirectError(ProcessBuilder.Redirect.DISCARD).start();
    Connection connection = new Connection() {
      public InputStream getInputStream() {
        return server.getInputStream();
      }

      public OutputStream getOutputStream() {
        return server.getOutputStream();
      }

      public void close() {
        server.destroy();
      }
    };
    try {
      // With no argument, args[0] throws inside the try, so the finally block still destroys the
      // server process.
      System.out.println(new SftpClient3(connection, new SftpConfiguration()).stat(args[0]));
    } finally {
      connection.close();
    }
  }
}
