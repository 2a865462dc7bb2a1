/*
 * Command-line diagnostic that reports what the Java runtime and the JSch SSH library support, and
 * can also fetch a URL or try an SSH login. main reads options into local variables and the
 * verbose flag, then takes one of two paths. With a URL, it relaxes HTTPS checks for the whole
 * JVM, lists Signature algorithms and downloads the URL, following redirects. Otherwise it prints
 * the AES key-length limit and checks DH; only when a user is given does it print JSch's algorithm
 * settings and, with -t, connect. Any exception that reaches main prints its message and exits
 * with status 2.
 */
package igpp.mimic;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

/**
 * Helper app to download URL content.
 * 
 */
public class Test {

	/**
	 * Printed by showHelp next to the class name.
	 */
	private String mVersion = "1.0.0";
	private String mOverview =
		"Determine information about the system and supported SSH protocol.";
	
	private String mAcknowledge = "Development funded by NASA's VMO and PDS project at UCLA.";
	
	/**
	 * Set only by -v; when true, main also prints stack traces. Parsing finishes before -v is
	 * read, so a parse failure never shows a trace.
	 */
	private boolean mVerbose = false;
	/**
	 * Bare file name that checkSSH and testConnect append to the user's ~/.ssh/ directory. It also
	 * feeds the -k help text, so changing it updates both.
	 */
	private String mKeyFile = "id_rsa";
	
	/** Supported options */
	Options mAppOptions = new Options();

	/**
	 * <p>
	 * Configure command-line application.
	 * </p>
	 */
	public Test()
	{

		/** Setup supported options */

		mAppOptions.addOption("h", "help", false, "Display this text");
		// Each option pairs a short and a long name; main queries them only by the short letter,
		// so a renamed letter must also change there.
		mAppOptions.addOption("v", "verbose", false, "Verbose. Show status at each step.");
        // Takes effect only together with -u, because testConnect is called inside the username
        // branch of main.
        mAppOptions.addOption("t", "test", false, "Test. Test logging into to remote host.");
        // Giving -l switches main to the URL path, so no key or SSH tests run in that run.
        mAppOptions.addOption("l", "url", true,
                "URL. The URL of resource to transfer.");
        mAppOptions.addOption("u", "user", true,
                "User. The name of the user to connect as to host.");
        // The value is joined after the ~/.ssh/ prefix, so it names a file inside that directory
        // rather than a free path.
        mAppOptions.addOption("k", "keyfile", true,
                "Keyfile. The name of the file containing the SSH private key. Default: " + mKeyFile);
        // Defaults to localhost in main when omitted.
        mAppOptions.addOption("n", "name", true,
                "Name. The name of the host to connect to.");

	}

	/**
	 * <p>
	 * Application entry point.
	 * </p>
	 * <p>
	 * Initializes and executes requested command-supplied actions.
	 * </p>
	 * 
	 * @param args
	 */
	public static void main(String[] args) {

        // An instance is needed because the options and the verbose flag are instance fields,
        // while every test method is static.
        Test me = new Test();

        // Staying null means the SSH section prints only its heading.
        String username = null;
        String hostname = "localhost";
        String keyfile = me.mKeyFile;
        String url = null;
        boolean test = false;

        try {

            // create the command line parser
            CommandLineParser parser = new PosixParser();

            // parse the command line arguments
            CommandLine line = parser.parse(me.mAppOptions, args);

            // check argument validity ...

            if (line.hasOption("h")) {
                // Help ends the run before any test or network access.
                me.showHelp();
                return;
            }

            if (line.hasOption("v")) {
                me.mVerbose = true;
            }

            if (line.hasOption("t")) {
                test = true;
            }

            if (line.hasOption("l")) {
                url = line.getOptionValue("l");
            }

            if (line.hasOption("k")) {
                keyfile = line.getOptionValue("k");
            }

            if (line.hasOption("u")) {
                username = line.getOptionValue("u");
            }

            if (line.hasOption("n")) {
                hostname = line.getOptionValue("n");
            }

        }
        catch (Exception e) {
            // Exit status 2 marks a command-line error that happened before any test ran.
            System.out.println("Error: " + e.getMessage());
            if (me.mVerbose) {
                e.printStackTrace(System.err);
            }
            System.exit(2);
        }
        
        System.out.println("Run with \"-h\" argument for full help.");
        System.out.println("");

        try {

            if (url != null)
            {
                System.out.println("== URL tests ==");
                // Must precede the download, because it changes the process-wide
                // HttpsURLConnection defaults that later connections copy when they are created.
                Test.trustAllCerts();
                Test.showSupportedProtocols();
                // No cookies on the first request; the redirect branches supply them on later
                // hops.
                Test.downloadURL(url, null);
            }
            else
            {
                System.out.println("== Running key tests ==");
                Test.keyLengthDetector();
                Test.keyPairGenerate();

                System.out.println("");
                System.out.println("== SSH tests ==");
                if (username != null)
                {
                    // addIdentity inside checkSSH loads the key file, so a missing or unreadable
                    // key throws here and the run ends through the catch below.
                    Test.checkSSH(username, hostname, keyfile);
    
                    if (test)
                    {
                        // testConnect catches its own errors, so a failed login prints a message
                        // but does not exit with status 2.
                        Test.testConnect(username, hostname, keyfile);
                    }
                }
            }


        }
        catch (Exception e) {
            // Same handling as parse errors; an exception from any test in the chosen path stops
            // the remaining tests.
            System.out.println("Error: " + e.getMessage());
            if (me.mVerbose) {
                e.printStackTrace(System.err);
            }
            System.exit(2);
        }
    }
	
	/**
	 * <p>
	 * Display help/usage text.
	 * </p>
     */
	public void showHelp()
	{
		
		System.out.println("");
		System.out.println(this.getClass().getName() + "; Version: " + mVersion );
                System.out.println(mOverview);
                System.out.println("");
		System.out.println("Usage: java " + this.getClass().getName() + " [options]");
		System.out.println("");
		System.out.println("Options:");
		
		HelpFormatter formatter = new HelpFormatter();
        // HelpFormatter prints a usage line and a table built from every option registered in the
        // constructor.
        formatter.printHelp(this.getClass().getName(), mAppOptions);
        
        System.out.println("");
        System.out.println("Acknowledgements:");
		System.out.println(mAcknowledge);
        System.out.println("");

	}
	
	/**
	 * <p>
	 * Relax HTTPS certificate checks: every certificate and every host name
	 * is accepted by the HTTPS connections opened after this call.
	 * </p>
	 * 
	 * @throws Exception
	 */
	public static void trustAllCerts() throws Exception
	{
		// Both check methods have empty bodies, so any certificate chain passes; the empty issuer
		// list means no CA names are advertised.
		TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			public void checkClientTrusted(X509Certificate[] certs, String authType) { }
			public void checkServerTrusted(X509Certificate[] certs, String authType) { }
		} };
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is offered.
		context.init(null, trustAll, new SecureRandom());
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		// Returning true accepts any host name, even one that does not match the certificate.
		HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);
	}
	
	/**
	 * <p>
	 * Display the underlying communication protocols supported by Java's
	 * utilities.
	 * </p>
	 */
	public static void showSupportedProtocols()
	{
		System.out.println("-- Supported Protocols --");
		// A TreeSet sorts the names and drops duplicates, since several providers can register the
		// same algorithm.
		TreeSet<String> algorithms = new TreeSet<String>(); // aka Signature
															// algorithm
		Provider[] providers = Security.getProviders();
		for (Provider provider : providers) {
			for (Provider.Service service : provider.getServices()) {
				// Only services of type Signature are collected; other service types are skipped.
				if (service.getType().equals("Signature")) {
					algorithms.add(service.getAlgorithm());
				}
			}
		}
		for (String protocol : algorithms) {
			System.out.println(protocol);
		}
		System.out.println("-------------------------");
	}
	
	/**
	 * <p>
	 * Download the provided URL.
	 * </p>
	 * <p>
	 * Determines the network protocol and calls the appropriate download method
	 * accordingly.
	 * </p>
	 * 
	 * @param inUrl
	 *            the URL to download
     * @param cookies
	 */
	public static void downloadURL(String inUrl, String cookies) throws Exception
	{
		
		URL obj = new URL(inUrl);
		
	    switch(obj.getProtocol().toUpperCase())
	    {
	    	case "HTTPS":
	    		downloadWithHTTPS(inUrl, cookies);
	    		break;
	    	case "HTTP":
	    		downloadWithHTTP(inUrl, cookies);
	    		break;
	    	default:
	    		System.out.println("Unsupported protocol: " + obj.getProtocol());
		}
		
	}

	/**
	 * <p>
	 * Download the provided URL.
	 * </p>
	 * <p>
	 * Uses HTTPS connection
	 * </p>
	 * 
	 * @param inUrl
	 *            the URL to download
	 * @param cookies
	 *            cookies from prior call.
	 */
	public static void downloadWithHTTPS(String inUrl, String cookies) throws Exception
	{
		URL obj = new URL(inUrl);
		// The cast holds because downloadURL sends only https URLs here.
		HttpsURLConnection conn = (HttpsURLConnection) obj.openConnection();

		// A read that waits more than 500 ms throws a SocketTimeoutException; no connect timeout
		// is set.
		conn.setReadTimeout(500);
		// Cookies set by the response that redirected here
		if (cookies != null)
			conn.setRequestProperty("Cookie", cookies);

		System.out.println("Request URL ... " + inUrl);

		boolean redirect = false;

		// normally, 3xx is redirect
		int status = conn.getResponseCode();
		// Only 301, 302 and 303 count as redirects. Other codes fall to the read branch, where
		// getInputStream throws an IOException for statuses of 400 and above.
		if (status != HttpURLConnection.HTTP_OK)
		{
			if (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_SEE_OTHER)
				redirect = true;
		}

		System.out.println("Response Code ... " + status);

		if (redirect)
		{
			// get redirect url from "location" header field
			String newUrl = conn.getHeaderField("Location");

			// get cookies from the header field
			String newCookies = conn.getHeaderField("Set-Cookie");

			// open the new connnection again; a relative location is resolved against this URL
			downloadURL(new URL(obj, newUrl).toString(), newCookies);

		} else
		{

			// Bytes are decoded with the platform default charset. readLine strips the line
			// endings, which the loop restores as "\n".
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String inputLine;
			StringBuffer html = new StringBuffer();

			while ((inputLine = in.readLine()) != null)
			{
				html.append(inputLine + "\n");
			}
			// Closing the reader releases the connection's input stream.
			in.close();

			System.out.println("URL Content... \n" + html.toString());
			System.out.println("Done");

		}

		return;
	}

	/**
	 * <p>
	 * Download the provided URL.
	 * </p>
	 * <p>
	 * Uses HTTP connection
	 * </p>
	 * 
	 * @param inUrl
	 *            the URL to download
	 * @param cookies
	 *            cookies from prior call.
	 */
	public static void downloadWithHTTP(String inUrl, String cookies) throws Exception
	{
		URL obj = new URL(inUrl);
		// Mirrors downloadWithHTTPS except for the connection type; a change to one usually
		// belongs in both.
		HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
	 
		// Same 500 ms read timeout as the HTTPS path.
		conn.setReadTimeout(500);
		if (cookies != null)
			conn.setRequestProperty("Cookie", cookies);
	 
		System.out.println("Request URL ... " + inUrl);
	 
		boolean redirect = false;
	 
		// normally, 3xx is redirect
		int status = conn.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			if (status == HttpURLConnection.HTTP_MOVED_TEMP
				|| status == HttpURLConnection.HTTP_MOVED_PERM
					|| status == HttpURLConnection.HTTP_SEE_OTHER)
			redirect = true;
		}
	 
		System.out.println("Response Code ... " + status);
	 
		// A 301, 302 or 303 from an http URL to https is passed back through downloadURL, which
		// switches to the HTTPS handler with the forwarded Set-Cookie value.
		if (redirect) {
	 
			// get redirect url from "location" header field
			String newUrl = conn.getHeaderField("Location");
	 
			// get cookies from the header field
			String newCookies = conn.getHeaderField("Set-Cookie");
	 
			// open the new connnection again; a relative location is resolved against this URL
			downloadURL(new URL(obj, newUrl).toString(), newCookies);
	 
		} else {
	 
			// Reached for 200 and for any status that is not one of the three redirects; error
			// statuses throw from getInputStream.
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String inputLine;
			StringBuffer html = new StringBuffer();
	 
			while ((inputLine = in.readLine()) != null) {
			html.append(inputLine + "\n");
			}
			in.close();
	 
			System.out.println("URL Content... \n" + html.toString());
			System.out.println("Done");
	 
		}
	 
		return;
		
	}

	/**
	 * Detect size limitation of encryption keys.
	 */
	public static void keyLengthDetector()
	{
		// Stays 0 when AES is unavailable, so a printed 0 means the lookup failed. An unlimited
		// policy reports Integer.MAX_VALUE.
		int allowedKeyLength = 0;
		try {
			allowedKeyLength = Cipher.getMaxAllowedKeyLength("AES");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		System.out.println("The allowed key length for AES is: " + allowedKeyLength);
	}

    /**
	 * Detect if we can generate a key. If JCE is not via a jar then it might be
	 * in the server classes dir.
	 */
	public static void keyPairGenerate()
	{

        try {

			// Success only means both DH services can be obtained; no key is generated or
			// exchanged.
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH");
			KeyAgreement ka = KeyAgreement.getInstance("DH");

			System.out.println("Key pair generation successful!");

		} catch (NoSuchAlgorithmException e) {
			
			// The failure is printed rather than thrown, so the SSH tests still run afterwards.
			System.out.println(e);
			System.out.println("\"DH KeyPairGenerator\" errors are typically because JCE is either missing or inaccessible in the run-time environment.");

		}

	}

    /**
	 * Test SSH
	 */
    public static void checkSSH(String user, String host, String keyfile) throws Exception
    {

		JSch jsch = new JSch();
		
		// getSession does not connect. The getConfig calls below show the algorithm lists the
		// client would offer, not what the server supports.
		Session session = jsch.getSession(user, host, 22);
		// With "yes", a host missing from known_hosts or whose key changed is rejected at connect
		// instead of being added.
		session.setConfig("StrictHostKeyChecking", "yes");

		jsch.addIdentity(System.getProperty("user.home") + "/.ssh/" + keyfile);
		// Both paths assume a Unix-style ~/.ssh layout under the user.home property.
		jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");

		System.out.println("kex: Key exchange algorithms");
		System.out.println("value: " + session.getConfig("kex"));
		System.out.println("");
		System.out.println("server_host_key: Algorithms supported for the server host key.");
		System.out.println("value: " + session.getConfig("server_host_key"));
		System.out.println("");
		System.out.println(
				"cipher.s2c: encryption algorithms used for server-to-client transport. See CheckCiphers.");
		System.out.println("value: " + session.getConfig("cipher.s2c"));
		System.out.println("");
		System.out.println(
				"cipher.c2s: encryption algorithms used for client-to-server transport. See CheckCiphers.");
		System.out.println("value: " + session.getConfig("cipher.c2s"));
		System.out.println("");
		System.out.println(
				"mac.s2c: message authentication code algorithms for server-to-client transport.");
		System.out.println("value: " + session.getConfig("mac.s2c"));
		System.out.println("");
		System.out.println(
				"mac.c2s: message authentication code algorithms for client-to-server transport.");
		System.out.println("value: " + session.getConfig("mac.c2s"));
		System.out.println("");
		System.out.println(
				"compression.s2c: Compression algorithms for server-to-client transport. The default is \"none\", but this library also supports \"zlib\" and \"zlib@openssh.com\". (Other compression algorithms can't be put in, it seems.)");
		System.out.println("value: " + session.getConfig("compression.s2c"));
		System.out.println("");
		System.out.println(
				"compression.c2s: Compression algorithms for client-to-server transport. The default is \"none\", but this library also supports \"zlib\" and \"zlib@openssh.com\". (Other compression algorithms can't be put in, it seems.)");
		System.out.println("value: " + session.getConfig("compression.c2s"));
		System.out.println("");
		System.out.println(
				"lang.s2c: Language preferences for server-to-client human readable messages (should normally be empty)");
		System.out.println("value: " + session.getConfig("lang.s2c"));
		System.out.println("");
		System.out.println(
				"lang.c2s: Language preferences for client-to-server human readable messages (should normally be empty)");
		System.out.println("value: " + session.getConfig("lang.c2s"));
		System.out.println("");

	}

    /**
	 * Test SSH connection.
	 */
	public static void testConnect(String user, String host, String keyfile)
	{
		try {
			int port = 22;

			System.out.println("== Testing Connection ==");
			
			JSch jsch = new JSch();
			
			// Port 22 is fixed; there is no option to change it.
			Session session = jsch.getSession(user, host, port);
			session.setConfig("StrictHostKeyChecking", "yes");
	
			System.out.println("");
					
			jsch.addIdentity(System.getProperty("user.home") + "/.ssh/" + keyfile);
			jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
			// connect performs the key exchange, host-key check against known_hosts and public-key
			// login in one step; any failure is thrown into the catch below.
			session.connect();
	
			// Disconnecting right away shows the login works without opening any channel.
			session.disconnect();
			
			System.out.println("Successfully connected to " + host + " as " + user);
			
		}
		catch (Exception ex) {
			// Errors are reported and the trace printed even without -v, and nothing is rethrown
			// to main.
			System.out.println("Unable to connected to " + host + " as " + user);
			System.out.println("Error: " + ex.getMessage());
			ex.printStackTrace(System.err);
		}

		return;
	}

}
