package com.elrorio.inet.scp.protocol.marshaling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrorio.inet.scp.protocol.messages.CommandLine;
import com.elrorio.inet.scp.protocol.messages.CommandOption;
import com.elrorio.inet.scp.protocol.messages.DirectoryMessage;
import com.elrorio.inet.scp.protocol.messages.EndDirectoryMessage;
import com.elrorio.inet.scp.protocol.messages.FatalErrorMessage;
import com.elrorio.inet.scp.protocol.messages.ReadFileCommand;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScpMarshalingTest {

  // CommandLineFormat TEXTS[3] (the program name) is emptied: every command line is refused;
  // TEXTS[5] (the output format) is emptied: format gives "".
  @Test
  void commandLinesStopAtTheProgramName() {
    assertThrows(IOException.class, () -> new CommandLineFormat(true).parse("scp -t -r /tmp/in"));
    assertThrows(IOException.class, () -> new CommandFormat(false).parse("scp -f /tmp/a.txt"));
    assertThrows(IOException.class, () -> new CommandFormat(false).format(new ReadFileCommand("/tmp/a.txt", false)));
    CommandLine line = new CommandLine("/tmp/a b", List.of(CommandOption.WRITE, CommandOption.RECURSIVE));
    // Formatting does not throw; it returns an empty line.
    assertEquals("", new CommandLineFormat(true).format(line));
  }

  // Real scp in source mode sends "D<mode> 0 <name>" and "E" for a directory. CodecBase CHARSET is emptied:
  // the directory line is read, then decoding it fails; the end-directory body reads.
  @Test
  void readsTheMessagesOfScpSourceMode(@TempDir Path dir) throws Exception {
    Files.createDirectory(dir.resolve("top"));
    // Needs scp on the PATH; -f runs the source side, -r recurses, and "top" resolves against the
    // temp directory.
    Process scp = new ProcessBuilder("scp", "-f", "-r", "top").directory(dir.toFile()).start();
    try {
      OutputStream out = scp.getOutputStream();
      InputStream in = scp.getInputStream();
      // Each 0 byte acknowledges; the source sends nothing until the first one.
      out.write(0);
      out.flush();
      // The test reads the type byte itself; the codecs read only the body after it.
      assertEquals('D', in.read());
      assertThrows(UnsupportedEncodingException.class, () -> new DirectoryMessageCodec().read(in));
      out.write(0);
      out.flush();
      assertEquals('E', in.read());
      assertInstanceOf(EndDirectoryMessage.class, new EndDirectoryMessageCodec().read(in));
      // Acknowledge "E", then close stdin; exit 0 shows scp took every acknowledgement.
      out.write(0);
      out.close();
      assertTrue(scp.waitFor(10, TimeUnit.SECONDS));
      assertEquals(0, scp.exitValue());
    } finally {
      scp.destroy();
    }
  }

  // DirectoryMessageCodec TEXTS[0] and FatalErrorMessageCodec MESSAGE_CHARSET (charset names) are emptied:
  // writing fails before a byte is written, reading a fatal error fails as the directory line does.
  @Test
  void messageBodies() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new EndDirectoryMessageCodec().write(new EndDirectoryMessage(), out);
    assertThrows(UnsupportedEncodingException.class,
        () -> new DirectoryMessageCodec().write(new DirectoryMessage("my dir", "0755"), out));
    assertThrows(UnsupportedEncodingException.class,
        () -> new FatalErrorMessageCodec().write(new FatalErrorMessage("no such file"), out));
    // Only the end-directory body "\n" reached the stream: the codec writes no "E" type byte, and
    // the failing writes added nothing.
    assertEquals("\n", out.toString(StandardCharsets.US_ASCII));
    assertThrows(UnsupportedEncodingException.class, () -> new FatalErrorMessageCodec().read(bytes("no such file\n")));
    // A body other than a newline is refused.
    assertThrows(IOException.class, () -> new EndDirectoryMessageCodec().read(bytes("x")));
    // An empty stream gives EOFException in particular.
    assertThrows(EOFException.class, () -> new EndDirectoryMessageCodec().read(bytes("")));
  }

  private static InputStream bytes(String text) {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII));
  }
}
