package com.elrorio.inet.ftp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/** Apache FtpServer on 127.0.0.1 (port chosen at run time), user "u"/"p"; records the command lines it receives. */
public final class FtpTestServer implements AutoCloseable {

    public final Path home;
    public final int port;
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** Command lines answered with "504 refused" instead of being run. */
    public final Set<String> refused = ConcurrentHashMap.newKeySet();
    private final FtpServer server;
    private static File keystore;

    /** tls: 0 plain, 1 explicit (AUTH), 2 implicit. */
    public FtpTestServer(Path dir, int tls) throws Exception {
        home = Files.createDirectories(dir.resolve("home"));
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        if (tls > 0) {
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(keystore());
            ssl.setKeystoreType("PKCS12");
            ssl.setKeystorePassword("secret");
            ssl.setKeyPassword("secret");
            listener.setSslConfiguration(ssl.createSslConfiguration());
            listener.setImplicitSsl(tls == 2);
        }
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("u");
        user.setPassword("p");
        user.setHomeDirectory(home.toString());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        factory.setFtplets(new HashMap<>(Collections.singletonMap("record", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request)
                throws org.apache.ftpserver.ftplet.FtpException {
                received.add(request.getRequestLine());
                if (refused.contains(request.getRequestLine())) {
                    session.write(new DefaultFtpReply(504, "refused"));
                    return FtpletResult.SKIP;
                }
                return FtpletResult.DEFAULT;
            }
        })));
        server = factory.createServer();
        server.start();
        port = factory.getListener("default").getPort();
    }

    private static synchronized File keystore() throws Exception {
        if (keystore == null) {
            File file = new File(Files.createTempDirectory("ftps").toFile(), "keystore.p12");
            file.deleteOnExit();
            file.getParentFile().deleteOnExit();
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "ftp",
                "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", "secret", "-keypass", "secret").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            keystore = file;
        }
        return keystore;
    }

    @Override
    public void close() {
        server.stop();
    }
}
