package igpp.mimic;

import igpp.util.Text;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Walks a Mimic managed collection to find files that its checksum list does not hold.
 */
public class Scan {
    private boolean mRecursive = false;
    private boolean mVerbose = false;
    /**
     * Prefixes are matched against each bare file or folder name, not its path.
     */
    private ArrayList<String> mExclude = new ArrayList<String>();

    /**
     * Set whether sub-folders are scanned.
     *
     * @param recursive
     *            true to scan sub-folders
     */
    public void setRecursive(boolean recursive) {
        mRecursive = recursive;
    }

    /**
     * Set whether each folder is printed as it is scanned.
     *
     * @param verbose
     *            true to print each folder
     */
    public void setVerbose(boolean verbose) {
        mVerbose = verbose;
    }

    /**
     * Add prefixes of file and folder names to skip.
     *
     * @param exclude
     *            the prefixes
     */
    public void addExclude(ArrayList<String> exclude) {
        mExclude.addAll(exclude);
    }

    /**
     * Find the files that are not in the checksum list of a collection.
     *
     * @param path
     *            the collection root
     * @return the path of each new file, written "./" and its path relative to the root
     * @throws IOException
     *             if the checksum list cannot be read
     */
    public ArrayList<String> scanNew(String path) throws IOException {
        HashMap<String, ChecksumRecord> list = Checksum.load(path);
        ArrayList<String> newFiles = new ArrayList<String>();
        // The root is ".", so found paths read "./a.txt" and "./sub/b.txt". This is the form the
        // checksum keys must have to match.
        scanFolder(new File(path), ".", list, newFiles);
        return newFiles;
    }

    /**
     * Add the files of a folder that are not in a checksum list.
     *
     * @param folder
     *            the folder to scan
     * @param relPath
     *            the folder's path relative to the collection root
     * @param list
     *            the checksum list
     * @param newFiles
     *            the list to add new files to
     */
    private void scanFolder(File folder, String relPath, HashMap<String, ChecksumRecord> list,
            ArrayList<String> newFiles) {
        if (mVerbose) {
            System.out.println("Scanning: " + folder.getPath());
        }
        File[] fileList = folder.listFiles();
        // listFiles gives null for a folder that cannot be read or is not a folder. Such a folder
        // is skipped without a message.
        if (fileList == null) {
            return;
        }
        for (File item : fileList) {
            String name = item.getName();
            // The Mimic folder is skipped at every level, not only at the root. An exclude prefix
            // "skip" also drops "skipped.txt".
            if (name.equals(Config.mMimicFolder) || Text.isInPrefixList(name, mExclude)) {
                continue;
            }
            // The separator is always '/', whatever the platform, to match the checksum keys.
            String itemPath = relPath + "/" + name;
            if (item.isDirectory()) {
                // Without recursion, sub-folders are neither scanned nor reported.
                if (mRecursive) {
                    scanFolder(item, itemPath, list, newFiles);
                }
            } else if (!list.containsKey(itemPath)) {
                newFiles.add(itemPath);
            }
        }
    }
}
