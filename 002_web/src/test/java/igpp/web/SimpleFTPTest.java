/*
 * Starts an Apache FtpServer once for the class, listening on port 21 with one user, anonymous,
 * whose home is a temporary remote folder and who may write there. Each test places or checks
 * files in that folder directly. It drives SimpleFTP.main with a host, a remote name and a local
 * path, adding -b for a binary download or -s for an upload. The ftp helper captures standard
 * error, so failed transfers can be checked by their messages.
 */
package igpp.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SimpleFTP's main against an FTP server on port 21 of this machine, logged in as anonymous. */
public class SimpleFTPTest {
    /**
     * As a class rule, the folder exists before startServer runs and is deleted after stopServer.
     */
    @ClassRule
    public static TemporaryFolder mTemp = new TemporaryFolder();

    static FtpServer mServer;
    static File mRemote;

    @BeforeClass
    public static void startServer() throws Exception {
        mRemote = mTemp.newFolder("remote");
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("anonymous");
        user.setHomeDirectory(mRemote.getPath());
        user.setAuthorities(List.of(new WritePermission()));
        users.save(user);

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        factory.setUserManager(users);
        mServer = factory.createServer();
        mServer.start();
    }

    @AfterClass
    public static void stopServer() {
        mServer.stop();
    }

    /** Run SimpleFTP's main and return what it printed to standard error. */
    static String ftp(String... args) {
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Auto-flush makes each write reach the buffer at once, and the finally block puts the
        // real stream back even if main throws.
        System.setErr(new PrintStream(buffer, true));
        try {
            SimpleFTP.main(args);
        } finally {
            System.setErr(err);
        }
        return buffer.toString();
    }

    @Test
    public void downloadIsAsciiUnlessBinary() throws Exception {
        byte[] data = new byte[4096];
        new Random(1).nextBytes(data);
        // The seeded random data is the same on each run. A CR LF pair is placed in it so that an
        // ASCII-mode transfer would change those bytes and fail the byte comparison.
        data[10] = '\r';
        data[11] = '\n';
        Files.write(new File(mRemote, "data.bin").toPath(), data);
        File local = mTemp.newFile();

        ftp("-b", "localhost", "data.bin", local.getPath());
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));

        Files.writeString(new File(mRemote, "text.txt").toPath(), "one\r\ntwo\r\n");
        // Without -b, the CR LF line ends are expected to arrive as LF alone.
        ftp("localhost", "text.txt", local.getPath());
        assertEquals("one\ntwo\n", Files.readString(local.toPath()));
    }

    @Test
    public void storeUploads() throws Exception {
        File local = mTemp.newFile();
        Files.writeString(local.toPath(), "stored\n");
        ftp("-s", "localhost", "up.txt", local.getPath());
        assertEquals("stored\n", Files.readString(new File(mRemote, "up.txt").toPath()));
    }

    @Test
    public void refusedTransfersAreReported() throws Exception {
        File local = new File(mTemp.getRoot(), "absent.txt");
        String err = ftp("localhost", "absent.txt", local.getPath());
        assertTrue(err, err.contains("IOException: Unable to get absent.txt"));
        // A refused download must leave no local file behind.
        assertFalse(local.exists());

        Files.writeString(local.toPath(), "stored\n");
        // The remote folder nofolder does not exist, so the server refuses the upload.
        err = ftp("-s", "localhost", "nofolder/up.txt", local.getPath());
        assertTrue(err, err.contains("IOException: Unable to put nofolder/up.txt"));
    }
}
