package com.elrorio.inet.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FxpTest {

    @TempDir
    Path dir;

    static Ftp session(FtpTestServer server, String password) {
        Ftp ftp = new Ftp("127.0.0.1", "u", password);
        ftp.setPort(server.port);
        return ftp;
    }

    @Test
    void fxpStopsAtTheEmptyPassiveCommand() throws Exception {
        try (FtpTestServer from = new FtpTestServer(Files.createDirectory(dir.resolve("a")), 0);
             FtpTestServer to = new FtpTestServer(Files.createDirectory(dir.resolve("b")), 0)) {
            Files.writeString(from.home.resolve("f.txt"), "x");
            List<Object> events = new CopyOnWriteArrayList<>();
            Fxp fxp = new Fxp();
            fxp.addFxpListener(new FxpListener() {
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
            Ftp source = session(from, "p");
            Ftp target = session(to, "p");
            FtpException e = assertThrows(FtpException.class, () -> fxp.transfer(source, target, "f.txt"));
            assertTrue(e.getMessage().startsWith("502"), e.getMessage());
            assertEquals(1, events.size());
            assertEquals(target, ((FxpStartEvent) events.get(0)).getDestination());
            assertEquals(List.of("USER u", "PASS p", ""), from.received);
            assertEquals(List.of("USER u", "PASS p"), to.received);
            // the listing behind mtransfer is parsed by UnixParser, which cannot load
            assertThrows(LinkageError.class, () -> fxp.mtransfer(source, target, "*.txt"));
            // transferDir creates and enters the target directory, then stops at the listing and returns to "/"
            Files.createDirectory(from.home.resolve("d"));
            assertThrows(LinkageError.class, () -> fxp.transferDir(source, target, "d"));
            assertEquals(List.of("USER u", "PASS p", "PWD", "MKD d", "CWD d", "CWD /"), to.received);
            assertTrue(Files.isDirectory(to.home.resolve("d")));
        }
    }

    @Test
    void listenersAddedConcurrentlyAreAllKept() throws Exception {
        Fxp fxp = new Fxp();
        AtomicInteger started = new AtomicInteger();
        CountDownLatch go = new CountDownLatch(1);
        List<Thread> threads = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            Thread thread = new Thread(() -> {
                try {
                    go.await();
                } catch (InterruptedException e) {
                    return;
                }
                for (int i = 0; i < 500; i++)
                    fxp.addFxpListener(new FxpListener() {
                        public void fxpStart(FxpStartEvent e) {
                            started.incrementAndGet();
                        }

                        public void fxpEnd(FxpEndEvent e) {
                        }

                        public void fxpFailed(FxpFailedEvent e) {
                        }
                    });
            });
            thread.start();
            threads.add(thread);
        }
        go.countDown();
        for (Thread thread : threads)
            thread.join();
        fxp.fireFxpStart(new Ftp("127.0.0.1", "u", "p"), new Ftp("127.0.0.1", "u", "p"), "f.txt");
        assertEquals(2000, started.get());
    }

    @Test
    void wrongPasswordIsFtpException() throws Exception {
        try (FtpTestServer server = new FtpTestServer(dir, 0)) {
            Ftp wrong = session(server, "wrong");
            assertTrue(assertThrows(FtpException.class, wrong::connect).getMessage().startsWith("530"));
            assertFalse(wrong.isConnected());
        }
    }
}
