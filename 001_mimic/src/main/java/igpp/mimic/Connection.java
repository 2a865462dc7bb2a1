package igpp.mimic;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * An open SFTP connection to the host of a remote archive.
 */
public class Connection {
    Session mSession = null;
    ChannelSftp mChannel = null;

    /**
     * Connect to the host of a URI written sftp://[user@]host[:port]/path.
     * <p/>
     * The private key is read from ~/.ssh and the host must be in ~/.ssh/known_hosts.
     *
     * @param username
     *            the user to connect as; the user in the URI if null
     * @param uri
     *            the remote archive
     * @param withCipher
     *            if true only the strong AES ciphers are used
     * @param keyFile
     *            the name of the private key file in ~/.ssh; "id_rsa" if null
     * @throws IOException
     *             if the scheme is not sftp
     * @throws JSchException
     *             if the connection fails
     */
    public Connection(String username, String uri, boolean withCipher, String keyFile)
            throws IOException, JSchException {
        URI dest;
        try {
            dest = new URI(uri);
        } catch (URISyntaxException e) {
            throw new IOException(e.getMessage());
        }
        // A URI with no scheme gives a null scheme, which fails here with "Unsupported protocol:
        // null".
        if (!"sftp".equalsIgnoreCase(dest.getScheme())) {
            throw new IOException("Unsupported protocol: " + dest.getScheme());
        }
        // If the URI has no user either, username stays null.
        if (username == null) {
            username = dest.getUserInfo();
        }
        if (keyFile == null) {
            keyFile = "id_rsa";
        }
        int port = dest.getPort();
        // URI.getPort gives -1 when no port is written, and 22 is the standard SSH port.
        if (port == -1) {
            port = 22;
        }

        JSch jsch = new JSch();
        jsch.addIdentity(System.getProperty("user.home") + "/.ssh/" + keyFile);
        jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");

        mSession = jsch.getSession(username, dest.getHost(), port);
        // With "yes", a host missing from known_hosts, or one whose key has changed, fails the
        // connect instead of being added.
        mSession.setConfig("StrictHostKeyChecking", "yes");
        if (withCipher) {
            mSession.setConfig("cipher.c2s", "aes256-ctr,aes192-ctr,aes128-ctr");
            mSession.setConfig("cipher.s2c", "aes256-ctr,aes192-ctr,aes128-ctr");
        }
        mSession.connect();

        mChannel = (ChannelSftp) mSession.openChannel("sftp");
        mChannel.connect();
    }

    /**
     * Close the connection. Closing a closed connection does nothing.
     */
    public void disconnect() {
        // The channel is closed before the session it runs over.
        if (mChannel != null) {
            mChannel.disconnect();
        }
        if (mSession != null) {
            mSession.disconnect();
        }
    }
}
