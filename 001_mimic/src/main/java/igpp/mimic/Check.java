package igpp.mimic;

import igpp.util.Text;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

/**
 * Verifies each path given, or the root Config.findRoot finds when none is given, against its
 * checksum list. The counters are static because digest workers on pool threads and recursive
 * bundle checks all add to them.
 */
public class Check {

  // Application settings
  private String mVersion = "1.0.1";
  private String mOverview = "Tool to check the consistency of a Mimic managed collection.";
  private String mAcknowledge = "Development funded by NASA's VMO and PDS project at UCLA.";

  // Application parameters
  private boolean mVerbose = false;

  // Count objects
  private static long mProcessedBytes = 0;
  /**
   * These totals are never reset, so the summary covers every path and every bundle collection
   * checked in one run.
   */
  private static long mProcessedFiles = 0;
  private static long mDeniedFiles = 0;
  private static long mMissingFiles = 0;
  private static long mFailedFiles = 0;

  // Total number of thread used
  private static int mThreadPool = 16;

  // Files to exclude
  ArrayList<String> mExclude = new ArrayList<String>();

  // Result of check
  private static boolean mVerified = true;

  // App options
  Options mAppOptions = new Options();

  public Check() {
    mAppOptions.addOption("h", "help", false, "Display this text");
    mAppOptions.addOption("v", "verbose", false, "Verbose. Show status at each step.");
    mAppOptions.addOption("n", "new", false, "New. Check for new files.");
    mAppOptions.addOption("q", "quick", false, "Quick. Check file size to determine if file has " +
        "been modified. Disables checksum calculation.");
    mAppOptions.addOption("s", "summary", false, "Summary. Provide a summary of task at completeion.");
    // This text is built when the object is created, before arguments are parsed, so help always
    // shows the default of 16 even if -d is given.
    mAppOptions.addOption("d", "thread", true, "Thread. The number of threads to use." +
        " Default: " + mThreadPool);
    mAppOptions.addOption("l", "list", true, "List. The path to the checksum file list.");
    mAppOptions.addOption("m", "message", true, "Message. The type of messages to output." +
        " Types are: o: valid matches; f: failed matches; m: missing files; e: error." +
        " Default: " +
        "ofme");
    mAppOptions.addOption("x", "exclude", true, "Exclude. A comma separated list of the prefix" +
        " of files or folder names to exclude from checksum generation or testing.");
  }

  /**
   * Main entry method for Mimic check tool.
   * <p/>
   * Accepted arguments are documented in the application help text. Use the "-h"
   * argument to view help.
   *
   * @param args Parameter in String array from user specified arguments.
   */
  public static void main(String[] args) {
    Check me = new Check();

    String[] rootPath = null;
    boolean newCheck = false;
    boolean quick = false;
    boolean summary = false;

    // Set default message types
    Config.setMessage("ofme");

    // Command parser
    CommandLineParser parser = new PosixParser();
    try {
      // Parse arguments
      CommandLine line = parser.parse(me.mAppOptions, args);

      // Is help needed
      if (line.hasOption("h")) {
        me.showHelp();
        return;
      }

      // Set verbose output
      if (line.hasOption("v")) {
        me.mVerbose = true;
      }

      // New file check
      if (line.hasOption("n")) {
        newCheck = true;
      }

      // Set time stamp based check; disable checksum calculation
      if (line.hasOption("q")) {
        quick = true;
      }

      // Set show summary
      if (line.hasOption("s")) {
        summary = true;
      }

      // Set thread pool
      if (line.hasOption("d")) {
        // A value that is not a number throws NumberFormatException, which is caught below and
        // printed as a problem. Values below 1 are rejected later by Executors.newFixedThreadPool
        // when verifyList runs.
        mThreadPool = Integer.parseInt(line.getOptionValue("d"));
      }

      // Set message type
      if (line.hasOption("m")) {
        // The user's flags are passed in place of the defaults set above, so "-m f" asks for
        // failures only.
        Config.setMessage(line.getOptionValue("m"));
      }

      // Set files to exclude
      if (line.hasOption("x")) {
        // Entries are kept exactly as typed, so "-x a, b" excludes the prefixes "a" and " b", with
        // the space included.
        String[] list = line.getOptionValue("x").split(",");
        for (String item : list) {
          me.mExclude.add(item);
        }
      }

      // Set checksum list, relative to each archive root
      if (line.hasOption("l")) {
        Config.mChecksumFile = line.getOptionValue("l");
      }

      // Get the path to check; otherwise use current
      if (line.getArgs().length == 0) {
        rootPath = new String[1];
        // A null root is handled below by the message that the folder is not Mimic managed.
        rootPath[0] = Config.findRoot();
      } else {
        rootPath = line.getArgs();
      }

      // Start elapsed timer
      long startTime = System.currentTimeMillis();

      // Check if initialized
      if (rootPath[0] == null) {
        System.out.println("Folder does not appear to be Mimic managed archive.");
        System.out.println("Try 'mimic-check -h' to view command options.");
        System.out.println("To initialize a folder use 'mimic-clone'.");
        return;
      }

      // Check each path
      for (String sourcePath : rootPath) {
        // Skip files in exclude list
        if (!Text.isInPrefixList(sourcePath, me.mExclude)) {
          // The [OK] line depends on the message flags, but [FAILED] is always printed.
          if (me.check(sourcePath, me.mExclude, quick, newCheck)) {
            if (Config.mShowMatch) {
              System.out.println("[OK]      " + sourcePath);
            }
          } else {
            System.out.println("[FAILED]   " + sourcePath);
          }
        }
      }

      // Print summary set or verbose
      if (summary || me.mVerbose) {
        System.out.println("Done.");

        // Calculate elapsed time
        long elapsed = System.currentTimeMillis() - startTime;

        // Output summary
        System.out.println("     Elapsed time: " + (elapsed / 1000.0)
            + " sec (" + Text.toDuration(elapsed) + ")");
        System.out.println("     Failed Files: " + Text.toThousands(mFailedFiles));
        System.out.println("    Missing Files: " + Text.toThousands(mMissingFiles));
        System.out.println("     Denied Files: " + Text.toThousands(mDeniedFiles));
        System.out.println("  Processed Files: " + Text.toThousands(mProcessedFiles));
        System.out.println("  Processed Bytes: " + Text.toUnitizedBytes(mProcessedBytes));
      }

    } catch (Exception e) {
      // Catch any last errors and report out
      System.out.println(":: Problem performing task ::");
      // Only the message is shown by default; the stack trace needs -v.
      System.out.println(e.getMessage());
      if (me.mVerbose) {
        e.printStackTrace(System.out);
      }
      return;
    }

  }

  /**
   * Output Help string to console.
   */
  public void showHelp() {
    System.out.println("");
    System.out.println(this.getClass().getName() + "; Version: " + mVersion);
    System.out.println(mOverview);
    System.out.println("");
    System.out.println("Usage: java " + this.getClass().getName() + " [options] [file...]");
    System.out.println("");
    System.out.println("Options:");
    HelpFormatter formatter = new HelpFormatter();
    formatter.printHelp(this.getClass().getName(), mAppOptions);
    System.out.println("");
    System.out.println("Acknowledgements:");
    System.out.println(mAcknowledge);
    System.out.println("");
  }

  /**
   * Recursively check file and or folder for non-matching files.
   * <p/>
   * This method recurses and reports files that do NOT match their checksum
   * values.
   *
   * @param path      The folder to check. May also be a single file name.
   * @param exclude   An ArrayList containing a list of files prefixes to exclude.
   * @param quick     If true use file size for file checking and do not calculate a checksum.
   * @param newCheck  Recursively check against existing checksum file and generate new list
   *                  of files that are missing from checksum file.
   * @return boolean  A true is returned is compare matches.
   * @throws Exception on error
   */
  public boolean check(String path, ArrayList<String> exclude, boolean quick, boolean newCheck)
      throws Exception {

    // Assume success
    boolean verified = true;
    // The result flag is reset on every call, including the recursive calls for bundle
    // collections. verifyList reports its result through this field.
    mVerified = true;

    // Checksum scanner
    Scan scan = new Scan();

    // Set recursive scanner
    scan.setRecursive(true);

    // Set verbose scanner
    scan.setVerbose(mVerbose);

    // Add files to exclude
    scan.addExclude(exclude);

    // Load bundle
    HashMap<String, BundleRecord> bundleList;
    // An empty map means the path is a plain collection, which is verified directly below.
    bundleList = Bundle.load(Util.concatPath(path, Config.mBundleFile));

    // If bundles are specified then process only those
    if (!bundleList.isEmpty()) {
      System.out.println("Bundle ->     " + path);
      for (String b : bundleList.keySet()) {
        String collectionPath = Util.concatPath(path, b);

        // Check if specified collection is to be excluded
        if (Text.isInPrefixList(b, exclude)) {
          continue;
        }

        // Process this collection; one failed collection fails the bundle
        if (check(collectionPath, exclude, quick, newCheck)) {
          System.out.println("[OK]      " + collectionPath);
        } else {
          verified = false;
          System.out.println("[FAILED]   " + collectionPath);
        }
      }

      // Return result of bundle check
      return verified;
    }

    // If new file check is enabled then check for new files
    if (newCheck == true) {
      // Any file on disk that is not in the list fails the check, even when every listed record
      // matches.
      ArrayList<String> newFiles = scan.scanNew(path);
      if (newFiles.size() > 0) {
        System.out.println("New Files: " + Text.toThousands(newFiles.size()));
        if (newFiles.size() > 0) {
          System.out.println("First few files:");
          int cnt = 0;
          for (String pathname : newFiles) {
            System.out.println("   " + pathname);
            // Print only the first few
            if (++cnt > 10) break;
          }
        }

        verified = false;
      }
    }

    // Verify checksum list
    if (verifyList(path, quick) == false) verified = false;

    // Return result of check
    return verified;
  }

  /**
   * Check checksum records against the current files.
   * <p/>
   * This is the main method that tests each checksum record against the
   * actual file.
   *
   * @param path  The folder containing the managed collection.
   * @param quick Do not use digest check if true.
   * @return boolean True is returned if check passed.
   * @throws Exception on error
   */
  public boolean verifyList(String path, boolean quick) throws Exception {
    // Counts physical lines, blank ones included, so error line numbers match the file (1-based).
    int cnt = 0;

    // Open checksum file
    String checkPath = Util.concatPath(path, Config.mChecksumFile);
    // A missing checksum file makes FileInputStream throw, and the error propagates to main.
    File file = new File(checkPath);
    BufferedReader reader;
    reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
    String buffer;

    // Create a thread pool for processing list.
    ExecutorService executor = Executors.newFixedThreadPool(mThreadPool);

    // A record that parse cannot read ends the loop with an exception; the list is still closed
    // and the pool shut down, so its threads do not keep the program running.
    try {
      // Walk throuh checksum list
      while ((buffer = reader.readLine()) != null) {
        // Check if blank line
        cnt++;
        // Only leading and trailing whitespace is removed, including any at the end of the path
        // field.
        buffer = buffer.trim();
        if ((buffer.length() == 0)) {
          continue;
        }

        // Parse record
        ChecksumRecord rec = ChecksumRecord.parse(buffer);
        // A line with fewer than four comma fields is reported and skipped. A non-numeric length or
        // time makes parse throw instead.
        if (rec == null) {
          if (Config.mShowErrors) {
            System.out.println("[ERROR]   " + path + "; Incorrect entry format on line " + cnt);
          }
          continue;
        }

        // Increment files count
        mProcessedFiles++;
        // Bytes are taken from the record, not the disk, and are counted before the existence test,
        // so missing files still add their recorded size.
        mProcessedBytes += rec.mFileLength;

        // Validate checksum record
        String pathName = rec.mPath;
        String fullPath = Util.concatPath(path, pathName);
        File test = new File(fullPath);

        // Check for missing or denied files
        if (!test.exists()) {
          mMissingFiles++;
          mVerified = false;
          if (Config.mShowMissing) {
            System.out.println("[MISSING] " + pathName + "; File is missing.");
          }
        } else if (!test.canRead()) {
          mDeniedFiles++;
          mVerified = false;
          if (Config.mShowMissing) {
            System.out.println("[DENIED]  " + pathName + "; Access denied.");
          }
        } else if (!rec.isDir() && (rec.mFileLength != test.length())) {
          mFailedFiles++;
          mVerified = false;
          if (Config.mShowFailed) {
            System.out.println("[FAILED]  " + pathName + "; File length mismatch.");
          }
        } else if (rec.mLastModified != test.lastModified()) {
          mFailedFiles++;
          mVerified = false;
          if (Config.mShowFailed) {
            System.out.println("[FAILED]  " + pathName + "; Time stamp mismatch.");
          }
        } else if (quick == false) {
          // The fixed pool queues tasks without limit, so every record can be queued before any
          // finishes. Output from workers may interleave with lines printed by this loop.
          Runnable worker = new CompareChecksumTask(rec.mDigest, rec.mPath, fullPath);
          executor.execute(worker);
        }

      }
    } finally {
      reader.close();
      // shutdown accepts no new tasks but lets queued ones run to completion.
      executor.shutdown();
    }

    // Wait until all threads are finish
    while (!executor.isTerminated()) {
      try {
        Thread.sleep(2);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    // All workers have finished by now, so their results are included in the flag.
    return mVerified;
  }

  /**
   * Inner class: it needs an enclosing Check and updates the static counters and flag from pool
   * threads.
   */
  class CompareChecksumTask implements Runnable {
    private String checksum;
    private String sourcePath;
    private String fullPath;

    public CompareChecksumTask(String checksum, String sourcePath, String fullPath) {
      this.checksum = checksum;
      this.sourcePath = sourcePath;
      this.fullPath = fullPath;
    }

    @Override
    public void run() {
      try {
        // Calculate the checksum
        if (checksum.compareTo(Checksum.getChecksum(fullPath)) == 0) {
          if (Config.mShowMatch) {
            System.out.println("[OK]      " + sourcePath);
          }
        } else {
          mFailedFiles++;
          mVerified = false;
          if (Config.mShowFailed) {
            System.out.println("[FAILED]  " + sourcePath + "; Checksum mismatch.");
          }
        }
        // Send message on error
      } catch (Exception e) {
        // Any exception while reading the file, for example one removed after the existence test,
        // is reported as unable to check.
        if (Config.mShowFailed) {
          System.out.println("[FAILED]  " + sourcePath + "; Unable to check file.");
        }
        mVerified = false;
      }

    }
  }

}
