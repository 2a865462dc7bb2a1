/*
 * Runs Push.main, and Test.main's login check, against an SSHD server with an SFTP subsystem,
 * started once for the class on port 22. startServer writes a new RSA key, authorized_keys and
 * known_hosts under a temporary folder and points user.home at it, since Connection reads its
 * files from user.home/.ssh. stopServer restores user.home. archive adds a [Push] section to
 * CheckTest's archives. push runs the program and then requires the server to have no open session
 * left, so every test also checks that connections are closed.
 */
package igpp.mimic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

/** Push and Test's login check against an SFTP server on port 22 of this machine. */
public class PushTest {
    @ClassRule
    public static TemporaryFolder mHome = new TemporaryFolder();
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    static SshServer mServer;
    static String mUserHome;

    /** Start the server; the user's key and the server's host key go under a new user.home. */
    @BeforeClass
    public static void startServer() throws Exception {
        File ssh = mHome.newFolder(".ssh");
        // The same key pair serves as the client identity id_rsa and as the only authorized key.
        KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        key.writePrivateKey(new File(ssh, "id_rsa").getPath());
        key.writePublicKey(new File(ssh, "authorized_keys").getPath(), "test");

        mServer = SshServer.setUpDefaultServer();
        mServer.setPort(22);
        mServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(ssh, "host.ser").toPath()));
        mServer.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(new File(ssh, "authorized_keys").toPath()));
        mServer.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        mServer.start();
        // The generated host key's public half becomes localhost's known_hosts entry, which
        // Connection needs because it turns StrictHostKeyChecking on.
        String hostKey = PublicKeyEntry.toString(mServer.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
        Files.writeString(new File(ssh, "known_hosts").toPath(), "localhost " + hostKey + "\n");

        mUserHome = System.getProperty("user.home");
        // Set after the key files exist. Connection builds its key and known_hosts paths from this
        // property each time it is created.
        System.setProperty("user.home", mHome.getRoot().getPath());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        System.setProperty("user.home", mUserHome);
        mServer.stop();
    }

    /** Make an archive of files whose Push section named tag points at the folder remote. */
    static File archive(File root, String tag, File remote, String... files) throws Exception {
        CheckTest.archive(root, files);
        Files.writeString(new File(root, Config.mConfigFile).toPath(),
                "[Push]\ntag=" + tag + "\nURI=sftp://localhost" + remote.getPath() + "\nwithCipher=true\n");
        return root;
    }

    /** Run Push.main, wait for the server to see every session closed, and return the output. */
    static String push(String... args) throws Exception {
        String out = CheckTest.run(() -> Push.main(args));
        // Waits up to 100 × 50 ms, 5 s, because the server may see a session end later than the
        // client disconnects. The assert then fails if Push left any session open.
        for (int i = 0; i < 100 && !mServer.getActiveSessions().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(out, 0, mServer.getActiveSessions().size());
        return out;
    }

    static long transferred(String out) {
        // The count may carry thousands commas, as Text.toThousands writes it. For example,
        // "1,234" parses to 1234.
        Matcher m = Pattern.compile("Transferred Files: ([\\d,]+)").matcher(out);
        assertTrue(out, m.find());
        return Long.parseLong(m.group(1).replace(",", ""));
    }

    static String read(File f) throws Exception {
        return Files.readString(f.toPath());
    }

    @Test
    public void pushCopiesThenSendsOnlyChanges() throws Exception {
        File root = archive(mTemp.newFolder("arc"), "copy", new File(mTemp.getRoot(), "remote"),
                "a.txt", "sub/b.txt", "sub/c.txt");
        File remote = new File(mTemp.getRoot(), "remote");
        long first = transferred(push("-s", "-d", "2", "-t", "copy", "-a", root.getPath()));
        assertEquals("sub/b.txt", read(new File(remote, "sub/b.txt")));
        assertEquals(read(new File(root, Config.mChecksumFile)), read(new File(remote, Config.mChecksumFile)));
        File untouched = new File(remote, "sub/c.txt");
        // An old time stamp on the remote copy of c.txt shows later whether the second push
        // rewrote it.
        untouched.setLastModified(1000000000000L);

        Files.writeString(new File(root, "a.txt").toPath(), "changed");
        new File(root, "sub/b.txt").delete();
        // The list is rewritten with a.txt's new digest and without sub/b.txt. The second push is
        // therefore expected to send a.txt, remove the remote b.txt and leave c.txt untouched.
        PrintStream list = new PrintStream(new File(root, Config.mChecksumFile));
        for (String name : new String[] { "a.txt", "sub/c.txt" }) {
            Checksum.writeChecksum(list, new File(root, name).getPath(), "./" + name);
        }
        list.close();
        long second = transferred(push("-s", "-t", "copy", "-a", root.getPath()));
        assertEquals(1, second - first);
        assertEquals("changed", read(new File(remote, "a.txt")));
        assertFalse(new File(remote, "sub/b.txt").exists());
        assertEquals(1000000000000L, untouched.lastModified());
    }

    @Test
    public void allGoesPastAChildWithoutConfiguration() throws Exception {
        File parent = mTemp.newFolder("all");
        // Children a, b and d are archives with no config file. Only c has a Push section, and its
        // file must still arrive despite the others' errors.
        for (String name : new String[] { "a", "b", "d" }) {
            CheckTest.archive(new File(parent, name), "x.txt");
        }
        archive(new File(parent, "c"), "copy", new File(mTemp.getRoot(), "remote"), "c.txt");
        String out = push("-a", parent.getPath());
        assertTrue(out, out.contains("Configuration file is missing."));
        assertEquals("c.txt", read(new File(mTemp.getRoot(), "remote/c.txt")));
    }

    @Test
    public void bundlePushesEachCollection() throws Exception {
        File root = mTemp.newFolder("bundle");
        File remote = new File(mTemp.getRoot(), "remote");
        new File(root, Config.mMimicFolder).mkdirs();
        Files.writeString(new File(root, Config.mConfigFile).toPath(),
                "[Push]\ntag=copy\nURI=sftp://localhost" + remote.getPath() + "\n");
        Files.writeString(new File(root, Config.mBundleFile).toPath(), "c1\nc2\n");
        archive(new File(root, "c1"), "copy", new File(remote, "c1"), "one.txt");
        archive(new File(root, "c2"), "copy", new File(remote, "c2"), "two.txt");
        push("-t", "copy", "-a", root.getPath());
        assertEquals("one.txt", read(new File(remote, "c1/one.txt")));
        assertEquals("two.txt", read(new File(remote, "c2/two.txt")));
        assertEquals("c1\nc2\n", read(new File(remote, Config.mBundleFile)));
    }

    /**
     * The timeout bounds a push that never returns.
     */
    @Test(timeout = 60000)
    public void filesThatFailAreSentByTheNextPush() throws Exception {
        File remote = mTemp.newFolder("remote");
        File root = archive(mTemp.newFolder("arc"), "copy", remote, "a.txt", "x/b.txt", "x/c.txt");
        // A remote file in place of the folder x fails both files in it; with one connection, the
        // second of them needs the connection that the first one used.
        Files.writeString(new File(remote, "x").toPath(), "blocker");
        String out = push("-d", "1", "-t", "copy", "-a", root.getPath());
        assertTrue(out, out.contains("./x/b.txt unable to push file."));
        // A failed file keeps the checksum list from being sent. Once the blocker is gone, the
        // next push delivers x/b.txt and then the list.
        assertFalse(new File(remote, Config.mChecksumFile).exists());

        new File(remote, "x").delete();
        push("-t", "copy", "-a", root.getPath());
        assertEquals("x/b.txt", read(new File(remote, "x/b.txt")));
        assertEquals(read(new File(root, Config.mChecksumFile)), read(new File(remote, Config.mChecksumFile)));
    }

    @Test
    public void failedChecksumPushClosesEveryConnection() throws Exception {
        File remote = mTemp.newFolder("remote");
        File root = archive(mTemp.newFolder("arc"), "copy", remote, "a.txt");
        // A remote file named .mimic keeps the checksum list from being stored, which the run
        // reports as a problem. a.txt is still sent, and push confirms that no session stayed
        // open.
        Files.writeString(new File(remote, Config.mMimicFolder).toPath(), "blocker");
        String out = push("-d", "2", "-t", "copy", "-a", root.getPath());
        assertTrue(out, out.contains(":: Problem performing task ::"));
        assertEquals("a.txt", read(new File(remote, "a.txt")));
    }

    @Test
    public void unknownTagIsNotConfigured() throws Exception {
        File root = archive(mTemp.newFolder("arc"), "copy", mTemp.newFolder("remote"), "a.txt");
        String out = push("-t", "other", "-a", root.getPath());
        // The -t value must match the tag property of a Push section, and "other" matches none.
        assertTrue(out, out.contains("[other] Archive is not configured for a push with name 'other'."));
    }

    @Test
    public void testLogsIn() throws Exception {
        // Fully qualified because the imported JUnit Test annotation takes the simple name.
        String out = CheckTest.run(() -> igpp.mimic.Test.main(new String[] { "-u", "archive", "-t" }));
        assertTrue(out, out.contains("Successfully connected to localhost as archive"));
    }
}
