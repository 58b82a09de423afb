package com.elrorio.inet.ftps;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpListener;
import com.elrorio.inet.ftp.FtpProgressEvent;
import com.elrorio.inet.ftp.FtpTestServer;
import com.elrorio.inet.ftp.FtpUploadEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FtpsTest {

    @TempDir
    Path dir;

    static Ftps session(FtpTestServer server, int type) {
        Ftps ftps = new Ftps("127.0.0.1", "u", "p");
        ftps.setPort(server.port);
            System.err.println(System.currentTimeMillis()%100000 + " after ftps.setPort(server.port);");
        ftps.setConnectionType(type);
            System.err.println(System.currentTimeMillis()%100000 + " after ftps.setConnectionType(type);");
        ftps.setTimeout(5000);
            System.err.println(System.currentTimeMillis()%100000 + " after ftps.setTimeout(5000);");
        return ftps;
    }

    @Test
    void implicitTlsSessionUploadsAndDownloads() throws Exception {
        System.err.println(System.currentTimeMillis()%100000 + " after start0");
        try (FtpTestServer server = new FtpTestServer(dir, 2)) {
            System.err.println(System.currentTimeMillis()%100000 + " after start");
            Ftps ftps = session(server, 2);
            List<Object> events = new CopyOnWriteArrayList<>();
            Vector<FtpListener> listeners = new Vector<>();
            listeners.add(new FtpListener() {
                public void upload(FtpUploadEvent e) {
                    events.add(e);
                }

                public void progress(FtpProgressEvent e) {
                    events.add(e);
                }
            });
            ftps.setListeners(listeners);
            System.err.println(System.currentTimeMillis()%100000 + " after ftps.setListeners(listeners);");
            ftps.setBlockTransferSize(4096);
            System.err.println(System.currentTimeMillis()%100000 + " after ftps.setBlockTransferSize(4096);");
            byte[] data = new byte[10000];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) i;
            }
            Path local = Files.write(dir.resolve("f.bin"), data);
            ftps.connect();
            System.err.println(System.currentTimeMillis()%100000 + " after ftps.connect();");
            assertEquals("/", ftps.getDir());
            ftps.makeDir("d");
            System.err.println(System.currentTimeMillis()%100000 + " after ftps.makeDir(d);");
            ftps.setDir("d");
            System.err.println(System.currentTimeMillis()%100000 + " after ftps.setDir(d);");
            assertEquals("/d", ftps.getDir());
            ftps.upload(null, local.toFile());
            System.err.println(System.currentTimeMillis()%100000 + " after ftps.upload(null, local.toFile());");
            assertArrayEquals(data, Files.readAllBytes(server.home.resolve("d/f.bin")));
            FtpUploadEvent upload = (FtpUploadEvent) events.get(events.size() - 1);
            assertEquals("f.bin", upload.getFilename());
            assertEquals("/d", upload.getPath());
            assertEquals(10000, upload.getSize());
            assertEquals(4, events.size());
            assertEquals(10000, ((FtpProgressEvent) events.get(2)).getBytes());
            Path down = Files.createDirectory(dir.resolve("down"));
            ftps.setLocalDir(down.toFile());
            System.err.println(System.currentTimeMillis()%100000 + " after ftps.setLocalDir(down.toFile());");
            ftps.download("f.bin");
            System.err.println(System.currentTimeMillis()%100000 + " after ftps.download(f.bin);");
            assertArrayEquals(data, Files.readAllBytes(down.resolve("f.bin")));
            ftps.disconnect();
            System.err.println(System.currentTimeMillis()%100000 + " after ftps.disconnect();");
            assertFalse(ftps.isConnected());
            assertTrue(server.received.contains("PROT P"));
            assertTrue(server.received.contains("TYPE I"));
        }
        System.err.println(System.currentTimeMillis()%100000 + " after close");
    }
}
