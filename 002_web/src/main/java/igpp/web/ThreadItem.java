package igpp.web;

import igpp.xml.XMLParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * ThreadItem. One thread: a folder holding topic.xml and one file for each comment.
 */
public class ThreadItem extends XMLParser {

	String mID = "";
	String mDate = "";
	String mAuthor = "";
	ArrayList<ThreadComment> mComments = new ArrayList<ThreadComment>();

	/**
	 * loads the comments of the thread in the folder specified by <code>path</code> parameter.
	 * Each ".xml" file other than topic.xml is one comment, taken in name order.
	 *
	 * @param path input value.
	 * @return the newest modification time of the comment files, or 0 if there are none.
	 * @exception Exception if a comment cannot be read.
	 */
	public long loadComments(String path) throws Exception {
		long modified = 0;
		// listFiles gives null when path is not a readable directory; the thread then has no
		// comments and 0 is returned.
		File[] list = new File(path).listFiles();
		if (list == null) {
			return modified;
		}
		// listFiles has no set order; sorting by path gives the name order, so 001.xml comes
		// before 002.xml.
		Arrays.sort(list);
		for (File file : list) {
			// topic.xml holds the thread itself, so it is never read as a comment.
			if (!file.getName().endsWith(".xml") || file.getName().equals("topic.xml")) {
				continue;
			}
			ThreadComment comment = new ThreadComment();
			comment.load(file.getPath());
			// mComments is never cleared here, so loading twice adds each comment twice.
			mComments.add(comment);
			// lastModified gives 0 when it cannot be read, which leaves the maximum unchanged.
			modified = Math.max(modified, file.lastModified());
		}
		return modified;
	}

	/**
	 * returns whether this is the specified thread.
	 *
	 * @param itemID input value.
	 * @return true if itemID is null or equals the ID, ignoring case.
	 */
	public boolean isItem(String itemID) {
		// Null matches every thread.
		if (itemID == null) {
			return true;
		}
		// With no ID loaded, mID is "" and matches only "".
		return mID.compareToIgnoreCase(itemID) == 0;
	}

	/**
	 * returns thread as XML document, without its comments. makeThread writes this form to
	 * topic.xml.
	 *
	 * @return value.
	 */
	public String getXMLDocument() {
		return getXMLDocument(false);
	}

	/**
	 * returns thread as XML document.
	 *
	 * @param all if true every comment is included.
	 * @return value.
	 */
	public String getXMLDocument(boolean all) {
		String buffer = "";
		int n = 0;

		buffer += getTagOpen(n, "Item");
		buffer += getTaggedValue(n + 1, "ID", mID);
		buffer += getTaggedValue(n + 1, "Date", mDate);
		buffer += getTaggedValue(n + 1, "Author", mAuthor);
		if (all) {
			for (ThreadComment comment : mComments) {
				buffer += comment.getXMLDocument();
			}
		}
		buffer += getTagClose(n, "Item");

		return buffer;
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
	 * sets Date using parameter.
	 *
	 * @param value input value.
	 */
	public void setDate(String value) {
		mDate = value;
	}

	/**
	 * sets Author using parameter.
	 *
	 * @param value input value.
	 */
	public void setAuthor(String value) {
		mAuthor = value;
	}
}
