/*
 * Keeps the database of setup installation files in step with a repository directory. Construction
 * optionally starts a torrent server, then starts a DirectoryMonitor on the directory with this
 * object as listener. It also starts a second monitor on the database_template subfolder that
 * announces backup files to clients, and finishes with a full refresh. fullRefresh lists the
 * directory's top level, stores every recognized setup that is not yet in the database in
 * parallel, then removes entries whose file is gone; watcher events drive the same add and remove
 * paths one file at a time. setPath clears the database and rebuilds all of this for a new
 * directory.
 */
package com.cyvivio.server.repository;

import com.cyvivio.datamodel.InstallationFile;
import com.cyvivio.datamodel.InstallationFileIfc;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.ManualFix;
import com.cyvivio.datamodel.MfInstallationFile;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerImpl;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.server.SetupTorrentServer;
import com.cyvivio.server.db.DisEntityNotFoundException;
import com.cyvivio.utilities.Pair;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepositoryManager implements DirectoryMonitorListner {
    /**
     * Suffixes checked by isBackupFile against the lower-cased name, so "db.BAK" counts as a
     * backup.
     */
    private static final String[] DB_BACKUP_EXTENSIONS = new String[]{".bak", ".bkp"};
    private static final Logger logger = LoggerFactory.getLogger(RepositoryManager.class);
    private static final String DATABASE_TEMPLATE = "database_template";
    private DisServer server;
    private DirectoryMonitor directoryMonitor;
    private Path path;
    private SetupTorrentServer setupTorrentServer;
    private S3Util s3Util;
    /**
     * A cached pool gives each S3 download its own thread, so several can run at once while
     * callers return immediately.
     */
    private ExecutorService s3DonwloadExecutor = Executors.newCachedThreadPool();
    private CyvivioDbBackupMonitor dbBackupMonitor;

    public RepositoryManager(DisServer server, Path path) {
        this.server = server;
        this.path = path;
        // The torrent server exists before the monitor starts, because storing a setup registers
        // it there whenever torrent use is on.
        if (DisServerMXBeanConfiguration.getInstance().useTorrent()) {
            startSetupTorrent(path);
        }
        directoryMonitor = new DirectoryMonitor(path);
        directoryMonitor.subscribe(this);
        directoryMonitor.start();
        dbBackupMonitor = new CyvivioDbBackupMonitor();
        // Runs last, on the constructing thread, while the monitor is already watching; a file
        // seen by both is stored once thanks to the lock and lookup in processNewSetup.
        fullRefresh(path);
    }

    /**
     * s3Util stays null until this is called, and every S3 method below uses it.
     */
    public void setS3Connection(String accessKeyId, String secretAccessKey, String bucketName) {
        s3Util = new S3Util(accessKeyId, secretAccessKey, bucketName);
    }

    public List<Pair<String, String>> getS3SetupFiles() throws IOException {
        Set<String> files = s3Util.getSetupList();
        // Builds (display name, object key) pairs, drops keys whose name cannot be extracted, and
        // sorts the rest by name ignoring case.
        return files.stream().map(x -> new Pair<>(S3Util.extractNameFromS3ObjectName(x), x))
                .filter(x -> x.getFirst() != null)
                .sorted((o1, o2) -> o1.getFirst().compareToIgnoreCase(o2.getFirst()))
                .collect(Collectors.toList());
    }

    public void downloadFromS3toLocalRepository(String objectFileName, S3Util.S3DownloadListener s3DownloadListener) {
        s3DonwloadExecutor.submit(() -> {
            // Backup files go to the database template folder, where the backup monitor reports
            // them; anything else goes to the repository, followed by a full refresh.
            if (isBackupFile(objectFileName)) {
                s3Util.download(objectFileName, getDatabaseTemplatePath(), s3DownloadListener);
            } else {
                s3Util.download(objectFileName, path, s3DownloadListener);
                fullRefresh(path);
            }
        });
    }

    public void s3AbortDownload(String file) {
        s3Util.abortDownload(file);
    }


    private void fullRefresh(Path path) {
        List<File> setups = null;
        logger.debug("searching setups in : {}", path);
        // Depth 1 yields the directory itself and its direct entries only; the root is dropped by
        // the regular-file filter, and subfolders such as database_template are not searched.
        try (Stream<Path> walk = Files.walk(path, 1)) {
            setups = walk
                    .filter(p -> Files.isRegularFile(p))
                    .filter(x -> isCyvivioSetup(x.toFile()) || isCyvivioMfSetup(x.toFile()))
                    .map(Path::toFile)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            logger.error("fullRefresh", e);
        }
        // Returning here also skips the removal pass, so stored entries stay when the folder lists
        // no setups or cannot be read.
        if (setups == null || setups.isEmpty()) {
            return;
        }
        logger.debug("found setups: {}", setups.size());


        // If we already store some setups on the same path we want to avoid duplications,
        // so we will compare between pc's existing and the one that stored in db by path and file name
        // and will perform setups comparison only for the setups that existi in the folder but not in db yet

        List<CompletableFuture<Void>> features = runRefresh(setups);
        List<InstallationFileIfc> allInDb = new ArrayList<>();
        for (CompletableFuture<Void> feature : features) {
            // All additions must finish before the database is read again, so the removal pass
            // sees setups stored just now.
            feature.join();
        }
        features.clear();
        allInDb.addAll(InstallationFile.getAll());
        allInDb.addAll(MfInstallationFile.getAll());

        // now will check if db has installations that does not exist in folder anymore
        // and remove them from db.
        for (InstallationFileIfc installationFile : allInDb) {
            // Paths are matched ignoring case, as in runRefresh.
            Optional<File> exist = setups.stream().filter(x -> installationFile.getFullPath().equalsIgnoreCase(x.getAbsolutePath())).findFirst();
            // a setup that came in after the folder was listed (e.g. a finished download) stays
            if (exist.isEmpty() && !new File(installationFile.getFullPath()).exists()) {
                // Removal goes through processOnDelete, the same route as a watcher delete event,
                // so the torrent server and clients are updated too.
                features.add(CompletableFuture.runAsync(new LoggedRunnable(() -> processOnDelete(new File(installationFile.getFullPath()).toPath()))));
            }
        }
        for (CompletableFuture<Void> feature : features) {
            feature.join();
        }
    }

    @NotNull
    private List<CompletableFuture<Void>> runRefresh(List<File> setups) {
        List<InstallationFileIfc> allInDb;
        allInDb = new ArrayList<>();
        allInDb.addAll(InstallationFile.getAll());
        allInDb.addAll(MfInstallationFile.getAll());
        List<CompletableFuture<Void>> features = new ArrayList<>();
        for (File setup : setups) {
            Optional<InstallationFileIfc> exist = allInDb.stream().filter(x -> setup.getAbsolutePath().equalsIgnoreCase(x.getFullPath())).findFirst();
            if (exist.isEmpty()) {
                // runAsync without an executor runs on the common fork-join pool.
                features.add(CompletableFuture.runAsync(new LoggedRunnable(() -> processNewSetup(setup.toPath(), false))));
            }
        }
        return features;
    }

    private void processNewSetup(Path path, boolean recreateTorrent) {
        boolean isSetup = isCyvivioSetup(path.toFile());
        // A name that parses as a regular setup is never tried as an MF setup, so each file is
        // handled as exactly one kind.
        boolean isMfSetup = !isSetup && isCyvivioMfSetup(path.toFile());
        if (!isSetup && !isMfSetup) {
            logger.debug("processNewSetup->not a cyvivio setup: {}", path);
            return;
        }

        boolean locked = true;
        int count = 0;
        // Checks up to 20 times with a 5 s sleep after each locked check: a file unlocked on the
        // third check waits 10 s, and one still locked on the twentieth has slept 100 s and is
        // skipped.
        while (locked && count < 20) {//20 * 5 -> 100 sec
            locked = isLockedFile(path);
            if (locked) {
                logger.debug("File still locked, sleeping 5 sec: {}", path);
                sleepFiveSeconds();
            }
            count++;
        }
        if (locked) {
            logger.debug("File still locked after 100sec, ignoring file {}", path);
            return;
        }
        // one at a time: a setup found twice at once (the watcher and a refresh), or a setup and its MF, would each be added
        synchronized (this) {
            // getByFile serves as an existence check: only DisEntityNotFoundException leads to
            // storing, and any other outcome leaves the entry as it is.
            if (isSetup) {
                try {
                    InstallationFile.getByFile(path.toFile().getAbsolutePath());
                } catch (DisEntityNotFoundException e) {
                    storeNewSetupInDb(path, recreateTorrent, e);
                }
            } else {
                try {
                    MfInstallationFile.getByFile(path.toFile().getAbsolutePath());
                } catch (DisEntityNotFoundException e) {
                    storeNewMfSetupInDb(path, recreateTorrent, e);
                }
            }
        }

    }

    /**
     * Saves the entry, registers it with the torrent server when torrent use is on, then notifies
     * clients; the first failure is logged and skips the remaining steps.
     */
    private void storeNewSetupInDb(Path path, boolean recreateTorrent, DisEntityNotFoundException e) {
        try {
            InstallationFile file = new InstallationFile(path.toFile());
            file.save();
            if (DisServerMXBeanConfiguration.getInstance().useTorrent()) {
                setupTorrentServer.addNewSetup(path.toFile(), recreateTorrent);
            }
            server.notifyClientsAboutChanges(file);
        } catch (Exception e1) {
            logger.error(e1.getMessage(), e1);
        }
    }

    /**
     * Same sequence as storeNewSetupInDb, for an MF setup entry.
     */
    private void storeNewMfSetupInDb(Path path, boolean recreateTorrent, DisEntityNotFoundException e) {
        try {
            MfInstallationFile file = new MfInstallationFile(path.toFile());
            file.save();
            if (DisServerMXBeanConfiguration.getInstance().useTorrent()) {
                setupTorrentServer.addNewSetup(path.toFile(), recreateTorrent);

            }
            server.notifyClientsAboutChanges(file);

        } catch (Exception e1) {
            logger.error(e1.getMessage(), e1);
        }
    }


    private boolean isCyvivioSetup(File file) {
        try {
            // A file counts as a setup only if its name parses with the configured setup prefixes;
            // ParseException means it does not.
            VersionInfoBase.parseSetupFileName(file, DisServerImpl.getSetupPrefixes());
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    private boolean isCyvivioMfSetup(File file) {
        try {
            ManualFix.parseSetupFileName(file, DisServerImpl.getSetupPrefixes());
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Without force, a null or unchanged path is ignored; with force, even the same path is
     * cleared and reloaded.
     */
    public void setPath(Path path, boolean force) throws IOException {
        if (!force && (path == null || path.equals(this.path))) {
            return;
        }
        List<InstallationFileIfc> allInDb = new ArrayList<>();
        allInDb.addAll(InstallationFile.getAll());
        allInDb.addAll(MfInstallationFile.getAll());
        // Every stored entry is deleted first; the first SQL failure aborts with an IOException
        // before any monitor or path changes.
        for (InstallationFileIfc iFile : allInDb) {
            try {
                iFile.deleteFromDb();
            } catch (SQLException ex) {
                throw new IOException(ex);
            }
        }
        // The old monitor is stopped before its replacement, which subscribes this object, begins
        // watching the new path.
        this.directoryMonitor.stop();
        this.directoryMonitor = new DirectoryMonitor(path);
        this.directoryMonitor.subscribe(this);
        this.directoryMonitor.start();
        this.path = path;
        // Must follow the assignment to this.path, since the backup monitor rebuilds its folder
        // from getDatabaseTemplatePath, which reads that field.
        this.dbBackupMonitor.reset();

        boolean useTorrent = DisServerMXBeanConfiguration.getInstance().useTorrent();
        try {
            // Stop failures are only logged, so the refresh and the new torrent server still go
            // ahead.
            if (useTorrent && setupTorrentServer != null) {
                setupTorrentServer.stop();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        fullRefresh(path);
        if (useTorrent) {
            startSetupTorrent(path);
        }
    }

    private void startSetupTorrent(Path path) {
        // Clients are warned before construction because generating torrent files can take CPU.
        server.sendBalloon(LogLevel.WARNING, String.format("[Server] - Starting torrent server on path: %s, process can take CPU for torrent file generation", path), true);
        try {
            // On failure the field keeps its previous value, which is null on the first start.
            setupTorrentServer = new SetupTorrentServer(path.toFile());
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            server.sendBalloon(LogLevel.ERROR, String.format("[Server] - Can not start torrent server on path: %s", path), true);
        }
    }

    public Path getDatabaseTemplatePath() {
        // The template folder sits directly under the current repository path, e.g. /repo gives
        // /repo/database_template.
        return (new File(path.toFile(), RepositoryManager.DATABASE_TEMPLATE)).toPath();
    }

    public Path getPath() {
        return path;
    }

    @Override
    public void processOnDelete(Path path) {
        // Uses the same name-based test as processNewSetup, so only paths named like setups are
        // looked up.
        boolean isSetup = isCyvivioSetup(path.toFile());
        boolean isMfSetup = !isSetup && isCyvivioMfSetup(path.toFile());
        if (!isSetup && !isMfSetup) {
            return;
        }
        try {
            // Looked up by absolute path in the table that matches the file's kind; a missing
            // entry or any other error is logged.
            InstallationFileIfc file = isSetup ? InstallationFile.getByFile(path.toFile().getAbsolutePath()) : MfInstallationFile.getByFile(path.toFile().getAbsolutePath());
            if (file != null) {
                removeSetupFile(file);
                server.notifyClientsAboutChanges(file);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    private void removeSetupFile(InstallationFileIfc file) {
        try {
            file.deleteFromDb();
            // The torrent entry is removed only after the database delete succeeds, since a
            // failure there jumps straight to the log.
            removeTorrentSetup(new File(file.getFullPath()));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    private void removeTorrentSetup(File setupFile) {
        try {
            if (DisServerMXBeanConfiguration.getInstance().useTorrent()) {
                setupTorrentServer.removeSetup(setupFile);
            }
        } catch (Exception ex) {
            logger.error("torrent delete error", ex);
        }
    }

    @Override
    public void processOnCreate(Path path) {
        logger.debug("processOnCreate: {}", path);

        // Watcher-driven additions recreate the torrent, unlike additions found by a full refresh.
        processNewSetup(path, true);
    }


    private boolean isLockedFile(Path path) {
        boolean locked = false;
        // Opening for write and trying a lock: a null lock means another program holds a
        // conflicting lock on the file.
        try (FileChannel ch = FileChannel.open(path, StandardOpenOption.WRITE); FileLock lock = ch.tryLock()) {
            if (lock == null) {
                locked = true;
            }
        } catch (IOException e) {
            // in use by a copier, unless the file is read-only for this server
            locked = Files.isWritable(path);
        }
        return locked;
    }


    private void sleepFiveSeconds() {
        try {
            Thread.sleep(5 * 1000);
        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void processOnModify(Path path) {
        // Treated as a create: processNewSetup skips files already stored, so repeated modify
        // events while a file grows store it only once.
        processOnCreate(path);
    }

    /**
     * Removes the setup from the torrent server, then deletes the file and its ".torrent" sibling,
     * e.g. /repo/a.exe and /repo/a.exe.torrent. The database is not touched here; that happens in
     * processOnDelete once the monitor reports the deletion.
     */
    public void deleteFile(String fullPath) throws IOException {
        File f = new File(fullPath);
        File fTorrent = new File(fullPath + ".torrent");
        try {
            if (DisServerMXBeanConfiguration.getInstance().useTorrent()) {
                setupTorrentServer.removeSetup(f);
            }
        } catch (Exception e) {
            logger.error("delete torrent filed", e);
        }
        deleteFile(f);
        deleteFile(fTorrent);
    }

    /**
     * A missing file is a no-op. Otherwise there are up to five delete attempts, each followed by
     * a 1 s wait and an existence check; a file still present after the fifth raises IOException.
     */
    private void deleteFile(File f) throws IOException {
        if (!f.exists()) {
            return;
        }
        for (int i = 0; i < 5; i++) {
            Files.delete(f.toPath());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.error("deleteFile: {}", e.getMessage(), e);
                Thread.currentThread().interrupt();
            }
            if (!f.exists()) {
                return;
            }
        }
        throw new IOException("Can not delete file: " + f.getAbsolutePath());
    }

    public SetupTorrentServer getSetupTorrentServer() {
        return setupTorrentServer;
    }

    /**
     * Lock and unlock failures are logged rather than passed to the caller.
     */
    public void lockSetupRepository() {
        try {
            server.getDbManager().lockSetupRepository();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    public void unlockSetupRepository() {
        try {
            server.getDbManager().unlockSetupRepository();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    public boolean isSetupRepositoryLocked() {
        return server.getDbManager().isSetupRepositoryLocked();
    }

    public static boolean isBackupFile(String fileName) {
        // Null or empty names give false; "Backup.BKP" gives true, "setup.exe" false.
        return fileName != null && !fileName.isEmpty() && Arrays.stream(DB_BACKUP_EXTENSIONS).anyMatch(fileName.toLowerCase()::endsWith);
    }


    /**
     * Inner class because it reads the outer path and server; it must be created only after path
     * is set.
     */
    private class CyvivioDbBackupMonitor implements DirectoryMonitorListner {

        private DirectoryMonitor directoryMonitor;

        CyvivioDbBackupMonitor() {
            createMonitor();
        }

        private void createMonitor() {
            Path bkPath = getDatabaseTemplatePath();
            try {
                // A plain file holding the template name is deleted so that a directory can be
                // created in its place.
                if (Files.exists(bkPath) && !Files.isDirectory(bkPath)) {
                    Files.delete(bkPath);
                }
                if (!Files.exists(bkPath)) {
                    Files.createDirectory(bkPath);
                }
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }


            // The monitor is started even if preparing the folder failed, in which case the
            // failure has only been logged.
            this.directoryMonitor = new DirectoryMonitor(bkPath);
            this.directoryMonitor.subscribe(this);
            this.directoryMonitor.start();
        }

        void reset() {
            this.directoryMonitor.stop();
            createMonitor();
        }

        @Override
        public void processOnDelete(Path p) {
            doProcessOnX(p);
        }

        @Override
        public void processOnCreate(Path p) {
            doProcessOnX(p);
        }

        @Override
        public void processOnModify(Path p) {
            doProcessOnX(p);
        }

        private void doProcessOnX(Path path) {
            // The full path string is tested, and every event kind, delete included, sends the
            // same message, e.g. "DB_BACKUP_FILE:/repo/database_template/x.bak".
            String fileName = path.toString();
            if (isBackupFile(fileName)) {
                server.sendDataMessageToClients(String.format("DB_BACKUP_FILE:%s", fileName));
            }
        }
    }
}
