/*
 * Moves files between the local disk and an FTP server through an Apache Commons Net FTPClient
 * held in mConnection, and lists and deletes remote files. connect must run first: it creates the
 * client, logs in and leaves mConnection set, and every transfer, list and delete method throws an
 * IOException while mConnection is null. The flags mBinaryTransfer and mVerboseMode are read by
 * later calls, so they must be set before the calls they should affect. main parses command-line
 * options into a fresh instance, transfer connects and then uploads or downloads according to
 * mStoreFile, and disconnect ends the session.
 */
package igpp.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;

/**
 * A small FTP client for connecting to a server and transferring, listing
 * and deleting files. It can also be run from the command line.
 * Usage is: ftp [-s] [-b] [-v] [-u username] [-p password] hostname remote file
 * local file
 * 
 * Transfers use passive mode data connections.
 */
public class SimpleFTP
{
	/**
	 * Printed by main only in verbose mode.
	 */
	private static final String mVersion = "1.0.0";

	/**
	 * Printed to standard error when main does not find exactly three positional arguments.
	 */
	public static final String USAGE = "Usage: ftp [-s] [-b] [-v] [-u <username>] [-p <password>] <hostname> <remote file> <local file>\n"
			+ "\n"
			+ "Default behavior is to download a file and use ASCII transfer mode.\n"
			+ "\t-s store file on server (upload)\n"
			+ "\t-b use binary transfer mode\n"
			+ "\t-v verbose mode. show all messages between the server and client\n";

	/**
	 * Null until connect succeeds, and set back to null whenever connect fails.
	 */
	private FTPClient mConnection = null;
	/**
	 * mStoreFile makes transfer upload instead of download, and mBinaryTransfer is checked before
	 * each get or put.
	 */
	boolean mStoreFile = false, mBinaryTransfer = false, mError = false;
	boolean mVerboseMode = false;
	/**
	 * connect takes its credentials as parameters, so these fields reach the server only when main
	 * passes them to transfer.
	 */
	String mServer = null, mRemote = null, mLocal = null, mUsername = "anonymous", mPassword = null;

	/**
	 * Main method.
	 */
	public final static void main(String[] args)
	{
		int base = 0;
		SimpleFTP me = new SimpleFTP();

		// parse arguments
		for (base = 0; base < args.length; base++)
		{
			// Options are matched by prefix, so "-sv" sets only the store flag; parsing stops at
			// the first argument that matches no prefix.
			if (args[base].startsWith("-s"))
			{
				me.mStoreFile = true;
			}
			else if (args[base].startsWith("-b"))
			{
				me.mBinaryTransfer = true;
			}
			else if (args[base].startsWith("-v"))
			{
				me.mVerboseMode = true;
			}
			else if (args[base].startsWith("-u"))
			{
				// "-u" and "-p" consume the following argument; if it is absent, base moves past
				// the end and the count check below fails.
				base += 1;

				if (base < args.length)
					me.mUsername = args[base];
			}
			else if (args[base].startsWith("-p"))
			{
				base += 1;

				if (base < args.length)
					me.mPassword = args[base];
			}
			else
			{
				break;
			}
		}

		if (me.mVerboseMode)
			System.out.println("Version: "+mVersion);

		// Exactly three positional arguments must remain, e.g. "-b -u bob host r.txt l.txt" leaves
		// base at 3 of 6.
		if ((args.length - base) != 3)
		{
			System.err.println("length: "+args.length+"; base: "+base);
			System.err.println(USAGE);
			System.exit(1);
		}

		me.mServer = args[base++];
		me.mRemote = args[base++];
		me.mLocal = args[base];

		try
		{
			me.transfer(me.mServer, me.mUsername, me.mPassword, me.mRemote, me.mLocal);
			// Skipped when transfer throws, since the exception jumps straight to the stack-trace
			// printout.
			me.disconnect();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Connects and runs one transfer but leaves the session open; the caller must call disconnect.
	 */
	public void transfer(String server, String username, String password, String remote, String local) throws IOException
	{
		connect(server, username, password);
		if (mStoreFile)
			putFile(remote, local);
		else
			getFile(remote, local);
	}

	/**
	 * Takes credentials from the URL user info, split at the first colon only, so "bob:a:b" gives
	 * user "bob" and password "a:b". Only the host is passed on, so any port in the URL is not
	 * used.
	 */
	public void connect(String path) throws IOException
	{
		String username = null;
		String password = null;

		URL url = new java.net.URL(path);
		
		String userInfo = url.getUserInfo();
		if (userInfo != null)
		{
			String[] part = userInfo.split(":", 2);
			username = part[0];
			if (part.length > 1)
				password = part[1];
		}

		setVerboseMode(mVerboseMode);

		connect(url.getHost(), username, password);

		setVerboseMode(mVerboseMode);
	}

	/**
	 * Replaces any earlier client without disconnecting it.
	 */
	public void connect(String server, String username, String password) throws IOException
	{
		mConnection = new FTPClient();

		// The listener copies mVerboseMode now, so later setVerboseMode calls do not change what
		// this connection's listener prints.
		mConnection.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out), mVerboseMode));

		if (username == null)
			username = "anonymous";
		
		// The anonymous-login password is built as the local user name, "@", and the local host
		// name; getLocalHost can throw before any connection is made.
		if (password == null)
			password = System.getProperty("user.name") + "@" + InetAddress.getLocalHost().getHostName();

		// Connect to server
		try
		{
			mConnection.connect(server);
			if (mVerboseMode)
				System.out.println("Connected to " + server + ".");
			

			// After connection attempt, you should check the reply code to verify
			// success.
			int reply = mConnection.getReplyCode();

			// A non-2xx greeting reply means the server refused the session.
			if (!FTPReply.isPositiveCompletion(reply))
			{
				mConnection.disconnect();
				mConnection = null;
				throw new IOException("FTP server refused connection.");
			}

			// Login
			if (mConnection.login(username, password) == false)
			{
				// Logs out before disconnecting when the server rejects the login.
				mConnection.logout();
				mConnection.disconnect();
				mConnection = null;
				throw new IOException("Unable to login to server.");
			}
			
			if (mVerboseMode)
				System.out.println("Remote system is " + mConnection.getSystemName());
		}
		catch (IOException e)
		{
			// Every IOException in the block, including the two thrown above, ends here, so
			// callers only ever see "Could not connect to server."
			if (mConnection != null && mConnection.isConnected())
			{
				try
				{
					mConnection.disconnect();
				}
				catch (IOException f)
				{
				}
			}
			mConnection = null;			
			throw new IOException("Could not connect to server.");
		}
	}

	/**
	 * Same as disconnect.
	 */
	public void close()
	{
		disconnect();
	}

	/**
	 * Logs out before closing the socket; the socket is closed also when logout fails. Errors are
	 * ignored, and mConnection is kept, so isConnected asks the client.
	 */
	public void disconnect()
	{
		if (mConnection == null)
			return;

		if (mConnection.isConnected())
		{
			try
			{
				try
				{
					mConnection.logout();
				}
				finally
				{
					mConnection.disconnect();
				}
			}
			catch (IOException f)
			{
			}
		}
	}

	/**
	 * A closed control connection is rethrown as a plain IOException, and other IOExceptions
	 * propagate unchanged.
	 */
	public void deleteFile(String remote) throws IOException
	{
		if (mConnection == null)
			throw new IOException("Connection to server does not exist");

		try
		{
			mConnection.deleteFile(remote);
		}
		catch (FTPConnectionClosedException e)
		{
			throw new IOException("Server closed connection.");
		}
	}

	/**
	 * Creates or truncates the local file before the transfer starts, and closes it in the finally
	 * block even when retrieveFile throws.
	 */
	public void getFile(String remote, String local) throws IOException
	{
		if (mConnection == null)
			throw new IOException("Connection to server does not exist");

		try
		{
			if (mBinaryTransfer)
				mConnection.setFileType(FTP.BINARY_FILE_TYPE);

			// Passive mode is set before each data transfer so the client opens the data
			// connection.
			mConnection.enterLocalPassiveMode();
			
			// Write data to local file stream
			OutputStream output = new FileOutputStream(local);
			boolean done;
			try
			{
				done = mConnection.retrieveFile(remote, output);
			}
			finally
			{
				output.close();
			}
			// A refused transfer leaves no empty local file behind
			if (!done)
			{
				new File(local).delete();
				throw new IOException("Unable to get " + remote + ": " + mConnection.getReplyString().trim());
			}
		}
		catch (FTPConnectionClosedException e)
		{
			throw new IOException("Server closed connection.");
		}
	}

	/**
	 * The caller owns the stream; it is written but not closed here.
	 */
	public void getFile(String remote, OutputStream output) throws IOException
	{
		if (mConnection == null)
			throw new IOException("Connection to server does not exist");

		try
		{
			if (mBinaryTransfer)
				mConnection.setFileType(FTP.BINARY_FILE_TYPE);

			mConnection.enterLocalPassiveMode();
			
			// Write data to provided stream
			if (!mConnection.retrieveFile(remote, output))
				throw new IOException("Unable to get " + remote + ": " + mConnection.getReplyString().trim());
		}
		catch (FTPConnectionClosedException e)
		{
			throw new IOException("Server closed connection.");
		}
	}

	/**
	 * Returns whatever listNames yields, which can be null when the server gives no listing.
	 */
	public String[] listFiles(String pathname) throws IOException
	{
		String[] names = null;
		if (mConnection == null)
			throw new IOException("Connection to server does not exist");		

		try
		{
			mConnection.enterLocalPassiveMode();
			
			names = mConnection.listNames(pathname);
		}
		catch (FTPConnectionClosedException e)
		{
			throw new IOException("Server closed connection.");
		}
		
		return names;
	}

	/**
	 * The local stream is closed in the finally block whether or not storeFile succeeds.
	 */
	public void putFile(String remote, String local) throws IOException
	{
		if (mConnection == null)
			throw new IOException("Connection to server does not exist");

		try
		{
			if (mBinaryTransfer)
				mConnection.setFileType(FTP.BINARY_FILE_TYPE);

			mConnection.enterLocalPassiveMode();
			
			// Read data from local file stream
			InputStream input = new FileInputStream(local);
			boolean done;
			try
			{
				done = mConnection.storeFile(remote, input);
			}
			finally
			{
				input.close();
			}
			if (!done)
				throw new IOException("Unable to put " + remote + ": " + mConnection.getReplyString().trim());
		}
		catch (FTPConnectionClosedException e)
		{
			throw new IOException("Server closed connection.");
		}		
	}

	/**
	 * The caller owns the input stream and must close it.
	 */
	public void putFile(String remote, InputStream input) throws IOException
	{
		if (mConnection == null)
			throw new IOException("Connection to server does not exist");

		try
		{
			if (mBinaryTransfer)
				mConnection.setFileType(FTP.BINARY_FILE_TYPE);

			mConnection.enterLocalPassiveMode();
			
			// Read data from provided stream
			if (!mConnection.storeFile(remote, input))
				throw new IOException("Unable to put " + remote + ": " + mConnection.getReplyString().trim());
		}
		catch (FTPConnectionClosedException e)
		{
			throw new IOException("Server closed connection.");
		}		
	}
	
	/**
	 * Only stores the values; connect does not read these fields.
	 */
	public void setLogin(String username, String password)
	{
		mUsername = username;
		mPassword = password;
	}

	/**
	 * Affects messages printed by later connect calls and the listener that connect creates.
	 */
	public void setVerboseMode(boolean verboseMode)
	{
		mVerboseMode = verboseMode;

	}

	public boolean isConnected()
	{
		if (mConnection == null)
			return false;
		
		return mConnection.isConnected();
	}
	
	/**
	 * Inner class, so instances need an enclosing SimpleFTP. Each sent command and received reply
	 * is printed and flushed at once when its own flag is set.
	 */
	public class PrintCommandListener implements ProtocolCommandListener
	{
		private PrintWriter mWriter;
		private boolean mVerboseMode = true;

		public PrintCommandListener(PrintWriter writer, boolean verboseMode)
		{
			mWriter = writer;
			mVerboseMode = verboseMode;
		}

		public void protocolCommandSent(ProtocolCommandEvent event)
		{
			if (mVerboseMode == false)
				return;
			
			mWriter.print("Sent: " + event.getMessage());
			mWriter.flush();
		}

		public void protocolReplyReceived(ProtocolCommandEvent event)
		{
			if (mVerboseMode == false)
				return;
			
			mWriter.print("Received: " + event.getMessage());
			mWriter.flush();
		}

		/**
		 * Switches printing on or off for this listener alone.
		 */
		public void setVeboseMode(boolean mode)
		{
			mVerboseMode = mode;
		}

		public boolean getVeboseMode()
		{
			return mVerboseMode;
		}
	}
}
