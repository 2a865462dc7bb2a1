package igpp.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File digests and time stamps.
 */
public class Digest {
    /**
     * Calculate the digest of a file.
     *
     * @param format
     *            the digest algorithm, for example "SHA-1"
     * @param pathname
     *            the file
     * @return the digest in lower case hexadecimal
     * @throws IOException
     *             if the file cannot be read
     * @throws NoSuchAlgorithmException
     *             if the format is unknown
     */
    public static String digestFile(String format, String pathname)
            throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(format);
        InputStream in = new FileInputStream(pathname);
        // The buffer size does not change the digest, since update gets exactly the n bytes that
        // were read.
        byte[] buffer = new byte[65536];
        int n;
        while ((n = in.read(buffer)) != -1) {
            md.update(buffer, 0, n);
        }
        in.close();

        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) {
            // "%02x" keeps leading zeros and prints negative bytes unsigned: byte -1 gives "ff".
            // SHA-1's 20 bytes give 40 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Get the time a file was last modified.
     *
     * @param pathname
     *            the file
     * @return milliseconds since 1970, or 0 if the file does not exist
     */
    public static long lastModified(String pathname) {
        // java.io.File.lastModified also returns 0 on an I/O error.
        return new java.io.File(pathname).lastModified();
    }
}
