package igpp.web;

import igpp.util.Date;
import igpp.util.Digest;
import igpp.util.Text;
import igpp.xml.XMLParser;

import java.io.File;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * ThreadChannel.
 */
public class ThreadChannel extends XMLParser {
	
	String mVersion = "1.0.0";
	String mID = "";
	String mTitle = "";
	String mDescription = "";
	String mLink = "";
	String mLanguage = "";
	String mCopyright = "";
	String mAuthor = "";
	String mStatus = "";
	String mGenerator = "Sample- AJAX";
	String mDocs = "http://www.docs.example/software/ajax";
	/**
	 * Stays 0 until a thread or its comments supply a timestamp.
	 */
	long mModified = 0;
	String[] mAdminList = null;
	ArrayList<ThreadItem> mThread = new ArrayList<ThreadItem>();
	
	/**
	 * for testing only.
	 *
	 * @param args 
	 */
	public static void main(String[] args) {
		ThreadChannel me = new ThreadChannel();
		if (args.length < 1) {
			System.out.println("Version: " + me.mVersion);
			System.out.println("Usage: " + me.getClass().getName() + " {xmlFile}");
			// Exits with status 1 when no XML file argument is given.
			System.exit(1);
		}
		try {
			me.load(args[0]);
			me.dump(System.out);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * dumps <code>ThreadChannel</code> object.
	 *
	 * @param out input value.
	 */
	public void dump(PrintStream out) {
		out.println("ID: " + mID);
		out.println("Title: " + mTitle);
		out.println("Description: " + mDescription);
		out.println("Link: " + mLink);
		out.println("Language: " + mLanguage);
		out.println("Author: " + mAuthor);
		out.println("Status: " + mStatus);
		out.println("Copyright: " + mCopyright);
		out.println("Modified: " + mModified);
		out.println("Admin: " + getAdmin());
	}
	
	/**
	 * loads thread specified via <code>pathName</code> parameter.
	 *
	 * @param pathName input value.
	 * @exception Exception if an error occurs.
	 */
	public void loadThread(String pathName) throws Exception {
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
		// A null list means the folder is not a readable directory, and no threads are added.
		if (fileList == null) {
			return;
		}
		for (int i = 0; i < fileList.length; i++) {
			// Each subdirectory is one thread; entries whose canonical path cannot be resolved are
			// skipped. Paths here are joined with "/".
			mThread.add(loadThreadItem(pathName + "/" + fileList[i]));
		}
	}

	/**
	 * loads thread specified via <code>pathName</code> parameter.
	 *
	 * @param pathName input value.
	 * @return value.
	 * @exception Exception if an error occurs.
	 */
	public ThreadItem loadThreadItem(String pathName) throws Exception {
		ThreadItem item = new ThreadItem();
		// topic.xml is read first, and then the comments stored in the same thread folder.
		item.load(pathName + "/topic.xml");
		long modified = item.loadComments(pathName);
		// When loadComments returns 0, the modification time of topic.xml is used instead.
		if (modified == 0) {
			modified = Digest.lastModified(pathName + "/topic.xml");
		}
		// The channel keeps the newest time of its threads.
		mModified = Math.max(mModified, modified);
		return item;
	}
	
	/**
	 * returns a thread.
	 *
	 * @param threadID input value.
	 * @return value.
	 */
	public ThreadItem getThreadItem(String threadID) {

		ThreadItem item = null;
		
		for (int i = 0; i < mThread.size(); i++) {
			item = mThread.get(i);
			// The match ignores case and the first match wins. threadID must not be null.
			if (item.getID().compareToIgnoreCase(threadID) == 0) {
				return item;
			}
		}
		return null;
	}

	/**
	 * returns channel as XML document.
	 *
	 * @return value.
	 */
	public String getXMLDocument() {
		
		// Metadata only, with no Modified tag and no threads. makeChannel writes this form to
		// channel.xml.
		String buffer = "";
		int n = 0;
		
		buffer += getTagOpen(n, "Channel");
		buffer += getTaggedValue(n + 1, "ID", mID);
		buffer += getTaggedValue(n + 1, "Title", mTitle);
		buffer += getTaggedValue(n + 1, "Description", mDescription);
		buffer += getTaggedValue(n + 1, "Link", mLink);
		buffer += getTaggedValue(n + 1, "Language", mLanguage);
		buffer += getTaggedValue(n + 1, "Author", mAuthor);
		buffer += getTaggedValue(n + 1, "Status", mStatus);
		buffer += getTaggedValue(n + 1, "Copyright", mCopyright);
		buffer += getTaggedValue(n + 1, "Admin", getAdmin());
		buffer += getTagClose(n, "Channel");
		
		return buffer;
	}

	/**
	 * returns channel as XML document.
	 *
	 * @param all input value.
	 * @return value.
	 */
	public String getXMLDocument(boolean all) {
		return getXMLDocument(null, all);
	}

	/**
	 * returns channel as XML document.
	 * 
	 * @param threadID input value.
	 * @param all input value.
	 * @return value.
	 */
	public String getXMLDocument(String threadID, boolean all) {
		
		String buffer = "";
		ThreadItem item;
		int n = 0;
		
		// The full form adds Modified and every thread item that accepts threadID through isItem.
		buffer += getTagOpen(n, "Channel");
		buffer += getTaggedValue(n + 1, "ID", mID);
		buffer += getTaggedValue(n + 1, "Title", mTitle);
		buffer += getTaggedValue(n + 1, "Description", mDescription);
		buffer += getTaggedValue(n + 1, "Link", mLink);
		buffer += getTaggedValue(n + 1, "Language", mLanguage);
		buffer += getTaggedValue(n + 1, "Author", mAuthor);
		buffer += getTaggedValue(n + 1, "Status", mStatus);
		buffer += getTaggedValue(n + 1, "Copyright", mCopyright);
		buffer += getTaggedValue(n + 1, "Modified", getModifiedDate());
		buffer += getTaggedValue(n + 1, "Admin", getAdmin());

		for (int i = 0; i < mThread.size(); i++) {
			item = mThread.get(i);
			if (item.isItem(threadID) == true) {
				buffer += item.getXMLDocument(all);
			}
		}
		
		buffer += getTagClose(n, "Channel");

		return buffer;
	}
	
	/**
	 * returns whether this is the specified channel.
	 * 
	 * @param chanID input value.
	 * @return true if this is the specified channel.
	 */
	public boolean isChannel(String chanID) {
		
		// A null chanID matches any channel; otherwise the IDs are compared ignoring case.
		if (chanID == null) {
			return true;
		}
		
		if (mID.compareToIgnoreCase(chanID) == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * returns whether channel is administered by the specified user.
	 * 
	 * @param name input value.
	 * @return true if channel is administered by the specified user.
	 */
	public boolean isAdmin(String name) {
		
		if (name == null) {
			return false;
		}
		
		// No one counts as admin until setAdmin has given a list.
		if (mAdminList == null) {
			return false;
		}
		
		for (int i = 0; i < mAdminList.length; i++) {
			// Admin names must match exactly, including case, unlike channel and thread IDs. List
			// entries must not be null.
			if (mAdminList[i].compareTo(name) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * sets channel using parameter.
	 * 
	 * @param node input value.
	 * @exception Exception if an error occurs.
	 */
	public void setChannel(Node node) throws Exception {
		processNode(node);
	}
	
	/**
	 * returns thread.
	 * @return value.
	 */
	public ArrayList<ThreadItem> getThread() {
		// Returns the live list, so changes made by the caller affect this channel.
		return mThread;
	}
	
	/**
	 * sets ID using parameter.
	 *
	 * @param value input value.
	 */
	public void setID(String value) {
		mID = value;
	}
	
	/**
	 * returns ID.
	 *
	 * @return value.
	 */
	public String getID() {
		return mID;
	}

	/**
	 * sets Title using parameter.
	 *
	 * @param value input value.
	 */
	public void setTitle(String value) {
		mTitle = value;
	}
	
	/**
	 * returns Title.
	 *
	 * @return value.
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * sets Link using parameter.
	 *
	 * @param value input value.
	 */
	public void setLink(String value) {
		mLink = value;
	}
	
	/**
	 * returns Link.
	 *
	 * @return value.
	 */
	public String getLink() {
		return mLink;
	}
	
	/**
	 * sets Description using parameter.
	 *
	 * @param value input value.
	 */
	public void setDescription(String value) {
		mDescription = value;
	}
	
	/**
	 * returns Description.
	 *
	 * @return value.
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * sets Language using parameter.
	 *
	 * @param value input value.
	 */
	public void setLanguage(String value) {
		mLanguage = value;
	}
	
	/**
	 * returns Language.
	 *
	 * @return value.
	 */
	public String getLanguage() {
		return mLanguage;
	}
	
	/**
	 * sets Copyright using parameter.
	 *
	 * @param value input value.
	 */
	public void setCopyright(String value) {
		mCopyright = value;
	}
	
	/**
	 * returns Copyright.
	 *
	 * @return value.
	 */
	public String getCopyright() {
		return mCopyright;
	}

	/**
	 * sets Author using parameter.
	 *
	 * @param value input value.
	 */
	public void setAuthor(String value) {
		mAuthor = value;
	}
	
	/**
	 * returns Author.
	 *
	 * @return value.
	 */
	public String getAuthor() {
		return mAuthor;
	}

	/**
	 * sets Admin using parameter.
	 *
	 * @param value input value.
	 */
	public void setAdmin(String value) {
		// The admins are kept as a parsed array. getAdmin rebuilds the string from this array with
		// Text.makeList.
		mAdminList = Text.parseList(value);
	}

	/**
	 * returns Admin.
	 *
	 * @return value.
	 */
	public String getAdmin() {
		return Text.makeList(mAdminList);
	}

	/**
	 * returns Admin list.
	 *
	 * @return value.
	 */
	public String[] getAdminList() {
		return mAdminList;
	}
	
	/**
	 * sets Status using parameter.
	 *
	 * @param value input value.
	 */
	public void setStatus(String value) {
		mStatus = value;
	}
	
	/**
	 * returns Status.
	 *
	 * @return value.
	 */
	public String getStatus() {
		return mStatus;
	}

	/**
	 * sets Generator using parameter.
	 *
	 * @param value input value.
	 */
	public void setGenerator(String value) {
		mGenerator = value;
	}
	
	/**
	 * returns Generator.
	 *
	 * @return value.
	 */
	public String getGenerator() {
		return mGenerator;
	}
	
	/**
	 * sets modified using parameter.
	 *
	 * @param value input value.
	 */
	public void setModified(long value) {
		mModified = value;
	}
	
	/**
	 * returns modified.
	 *
	 * @return value.
	 */
	public long getModified() {
		return mModified;
	}

	/**
	 * returns the modified date as a String, or "never" if not modified.
	 *
	 * @return value.
	 */
	public String getModifiedDate() {
		// A value of 0 means no timestamp was found, and it is reported as "never".
		if (mModified == 0) {
			return "never";
		}
		return Date.format(mModified);
	}
}
