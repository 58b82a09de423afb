/*
 * Checks server-to-server copies with Fxps between two FtpTestServer instances, each rooted in its
 * own temp subdirectory. Fxps drives the source and target sessions itself and reports to
 * FxpListener callbacks. The tests read the listener events, the commands each server logged, and
 * the files and working directories afterwards to see what state a failed copy leaves.
 */
package com.elrorio.inet.ftps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpTestServer;
import com.elrorio.inet.ftp.FxpEndEvent;
import com.elrorio.inet.ftp.FxpFailedEvent;
import com.elrorio.inet.ftp.FxpListener;
import com.elrorio.inet.ftp.FxpStartEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FxpsTest {

    @TempDir
    Path dir;

    @Test
    void secureFxpFallsBackToClearDataAndStopsAtTheEmptyPassiveCommand() throws Exception {
        try (FtpTestServer from = new FtpTestServer(Files.createDirectory(dir.resolve("a")), 2);
             FtpTestServer to = new FtpTestServer(Files.createDirectory(dir.resolve("b")), 2)) {
            Files.writeString(from.home.resolve("f.txt"), "x");
            Ftps source = FtpsTest.session(from, 2);
            Ftps target = FtpsTest.session(to, 2);
            List<Object> events = new CopyOnWriteArrayList<>();
            Fxps fxps = new Fxps();
            fxps.addFxpListener(new FxpListener() {
                public void fxpStart(FxpStartEvent e) {
                    events.add(e);
                }

                public void fxpEnd(FxpEndEvent e) {
                    events.add(e);
                }

                public void fxpFailed(FxpFailedEvent e) {
                    events.add(e);
                }
            });
            // The copy fails with a 502 reply, which becomes the exception message.
            FtpException e = assertThrows(FtpException.class, () -> fxps.transfer(source, target, "f.txt"));
            assertTrue(e.getMessage().startsWith("502"), e.getMessage());
            // Only the start event fires: no end or failed event is delivered for this failure.
            assertEquals(1, events.size());
            assertEquals("f.txt", ((FxpStartEvent) events.get(0)).getFilename());
            // After the first five recorded commands, the source receives FEAT, an empty command,
            // PROT C and another empty command, so clear data protection is chosen before the
            // empty command that is refused.
            assertEquals(List.of("FEAT", "", "PROT C", ""), from.received.subList(5, 9));
            // The target also switches to PROT C after FEAT.
            assertEquals(List.of("FEAT", "PROT C"), to.received.subList(5, 7));
            assertTrue(Files.notExists(to.home.resolve("f.txt")));
            // Both sessions end with PROT P, so private protection is set again on each side after
            // the failure.
            assertEquals("PROT P", from.received.get(from.received.size() - 1));
            assertEquals("PROT P", to.received.get(to.received.size() - 1));
        }
    }

    @Test
    void failedDirectoryTransferLeavesBothSidesInTheirDirectories() throws Exception {
        try (FtpTestServer from = new FtpTestServer(Files.createDirectory(dir.resolve("a")), 2);
             FtpTestServer to = new FtpTestServer(Files.createDirectory(dir.resolve("b")), 2)) {
            Files.createDirectory(from.home.resolve("d"));
            // On the target, d is a regular file, so a directory d cannot be made or entered
            // there.
            Files.writeString(to.home.resolve("d"), "a file, not a directory");
            Ftps source = FtpsTest.session(from, 2);
            Ftps target = FtpsTest.session(to, 2);
            assertThrows(FtpException.class, () -> new Fxps().transferDir(source, target, "d"));
            // After the failure both sessions are back in /.
            assertEquals("/", source.getDir());
            assertEquals("/", target.getDir());
        }
    }
}
