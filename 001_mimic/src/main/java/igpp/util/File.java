package igpp.util;

/**
 * File system tests.
 */
public class File {
    /**
     * Determine if a file or folder exists.
     *
     * @param pathname
     *            the path
     * @return true if it exists
     */
    public static boolean exists(String pathname) {
        // True for folders as well as files.
        return new java.io.File(pathname).exists();
    }
}
