/*
 * Runs Check.main in-process against small archives built in a temporary folder, and asserts on
 * the text it prints. archive writes each file with its own name as content and records it through
 * Checksum.writeChecksum, so each test starts from a list that matches. tamper, deletes and extra
 * files then produce the failed, missing and new cases. run captures System.out around any call,
 * and ChecksumTest and PushTest use it too. One test starts Check in a separate JVM, so a run that
 * never finishes ends the test instead of blocking it.
 */
package igpp.mimic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CheckTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /** Run a program's main and return what it printed. */
    static String run(Runnable program) {
        // The old stream is kept and put back in the finally block, so an exception from the
        // program still leaves System.out as it was for later tests. Autoflush makes every println
        // reach the buffer before it is read.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            program.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    static String check(String... args) {
        return run(() -> Check.main(args));
    }

    /** Make an archive holding the files, each with its name as content, and their checksum list. */
    static File archive(File root, String... files) throws Exception {
        // The .mimic folder must exist before the PrintStream opens the checksum file inside it.
        // Records use a "./" relative path, the same form Scan gives new files.
        new File(root, Config.mMimicFolder).mkdirs();
        PrintStream list = new PrintStream(new File(root, Config.mChecksumFile));
        for (String name : files) {
            File f = new File(root, name);
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), name);
            Checksum.writeChecksum(list, f.getPath(), "./" + name);
        }
        list.close();
        return root;
    }

    /** Change a file's content but not its length or time, so only the digest tells. */
    static void tamper(File f) throws Exception {
        // Upper-casing an ASCII name keeps its length, and restoring the old time stamp leaves
        // size and time as recorded, so only a digest comparison sees the change.
        long time = f.lastModified();
        Files.writeString(f.toPath(), Files.readString(f.toPath()).toUpperCase());
        f.setLastModified(time);
    }

    @Test
    public void checkReportsOkFailedAndMissing() throws Exception {
        String root = archive(mTemp.getRoot(), "a.txt", "sub/b.txt").getPath();
        String out = check("-s", "-d", "2", root);
        assertTrue(out, out.contains("[OK]      ./sub/b.txt"));
        assertTrue(out, out.contains("[OK]      " + root));
        // Expects the elapsed time both in seconds and in Text.toDuration form, with the run under
        // ten seconds (0:00:0d.ddd).
        assertTrue(out, out.matches("(?s).*Elapsed time: .* sec \\(0:00:0\\d\\.\\d{3}\\).*"));

        tamper(new File(root, "a.txt"));
        new File(root, "sub/b.txt").delete();
        out = check(root);
        assertTrue(out, out.contains("[FAILED]  ./a.txt; Checksum mismatch."));
        assertTrue(out, out.contains("[MISSING] ./sub/b.txt; File is missing."));
        // The summary line for the root has one more space after [FAILED] than the per-file lines,
        // and that space is how these asserts tell them apart.
        assertTrue(out, out.contains("[FAILED]   " + root));
    }

    @Test
    public void quickComparesOnlySizeAndTime() throws Exception {
        File root = archive(mTemp.getRoot(), "a.txt");
        File a = new File(root, "a.txt");
        // After tamper, size and time still match, so -q is expected to report the root OK. Moving
        // the time back 5000 ms then makes the time stamp differ.
        tamper(a);
        assertTrue(check("-q", root.getPath()).contains("[OK]      " + root));

        a.setLastModified(a.lastModified() - 5000);
        String out = check("-q", root.getPath());
        assertTrue(out, out.contains("[FAILED]  ./a.txt; Time stamp mismatch."));
    }

    @Test
    public void newFilesAreListedPastABlankLine() throws Exception {
        File root = archive(mTemp.getRoot(), "a.txt", "b.txt");
        // A blank line between the records must not end the list.
        File list = new File(root, Config.mChecksumFile);
        // replaceFirst doubles the first newline, which puts an empty line between the a.txt and
        // b.txt records. -x skip matches no name, so c.txt is the one new file, and that new file
        // alone fails the root.
        Files.writeString(list.toPath(), Files.readString(list.toPath()).replaceFirst("\n", "\n\n"));
        Files.writeString(new File(root, "c.txt").toPath(), "c");
        String out = check("-n", "-x", "skip", root.getPath());
        assertTrue(out, out.contains("New Files: 1\n"));
        assertTrue(out, out.contains("   ./c.txt"));
        assertTrue(out, out.contains("[FAILED]   " + root));
    }

    @Test
    public void resultDoesNotDependOnMessages() throws Exception {
        File root = archive(mTemp.getRoot(), "a.txt");
        tamper(new File(root, "a.txt"));
        // With -m o only OK messages are shown, yet the summary still reports FAILED: first for a
        // digest mismatch, then for a missing file.
        String out = check("-m", "o", root.getPath());
        assertFalse(out, out.contains("[OK]      " + root));
        assertTrue(out, out.contains("[FAILED]   " + root));

        new File(root, "a.txt").delete();
        out = check("-m", "o", root.getPath());
        assertTrue(out, out.contains("[FAILED]   " + root));
    }

    @Test
    public void programEndsAfterABadRecord() throws Exception {
        File root = archive(mTemp.getRoot(), "a.txt");
        Files.writeString(new File(root, Config.mChecksumFile).toPath(), "x,0,0,./b.txt\n", StandardOpenOption.APPEND);
        // The appended record has a non-numeric first field. Check runs with this test's class
        // path so that waitFor can bound it at 30 s and destroyForcibly ends it in every case.
        Process check = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "igpp.mimic.Check", root.getPath()).start();
        try {
            assertTrue("Check did not end", check.waitFor(30, TimeUnit.SECONDS));
            String out = new String(check.getInputStream().readAllBytes());
            assertTrue(out, out.contains(":: Problem performing task ::"));
        } finally {
            check.destroyForcibly();
        }
    }

    @Test
    public void bundleFailsWhenOneCollectionFails() throws Exception {
        File root = mTemp.getRoot();
        archive(new File(root, "c1"), "a.txt");
        archive(new File(root, "c2"), "b.txt");
        // The bundle root gets its own .mimic folder, holding only the bundle file that names c1
        // and c2.
        new File(root, Config.mMimicFolder).mkdir();
        Files.writeString(new File(root, Config.mBundleFile).toPath(), "c1\nc2\n");
        tamper(new File(root, "c1/a.txt"));

        String out = check(root.getPath());
        assertTrue(out, out.contains("[FAILED]   " + root + "/c1"));
        assertTrue(out, out.contains("[OK]      " + root + "/c2"));
        // The trailing newline selects the bundle's own summary line rather than the c1 line,
        // which starts with the same text.
        assertTrue(out, out.contains("[FAILED]   " + root + "\n"));

        // With -x c2 the collection is left out entirely, and c1 alone still fails the bundle.
        out = check("-x", "c2", root.getPath());
        assertFalse(out, out.contains("c2"));
        assertTrue(out, out.contains("[FAILED]   " + root + "\n"));
    }

    @Test
    public void listOptionNamesTheChecksumList() throws Exception {
        File root = archive(mTemp.getRoot(), "a.txt");
        File list = new File(root, Config.mChecksumFile);
        // The real list moves to other.mimic, and a new default list names a file that does not
        // exist. Only -l pointing at other.mimic can then give OK, and -n also scans against that
        // list.
        list.renameTo(new File(root, ".mimic/other.mimic"));
        Files.writeString(list.toPath(), "1,0,0,./gone.txt\n");
        assertTrue(check(root.getPath()).contains("[FAILED]   " + root));
        try {
            assertTrue(check("-l", ".mimic/other.mimic", root.getPath()).contains("[OK]      " + root));
            Files.writeString(new File(root, "b.txt").toPath(), "b");
            String out = check("-n", "-l", ".mimic/other.mimic", root.getPath());
            assertTrue(out, out.contains("New Files: 1\n"));
            assertTrue(out, out.contains("   ./b.txt"));
        } finally {
            // Config.mChecksumFile is static and outlives this test, so it is reset to the default
            // for the tests that follow.
            Config.mChecksumFile = ".mimic/checksum.mimic";
        }
    }

    @Test
    public void rootIsFoundFromAFolderInside() throws Exception {
        File root = archive(mTemp.newFolder("archive"), "sub/b.txt");
        // findRoot walks up from sub to the folder holding .mimic. A folder with no .mimic in it
        // or above it gives null.
        assertEquals(root.getPath(), Config.findRoot(new File(root, "sub").getPath()));
        assertNull(Config.findRoot(mTemp.newFolder("plain").getPath()));
    }
}
