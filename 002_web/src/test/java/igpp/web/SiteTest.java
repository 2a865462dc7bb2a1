/*
 * Checks Site on the example folder, found by a relative path from the working directory, by
 * comparing the XML it writes at indent 0 and the configuration path it builds. A second test has
 * removeItem delete a temporary folder tree.
 */
package igpp.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SiteTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void exampleXmlHoldsSettingsAndDefaults() throws Exception {
        Site site = new Site();
        site.load("example");
        String xml = site.getXMLDocument(0);
        assertTrue(xml, xml.startsWith("<Site>\n\t<SiteName>Example Site</SiteName>\n"));
        assertTrue(xml, xml.contains("\t<SiteAdmin>Site Admin</SiteAdmin>\n"));
        assertTrue(xml, xml.contains("\t<SiteRoot>example</SiteRoot>\n"));
        assertTrue(xml, xml.contains("\t<PoweredByLabel>Example Lab - Webpack</PoweredByLabel>\n"));
        assertEquals("example/WEB-INF/conf/site.conf", site.getConfigPathName());
    }

    @Test
    public void removeItemRemovesAFolderTree() throws Exception {
        File tree = mTemp.newFolder("tree", "sub");
        new File(tree, "a.txt").createNewFile();
        // removeItem returns an empty string on success. It must delete the tree folder with its
        // subfolder and file, but not the temporary root above it.
        assertEquals("", new Site().removeItem(tree.getParent()));
        assertFalse(tree.getParentFile().exists());
        assertTrue(mTemp.getRoot().exists());
    }
}
