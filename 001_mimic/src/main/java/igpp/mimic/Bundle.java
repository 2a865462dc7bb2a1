package igpp.mimic;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Reads a bundle file: the list of collections, one path a line, that make up a bundle.
 */
public class Bundle {
    /**
     * Load a bundle file.
     *
     * @param pathname
     *            the bundle file
     * @return each collection path and its record, in file order; empty if the file does not exist
     * @throws IOException
     *             on read error
     */
    public static HashMap<String, BundleRecord> load(String pathname) throws IOException {
        // A LinkedHashMap keeps collections in file order. A repeated path keeps the place of its
        // first line but gets the later record.
        HashMap<String, BundleRecord> list = new LinkedHashMap<String, BundleRecord>();
        if (!new File(pathname).exists()) {
            return list;
        }
        BufferedReader reader = new BufferedReader(new FileReader(pathname));
        String buffer;
        while ((buffer = reader.readLine()) != null) {
            buffer = buffer.trim();
            // Blank lines and lines of only spaces are skipped, so they never become collections.
            if (buffer.length() > 0) {
                list.put(buffer, new BundleRecord(buffer));
            }
        }
        reader.close();
        return list;
    }
}
