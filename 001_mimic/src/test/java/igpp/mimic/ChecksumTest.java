/*
 * Feeds Checksum.main a damaged checksum list and compares its whole output for -t, which names
 * each problem with its line number, and for -r, which prints the list repaired.
 */
package igpp.mimic;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChecksumTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Each record uses ChecksumRecord.dirDigest as its digest, so no real files are needed. C's
     * path holds a comma.
     */
    static final String A = "1,100," + ChecksumRecord.dirDigest + ",./a.txt";
    static final String B = "2,200," + ChecksumRecord.dirDigest + ",./b.txt";
    static final String C = "3,300," + ChecksumRecord.dirDigest + ",./c,d.txt";

    /**
     * A list with a blank line, a duplicate, two records joined on one line, a line of spaces and
     * a record whose path holds a comma.
     */
    String damaged() throws Exception {
        File list = mTemp.newFile("checksum.mimic");
        // Lines are: 1 A, 2 empty, 3 A again, 4 B and A run together, 5 spaces only, 6 C. The
        // spaces-only line counts as missing fields, not blank, and C's comma counts as extra
        // fields.
        Files.writeString(list.toPath(), A + "\n\n" + A + "\n" + B + A + "\n   \n" + C + "\n");
        return list.getPath();
    }

    @Test
    public void testReportsBlankExtraMissingAndDuplicateLines() throws Exception {
        String path = damaged();
        assertEquals("[Blank]      Blank line at: 2\n"
                + "[Duplicate]  Duplicate entry at: 3\n"
                + "[Extra]      Extra fields at: 4\n"
                + "[Missing]    Missing fields at: 5\n"
                + "[Extra]      Extra fields at: 6\n",
                CheckTest.run(() -> Checksum.main(new String[] { "-t", path })));
    }

    @Test
    public void repairPrintsOneRecordALine() throws Exception {
        String path = damaged();
        // Repair is expected to give A, B and C once each, in that order, with C's path intact.
        assertEquals(A + "\n" + B + "\n" + C + "\n",
                CheckTest.run(() -> Checksum.main(new String[] { "-r", path })));
    }
}
