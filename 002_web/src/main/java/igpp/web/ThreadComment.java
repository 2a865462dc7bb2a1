package igpp.web;

import igpp.xml.XMLParser;

import java.io.PrintStream;

import org.w3c.dom.Node;

/**
 * ThreadComment.
 */
public class ThreadComment extends XMLParser {
		
	String mVersion = "1.0.0";
	/**
	 * Every field starts as "", so dump and getXMLDocument see null only if a setter passes one.
	 */
	String mId = "";
	String mChannel = "";
	String mThread = "";
	String mDate = "";
	String mTitle = "";
	String mDetails = "";
	String mAuthor = "";
	String mEmail = "";
	String mStatus = "";

	/**
	 * for testing only.
	 *
	 * @param args 
	 */
	public static void main(String[] args) {
		ThreadComment me = new ThreadComment();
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
	 * dumps <code>ThreadComment</code> object.
	 * 
	 * @param out input value.
	 */
	public void dump(PrintStream out) {
		out.println("ID: " + mId);
		out.println("Channel: " + mChannel);
		out.println("Thread: " + mThread);
		out.println("Date: " + mDate);
		out.println("Title: " + mTitle);
		out.println("Details: " + mDetails);
		out.println("Author: " + mAuthor);
		out.println("Email: " + mEmail);
		out.println("Status: " + mStatus);
	}
	
	/**
	 * copy object.
	 * 
	 * @param comment input value.
	 */
	public void copy(ThreadComment comment) {
		// Copies from this object into comment. The argument is overwritten and this object stays
		// unchanged.
		comment.mId = mId;
		comment.mChannel = mChannel;
		comment.mThread = mThread;
		comment.mDate = mDate;
		comment.mTitle = mTitle;
		comment.mDetails = mDetails;
		comment.mAuthor = mAuthor;
		comment.mEmail = mEmail;
		comment.mStatus = mStatus;
	}

	/**
	 * returns value of <code>ThreadComment</code> object as XML comment.
	 * 
	 * @return value.
	 */
	public String getXMLDocument() {
		String buffer = "";
		
		// Only the tags below are written, in this order. mChannel is not included.
		buffer += "<comment>\n";
		buffer += makeTagContent("id", mId); 
		buffer += makeTagContent("thread", mThread); 
		buffer += makeTagContent("date", mDate); 
		buffer += makeTagContent("title", mTitle);
		buffer += makeTagContent("details", mDetails);
		buffer += makeTagContent("author", mAuthor);
		buffer += makeTagContent("email", mEmail);
		buffer += makeTagContent("status", mStatus);
		buffer += "</comment>\n";

		return buffer;
	}
	
	/**
	 * returns whether this is the specified comment.
	 *
	 * @param itemID input value.
	 * @return value.
	 */
	public boolean isItem(String itemID) {
		// A null itemID matches every comment; otherwise the IDs are compared ignoring case.
		if (itemID == null) {
			return true;
		}
		if (mId.compareToIgnoreCase(itemID) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * returns value.
	 *
	 * @param isAdmin input value.
	 * @return value.
	 */
	public boolean isViewable(boolean isAdmin) {

		// Only the exact lowercase status "deleted" is hidden, and only from non-admins. Any other
		// status, including empty, is visible. mStatus must not be null.
		if (mStatus.compareTo("deleted") == 0) {
			return isAdmin;
		}
		return true;
	}

	/**
	 * sets comment using parameter.
	 *
	 * @param node input value.
	 * @exception Exception if an error occurs.
	 */
	public void setComment(Node node) throws Exception {
		processNode(node);
	}

	/**
	 * sets Id using parameter.
	 *
	 * @param value input value.
	 */
	public void setId(String value) {
		mId = value;
	}
	
	/**
	 * returns Id.
	 *
	 * @return value.
	 */
	public String getId() {
		return mId;
	}
	
	/**
	 * sets Channel using parameter.
	 *
	 * @param value input value.
	 */
	public void setChannel(String value) {
		mChannel = value;
	}
	
	/**
	 * returns Channel.
	 *
	 * @return value.
	 */
	public String getChannel() {
		return mChannel;
	}
	
	/**
	 * sets Thread using parameter.
	 *
	 * @param value input value.
	 */
	public void setThread(String value) {
		mThread = value;
	}
	
	/**
	 * returns Thread.
	 *
	 * @return value.
	 */
	public String getThread() {
		return mThread;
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
	 * returns Date.
	 *
	 * @return value.
	 */
	public String getDate() {
		return mDate;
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
	 * sets Details using parameter.
	 *
	 * @param value input value.
	 */
	public void setDetails(String value) {
		mDetails = value;
	}
	
	/**
	 * sets Details using parameter.
	 *
	 * @param node input value.
	 * @exception Exception if an error occurs.
	 */
	public void setDetails(Node node) throws Exception {
		// This overload takes the details from a DOM node's branch text instead of a plain string.
		mDetails = getBranchText(node);
	}

	/**
	 * returns Details.
	 *
	 * @return value.
	 */
	public String getDetails() {
		return mDetails;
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
	 * sets Email using parameter.
	 *
	 * @param value input value.
	 */
	public void setEmail(String value) {
		mEmail = value;
	}
	
	/**
	 * returns Email.
	 *
	 * @return value.
	 */
	public String getEmail() {
		return mEmail;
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
}
