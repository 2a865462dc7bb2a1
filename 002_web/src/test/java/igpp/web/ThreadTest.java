/*
 * Exercises the thread classes of this package; Thread here means igpp.web.Thread, since a class
 * in the package shadows the implicit java.lang import. One test reads the example/news tree and
 * its XML forms. Others build channels and threads in a temporary folder with makeChannel and
 * makeThread, then load that folder back. The rest check init through a proxy servlet context,
 * channel admin matching, and comment markup and deleted status.
 */
package igpp.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;

import javax.servlet.ServletContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Thread, ThreadChannel and ThreadComment on the example site. */
public class ThreadTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    static final String DETAILS = "The site is <b>open</b> &amp; ready.";

    @Test
    public void exampleXmlHoldsChannelItemAndComment() throws Exception {
        Thread thread = new Thread();
        thread.load("example/news");
        String xml = thread.getXMLDocument(true);
        // With (?s), the dot also crosses newlines, so the pattern fixes only the order: channel
        // general, item welcome, comment 001, and its details with markup kept.
        assertTrue(xml, xml.matches("(?s)<Channels><Channel>\n\t<ID>general</ID>\n.*"
                + "<Item>\n\t<ID>welcome</ID>\n.*<comment>\n<id>001</id>\n.*"
                + "<details>" + java.util.regex.Pattern.quote(DETAILS) + "</details>\n.*</Item>\n</Channel>\n</Channels>"));
        assertFalse(thread.getXMLDocument(false).contains("<comment>"));
        // Asking for an item that the channel lacks yields no Item element.
        assertFalse(thread.getXMLDocument("general", "other", true).contains("<Item>"));
    }

    @Test
    public void madeChannelAndThreadLoadBack() throws Exception {
        String path = mTemp.getRoot().getPath();
        Thread thread = new Thread();
        // Both makers return null on success and a message on failure.
        assertNull(thread.makeChannel(path, "chan", "jo, al"));
        assertNull(thread.makeThread(path, "chan", "first", "jo"));
        assertEquals("Channel already exists, please choose another name", thread.makeChannel(path, "chan", "jo"));
        // A name containing ../ is refused, and the assertion below checks that nothing named x
        // was made beside the temporary root.
        assertEquals("Unable to create channel, please choose another name", thread.makeChannel(path, "../x", "jo"));
        assertEquals("Unable to create thread, please choose another name", thread.makeThread(path, "chan", "../x", "jo"));
        assertFalse(new File(mTemp.getRoot().getParentFile(), "x").exists());

        thread.load(path);
        // Channel and thread lookups ignore case, so CHAN and First find what was made as chan and
        // first.
        assertTrue(thread.getChannel("CHAN").isAdmin("al"));
        assertNotNull(thread.getThreadItem("chan", "First"));
        assertNull(thread.getThreadItem("chan", "second"));
    }

    @Test
    public void channelIsModifiedWhenItsNewestThreadIs() throws Exception {
        String path = mTemp.getRoot().getPath();
        Thread thread = new Thread();
        thread.makeChannel(path, "chan", "jo");
        thread.makeThread(path, "chan", "one", "jo");
        thread.makeThread(path, "chan", "two", "jo");
        // The thread listed first is the newest, so a later one must not replace its time.
        String[] names = new File(path, "chan").list((dir, name) -> new File(dir, name).isDirectory());
        // The first-listed thread's topic.xml gets the later time and the second an earlier one,
        // so the channel's Modified must show the later time.
        new File(path, "chan/" + names[0] + "/topic.xml").setLastModified(1700000000000L);
        new File(path, "chan/" + names[1] + "/topic.xml").setLastModified(1600000000000L);
        thread.load(path);
        // The expected text is formatted in the default time zone with the same pattern.
        String modified = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date(1700000000000L));
        String xml = thread.getXMLDocument(false);
        assertTrue(xml, xml.contains("<Modified>" + modified + "</Modified>"));
    }

    @Test
    public void initReadsNewsConfFromTheServletContext() throws Exception {
        // Each call on the proxy returns "example" followed by its first argument, so paths asked
        // of the context map into the example folder.
        ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ServletContext.class }, (proxy, method, args) -> "example" + args[0]);
        Thread thread = new Thread();
        thread.init(context);
        assertEquals("/theme/default", thread.getThemePath());
        assertEquals("/theme/default/xsl/threadFeed.xsl", thread.getFeedXSLPath());
    }

    @Test
    public void channelAdminsMatchExactly() throws Exception {
        ThreadChannel channel = new ThreadChannel();
        channel.load("example/news/general/channel.xml");
        assertEquals("general", channel.getID());
        assertEquals("admin, editor", channel.getAdmin());
        assertTrue(channel.isAdmin("editor"));
        // Admin names match with their case kept, and null matches no admin.
        assertFalse(channel.isAdmin("Editor"));
        assertFalse(channel.isAdmin(null));
    }

    @Test
    public void commentKeepsMarkupAndHidesDeleted() throws Exception {
        ThreadComment comment = new ThreadComment();
        comment.load("example/news/general/welcome/001.xml");
        assertEquals(DETAILS, comment.getDetails());
        assertTrue(comment.getXMLDocument().contains("<details>" + DETAILS + "</details>\n"));
        assertTrue(comment.isViewable(false));
        // A deleted comment is viewable only when the argument is true.
        comment.setStatus("deleted");
        assertFalse(comment.isViewable(false));
        assertTrue(comment.isViewable(true));
    }
}
