package igpp.mimic;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Moves files between the local archive and a remote one over a Connection.
 */
public class Resource {
    /**
     * Get the path part of a URI.
     *
     * @param uri
     *            the URI
     * @return the path
     * @throws URISyntaxException
     *             if uri is not a URI
     */
    public static String getPath(String uri) throws URISyntaxException {
        return new URI(uri).getPath();
    }

    /**
     * Determine if a URI uses HTTP.
     *
     * @param uri
     *            the URI
     * @return true if the scheme is http, in any case
     * @throws URISyntaxException
     *             if uri is not a URI
     */
    public static boolean isHTTP(String uri) throws URISyntaxException {
        return "http".equalsIgnoreCase(new URI(uri).getScheme());
    }

    /**
     * Determine if a URI uses HTTPS.
     *
     * @param uri
     *            the URI
     * @return true if the scheme is https, in any case
     * @throws URISyntaxException
     *             if uri is not a URI
     */
    public static boolean isHTTPS(String uri) throws URISyntaxException {
        return "https".equalsIgnoreCase(new URI(uri).getScheme());
    }

    /**
     * Upload a file, creating the remote folders it needs.
     *
     * @param connection
     *            the open connection
     * @param local
     *            the local file
     * @param remote
     *            the remote file
     * @throws SftpException
     *             if the transfer fails
     */
    public static void push(Connection connection, String local, String remote) throws SftpException {
        ChannelSftp sftp = connection.mChannel;
        // A name with no '/', or with only a leading one, needs no folders made.
        int n = remote.lastIndexOf('/');
        if (n > 0) {
            // An absolute remote path keeps its leading '/'. A relative one stays relative to the
            // SFTP session's start folder.
            String folder = remote.startsWith("/") ? "/" : "";
            // Each folder on the way is handled parent first, so mkdir never runs under a missing
            // parent. Empty parts from "//" are skipped.
            for (String part : remote.substring(0, n).split("/")) {
                if (part.length() == 0) {
                    continue;
                }
                folder = Util.concatPath(folder, part);
                try {
                    // A failed stat is taken to mean the folder is missing.
                    sftp.stat(folder);
                } catch (SftpException e) {
                    // When mkdir fails, the stat below throws if the path still does not exist,
                    // and that fails the upload.
                    try {
                        sftp.mkdir(folder);
                    } catch (SftpException made) {
                        // Another worker may have made it meanwhile.
                        sftp.stat(folder);
                    }
                }
            }
        }
        sftp.put(local, remote);
    }

    /**
     * Download a file.
     *
     * @param connection
     *            the open connection
     * @param remote
     *            the remote file
     * @param local
     *            the local file
     * @throws SftpException
     *             if the remote file is missing or the transfer fails
     */
    public static void pull(Connection connection, String remote, String local) throws SftpException {
        connection.mChannel.get(remote, local);
    }

    /**
     * Remove a remote file. A folder, or a path that does not exist, is left as it is.
     *
     * @param connection
     *            the open connection
     * @param remote
     *            the remote file
     * @throws SftpException
     *             if the file cannot be removed
     */
    public static void remove(Connection connection, String remote) throws SftpException {
        SftpATTRS attrs;
        try {
            // A path stat cannot read counts as already gone, so removing a file twice is not an
            // error.
            attrs = connection.mChannel.stat(remote);
        } catch (SftpException e) {
            return;
        }
        // Folders are never removed, even empty ones.
        if (!attrs.isDir()) {
            connection.mChannel.rm(remote);
        }
    }
}
