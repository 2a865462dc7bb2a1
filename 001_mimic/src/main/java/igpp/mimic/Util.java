package igpp.mimic;

/**
 * Supports general utilities.
 */
public class Util {
    /**
     * Concatenation paths.
     * 
     * @param prefix
     *            the path prefix
     * @param name
     *            the path name to append
     * @return resulting path from combining the two paths
     */
    public static String concatPath(String prefix, String name) {
        String result = "";

        prefix = normalPath(prefix);
        name = normalPath(name);

        // A slash is added only when the prefix is non-empty and neither side has one at the join.
        // For example, "a" and "b" give "a/b", while "" and "b" give "b".
        if (!prefix.endsWith("/") && (prefix.length() > 0) && !name.startsWith("/")) {
            prefix += "/";
        }

        // Only "/./" is collapsed, so "a/./b" becomes "a/b" while a leading "./b" stays as is.
        result = prefix + name;

        // Assure no "./"
        result = result.replaceAll("/(\\./)+", "/");

        return result;
    }

    /**
     * Guarantee all of path uses the forward slash.
     * 
     * @param path
     *            the path to normalize
     * @return the path using forward slashes
     */
    public static String normalPath(String path) {
        // Each backslash becomes "/", so "a\b" becomes "a/b". A null path throws
        // NullPointerException.
        return path.replaceAll("\\\\", "/");
    }

}
