/*
 * Pushes a Mimic-managed archive to a remote destination by comparing the local checksum list with
 * the copy pulled from the destination. The remote copy is deleted for each remote record that
 * does not match, and each local file that is new or changed is copied. main reads the options,
 * then calls pushFiles(path) to find tags in configuration files, or calls pushFiles(path, name)
 * for a single tag. The two-argument method does the reconciliation on one connection and hands
 * uploads to PushFileTask workers. The workers share a static queue of pooled connections and a
 * static failure flag, and the static counters feed the final summary.
 */
package igpp.mimic;

import igpp.util.Text;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

public class Push {

    /**
     * mVersion, mOverview and mAcknowledge are only read by showHelp.
     */
    private String mVersion = "1.0.0";
    private String mOverview = "Tool to push content to another Mimic managed archive.";
    private String mAcknowledge = "Development funded by NASA's VMO and PDS project at UCLA.";

    /**
     * The static flags and totals below are read by the nested worker class and by main. The
     * totals add up across every tag pushed in one run, and only the dispatching thread updates
     * them.
     */
    private static boolean mVerbose = false;
    private static boolean mProgress = false;
    private static long mProcessedBytes = 0;
    private static long mProcessedFiles = 0;
    private static long mTransferredBytes = 0;
    private static long mTransferredFiles = 0;
    private static long mRemovedBytes = 0;
    private static long mRemovedFiles = 0;
    /**
     * Sets both the number of worker threads and the number of pooled connections. It can be
     * overridden with -d, so "-d 4" gives 4 threads and 4 connections.
     */
    private int mThreadPool = 16;
    /**
     * Rebuilt on each call of pushFiles(path, name) and drained in that call's finally block.
     * Workers take a connection from it and put it back.
     */
    private static ArrayBlockingQueue<Connection> connectionQueue;
    /**
     * Set by a PushFileTask whose file could not be pushed; the checksum file is then not sent.
     */
    private static volatile boolean mPushFailed = false;

    /**
     * Filled in the constructor, parsed by main and printed by showHelp.
     */
    Options mAppOptions = new Options();

    public Push() {

        mAppOptions.addOption("h", "help", false, "Display this text");
        mAppOptions.addOption("v", "verbose", false, "Verbose. Show status at each step.");
        mAppOptions.addOption("p", "progress", false, "Progress. Show progress at each step.");
        mAppOptions.addOption("s", "summary", false, "Summary. Provide a summary of task at completeion.");
        // The help text is built before parsing, so it shows the default of 16 even when -d is
        // given.
        mAppOptions.addOption("d", "thread", true, "Thread. The number of threads to use. Default: " + mThreadPool);
        mAppOptions.addOption("t", "tag", true, "Tag. Name tag of the push task to perform.");
        mAppOptions.addOption("a", "all", true, "All. Push all mimic managed folders at the given path.");
    }


    /**
     * dispatcher for push tasks.
     */
    public static void main(String[] args) {
        Push me = new Push();
        CommandLineParser parser = new PosixParser();
        try {
            // A parse error, such as an unknown option, skips to the catch below and prints only
            // the message.
            CommandLine line = parser.parse(me.mAppOptions, args);
            String tag = null;
            String path = null;
            boolean summary = false;

            if (line.hasOption("h")) {
                me.showHelp();
                return;
            }
            if (line.hasOption("v")) {
                Push.mVerbose = true;
            }
            if (line.hasOption("p")) {
                Push.mProgress = true;
            }
            if (line.hasOption("s")) {
                summary = true;
            }
            // A value that is not a number throws NumberFormatException, which is reported by the
            // catch below before any push starts.
            if (line.hasOption("d")) {
                me.mThreadPool = Integer.parseInt(line.getOptionValue("d"));
            }
            if (line.hasOption("t")) {
                tag = line.getOptionValue("t");
            }
            if (line.hasOption("a")) {
                path = line.getOptionValue("a");
            }
            long startTime = System.currentTimeMillis();
            // Without -t the tags come from configuration files. With -t and no -a, the path is
            // null and the two-argument method falls back to ".".
            if (tag == null) {
                me.pushFiles(path);
            } else {
                me.pushFiles(path, tag);
            }
            // The totals printed here are the static counters, summed over every tag and folder
            // handled in this run.
            if (summary || Push.mVerbose) {
                System.out.println("Done.");
                long elapsed = System.currentTimeMillis() - startTime;

                System.out.println("     Elapsed time: " + (elapsed / 1000.0) + " sec (" + Text.toDuration(elapsed)
                        + ")");
                System.out.println("  Processed Files: " + Text.toThousands(Push.mProcessedFiles));
                System.out.println("  Processed Bytes: " + Text.toUnitizedBytes(Push.mProcessedBytes));
                System.out.println("    Removed Files: " + Text.toThousands(Push.mRemovedFiles));
                System.out.println("    Removed Bytes: " + Text.toUnitizedBytes(Push.mRemovedBytes));
                System.out.println("Transferred Files: " + Text.toThousands(Push.mTransferredFiles));
                System.out.println("Transferred Bytes: " + Text.toUnitizedBytes(Push.mTransferredBytes));
            }

        } catch (Exception e) {
            // Any exception thrown out of a push ends the run here, and the stack trace is shown
            // only in verbose mode.
            System.out.println(":: Problem performing task ::");
            System.out.println(e.getMessage());
            if (Push.mVerbose) {
                e.printStackTrace(System.out);
            }
        }
    }


    /**
     * Describe this task.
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
        // HelpFormatter prints the usage line and one entry per option registered in mAppOptions.
        formatter.printHelp(this.getClass().getName(), mAppOptions);
        System.out.println("");
        System.out.println("Acknowledgements:");
        System.out.println(mAcknowledge);
        System.out.println("");
    }


    /**
     * dispatch push tasks for the current archive, or for each Mimic managed child folder of path.
     */
    public void pushFiles(String path) throws IOException {

        String rootPath = path;

        // With no path, the archive is found from the current location, and every Push section in
        // its configuration is run in order.
        if (rootPath == null) {
            rootPath = Config.findRoot();
            if (rootPath == null) {
                System.out.println("Source folder does not appear to be Mimic managed archive.");
                return;
            }

            Config config = new Config(Util.concatPath(rootPath, Config.mConfigFile));
            if (config.load() == false) {
                System.out.println("Configuration file is missing. Unable to determine any tasks.");
                return;
            }

            ArrayList<Section> list = config.getSection("Push");

            // Each Push section supplies its tag, and the two-argument method then looks up the
            // destination details under that tag.
            for (Section s : list) {
                pushFiles(rootPath, s.getProperty("tag"));
            }
            return;
        } 

        // With a path, each direct child folder is treated as a possible archive instead of the
        // path itself.
        File parent = new File(new File(path).getAbsolutePath());
        File[] fileList = parent.listFiles();
        // listFiles returns null when the path is not a readable directory, and then nothing is
        // pushed.
        if (fileList == null) {
            return;
        }
        for (File item : fileList) {
            // Hidden folders, whose names start with a dot, are skipped. A child counts as managed
            // only when the Mimic folder exists inside it.
            if (item.isDirectory() && !item.getName().startsWith(".")) {
                File mimic = new File(Util.concatPath(item.getAbsolutePath(), Config.mMimicFolder));
                if (mimic.exists()) {
                    if (Push.mVerbose) {
                        System.out.println("Processing: " + item.getAbsolutePath());
                    }

                    Config config = new Config(Util.concatPath(item.getAbsolutePath(), Config.mConfigFile));
                    if (config.load() == false) {
                        System.out.println("Configuration file is missing. Unable to determine any tasks.");
                        // A child folder without a configuration is skipped and the scan goes on.
                        continue;
                    }

                    ArrayList<Section> list = config.getSection("Push");

                    for (Section s : list) {
                        pushFiles(item.getAbsolutePath(), s.getProperty("tag"));
                    }
                }
            }
        }
        return;
    }


    /**
     * push local files to a remote destination. If files are not identical, they are copied, overwriting any existing content at the remote location.
     */
    public void pushFiles(String path, String name) {

        long startTime = System.currentTimeMillis(); // start timer.

        // A null tag cannot select a Push section, so the task stops before touching the
        // configuration.
        if (name == null) {
            System.out.println("Invalid (null) tag name for push.");
            return;
        }
        if (path == null) {
            path = ".";
        }
        if (mProgress || mVerbose) {
            System.out.println("Task: " + name);
        }
        String rootPath = Config.findRoot(path);
        if (rootPath == null) {
            System.out.println("[" + name + "] Source folder does not appear to be Mimic managed archive.");
            return;
        }

        Connection connection = null;
        // The local checksum list sits at the archive root and drives both the removal and the
        // copy steps.
        String localCheck = Util.concatPath(Config.findRoot(path), Config.mChecksumFile);

        try {
            // load the configuration parameters.
            Config config = new Config(Util.concatPath(Config.findRoot(path), Config.mConfigFile));
            if (config.load() == false) {
                System.out.println("Configuration file is missing. Unable to determine any tasks.");
                return;
            }

            // The URI, username, cipher flag and key file all come from the Push section looked up
            // by this tag.
            String destURI = config.getSectionFirst("Push", name).getProperty("URI");
            if (destURI == null) {
                System.out.println("[" + name + "] Archive is not configured for a push with name '" + name + "'.");
                return;
            }

            String username = config.getSectionFirst("Push", name).getProperty("username");
            // Boolean.parseBoolean gives false for a missing property or any text other than
            // "true" in any letter case.
            boolean withCipher = Boolean.parseBoolean(config.getSectionFirst("Push", name).getProperty("withCipher"));
            String keyFile = config.getSectionFirst("Push", name).getProperty("keyFile");

            String remotePath = Resource.getPath(destURI);

            if (mVerbose) {
                System.out.println("Remote path: " + remotePath);
            }
            // HTTP and HTTPS destinations are refused before any connection is opened.
            if (Resource.isHTTP(destURI) || Resource.isHTTPS(destURI)) {
                System.out.println("Configuration error: You cannot push to an HTTP(S) destination.");
                System.out.println(name + " is set to push to " + destURI);
                return;
            }

            // The remote checksum list is pulled into this temporary file. If the pull fails, it
            // can stay as the empty file that createTempFile made.
            File remoteCheck = File.createTempFile("xxx", ".mimic"); // for remote
            remoteCheck.deleteOnExit();

            if (mVerbose) {
                System.out.println("[" + name + "] Checking remote: " + destURI);
            }

            // This single connection handles the bundle copy, the checksum pull, the removals and
            // the final checksum upload. Uploads of the files themselves go through the pooled
            // connections.
            connection = new Connection(username, destURI, withCipher, keyFile);
            String bundlePath = Util.concatPath(Config.findRoot(path), Config.mBundleFile);
            // Prioritize bundle, if it exists.
            if (igpp.util.File.exists(bundlePath)) {
                // Each line of the bundle file is a subfolder relative to path, and each one is
                // pushed with the same tag through a recursive call before this level goes on.
                String buffer;
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(bundlePath)));
                while ((buffer = reader.readLine()) != null) {
                    pushFiles(Util.concatPath(path, buffer), name);
                }
                reader.close();

                // Copy local bundle descriptor to destination.
                Resource.push(connection, Util.concatPath(rootPath, Config.mBundleFile), Util.concatPath(remotePath, Config.mBundleFile));

                // Nothing more to do without a local checksum file.
                if (!igpp.util.File.exists(localCheck)) {
                    return;
                }
            }
            try {
                // A missing remote list, for example on a destination that was never pushed to, is
                // not fatal. The remote map then ends up empty and every local file is treated as
                // new.
                Resource.pull(connection, Util.concatPath(remotePath, Config.mChecksumFile), Util.normalPath(remoteCheck.getAbsolutePath()));
            } catch (Exception e) {
                if (mVerbose) {
                    System.out.println("[" + name + "] Destination is possibly un-initialized.");
                }
            }

            // Read destination checksum file
            if (mVerbose) {
                System.out.print("[" + name + "] Loading remote content...");
            }
            String buffer;
            HashMap<String, ChecksumRecord> remoteMap = new HashMap<String, ChecksumRecord>();
            HashMap<String, ChecksumRecord> localMap = new HashMap<String, ChecksumRecord>();

            int cnt = 0;
            // A single malformed line in the remote list ends the task before any removal or copy
            // takes place.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(remoteCheck)));
            while ((buffer = reader.readLine()) != null) {
                cnt++;
                ChecksumRecord rec = ChecksumRecord.parse(buffer);
                if (rec != null) {
                    remoteMap.put(rec.mPath, rec);
                } else {
                    if (Config.mShowErrors) {
                        System.out.println("[" + name + "] " + remotePath + ": Incorrect entry format on line " + cnt);
                    }
                    reader.close();
                    return;
                }
            }
            reader.close();
            if (mVerbose) {
                System.out.println("done.");
            }
            if (mVerbose) {
                System.out.println("[" + name + "] Remote items: " + remoteMap.size());
            }

            // Read local checksum file
            if (mVerbose) {
                System.out.print("[" + name + "] Loading local content...");
            }

            BufferedReader in = null;
            int totalFiles = 0;
            // The full line count is needed only for the "File n of total" progress messages, so
            // the list is read an extra time only when those messages are on.
            if (mProgress || mVerbose) {
                in = new BufferedReader(new InputStreamReader(new FileInputStream(localCheck)));
                while ((buffer = in.readLine()) != null) {
                    totalFiles++;
                }
                in.close();
            }
            in = new BufferedReader(new InputStreamReader(new FileInputStream(localCheck)));
            long removedCount = 0;
            long transferCount = 0;
            long processedCount = 0;
            long processedBytes = 0;

            cnt = 0;
            // Records are keyed by their path. A duplicate path keeps the last record read, and a
            // malformed line aborts the task with nothing transferred.
            while ((buffer = in.readLine()) != null) {
                cnt++;
                ChecksumRecord rec = ChecksumRecord.parse(buffer);
                if (rec != null) {
                    localMap.put(rec.mPath, rec);
                } else {
                    if (Config.mShowErrors) {
                        System.out.println("[" + name + "] " + localCheck + ": " + "Incorrect entry format on line " + cnt);
                    }
                    in.close();
                    connection.disconnect();
                    return;
                }
            }
            if (mVerbose) {
                System.out.println("done.");
            }
            if (mVerbose) {
                System.out.println("[" + name + "] Local items: " + localMap.size());
            }
            if (mVerbose) {
                System.out.println("Reconciling ...");
            }
            // Compare destination to source, deleting any files that do not match.
            for (String remoteKey : remoteMap.keySet()) {

                // localRecord is null when a path exists only on the remote side, and sameAs then
                // decides whether the remote copy is removed.
                ChecksumRecord localRecord = localMap.get(remoteKey);
                ChecksumRecord destRecord = remoteMap.get(remoteKey);

                // Each remote file whose record does not match the local one is deleted. A changed
                // file is therefore removed first and then sent again by the copy loop below.
                if (!destRecord.sameAs(localRecord)) {
                    // Remove file.
                    removedCount++;
                    mRemovedFiles++;
                    mRemovedBytes += destRecord.mFileLength;

                    if (mProgress || mVerbose) {
                        System.out.println("Removing remote file: " + Util.concatPath(remotePath, destRecord.mPath));
                    }

                    Resource.remove(connection, Util.concatPath(remotePath, destRecord.mPath));
                }
            }

            // The queue holds exactly mThreadPool connections, so putting a connection back never
            // blocks. With the same number of threads, a worker's take does not wait long.
            connectionQueue = new ArrayBlockingQueue<Connection>(mThreadPool);
            // The flag is cleared before the workers start, so a failure left over from an earlier
            // tag does not block this tag's checksum upload.
            mPushFailed = false;
            for (int i = 0; i < mThreadPool; i++) {
                connectionQueue.put(new Connection(username, destURI, withCipher, keyFile));
            }

            // Tasks queue up in the executor while at most mThreadPool of them run at once, each
            // holding one pooled connection.
            ExecutorService executor = Executors.newFixedThreadPool(mThreadPool);

            for (String key : localMap.keySet()) {

                // A file is copied when the remote side has no record for its path or when the two
                // records differ.
                ChecksumRecord localRecord = localMap.get(key);
                ChecksumRecord destRecord = remoteMap.get(localRecord.mPath);

                // Decide whether to copy the source file.
                boolean copyFile = true;
                if (destRecord == null) {
                    copyFile = true;
                } else if (destRecord.sameAs(localRecord)) {
                    copyFile = false;
                }

                // Processed totals include unchanged files, because they are counted before the
                // skip below.
                processedCount++;
                mProcessedFiles++;
                processedBytes += localRecord.mFileLength;
                mProcessedBytes += localRecord.mFileLength;

                String pathname = null;
                String relPath = localRecord.mPath;
                // A leading "./" is stripped, so "./data/a.cdf" becomes "data/a.cdf". It is then
                // joined under rootPath locally and under remotePath on the destination.
                if (localRecord.mPath.startsWith("./")) {
                    relPath = relPath.substring(2);
                }
                pathname = Util.concatPath(rootPath, relPath);

                if (!copyFile) {
                    continue;
                }
                if (mProgress || mVerbose) {
                    System.out.println("[" + name + "] File " + Text.toThousands(processedCount) + " of " + Text.toThousands(totalFiles));
                }

                // Counts and bytes here are for files chosen for copying. They are added on this
                // thread before the file is checked or queued.
                transferCount++;
                mTransferredFiles++;
                mTransferredBytes += localRecord.mFileLength;

                // A file that is listed but missing on disk is reported and skipped, and this does
                // not set the failure flag.
                File testFile = new File(pathname);
                if (!testFile.exists()) {
                    System.out.println("[" + name + "] Local file missing: " + pathname);
                    continue;
                }
                // Copy and overwrite the file.
                if (copyFile && !localRecord.isDir()) {
                    // Directory records are counted but never queued, since only files are
                    // uploaded.
                    Runnable worker = new PushFileTask(pathname, Util.concatPath(remotePath, relPath), localRecord);
                    executor.execute(worker);
                }
            }

            in.close();

            // shutdown lets the queued tasks finish. The loop then polls every 2 ms until all
            // workers are done, so the checksum upload below sees the final value of mPushFailed.
            executor.shutdown();
            while (!executor.isTerminated()) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (mVerbose) {
                System.out.println("done.");
            }

            // These lines report only the current tag, while main's summary reports the static
            // totals.
            if (mProgress || mVerbose) {
                System.out.println("[" + name + "]   Processed Files: " + Text.toThousands(processedCount));
                System.out.println("[" + name + "]   Processed Bytes: " + Text.toUnitizedBytes(processedBytes));
                System.out.println("[" + name + "]     Removed Files: " + Text.toThousands(removedCount));
                System.out.println("[" + name + "] Transferred Files: " + Text.toThousands(transferCount));
                // The time since the task started.
                System.out.println("[" + name + "]                in: " + ((System.currentTimeMillis() - startTime) / 1000.0) + " secs");
            }

            // Copy the local checksum file to destination, unless a file failed: the remote list
            // then keeps its old records, so the next push sends the missing files again.
            if (!mPushFailed) {
                Resource.push(connection, Util.concatPath(rootPath, Config.mChecksumFile), Util.concatPath(remotePath, Config.mChecksumFile));
            }
            // Remove the temporary file.
            remoteCheck.delete();
            // Disconnecting here and again in finally covers both the normal path and every early
            // return.
            connection.disconnect();

        } catch (Exception e) {
            // An exception anywhere in the task, including a null Push section or an I/O error, is
            // reported under the tag name and does not stop the other tags.
            if (connection != null) {
                connection.disconnect();
            }
            System.out.println(":: Problem performing task ::");
            System.out.println("[" + name + "] " + e.getMessage());
            if (mVerbose) {
                e.printStackTrace(System.out);
            }
        } finally {
            // The finally block runs after early returns as well, so every pooled connection left
            // in the queue is disconnected.
            if (connection != null) {
                connection.disconnect();
            }
            // clean up all the remaining connections, also when the task ended on an error
            while (connectionQueue != null && (connection = connectionQueue.poll()) != null) {
                connection.disconnect();
            }
        }
    }


    /**
     * Worker thread for handling pushing file(s) to destination.
     */
    class PushFileTask implements Runnable {

        /**
         * Local file, remote target and checksum record for one upload. The record is used only
         * for messages.
         */
        private String sourcePath;
        private String destPath;
        private ChecksumRecord checkRec;

        public PushFileTask(String sourcePath, String destPath, ChecksumRecord checkRec) {
            this.sourcePath = sourcePath;
            this.destPath = destPath;
            this.checkRec = checkRec;
        }

        @Override
        public void run() {

            // The timer starts before the connection is taken, so the time printed includes any
            // wait for a free connection.
            long startTime = System.currentTimeMillis();

            if (mProgress) {
                System.out.println("Pushing file: " + sourcePath);
            }

            try {
                // take blocks until a pooled connection is free. Putting it back in finally keeps
                // the pool at full size even when the push throws.
                Connection connection = connectionQueue.take();
                try {
                    Resource.push(connection, sourcePath, destPath);
                } finally {
                    // Returned also after a failure, so the other workers do not wait for it
                    connectionQueue.put(connection);
                }
            } catch (Exception e) {
                // Any failure sets the shared volatile flag, and the dispatching thread reads it
                // after the executor has terminated.
                mPushFailed = true;
                System.out.println(this.checkRec.mPath + " unable to push file.");
                System.out.println("Source path: " + sourcePath);
                System.out.println("Destination path: " + destPath);
                System.out.println("Reason: " + e.getMessage());

            }
            // The timing line is printed after both success and failure.
            if (mProgress || mVerbose) {
                System.out.println(checkRec.mPath + " [" + Text.toUnitizedBytes(checkRec.mFileLength) + " in " + ((System.currentTimeMillis() - startTime) / 1000.0)
                        + " secs]");
            }
        }
    }
}
