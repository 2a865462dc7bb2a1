/*
 * Holds a web site's configuration as string fields with defaults, hands WEB-INF/conf/site.conf
 * under a site directory to the XMLParser superclass, and renders the fields back as XML. Getters
 * build file-system paths for thread channels, topics and user records from mThreadPath and
 * mUserPath, and XSL stylesheet paths from mSiteRoot. When mSiteRoot is still empty after loading,
 * load sets it to the site directory, so the XSL getters need load or setSiteRoot first.
 * removeItem deletes a file or a whole directory tree.
 */
package igpp.web;

import igpp.util.Text;
import igpp.xml.XMLParser;

import java.io.File;

public class Site extends XMLParser
{
	String mVersion = "1.0.0";
	
	//////////////////////////////////////////////////////////////////////////
	//
	// SITE configuration attributes
	//
	//////////////////////////////////////////////////////////////////////////	
	
	String mConfigPathName = "";
	
	String mSiteName = "Site Name";
	String mSiteDescription = "Generic Site Description";
	String mSiteAuthor = "Site Author";

	/**
	 * Defaults for the descriptive labels; any of them may be empty strings, which getXMLDocument
	 * still emits as tags.
	 */
	String mSiteWebMaster = "";
	String mSiteAdmin = "Site Admin";	

	String mSiteRelease = "";
	String mSiteTheme = "default";
	String mSiteHome = "";
	String mSiteLanguage = "en-us";
	String mSiteCharacterEncoding = "ISO-8859-1";
	/**
	 * Empty means load substitutes the directory passed to it.
	 */
	String mSiteRoot = "";
	
	String mSitePrivacyLink = "";	

	String mPoweredByLabel = "Example Lab - Webpack";
	String mPoweredByLink = "http://www.lab.example/webpack";	

	String mHostedByLabel = "";
	String mHostedByLink = "";	
	/**
	 * Segments are separated by "::", which getHostedByAddress turns into line breaks.
	 */
	String mHostedByAddress = "";
	
	String mFundedByLabel = "";
	String mFundedByLink = "";
	
	String mIconFeed = "/theme/common/images/feed-icon-16x16.png";	
	
	String mLabelSearch = "Search";
	String mLabelRSS = "RSS";
	String mLabelAtom = "Atom";	

	/**
	 * Base directory under which each channel has its own subdirectory.
	 */
	String mThreadPath = "";
	/**
	 * Bare stylesheet file names; the matching getters prefix them with mSiteRoot and
	 * "/theme/xsl/".
	 */
	String mThreadRSS = "threadRSS.xsl";
	String mThreadFeedXSL = "threadFeed.xsl";
	String mThreadFullXSL = "threadFull.xsl";
	String mThreadChannelXSL = "threadChannel.xsl";
	String mThreadChannelListXSL = "threadChannelList.xsl";
	
	/**
	 * Directory holding one XML file per user.
	 */
	String mUserPath = "";
	String mUserLogin = "";
	String mUserLogout = "";

	/**
	 * Loads the configuration from the directory given as the first argument and prints it as XML.
	 */
	public static void main(String args[])
	{
		Site me = new Site();

		if (args.length < 1)
		{
			System.out.println("Version: " + me.mVersion);
			System.out.println("Usage: " + me.getClass().getName() + " {path}");
			System.exit(1);
		}

		try
		{
			me.load(args[0]);
			System.out.println(me.getXMLDocument(0));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public Site()
	{
		// Sets the name getXMLDocument uses for the enclosing tag.
		setClassName("Site");
	}
	
	@Override
	public void load(String propPath) throws Exception
	{		
		// E.g. "/srv/site" gives "/srv/site/WEB-INF/conf/site.conf", kept for getConfigPathName.
		mConfigPathName = propPath + "/WEB-INF/conf/site.conf";				
		super.load(mConfigPathName);
		
		if (mSiteRoot.length() == 0)
			mSiteRoot = propPath;
	}
	
	/**
	 * Emits the outer tag at indent level n and every field at level n+1, in a fixed order. The
	 * hosted-by address is written raw, with "::" unchanged.
	 */
	public String getXMLDocument(int n)
	{
		String buffer = "";
		
		buffer += getTagOpen(n, getClassName());
	      
		buffer += getTaggedValue(n+1, "SiteName", mSiteName);
		buffer += getTaggedValue(n+1, "SiteDescription", mSiteDescription);
		buffer += getTaggedValue(n+1, "SiteAuthor", mSiteAuthor);

		buffer += getTaggedValue(n+1, "SiteWebMaster", mSiteWebMaster);
		buffer += getTaggedValue(n+1, "SiteAdmin", mSiteAdmin);	

		buffer += getTaggedValue(n+1, "SiteRelease", mSiteRelease);
		buffer += getTaggedValue(n+1, "SiteTheme", mSiteTheme);
		buffer += getTaggedValue(n+1, "SiteHome", mSiteHome);
		buffer += getTaggedValue(n+1, "SiteLanguage", mSiteLanguage);
		buffer += getTaggedValue(n+1, "SiteRoot", mSiteRoot);	
		buffer += getTaggedValue(n+1, "SiteCharacterEncoding", mSiteCharacterEncoding);	
		buffer += getTaggedValue(n+1, "SitePrivacyLink", mSitePrivacyLink);
		
		buffer += getTaggedValue(n+1, "HostedByLabel", mHostedByLabel);
		buffer += getTaggedValue(n+1, "HostedByLink", mHostedByLink);	
		buffer += getTaggedValue(n+1, "HostedByAddress", mHostedByAddress);

		buffer += getTaggedValue(n+1, "FundedByLabel", mFundedByLabel);
		buffer += getTaggedValue(n+1, "FundedByLink", mFundedByLink);	
		
		buffer += getTaggedValue(n+1, "PoweredByLabel", mPoweredByLabel);
		buffer += getTaggedValue(n+1, "PoweredByLink", mPoweredByLink);

		buffer += getTaggedValue(n+1, "IconFeed", mIconFeed);
		
		buffer += getTaggedValue(n+1, "LabelSearch", mLabelSearch);
		buffer += getTaggedValue(n+1, "LabelRSS", mLabelRSS);
		buffer += getTaggedValue(n+1, "LabelAtom", mLabelAtom);
		
		buffer += getTaggedValue(n+1, "ThreadPath", mThreadPath);
		buffer += getTaggedValue(n+1, "ThreadRSS", mThreadRSS);
		buffer += getTaggedValue(n+1, "ThreadFeedXSL", mThreadFeedXSL);
		buffer += getTaggedValue(n+1, "ThreadFullXSL", mThreadFullXSL);
		buffer += getTaggedValue(n+1, "ThreadChannelXSL", mThreadChannelXSL);
		buffer += getTaggedValue(n+1, "ThreadChannelListXSL", mThreadChannelListXSL);

		buffer += getTaggedValue(n+1, "UserPath", mUserPath);
		buffer += getTaggedValue(n+1, "UserLogin", mUserLogin);
		buffer += getTaggedValue(n+1, "UserLogout", mUserLogout);
	      
		buffer += getTagClose(n, getClassName());
		
		return buffer;
	}

	/**
	 * Maps null to an empty string and returns other values unchanged.
	 */
	public String stringValue(String value)
	{
		if (value == null)
			return "";
		
		return value;
	}
	
	/**
	 * With mUserPath "/data/users" and name "bob" on a system using "/", gives
	 * "/data/users/bob.xml".
	 */
	public String getUserPathName(String userName)
	{
		return mUserPath + System.getProperty("file.separator") + userName + ".xml";
	}

	/**
	 * E.g. thread path "/data/t", channel "news", thread "t1" give "/data/t/news/t1/topic.xml".
	 */
	public String getThreadDescription(String channel, String thread)
	{
		return getThreadPathName(channel, thread) + System.getProperty("file.separator") + "topic.xml";
	}

	public String getThreadPathName(String channel, String thread)
	{
		return mThreadPath + System.getProperty("file.separator") + channel + System.getProperty("file.separator") + thread;
	}

	public String getChannelDescription(String channel)
	{
		return getChannelPathName(channel) + System.getProperty("file.separator") + "channel.xml";
	}

	public String getChannelPathName(String channel)
	{
		return mThreadPath + System.getProperty("file.separator") + channel;		
	}
	
	/**
	 * Returns the exception message on failure, or an empty string when no exception occurred.
	 */
	public String removeItem(String pathName)
	{
		String message = "";
		try
		{
			File file = new File(pathName);
			removeItem(file);
		}
		catch (Exception e)
		{
			message = e.getMessage();
		}

		return message;
	}

	/**
	 * Skips an entry whose name Text.isMatch matches against "..".
	 */
	public void removeItem(File file) throws Exception
	{
		if (file == null)
			return;

		if (Text.isMatch(file.getName(), ".."))
			return;

		// listFiles returns null for a plain file, so only directories recurse.
		File[] list = file.listFiles();
		if (list != null)
		{
			for (int i = 0; i < list.length; i++)
			{
				removeItem(list[i]);
			}

			// Children are removed first because a directory is deleted only once it is empty; a
			// failed delete returns false and is not reported.
			file.delete();
		}
		else
		{
			file.delete();
		}
	}

	/**
	 * Empty until load runs.
	 */
	public String getConfigPathName(){return mConfigPathName;}
	
	public void setSiteName(String value){mSiteName = value;}
	public String getSiteName(){return mSiteName;}

	public void setSiteDescription(String value){mSiteDescription = value;}
	public String getSiteDescription(){return mSiteDescription;}

	public void setSiteAuthor(String value){mSiteAuthor = value;}
	public String getSiteAuthor(){return mSiteAuthor;}
	
	public void setSiteTheme(String value){mSiteTheme = value;}
	public String getSiteTheme(){return mSiteTheme;}

	public void setSiteWebMaster(String value){mSiteWebMaster = value;}
	public String getSiteWebMaster(){return mSiteWebMaster;}

	public void setSiteAdmin(String value){mSiteAdmin = value;}
	public String getSiteAdmin(){return mSiteAdmin;}	

	public void setSiteRelease(String value){mSiteRelease = value;}
	public String getSiteRelease(){return mSiteRelease;}

	public void setSiteHome(String value){mSiteHome = value;}
	public String getSiteHome(){return mSiteHome;}

	public void setSiteLanguage(String value){mSiteLanguage = value;}
	public String getSiteLanguage(){return mSiteLanguage;}

	/**
	 * Overrides the directory that load would otherwise fill in when site.conf gives no root.
	 */
	public void setSiteRoot(String value){mSiteRoot = value;}
	public String getSiteRoot(){return mSiteRoot;}
	
	public void setSiteCharacterEncoding(String value){mSiteCharacterEncoding = value;}
	public String getSiteCharacterEncoding(){return mSiteCharacterEncoding;}

	public void setSitePrivacyLink(String value){mSitePrivacyLink = value;}
	public String getSitePrivacyLink(){return mSitePrivacyLink;}	

	public void setHostedByLabel(String value){mHostedByLabel = value;}
	public String getHostedByLabel(){return mHostedByLabel;}

	public void setHostedByLink(String value){mHostedByLink = value;}
	public String getHostedByLink(){return mHostedByLink;}	
	
	public void setHostedByAddress(String value){mHostedByAddress = value;}
	/**
	 * E.g. "A::B" is returned as "A<br/>B", ready for HTML output.
	 */
	public String getHostedByAddress(){return mHostedByAddress.replaceAll("::", "<br/>");}
	
	public void setFundedByLabel(String value){mFundedByLabel = value;}
	public String getFundedByLabel(){return mFundedByLabel;}
	
	public void setFundedByLink(String value){mFundedByLink = value;}
	public String getFundedByLink(){return mFundedByLink;}		

	public void setPoweredByLabel(String value){mPoweredByLabel = value;}
	public String getPoweredByLabel(){return mPoweredByLabel;}

	public void setPoweredByLink(String value){mPoweredByLink = value;}
	public String getPoweredByLink(){return mPoweredByLink;}	
	
	public void setIconFeed(String value){mIconFeed = value;}
	public String getIconFeed(){return mIconFeed;}
	
	public void setLabelSearch(String value){mLabelSearch = value;}
	public String getLabelSearch(){return mLabelSearch;}
	
	public void setLabelRSS(String value){mLabelRSS = value;}
	public String getLabelRSS(){return mLabelRSS;}
	
	public void setLabelAtom(String value){mLabelAtom = value;}
	public String getLabelAtom(){return mLabelAtom;}
	
	public void setThreadPath(String value){mThreadPath = value;}
	public String getThreadPath(){return mThreadPath;}

	public void setThreadRSS(String value){mThreadRSS = value;}
	/**
	 * Uses "/" rather than the platform separator, e.g. root "/srv/site" gives
	 * "/srv/site/theme/xsl/threadRSS.xsl".
	 */
	public String getThreadRSS(){return mSiteRoot + "/theme/xsl/" + mThreadRSS;}	
	/**
	 * The stored name without the root and theme prefix, as the setter received it.
	 */
	public String getThreadRSSValue(){return mThreadRSS;}

	public void setThreadFeedXSL(String value){mThreadFeedXSL = value;}
	public String getThreadFeedXSL(){return mSiteRoot + "/theme/xsl/" + mThreadFeedXSL;}
	public String getThreadFeedXSLValue(){return mThreadFeedXSL;}

	public void setThreadFullXSL(String value){mThreadFullXSL = value;}
	public String getThreadFullXSL(){return mSiteRoot + "/theme/xsl/" + mThreadFullXSL;}
	public String getThreadFullXSLValue(){return mThreadFullXSL;}

	public void setThreadChannelXSL(String value){mThreadChannelXSL = value;}
	public String getThreadChannelXSL(){return mSiteRoot + "/theme/xsl/" + mThreadChannelXSL;}
	public String getThreadChannelXSLValue(){return mThreadChannelXSL;}	

	public void setThreadChannelListXSL(String value){mThreadChannelListXSL = value;}
	public String getThreadChannelListXSL(){return mSiteRoot + "/theme/xsl/" + mThreadChannelListXSL;}
	public String getThreadChannelListXSLValue(){return mThreadChannelListXSL;}	
	
	/**
	 * The base that getUserPathName joins with each user name.
	 */
	public void setUserPath(String value){mUserPath = value;}
	public String getUserPath(){return mUserPath;}

	public void setUserLogin(String value){mUserLogin = value;}
	public String getUserLogin(){return mUserLogin;}

	public void setUserLogout(String value){mUserLogout = value;}
	public String getUserLogout(){return mUserLogout;}
}
