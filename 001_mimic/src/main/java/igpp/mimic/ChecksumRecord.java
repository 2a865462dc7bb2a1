package igpp.mimic;

/**
 * A ChecksumRecord is composed of 4 parts:
 * 1) File Length. Size of file in bytes. For folders this is zero (0).
 * 2) Last Modified. Milliseconds since 1970.
 * 3) File CheckSum. File checksum value. For folders this is a set to a hard coded value.
 * 4) File path. File and folder path name.
 */

public class ChecksumRecord {
  /**
   * -1 marks an unset length. parse always overwrites all four fields.
   */
  long mFileLength   = -1;
  long mLastModified = 0;
  String mDigest     = null;
  String mPath       = null;
  /**
   * Fixed digest used for folders. isDir also requires a length of zero.
   */
  public static String dirDigest = "0000000000000000000000000000000000000000";


  /**
   * Create and empty ChecksumRecord.
   */
  ChecksumRecord () {
  }


  /**
   * Create a ChecksumRecord with the specified parameters.
   * @param fileLength File length in bytes.
   * @param lastModified Time stamp in epoch format.
   * @param digest Checksum or a hard coded value for folders.
   * @param path File and folder name.
   */
  ChecksumRecord(long fileLength, long lastModified, String digest, String path) {
    mFileLength = fileLength;
    mLastModified = lastModified;
    mDigest = digest;
    mPath = path;
  }


  /**
   * Compare ChecksumRecords.
   * For a successful match, all parts of the record must match.
   * @param rec ChecksumRecord to compare.
   * @return boolean Result is returned.
   */
  public boolean sameAs(ChecksumRecord rec) {
    // The path is not compared, so records for different files can still be the same.
    if (rec == null) return false;

    // File size
    if (this.mFileLength != rec.mFileLength) return false;

    // Time stamp
    if (this.mLastModified != rec.mLastModified) return false;

    // Checksum
    if (!this.mDigest.equals(rec.mDigest)) return false;

    // Default return, looks the same
    return true;
  }


  /**
   * Return ChecksumRecord as a comma separated string
   * @return String containing ChecksumRecord
   */
  @Override
  public String toString() {
    String buffer = mFileLength + "," + mLastModified + "," + mDigest + "," + mPath;

    return buffer;
  }


  /**
   * Parse checksum record into its components
   * @param buffer The String containing the ChecksumRecord
   * @return ChecksumRecord object is returned.
   */
  public static ChecksumRecord parse(String buffer) {
    ChecksumRecord rec;

    // Split record into parts
    String[] value = buffer.split(",", 4);
    // The limit of 4 keeps commas inside the path. An empty or short line gives null, but a bad
    // number makes Long.parseLong throw instead.
    if (value.length != 4) return null;

    // Translate into ChecksumRecord fields
    rec = new ChecksumRecord();
    rec.mFileLength   = Long.parseLong(value[0]);
    rec.mLastModified = Long.parseLong(value[1]);
    rec.mDigest       = value[2];
    rec.mPath         = value[3];

    return rec;
  }


  /**
   * Check if ChecksumRecord is a folder.
   * <p/>
   * Folders are determined if file length is zero (0)
   * and the DirChecksum is used.
   * @return boolean Returns true if ChecksumRecord is a folder.
   */
  public boolean isDir() {
    // Check if record is to be treated as a folder
    if (mFileLength == 0 && dirDigest.compareTo(mDigest) == 0) {
      // Both tests are needed: an empty file has length 0 but a real digest, so length alone would
      // not mark a folder.
      return true;
    }

    return false;
  }


}
