/*
 * Keeps ".torrent" files for setup executables in a storage directory and registers them with a
 * tracker. The constructor starts the tracker, then queues a scan on a single-thread executor
 * shared by all instances. The scan creates missing torrent files for matching setups, then
 * announces every ".torrent" file in the directory and creates a client for it. addNewSetup and
 * removeSetup handle one setup on demand, and stop closes the tracker. A compare-and-set flag
 * stops two scans from overlapping.
 */
package com.cyvivio.server;

import com.cyvivio.torrent.TorrentTracker;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetupTorrentServer {
    private static final Logger logger = LoggerFactory.getLogger(SetupTorrentServer.class);
    private static final String TORRENT_KEY = ".torrent";
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * True while a scan runs; it is set in regenerateTorrentFilesAndAnnounce and cleared in its
     * finally block.
     */
    private AtomicBoolean regenerateExecuted = new AtomicBoolean(false);

    private File setupStorage;
    private TorrentTracker torrentTracker;

    public SetupTorrentServer(File setupStorage) throws IOException {
        this.setupStorage = setupStorage;
        // A null storage gives the tracker a null path; the scan then returns early.
        torrentTracker = new TorrentTracker(setupStorage != null ? setupStorage.toPath() : null);

        torrentTracker.start();

        // The scan is queued only after start(), so announcements reach a tracker that has already
        // started.
        worker.submit(new LoggedRunnable(this::regenerateTorrentFilesAndAnnounce));
    }

    public void regenerateTorrentFilesAndAnnounce() {
        // only the call that acquired the flag may release it
        if (!regenerateExecuted.compareAndSet(false, true)) {
            // A call made during a running scan returns at once rather than waiting.
            return;
        }
        try {
            logger.info("regenerateTorrentFilesAndAnnounce");

            if (setupStorage == null)
                return;

            List<String> prefixes = DisServerImpl.getSetupPrefixes();
            // Case-insensitive match, e.g. prefix "abc" accepts "ABC_1_x64_English.exe".
            FilenameFilter filter = (file, name) -> {
                for (String prefix : prefixes) {
                    prefix = prefix.toUpperCase();
                    if (name.toUpperCase().startsWith(prefix) && name.toUpperCase().endsWith("_X64_ENGLISH.EXE"))
                        return true;
                }

                return false;
            };

            // listFiles returns null if the path is not a readable directory, so the scan does
            // nothing.
            File[] setupFiles = setupStorage.listFiles(filter);

            if (setupFiles != null) {
                // Each failure is logged inside the lambda, so one bad setup does not stop the
                // others.
                Arrays.stream(setupFiles).parallel()
                        .filter(x -> !new File(x.getAbsolutePath() + TORRENT_KEY).exists())
                        .forEach(x -> {
                            try {
                                logger.info("creating torrent file for setup: {}", x.getAbsolutePath());
                                createTorrentFile(x, false);
                            } catch (Exception e) {
                                logger.error("Can not create torrent file: {}", e.getMessage(), e);
                            }
                        });

                // If this second listing returns null, requireNonNull throws, and the finally
                // block still clears the flag.
                Arrays.stream(Objects.requireNonNull(setupStorage.listFiles((file, name) -> name.toLowerCase().endsWith(TORRENT_KEY)))).parallel()
                        .forEach(this::announceAndCreateClient);
            }
        } finally {
            // Runs on every exit, including the early return for null storage, so later scans are
            // not blocked.
            regenerateExecuted.set(false);
        }
    }

    public void addNewSetup(File setupFile, boolean recreateTorrent) throws URISyntaxException, NoSuchAlgorithmException, InterruptedException, IOException {
        File torrentFile = createTorrentFile(setupFile, recreateTorrent);
        announceAndCreateClient(torrentFile);
    }

    private File createTorrentFile(File setupFile, boolean recreateTorrent) throws IOException, URISyntaxException, InterruptedException, NoSuchAlgorithmException {
        // For example, "C:\s\a.exe" maps to "C:\s\a.exe.torrent"; removeSetup uses the same rule.
        File torrentFile = new File(setupFile.getAbsolutePath() + TORRENT_KEY);

        // With recreateTorrent false, an existing torrent file is reused as it is.
        if (recreateTorrent || !torrentFile.exists()) {
            torrentTracker.generateTorrentFile(setupFile, torrentFile);
        }

        return torrentFile;
    }

    private void announceAndCreateClient(File torrentFile) {
        try {
            torrentTracker.announce(torrentFile);
            torrentTracker.createClient(torrentFile);
        } catch (IOException | NoSuchAlgorithmException ex) {
            // These errors are logged, not rethrown, so the parallel announce loop keeps going.
            logger.error("announceAndCreateClient failed for: {}", torrentFile.getAbsolutePath(), ex);
        }
    }

    public void removeSetup(File setupFile) throws NoSuchAlgorithmException, IOException {
        File torrentFile = new File(setupFile.getAbsolutePath() + TORRENT_KEY);
        removeTorrent(torrentFile);
    }

    private void removeTorrent(File torrentFile) throws NoSuchAlgorithmException, IOException {
        torrentTracker.removeTorrent(torrentFile);
    }

    public void stop() throws Exception {
        torrentTracker.close();
    }
}
