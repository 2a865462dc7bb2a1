package igpp.web;

import igpp.util.Date;
import igpp.xml.XMLParser;

import java.io.File;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.ServletContext;

import org.w3c.dom.Node;

/**
 * Thread.
 */
public class Thread extends XMLParser {

	String mVersion = "1.0.0";
	String mThreadPath = "/news";
	String mThemePath = "/theme";
	String mRSSIcon = "/theme/images/feed-icon-16x16.png";
	String mRSSXSL = "threadRSS.xsl";
	String mFeedXSL = "threadFeed.xsl";
	String mFullXSL = "threadFull.xsl";
	String mChannelXSL = "threadChannel.xsl";
	String mChannelListXSL = "threadChannelList.xsl";
	ArrayList<ThreadChannel> mChannels = new ArrayList<ThreadChannel>();
	
	/**
	 * Creates a new <code>Thread</code> instance.
	 *
	 */
	public Thread() {
		setClassName("Thread");		
	}
	
	/**
	 * Creates a new <code>Thread</code> instance.
	 *
	 * @param node input value.
	 * @exception Exception if an error occurs
	 */
	public Thread(Node node) throws Exception  {
		setClassName("Thread");
		processNode(node);
	}
	
	/**
	 * for testing only.
	 *
	 * @param args 
	 */
	public static void main(String[] args) {
		Thread me = new Thread();
		if (args.length < 1) {
			System.out.println("Version: " + me.mVersion);
			System.out.println("Usage: " + me.getClass().getName() + " {xmlFile}");
			// Exits with status 1 when no XML file argument is given.
			System.exit(1);
		}
		try {
			me.load(args[0]);
			me.dump(System.out);	
			System.out.println("============================");
			System.out.println(me.getXMLDocument(true));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * inititialize values from config file.
	 * 
	 * @param context input value.
	 * @exception Exception if an error occurs.
	 */
	public void init(ServletContext context) throws Exception {
		// The config path is fixed under WEB-INF. getRealPath returns null when the container
		// cannot map it to a real file.
		init(context.getRealPath("/WEB-INF/conf/news.conf"));	
	}
	
	/**
	 * inititialize values from config file.
	 * 
	 * @param propPath input value.
	 * @exception Exception if an error occurs.
	 */
	public void init(String propPath) throws Exception {
		// Calls super.load on purpose. This class overrides load to scan channel directories, so
		// calling plain load here would treat the config file as a folder and read no settings.
		super.load(propPath);	
	}
	
	/**
	 * loads channels from directory specified by <code>pathName</code> parameter.
	 * 
	 * @param pathName input value.
	 * @exception Exception if an error occurs.
	 */
	@Override
	public void load(String pathName) throws Exception {
		// Only subdirectories count. An entry whose canonical path cannot be resolved is skipped
		// instead of failing the whole scan.
		FilenameFilter filter = new FilenameFilter() { 
			@Override
			public boolean accept(File dir, String name) { 
				try {
					File test = new File(dir.getCanonicalPath() + "/" + name);
					return test.isDirectory(); 
				} catch (Exception e) {
					return false;
				}
			} 
		};	
		File file = new File(pathName);
		String[] fileList = file.list(filter);
		// list returns null when pathName is not a readable directory. The channel list is then
		// left as it was.
		if (fileList == null) {
			return;
		}
		// Channels are appended and the list is never cleared, so calling load twice lists each
		// channel twice.
		for (int i = 0; i < fileList.length; i++) {
			mChannels.add(loadChannel(pathName, fileList[i]));
		}
	}
	
	/**
	 * loads a channel from directory specified by <code>path</code> parameter.
	 * 
	 * @param path input value.
	 * @param name input value.
	 * @return value.
	 * @exception Exception if an error occurs.
	 */
	public ThreadChannel loadChannel(String path, String name) throws Exception {
		// channel.xml supplies the channel fields. Each subdirectory of the channel folder then
		// becomes one thread.
		String pathName = path + System.getProperty("file.separator") + name;
		ThreadChannel item = new ThreadChannel();
		item.load(pathName + "/channel.xml");
		item.loadThread(pathName);
		return item;
	}
	
	/**
	 * returns a channel specified by parameter.
	 * 
	 * @param chanID input value.
	 * @return value.
	 * @exception Exception if an error occurs.
	 * @see ThreadChannel
	 * @see ThreadItem
	 */
	public ThreadChannel getChannel(String chanID) throws Exception {

		ThreadChannel channel = null;
		
		for (int i = 0; i < mChannels.size(); i++) {
			channel = mChannels.get(i);
			// The match ignores case and the first match wins. chanID must not be null.
			if (channel.getID().compareToIgnoreCase(chanID) == 0) {
				return channel;
			}
		}
		return null;
	}

	/**
	 * create a channel in directory specified by <code>path</code> parameter.
	 * 
	 * @param path input value.
	 * @param chanID input value.
	 * @param owner input value.
	 * @return value.
	 * @see ThreadChannel
	 */
	public String makeChannel(String path, String chanID, String owner) {
		
		// A null return means success. Any other value is a message meant for the user.
		String message = null;
		String pathName;
		
		pathName = path + System.getProperty("file.separator") + chanID;
		try {
			// The ID becomes a directory name under path, so it must be a single entry. Otherwise
			// the new folder could land outside path.
			if (!isEntryName(chanID)) {
				return "Unable to create channel, please choose another name";
			}
			File file = new File(pathName);
			// An existing channel is reported, not overwritten. channel.xml is written only after
			// mkdir succeeds.
			if (file.exists()) {
				return "Channel already exists, please choose another name";
			}
			if (file.mkdir() == false) {
				message = "Unable to create channel, please choose another name";
			} else {
				ThreadChannel channel = new ThreadChannel();
				channel.setID(chanID);
				channel.setAdmin(owner);
				// Writes channel metadata only, using the no-argument getXMLDocument. loadChannel
				// later reads this same channel.xml.
				PrintWriter writer = new PrintWriter(pathName + System.getProperty("file.separator") + "channel.xml");
				writer.println("<?xml version=\"1.0\"?>");
				writer.print(channel.getXMLDocument());
				writer.close();
			}
		} catch (Exception e) {
			message = e.getMessage();
		}
		return message;
	}
	
	/**
	 * create a thread in directory specified by <code>path</code> parameter.
	 * 
	 * @param path input value.
	 * @param chanID input value.
	 * @param threadID input value.
	 * @param author input value.
	 * @return value.
	 * @see ThreadItem
	 */
	public String makeThread(String path, String chanID, String threadID, String author) {
		
		String message = null;
		String pathName;
		
		pathName = path + System.getProperty("file.separator") + chanID;
		
		try {
			
			File channel = new File(pathName);
			// isEntryName is checked first and short-circuits, so an invalid chanID is never
			// looked up on disk. Invalid and absent channels get the same message.
			if (!isEntryName(chanID) || channel.exists() == false) {
				return "Channel does not exist, please choose another name";
			}

			if (!isEntryName(threadID)) {
				return "Unable to create thread, please choose another name";
			}
			pathName += System.getProperty("file.separator") + threadID;
			File thread = new File(pathName);
			if (thread.exists()) {
				return "Thread already exists, please choose another name";
			}
			if (thread.mkdir() == false) {
				message = "Unable to create thread, please choose another name";
			} else {
				ThreadItem item = new ThreadItem();
				item.setID(threadID);
				item.setDate(Date.now());
				item.setAuthor(author);
				
				// loadThreadItem reads this topic.xml back. The thread's date is fixed here, at
				// creation time.
				PrintWriter writer = new PrintWriter(pathName + System.getProperty("file.separator") + "topic.xml");
				writer.println("<?xml version=\"1.0\"?>");
				writer.print(item.getXMLDocument());
				writer.close();
				
			}
		} catch (Exception e) {
			message = e.getMessage();
		}
		return message;
	}

	/**
	 * returns whether a name denotes a single entry directly inside a folder.
	 * 
	 * @param name input value.
	 * @return true if the name is a single path element.
	 */
	private static boolean isEntryName(String name) {
		if (name == null || name.length() == 0) {
			return false;
		}
		// "." and ".." name the folder itself or its parent, so they can never be a new entry.
		if (name.equals(".") || name.equals("..")) {
			return false;
		}
		// Both separator characters are rejected on every platform. So "a/b" and "a\b" fail
		// everywhere, not only where that character splits paths.
		if (name.indexOf('/') != -1 || name.indexOf('\\') != -1 || name.indexOf(File.separatorChar) != -1) {
			return false;
		}
		// This last check requires File to see the whole name as its own final element. Any other
		// form that the platform would split or alter is refused.
		return new File(name).getName().equals(name);
	}

	/**
	 * returns a thread specified by parameters.
	 * 
	 * @param chanID input value.
	 * @param threadID input value.
	 * @return value.
	 * @see ThreadChannel
	 * @see ThreadItem
	 */
	public ThreadItem getThreadItem(String chanID, String threadID) throws Exception {
		ThreadChannel channel;

		channel = getChannel(chanID);
		// Returns null when no channel matches, so callers must check before using the result.
		if (channel == null) {
			return null;
		}
		return channel.getThreadItem(threadID);
	}

	
	/**
	 * dumps <code>Thread</code> object.
	 * 
	 * @param out input value.
	 */
	public void dump(PrintStream out) {
		ThreadChannel channel;
		out.println("Channels: " + mChannels.size());
		for (Iterator<ThreadChannel> i = mChannels.iterator(); i.hasNext();) {
			out.println("--------------------");
			channel = i.next();
			channel.dump(out);
		}
	}
	
	/**
	 * returns <code>Thread</code> object as XML document.
	 * 
	 * @param all input value.
	 * @return value.
	 */
	public String getXMLDocument(boolean all) {
		return getXMLDocument(null, null, all);
	}

	/**
	 * returns <code>Thread</code> object as XML document.
	 * 
	 * @param chanID input value.
	 * @param threadID input value.
	 * @param all input value.
	 * @return value.
	 */
	public String getXMLDocument(String chanID, String threadID, boolean all) {
		
		ThreadChannel channel;
		// The output always has a Channels wrapper. When no channel matches, the result is an
		// empty Channels element.
		String buffer = "<Channels>";
		
		for (Iterator<ThreadChannel> i = mChannels.iterator(); i.hasNext();) {
			channel = i.next();
			// A null chanID matches every channel, which is how getXMLDocument(all) lists them
			// all.
			if (channel.isChannel(chanID)) {
				buffer += channel.getXMLDocument(threadID, all);
			}
		}
		
		buffer += "</Channels>";
		
		return buffer;
	}
	
	/**
	 * returns <code>Thread</code> object as a StringReader.
	 * 
	 * @param all input value.
	 * @return value.
	 */
	public StringReader getStringReader(boolean all) {
		return new StringReader(getXMLDocument(all));
	}
	
	/**
	 * returns <code>Thread</code> object as a StringReader.
	 * 
	 * @param chanID input value.
	 * @param threadID input value.
	 * @param all input value.
	 * @return value.
	 */
	public StringReader getStringReader(String chanID, String threadID, boolean all) {
		return new StringReader(getXMLDocument(chanID, threadID, all));
	}
	
	/**
	 * returns all channels.
	 * 
	 * @return value.
	 * @see ThreadChannel
	 */
	public ArrayList<ThreadChannel> getChannels() {
		// Returns the live list, so changes made by the caller affect this object.
		return mChannels;
	}
	
	/**
	 * sets threadPath.
	 * 
	 * @param value input value.
	 */
	public void setThreadPath(String value) {
		mThreadPath = value;
	}
	
	/**
	 * returns threadPath.
	 * 
	 * @return value.
	 */
	public String getThreadPath() {
		return mThreadPath;
	}
	
	/**
	 * sets path to theme.
	 * 
	 * @param value input value.
	 */
	public void setThemePath(String value) {
		mThemePath = value;
	}
	
	/**
	 * returns path to theme.
	 * 
	 * @return value.
	 */
	public String getThemePath() {
		return mThemePath;
	}
	
	/**
	 * sets RSS icon.
	 * 
	 * @param value input value.
	 */
	public void setRSSIcon(String value) {
		mRSSIcon = value;
	}
	
	/**
	 * returns RSS icon.
	 * 
	 * @return value.
	 */
	public String getRSSIcon() {
		return mRSSIcon;
	}

	/**
	 * sets RSS XML file.
	 * 
	 * @param value input value.
	 */
	public void setRSSXML(String value) {
		mRSSXSL = value;
	}
	
	/**
	 * returns RSS XML file path (absolute) .
	 * 
	 * @return value.
	 */
	public String getRSSXMLPath() {
		// For example, theme "/theme" plus the default name gives "/theme/xsl/threadRSS.xsl".
		// setRSSXML changes only the file name and setThemePath only the folder; the other XSL
		// path getters work the same way.
		return mThemePath + "/xsl/" + mRSSXSL;
	}
	
	/**
	 * returns RSS XML file.
	 * 
	 * @return value.
	 */
	public String getRSSXML() {
		return mRSSXSL;
	}

	/**
	 * sets Feed XSL file.
	 * 
	 * @param value input value.
	 */
	public void setFeedXSL(String value) {
		mFeedXSL = value;
	}
	
	/**
	 * returns Feed XSL file path (absolute).
	 * 
	 * @return value.
	 */
	public String getFeedXSLPath() {
		return mThemePath + "/xsl/" + mFeedXSL;
	}
	
	/**
	 * returns Feed XSL file.
	 * 
	 * @return value.
	 */
	public String getFeedXSL() {
		return mFeedXSL;
	}

	/**
	 * sets full XSL file.
	 * 
	 * @param value input value.
	 */
	public void setFullXSL(String value) {
		mFullXSL = value;
	}
	
	/**
	 * returns full XSL file (absolute).
	 * 
	 * @return value.
	 */
	public String getFullXSLPath() {
		return mThemePath + "/xsl/" +mFullXSL;
	}
	
	/**
	 * returns full XSL file.
	 * 
	 * @return value.
	 */
	public String getFullXSL() {
		return mFullXSL;
	}
	
	/**
	 * sets channel XSL file.
	 * 
	 * @param value input value.
	 */
	public void setChannelXSL(String value) {
		mChannelXSL = value;
	}
	
	/**
	 * returns channel XSL file path (absolute).
	 * 
	 * @return value.
	 */
	public String getChannelXSLPath() {
		return mThemePath + "/xsl/" + mChannelXSL;
	}
	
	/**
	 * returns channel XSL file.
	 * 
	 * @return value.
	 */
	public String getChannelXSL() {
		return mChannelXSL;
	}
	
	/**
	 * sets channel list XSL file.
	 * 
	 * @param value input value.
	 */
	public void setChannelListXSL(String value) {
		mChannelListXSL = value;
	}
	
	/**
	 * returns channel list XSL file path (absolute).
	 * 
	 * @return value.
	 */
	public String getChannelListXSLPath() {
		return mThemePath + "/xsl/" + mChannelListXSL;
	}
	
	/**
	 * returns channel list XSL file.
	 * 
	 * @return value.
	 */
	public String getChannelListXSL() {
		return mChannelListXSL;
	}
}
