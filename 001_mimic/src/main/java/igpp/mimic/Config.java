package igpp.mimic;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Settings shared by the Mimic tools, and a reader for an archive's configuration file.
 * <p/>
 * The configuration file is made of sections. A line "[Name]" starts a section and each
 * "key=value" line after it adds a property to it. Other lines are ignored.
 */
public class Config {
    // Layout of a Mimic managed archive
    public static String mMimicFolder = ".mimic";
    /**
     * These are static and shared by every caller in the process, so a change to one stays in
     * force until it is set back.
     */
    public static String mChecksumFile = ".mimic/checksum.mimic";
    public static String mConfigFile = ".mimic/config";
    public static String mBundleFile = ".mimic/bundle";
    public static String mDigestFormat = "SHA-1";

    // Message types to output
    public static boolean mShowMatch = true;
    public static boolean mShowFailed = true;
    public static boolean mShowMissing = true;
    public static boolean mShowErrors = true;

    String mPathname;
    ArrayList<Section> mSections = new ArrayList<Section>();

    /**
     * Create a configuration for a file.
     *
     * @param pathname
     *            the configuration file
     */
    public Config(String pathname) {
        mPathname = pathname;
    }

    /**
     * Set message output types. Valid types are 'o' (valid matches), 'f' (failed matches),
     * 'm' (missing files) and 'e' (errors); types not listed are switched off.
     *
     * @param flags
     *            the types as characters
     */
    public static void setMessage(String flags) {
        // Each type is tested on its own, so order and repeats do not matter. An empty string
        // turns every type off.
        mShowMatch = flags.indexOf('o') != -1;
        mShowFailed = flags.indexOf('f') != -1;
        mShowMissing = flags.indexOf('m') != -1;
        mShowErrors = flags.indexOf('e') != -1;
    }

    /**
     * Find the root of the Mimic managed archive that holds the current folder.
     *
     * @return the root, or null if there is none
     */
    public static String findRoot() {
        return findRoot(".");
    }

    /**
     * Find the root of the Mimic managed archive that holds a path.
     *
     * @param path
     *            the path to start at
     * @return path if it holds the Mimic folder, else the nearest ancestor that does, else null
     */
    public static String findRoot(String path) {
        // The start path is returned as given, while an ancestor goes through Util.normalPath, so
        // the two cases can differ in form.
        if (new File(path, mMimicFolder).isDirectory()) {
            return path;
        }
        // getAbsoluteFile gives a relative start such as "." real parents to climb. The loop ends
        // at the file system root, whose parent is null.
        File parent = new File(path).getAbsoluteFile().getParentFile();
        while (parent != null) {
            if (new File(parent, mMimicFolder).isDirectory()) {
                return Util.normalPath(parent.getPath());
            }
            parent = parent.getParentFile();
        }
        return null;
    }

    /**
     * Read the configuration file.
     *
     * @return false if the file cannot be read
     */
    public boolean load() {
        // Clearing first makes a second load replace the sections rather than add to them. After a
        // read error the sections read so far remain.
        mSections.clear();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(mPathname));
            Section section = null;
            String buffer;
            while ((buffer = reader.readLine()) != null) {
                buffer = buffer.trim();
                // Every bracketed line starts a new section, so a repeated name gives several
                // sections and getSection returns them all.
                if (buffer.startsWith("[") && buffer.endsWith("]")) {
                    section = new Section(buffer.substring(1, buffer.length() - 1).trim());
                    mSections.add(section);
                } else if (section != null && buffer.indexOf('=') > 0) {
                    int n = buffer.indexOf('=');
                    section.mProperty.put(buffer.substring(0, n).trim(), buffer.substring(n + 1).trim());
                }
            }
            reader.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Get every section with a name, in file order.
     *
     * @param name
     *            the section name
     * @return the sections, empty if there is none
     */
    public ArrayList<Section> getSection(String name) {
        ArrayList<Section> list = new ArrayList<Section>();
        for (Section s : mSections) {
            if (s.mName.equals(name)) {
                list.add(s);
            }
        }
        return list;
    }

    /**
     * Get the first section with a name whose "tag" property is tag.
     *
     * @param name
     *            the section name
     * @param tag
     *            the tag
     * @return the section, or an empty section if there is none
     */
    public Section getSectionFirst(String name, String tag) {
        // The test is written tag.equals so that a section without a "tag" property, whose value
        // is null, simply does not match. tag itself must not be null.
        for (Section s : getSection(name)) {
            if (tag.equals(s.getProperty("tag"))) {
                return s;
            }
        }
        // An empty section is returned instead of null, so callers can read properties without a
        // null test. Every property is then null.
        return new Section(name);
    }
}
