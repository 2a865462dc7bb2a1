package igpp.mimic;

import igpp.util.Digest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HashMap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

/**
 * Command-line tool to repair or test a checksum file, plus static helpers that compute digests,
 * write records and load lists. The mShow flags here belong to this instance. load reads Config's
 * flags instead.
 */
class Checksum {

  // Output control flags
  boolean mShowMatch  = true;
  boolean mShowFailed = true;
  boolean mShowMissing = true;
  boolean mShowErrors = true;

  // Initialize default variables
  private String mVersion = "1.0.1";
  private String mOverview = "Tool to calculate, check and manage MD5 checksums on files.";
  private String mAcknowledge = "Development funded by NASA's PDS project at UCLA.";

  // Global parameters
  private static boolean mVerbose = false;


  // App options
  Options mAppOptions = new Options();

  public Checksum () {
    mAppOptions.addOption("h", "help", false, "Help. Dispay this text");
    mAppOptions.addOption("v", "verbose", false, "Verbose. Show status at each step.");
    // -r and -t take the checksum file name as their value.
    mAppOptions.addOption("r", "repair", true, "Repair. Repair a currupted checksum file by " +
        "removing blank lines and concatenated records.");
    mAppOptions.addOption("t", "test", true, "Test. Test a checksum file for any anomalies.");
  }

  /**
   * Main entry method for Mimic checksum tool.
   * @param args Parameter in String array from user specified arguments.
   */
  public static void main (String[] args) {
    Checksum me = new Checksum();

    // Show help if no arguments are given
    if (args.length == 0) {
      me.showHelp();
      return;
    }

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
        mVerbose = true;
      }

      // Repair damaged file
      if (line.hasOption("r")) {
        // -r is handled first, so when both -r and -t are given only the repair runs.
        me.repair(line.getOptionValue("r"));
        return;
      }

      // Test to find anomalies
      if (line.hasOption("t")) {
        me.test(line.getOptionValue("t"));
        return;
      }

    } catch (Exception e) {
      // Catch any last errors and report out
      System.out.println(":: Problem performing task ::");
      e.printStackTrace(System.out);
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
 * Repair a checksum file and write the result to standard output.
 * <p/>
 * Blank lines and duplicate records are dropped and concatenated
 * records are split into separate records.
 *
 * @param filename The name of the checksum file.
 * @throws IOException on error
 */
  public void repair(String filename) throws IOException {
    // The repaired list goes to standard output. Verbose messages go there too, so -v mixes them
    // into redirected output.
    long cnt = 0;
    HashMap<String, String> map = new HashMap<String, String>();

    // Open checksum file
    if (mVerbose) System.out.println("Testing: " + filename);

    BufferedReader reader;
    reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename)));
    String buffer;

    // Walk throuh checksum list
    while ((buffer = reader.readLine()) != null) {
      // Check if blank line
      cnt++;
      // Only truly empty lines count as blank. Whitespace-only lines and lines with fewer than
      // four fields match neither case below and are dropped silently.
      if ((buffer.length() == 0)) {
        continue;
      }

      // split without a limit means a path containing a comma yields more than four parts. Five or
      // six parts are one record whose path holds commas; seven or more are taken as two joined
      // records.
      String[] parts = buffer.split(",");

      if (parts.length >= 4 && parts.length < 7) {
        // Duplicates are keyed on the path. The first occurrence is kept and later ones are
        // dropped even if their digest differs.
        String path = buffer.split(",", 4)[3];
        if (!map.containsKey(path)) {
          System.out.print(buffer + "\n");
          map.put(path, parts[2]);
        }
      }

      if (parts.length >= 7) {
        // Strips the trailing digit run, which is taken as the length of the joined record. For
        // "a.txt1024", p[0] is "a.txt" and "1024" becomes the next length. A path ending in digits
        // also loses them: "f2" joined with "1024" leaves "f".
        String p[] = parts[3].split("[0-9]*$");
        System.out.print(parts[0] + "," + parts[1] + "," + parts[2] + ","
            + p[0] + "\n");

        // Only the second of the joined records is checked for duplicates, and fields after the
        // seventh are dropped.
        if (!map.containsKey(parts[6])) {
          System.out.print(parts[3].substring(p[0].length()) + "," + parts[4] + ","
              + parts[5] + "," + parts[6] + "\n");

          map.put(parts[6], parts[5]);
        }
      }

    }

    reader.close();

    // Report count
    if (mVerbose) System.out.println("Lines checked: " + cnt);

  }

  /**
   * Test checksum file for common errors.
   * <p/>
   * This checks for duplicate records, blank lines or records with
   * too many fields.
   *
   * @param filename The name of the checksum file.
   * @throws IOException on error
   */
  public void test(String filename) throws IOException {
    // Counts physical lines, so reported positions are 1-based file line numbers.
    long cnt = 0;
    HashMap<String, String> map = new HashMap<String, String>();

    // Open checksum file
    if (mVerbose) System.out.println("Testing: " + filename);

    BufferedReader reader;
    reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename)));
    String buffer;

    // Walk throuh checksum list
    while ((buffer = reader.readLine()) != null) {
      // Check if blank line
      cnt++;
      if ((buffer.length() == 0)) {
        System.out.println("[Blank]      Blank line at: " + cnt);
        continue;
      }

      String[] parts = buffer.split(",");
      if (parts.length < 4) {
        System.out.println("[Missing]    Missing fields at: " + cnt);
        continue;
      }
      if (parts.length > 4) {
        System.out.println("[Extra]      Extra fields at: " + cnt);
      }

      // Duplicates are keyed on the path field. The stored digest is never read.
      if (map.containsKey(parts[3])) {
        System.out.println("[Duplicate]  Duplicate entry at: " + cnt);
      } else {
        map.put(parts[3], parts[2]);
      }
    }

    reader.close();

    // Report count
    if (mVerbose) System.out.println("Lines checked: " + cnt);

  }

  /**
   * Set message output types for checks.
   * Currently valid types of 'o', 'f', 'm', or 'e'.
   *
   * @param flags String containing flags as characters that is used to control output types.
   */
  public void setMessage(String flags) {

    // Disable output
    mShowMatch = false;
    mShowFailed = false;
    mShowMissing = false;
    mShowErrors = false;

    // Set output types
    for (int i = 0; i < flags.length(); i++) {
      // Every type is switched off first, so the flags replace the previous setting. Unknown
      // letters are ignored, repeats are harmless, and an empty string leaves all four off.
      if (flags.charAt(i) == 'o') mShowMatch = true;
      if (flags.charAt(i) == 'f') mShowFailed = true;
      if (flags.charAt(i) == 'm') mShowMissing = true;
      if (flags.charAt(i) == 'e') mShowErrors = true;
    }
  }

  /**
   * Get checksum for specified file.
   * @param pathname The file path.
   * @return String containing file checksum
   * @throws Exception on error
   */
  static public String getChecksum(String pathname) throws Exception {
    String digest = "";

    File f = new File(pathname);

    // If directory, force digest code to indicate directory
    if (f.isDirectory()) {
      // Folders get the fixed dirDigest without reading anything, so folder records compare equal.
      // Files are digested with Config.mDigestFormat.
      digest = ChecksumRecord.dirDigest;
    } else {
      // Perform calculation on files
      digest = Digest.digestFile(Config.mDigestFormat, pathname);
    }

    return digest;
  }

  /**
   * Write checksum record to specified output file.
   * @param out      PrintStream of output files.
   * @param pathname The path to file to generate checksum record for.
   * @throws Exception on error
   */
  static public void writeChecksum(PrintStream out, String pathname)
      throws Exception {
    File f = new File(pathname);
    String digest = getChecksum(pathname);
    // Length stays 0 for folders, which together with dirDigest is what ChecksumRecord.isDir
    // needs.
    long len = 0;

    if (!f.isDirectory()) {
      len = f.length();
    }

    writeChecksum(out, len, f.lastModified(), digest, pathname);
  }

  /**
   * Write checksum record to specified output file.
   * @param out    PrintStream of output files.
   * @param record The ChecksumRecord to write.
   */
  static public void writeChecksum(PrintStream out, ChecksumRecord record) {
    writeChecksum(out, record.mFileLength, record.mLastModified, record.mDigest, record.mPath);
  }

  /**
   * Write checksum record to specified output file.
   * @param out       The PrintStream of output files.
   * @param pathname  The path to file to generate checksum record for.
   * @param pathcheck Substitute the file path with the String specified here.
   * @throws Exception on error
   */
  static public void writeChecksum(PrintStream out, String pathname, String pathcheck)
      throws Exception {
    File f = new File(pathname);
    String digest = getChecksum(pathname);
    long len = 0;

    if (!f.isDirectory()) {
      len = f.length();
    }

    // Size, time and digest come from pathname, but pathcheck is what gets recorded as the path.
    writeChecksum(out, len, f.lastModified(), digest, pathcheck);
  }

  /**
   * Write file stats out to stream.
   * @param out         PrintStream of output files.
   * @param fileLength  The File length in bytes.
   * @param lastModified Time stamp in long format.
   * @param digest      String containing checksum.
   * @param pathname    String containing file path.
   */
  static public void writeChecksum(PrintStream out, long fileLength,
                                   long lastModified, String digest, String pathname) {

    // Writes "length,time,digest,path", for example "2048,1000,<digest>,data/x.txt". The path
    // comes last so parse, which splits with a limit of 4, keeps any commas in it. The line ends
    // in "\n" on every platform.
    out.print(fileLength + "," + lastModified + "," + digest + "," + pathname + "\n");
  }

  /**
   * Indicates if record corresponds to a directory with hardcoded checksum value.
   * @param checksum The checksum value.
   * @return boolean Result is returned.
   */
  public static boolean isDirChecksum(String checksum) {

    if (ChecksumRecord.dirDigest.compareTo(checksum) == 0) return true;

    return false;
  }

  /**
   * Load checksum list into memory
   * @param path Root path to load checksum list for.
   * @return Hashmap containing the File path and the checksum record.
   * @throws IOException on io error
   */
  public static HashMap<String, ChecksumRecord>
  load(String path) throws IOException {
    ChecksumRecord rec;
    long cnt = 0;

    // The list is read from the root found for path, which may be an ancestor folder. Keys are the
    // paths exactly as written in the file.
    String rootPath = Config.findRoot(path);

    // Initialize the map of checksum records
    HashMap<String, ChecksumRecord> localMap = new HashMap<String, ChecksumRecord>();

    // Read checksum list if exists
    if (rootPath == null) {
      System.out.println("[" + path + "] Folder does not appear to be a Mimic managed archive.");
      return localMap;
    }

    // Open checksum file
    String mimicPath = Util.concatPath(Config.findRoot(path), Config.mChecksumFile);
    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(mimicPath)));
    String buffer;

    // Walk through checksum list
    while ((buffer = reader.readLine()) != null) {
      cnt++;
      rec = ChecksumRecord.parse(buffer);
      // A bad line is skipped and reading continues. A blank line is skipped too, because parse
      // returns null for it.
      if (rec == null) {
        if (Config.mShowErrors) {
          System.out.println(path + ": Incorrect entry format on line " + cnt);
        }
        continue;
      }

      // Add record to list
      localMap.put(rec.mPath, rec);
    }

    reader.close();

    return localMap;
  }

  /**
   * Load checksum list into memory
   * @param checkfile The Checksum file name.
   * @return Hashmap containing the File path and the checksum record.
   * @throws IOException on IO error
   */
  public static HashMap<String, ChecksumRecord>
  load(File checkfile) throws IOException {
    ChecksumRecord rec;
    long cnt = 0;

    // Initialize the map of checksum records
    HashMap<String, ChecksumRecord> localMap = new HashMap<String, ChecksumRecord>();

    // Open checksum file
    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(checkfile)));
    String buffer;

    // Walk through checksum list
    while ((buffer = reader.readLine()) != null) {
      cnt++;
      rec = ChecksumRecord.parse(buffer);
      if (rec == null) {
        if (Config.mShowErrors) {
          System.out.println(checkfile.getAbsolutePath() + ": Incorrect entry format on line " + cnt);
        }
        // A bad line is skipped and reading continues.
        continue;
      }

      // Add record to list
      localMap.put(rec.mPath, rec);
    }

    reader.close();

    return localMap;
  }

}
