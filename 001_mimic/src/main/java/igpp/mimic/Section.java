package igpp.mimic;

import java.util.HashMap;

/**
 * A named section of a configuration file and its properties.
 */
public class Section {
    String mName;
    /**
     * Keys are case sensitive, and a later line with the same key replaces the earlier value.
     */
    HashMap<String, String> mProperty = new HashMap<String, String>();

    /**
     * Create an empty section.
     *
     * @param name
     *            the section name
     */
    public Section(String name) {
        mName = name;
    }

    /**
     * Get the value of a property.
     *
     * @param key
     *            the property name
     * @return the value, or null if the section does not have it
     */
    public String getProperty(String key) {
        // A key with an empty value gives "", not null.
        return mProperty.get(key);
    }
}
