package igpp.mimic;

/**
 * One collection of a bundle.
 */
public class BundleRecord {
    /**
     * The path as written on its line of the bundle file, trimmed.
     */
    String mPath;

    /**
     * Create a record for a collection.
     *
     * @param path
     *            the collection path, relative to the bundle root
     */
    public BundleRecord(String path) {
        mPath = path;
    }
}
