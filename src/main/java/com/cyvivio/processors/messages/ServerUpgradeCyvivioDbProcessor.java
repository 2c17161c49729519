/*
 * Handles a host's database-upgrade report. Inside one XA transaction it looks up the site, the
 * host and the matching version record, marks the version's DB upgrade as succeeded or failed, and
 * notifies clients. On a successful upgrade it first writes the site's SQL authentication mode. If
 * cleanup was requested and the site DB revision is high enough, a new thread runs a staged
 * cleanup of legacy data and marks the version afterwards. Each cleanup stage is gated by a site
 * flag, reports progress before it runs, and opens its own SQL connection. After a successful
 * mark, config.ini generation and a site start can follow, in that order.
 */
package com.cyvivio.processors.messages;

import com.cyvivio.core.SqlExecutor;
import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UncStorage;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.UpgradeCyvivioDbMessage;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.utils.CyvivioDbCleanupFlags;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.LoggedRunnable;
import com.cyvivio.utilities.logger.OperationIDStorage;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.transaction.SystemException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.cyvivio.server.utils.CyvivioDbCleanupFlags.Flag.ALREADY_CLEANED;
import static com.cyvivio.server.utils.CyvivioDbCleanupFlags.Flag.DELETE_ALL_BPM_DATA;
import static com.cyvivio.server.utils.CyvivioDbCleanupFlags.Flag.DELETE_ALL_JOBS_FROM_BROKER_JOBS;
import static com.cyvivio.server.utils.CyvivioDbCleanupFlags.Flag.DELETE_ALL_MEDIA_INFOS;
import static com.cyvivio.server.utils.CyvivioDbCleanupFlags.Flag.DELETE_ALL_RUNDOWNS;
import static com.cyvivio.server.utils.CyvivioDbCleanupFlags.Flag.DELETE_ALL_SOCIAL_ACCOUNT;
import static com.cyvivio.server.utils.CyvivioDbCleanupFlags.Flag.DELETE_ALL_TASKS_FOR_HEAVY_TASK_SERVER;
import static com.cyvivio.server.utils.CyvivioDbCleanupFlags.Flag.DELETE_ALL_TITLES;
import static com.cyvivio.server.utils.CyvivioDbCleanupFlags.Flag.RESET_ALL_MTA_AFFINITIES;
import static com.cyvivio.server.utils.CyvivioDbCleanupFlags.Flag.SET_ALL_MEDIA_INFOS_OFFLINE;
import static com.cyvivio.server.utils.CyvivioDbCleanupFlags.Flag.WIPE_ALL_CREDENTIALS;

/**
 * Handles UpgradeCyvivioDbMessage: it records the Cyvivio DB upgrade result for a host version and may
 * clean the site database from legacy data on a separate thread.
 */
public class ServerUpgradeCyvivioDbProcessor extends ServerMessageHandler {

    private static final Logger logger = LoggerFactory.getLogger(ServerUpgradeCyvivioDbProcessor.class);
    /**
     * Compared with the site's Cyvivio DB revision parsed as a long. At or above this value a
     * requested cleanup runs: revision "345000" qualifies, while "344999" takes the synchronous
     * path.
     */
    private static final long CYVIVIO_REVISION_WITH_CLEANUP_DATABASE = 345000;

    /**
     * The server passed here is the inherited `server` that every call below uses.
     */
    public ServerUpgradeCyvivioDbProcessor(DisServer server) {
        super(server);
    }

    @Override
    public void callTargetHandler(Message message)
    {
        try{
            // Stays true whenever the site exists and no cleanup thread was started, so the
            // committed log line below is written only then; the thread writes its own line
            // instead.
            boolean isOperationComplete = false;
            // Everything up to commit runs in one XA transaction. Any exception, including a
            // NumberFormatException from parsing the revision, goes to the catch and rolls it
            // back.
            utx.begin();
            // The unchecked cast relies on getMessageType, which declares UpgradeCyvivioDbMessage
            // as the only type this handler takes.
            UpgradeCyvivioDbMessage udd = (UpgradeCyvivioDbMessage) message;
            String siteName = udd.getCyvivioSite();
            String hostName = udd.getHost();
            Date agentDate = udd.getAgentDate();
            String version = udd.getVersion();
            String hotfix = udd.getHotfix();
            String revision = udd.getRevision();
            VersionStatus repairTargetVersionStatus = udd.getRepairTargetVersionStatus();
            boolean startConfigIniGeneration = udd.isStartConfigIniGeneration();
            boolean cleanCyvivioDatabase = udd.isCleanCyvivioDatabase();
            Host host = Host.loadByName(siteName, hostName);
            Site site = Site.loadByName(siteName);
            // A missing site, host or version record ends processing without marking anything. The
            // transaction is still committed, and only a found site leads to the log line.
            if(site != null) {
                isOperationComplete = true;
                if(host != null) {
                    VersionInfo vi = host.getCyvivioVersion(version, hotfix, revision);
                    if(vi != null) {
                        if(udd.isCyvivioDbUpgraded()) {
                            // The authentication mode is written into the site database before any
                            // cleanup or marking, in its own SQL transaction. Its failures are
                            // only logged and don't stop the upgrade.
                            setConnectionMode(site);
                            // Because && short-circuits, parseLong runs only when cleanup was
                            // requested. A non-numeric revision then throws and rolls back the
                            // whole transaction.
                            if (cleanCyvivioDatabase && Long.parseLong(site.getCyvivioDbRevision()) >= CYVIVIO_REVISION_WITH_CLEANUP_DATABASE) {
                                isOperationComplete = false;
                                // The thread marks the version after cleanup, so nothing is marked
                                // here, and config generation and site start wait for the thread.
                                cleanCyvivioDatabaseAsynch(udd.getClass().getName(), site, host, agentDate, vi, version, hotfix, revision, repairTargetVersionStatus, startConfigIniGeneration);
                            } else {
                                // Without cleanup the site is still flagged ALREADY_CLEANED, so a
                                // later upgrade that does request cleanup returns early from
                                // cleanCyvivioDatabase.
                                if (!site.getDbCleanupFlagValue(ALREADY_CLEANED)) {
                                    saveAlreadyCleanedFlag(site);
                                }
                                // Called with inTransaction true, so sendBalloon gets false as its
                                // last argument; the thread path passes the opposite.
                                setVersionCyvivioUpgradeStatus(true, true, site, host, agentDate, vi, version, hotfix, revision);
                                if(startConfigIniGeneration){
                                    // Runs after the version is marked, so the upgrade's operation
                                    // record is closed before config generation swaps the
                                    // operation id.
                                    doStartConfigIniGeneration(siteName, version, hotfix, revision);
                                }
                                // The site is started only when the repair target says the version
                                // should end up RUNNING.
                                if(repairTargetVersionStatus == VersionStatus.RUNNING) {
                                    server.startCyvivioSite(siteName, false);
                                }
                            }
                        } else {
                            // A failed upgrade marks the version failed and skips the
                            // authentication mode, cleanup, config generation and site start.
                            setVersionCyvivioUpgradeStatus(true, false, site, host, agentDate, vi, version, hotfix, revision);
                        }
                        // Clients are notified about the host before commit, and also when cleanup
                        // continues on the thread.
                        server.notifyClientsAboutChanges(host);
                    }
                }
            }
            utx.commit();
            if(isOperationComplete) {
                logger.info("[SRV <- MQ]: Transaction for [{}] request from Host [{}] was committed: {}", udd.getClass().getName(), udd.getHost(), (udd.isCyvivioDbUpgraded() ? "OK" : "FAILED"));
            }
        } catch (Exception e) {
            // The exception goes to rollbackXaTransaction; the commit and the log line above are
            // skipped.
            rollbackXaTransaction(e);
        }

    }

    /**
     * Runs on a new thread outside the caller's XA transaction, so the status update passes
     * inTransaction false. Any exception inside, including one from marking the version, is only
     * logged and leaves the remaining steps undone. Config generation and site start run only when
     * cleanup returns true.
     */
    private void cleanCyvivioDatabaseAsynch(String className, Site site, Host host, Date agentDate, VersionInfo vi, String version, String hotfix, String revision, VersionStatus repairTargetVersionStatus, boolean startConfigIniGeneration) {
        new Thread(new LoggedRunnable(() -> {
            try {
                // The version record's last-modified date is touched before cleanup starts, since
                // cleanup can take many stages.
                vi.updateLastModifiedDate(site.getName(), host.getName());

                boolean cleanupSuccessful = cleanCyvivioDatabase(site, host.getName(), version, hotfix, revision);
                // The cleanup result decides the mark: true gives CYVIVIO_DB_UPGRADE_OK and false
                // gives CYVIVIO_DB_UPGRADE_FAILED. The early exits of cleanCyvivioDatabase return
                // true, so they count as success.
                setVersionCyvivioUpgradeStatus(false, cleanupSuccessful, site, host, agentDate, vi, version, hotfix, revision);
                logger.info("[SRV <- MQ]: Transaction for [{}] request from Host [{}] was committed: {}", className, host.getName(), (cleanupSuccessful ? "OK" : "FAILED"));
                if (cleanupSuccessful) {
                    if (startConfigIniGeneration) {
                        doStartConfigIniGeneration(site.getName(), version, hotfix, revision);
                    }
                    if (repairTargetVersionStatus == VersionStatus.RUNNING) {
                        server.startCyvivioSite(site.getName(), false);
                    }
                }
            } catch (Exception ex) {
                logger.error("Cyvivio DB cleanup error:", ex);
            }
        })).start();
    }

    /**
     * Sets the version status through a change command, writes a user log entry, sends a balloon
     * and closes the host operation under the current operation id. isOk selects INFO or ERROR for
     * all of these, and inTransaction reaches sendBalloon negated. The failure path closes the
     * operation with VersionStatus.FAILED, while the success path passes the status the version
     * holds after the OK command. The declared SQLException ends in a rollback on the transaction
     * path and in a log entry on the thread.
     */
    private void setVersionCyvivioUpgradeStatus(boolean inTransaction, boolean isOk, Site site, Host host, Date agentDate, VersionInfo vi, String version, String hotfix, String revision) throws SQLException {
        String msg;
        if(isOk) {
            vi.setStatusByCommand(VersionStatus.ChangeCommand.CYVIVIO_DB_UPGRADE_OK);
            msg = String.format("[Server] - Upgraded Cyvivio database successfully for Version [%s] from Host [%s]", Version.getPrintable(version, hotfix, revision), host.getName());
            UserLogDetail.createRecord(LogLevel.INFO, msg, site.getName(), host.getName(), agentDate, version, hotfix, revision, 100);
            server.sendBalloon(LogLevel.INFO, msg, !inTransaction);
            server.closeOperationOnHostRecord(OperationIDStorage.getId(), site.getName(), host.getName(), version, hotfix, revision, vi.getStatus(), LogLevel.INFO);
        } else {
            vi.setStatusByCommand(VersionStatus.ChangeCommand.CYVIVIO_DB_UPGRADE_FAILED);
            msg = String.format("[Server] - Upgrade Cyvivio database for Version [%s] from Host [%s] failed", Version.getPrintable(version, hotfix, revision), host.getName());
            UserLogDetail.createRecord(LogLevel.ERROR, msg, site.getName(), host.getName(), agentDate, version, hotfix, revision, 100);
            server.sendBalloon(LogLevel.ERROR, msg, !inTransaction);
            server.closeOperationOnHostRecord(OperationIDStorage.getId(), site.getName(), host.getName(), version, hotfix, revision, VersionStatus.FAILED, LogLevel.ERROR);
        }
        host.save();

        // While other operations on the site are still in progress, the site status is left
        // unchanged and clients aren't notified about the site here.
        if(!site.areThereOperationsInProgress()) {
            site.setStatus(SiteStatus.ChangeCommand.VERSION_OPERATION_IS_COMPLETED);
            site.save();
            server.notifyClientsAboutChanges(site);
        }
    }


    private void doStartConfigIniGeneration(String siteName, String version, String hotfix, String revision) throws JsonProcessingException, SystemException {
        // The current operation id is saved and cleared, so initUserLogOperationRecord starts
        // config generation under a new record. The id is put back at the end, so code after this
        // call sees the upgrade's id again.
        String originalOperationId = OperationIDStorage.getId();
        OperationIDStorage.clearOperationId();
        server.initUserLogOperationRecord("GENERATING CONFIG.INI [IN THE FRAMEWORK OF SITE WIZARD]", "DIS_SERVER", server.getIp(),
                siteName, "ALL", "SERVER_CALL",
                version, hotfix, revision);
        server.generateConfigIniOnSite(siteName, version, hotfix, revision, new ArrayList<>());
        OperationIDStorage.setId(originalOperationId);
    }

    private void setConnectionMode(Site site) {
        String str = site.getConnectionMode();

        // Only the modes "cu" and "sql" (any case) are handled. Any other value, including null,
        // returns without touching the database, since equalsIgnoreCase(null) is false.
        if(!"cu".equalsIgnoreCase(str) && !"sql".equalsIgnoreCase(str))
            return;

        String userName = site.getSqlCyvivioUser();
        String password = site.getSqlCyvivioPsw();
        String dbName = site.getSqlDatabase();

        try(SqlExecutor executor = new SqlExecutor()) {

            executor.connect(site.getSqlServer(), dbName, site.getSqlInstance(), userName, password, site.getSqlPort(), site.isSqlDisTrustedConnection());
            // The update runs in an explicit transaction that is committed after the call. On any
            // error the catch only logs, and try-with-resources closes the executor either way.
            executor.beginTransaction();
            // "cu" maps to 2 and "sql" to 0, and the number is sent as text, e.g. N'2', to
            // pr_UpdateFeature.
            int mode = str.equalsIgnoreCase("cu") ? 2 : 0;

            String sql = String.format("exec pr_UpdateFeature N'UserAuthenicationMode', N'%s'", Integer.toString(mode));
            executor.executeSql(sql);
            executor.commitTransaction();
        } catch (Exception ex) {
            logger.error("setConnectionMode:", ex);
        }
    }

    /**
     * Of the site's UNC storages, only paths starting with two backslashes are passed on to
     * empty-folder removal. A null path throws inside the loop, and the catch logs it and skips
     * the remaining storages.
     */
    private void deleteStorageUnits(Site site) {
        try {
            Set<UncStorage> storageUnits = site.getAllUncStorages();

            for (UncStorage v : storageUnits) {
                String path = v.getNewPath();
                if (path.startsWith("\\\\")) {
                    deleteOnlyEmptyFolders(Paths.get(v.getNewPath()));
                }
            }
        } catch (Exception ex) {
            logger.error("DeleteStorageUnits failed", ex);
        }
    }

    /**
     * Removes empty directories under and including file, depth first: every subdirectory found by
     * the first walk is processed recursively before file itself is checked. A walk that fails,
     * e.g. on a missing path, is logged and leaves the folder in place.
     */
    private static void deleteOnlyEmptyFolders(Path file){
        if(file == null)
            return;

        List<Path> directories;

        try(Stream<Path> walk = Files.walk(file))
        {
            // Files.walk descends every level, so this list holds all directories below file, not
            // only direct children. file itself is filtered out because the walk starts with it.
            directories = walk.filter(entry -> Files.isDirectory(entry)).
                    filter(x -> !x.equals(file)).
                    collect(Collectors.toList());

            for(Path path : directories) {
                deleteOnlyEmptyFolders(path);
            }
        }
        catch (IOException e) {
            logger.error("deleteOnlyEmptyFolders", e);
            return;
        }

        List<Path> files;

        try(Stream<Path> walk = Files.walk(file))
        {
            // Regular files count at any depth, so one file deep in the tree keeps file in place.
            files = walk.filter(entry -> Files.isRegularFile(entry)).
                    collect(Collectors.toList());
        }
        catch (IOException e) {
            logger.error("deleteOnlyEmptyFolders", e);
            return;
        }

        // Both lists must be empty: the directory list comes from the first walk and the file list
        // from the second.
        if(files.size() == 0 && directories.size() == 0) {
            File f = file.toFile();
            // File.delete returns false instead of throwing. One retry follows a Thread.yield, and
            // a second failure is only logged.
            if(!f.delete()) {
                Thread.yield();
                if(!f.delete())
                    logger.error("Can't delete folder: " + f.getAbsolutePath());
            }
        }
    }

    @FunctionalInterface
    interface CheckedConsumer<T> {
        void accept(T t) throws IOException;
    }

    @FunctionalInterface
    interface CheckedBiConsumer<T1, T2> {
        void accept(T2 t2) throws IOException;
    }

    /**
     * Runs the cleanup stages in a fixed order against the site database and returns whether they
     * finished. Three early exits return true without running any stage: a site not created from a
     * template (nothing saved), a site already flagged, and a site with no flag set. An
     * IOException from any stage, including an interruption found by saveCleanupAction, stops the
     * rest, leaves ALREADY_CLEANED unset, logs, sends an error balloon and returns false. Other
     * exceptions propagate to the caller.
     */
    private boolean cleanCyvivioDatabase(Site site, String hostName, String version, String hotfix, String revision) {
        String siteName = site.getName();
        String msg;
        // Site.loadByName loads no hosts; the name server list and the legacy hosts' delete read them
        site.loadHosts();

        logger.info("cleanCyvivioDatabase. Cleanup flags: [{}]", site.getCyvivioDbCleanupFlags());

        if (!site.isCreateFromTemplate()) {
            logger.warn("cleanCyvivioDatabase: site.isCreateFromTemplate() is false -> exiting");
            return true;
        }

        if (site.getDbCleanupFlagValue(ALREADY_CLEANED)) {
            msg = "[Server] - Cyvivio database already cleaned, all legacy data stays in database";
            UserLogDetail.createRecord(LogLevel.WARNING, msg, siteName, server.getName(), null, version, hotfix, revision, 0);
            return true;
        }

        // With no flag set nothing is cleaned, but the site is still flagged ALREADY_CLEANED, so
        // later runs stop at the check above.
        if (site.getCleanupSiteDbFlags() == 0) {
            msg = "[Server] - Cleaning Cyvivio database: all flags are switch off, all legacy data stays in database";
            UserLogDetail.createRecord(LogLevel.WARNING, msg, siteName, server.getName(), null, version, hotfix, revision, 0);
            saveAlreadyCleanedFlag(site);
            return true;
        }

        msg = String.format("[Server] - Cleaning Site [%s] database from legacy data after Version [%s] installation and activation", siteName, Version.getPrintable(version, hotfix, revision));
        UserLogDetail.createRecord(LogLevel.WARNING, msg, siteName, server.getName(), null, version, hotfix, revision, 0);

        // The stages below take numbers 1 to 11 against this total, so reported progress goes from
        // 8 (100*1/12) up to 91 (100*11/12).
        final int totalStages = 12;
        int stageNo = 0;

        try {
            CheckedBiConsumer<Site, Site> action;

            // The name server list is updated unconditionally as stage 1, using the hosts loaded
            // above.
            action = this::updateNameServerList;
            doCleanupAction(msg = "[Server] - Cleaning Cyvivio database: update NameServer list", ++stageNo, totalStages, site, hostName, version, hotfix, revision, action);

            // SET_ALL_MEDIA_INFOS_OFFLINE wins over DELETE_ALL_MEDIA_INFOS: with both set,
            // MediaInfos are only set offline.
            if (site.getDbCleanupFlagValue(SET_ALL_MEDIA_INFOS_OFFLINE)) {
                action = this::setAllMediaInfosOfline;
                doCleanupAction(msg = "[Server] - Cleaning Cyvivio database: set all MediaInfos \"Offline\"", ++stageNo, totalStages, site, hostName, version, hotfix, revision, action);
            } else if (site.getDbCleanupFlagValue(DELETE_ALL_MEDIA_INFOS)) {
                action = this::deleteAllMediaInfos;
                doCleanupAction(msg = "[Server] - Cleaning Cyvivio database: delete all MediaInfos", ++stageNo, totalStages, site, hostName, version, hotfix, revision, action);
            } else {
                msg = "[Server] - Cleaning Cyvivio database: flag [MEDIA_INFOS] set to \"Do nothing\", all legacy MediaInfos stay in database";
                skipCleanupAction(msg, siteName, version, hotfix, revision);
                // The skipped media stage still uses up a stage number, so later stages keep the
                // same numbers and progress values whichever branch ran.
                ++stageNo;
            }

            // Each flag-gated stage gets ++stageNo as an argument, so its number is used up
            // whether it runs or is skipped. A skipped stage writes its off message and reports no
            // progress.
            doCleanupAction(DELETE_ALL_TITLES, msg = "[Server] - Cleaning Cyvivio database: delete all Titles", "[Server] - Cleaning Cyvivio database: flag [DELETE_ALL_TITLES] is switch off, all legacy Titles stay in database", ++stageNo, totalStages, site, hostName, version, hotfix, revision, this::deleteAllTitles);
            doCleanupAction(DELETE_ALL_RUNDOWNS, msg = "[Server] - Cleaning Cyvivio database: delete all Rundowns", "[Server] - Cleaning Cyvivio database: flag [DELETE_ALL_RUNDOWNS] is switch off, all legacy Rundowns stay in database", ++stageNo, totalStages, site, hostName, version, hotfix, revision, this::deleteAllRundowns);
            doCleanupAction(WIPE_ALL_CREDENTIALS, msg = "[Server] - Cleaning Cyvivio database: wipe all Credentials", "[Server] - Cleaning Cyvivio database: flag [WIPE_ALL_CREDENTIALS] is switch off, all legacy Credentials stay in database", ++stageNo, totalStages, site, hostName, version, hotfix, revision, this::wipeAllCredentials);
            doCleanupAction(DELETE_ALL_SOCIAL_ACCOUNT, msg = "[Server] - Cleaning Cyvivio database: delete all Social Media Accounts", "[Server] - Cleaning Cyvivio database: flag [DELETE_ALL_SOCIAL_ACCOUNT] is switch off, all legacy Social Account stay in database", ++stageNo, totalStages, site, hostName, version, hotfix, revision, this::deleteAllSocialMediaAccounts);
            doCleanupAction(RESET_ALL_MTA_AFFINITIES, msg = "[Server] - Cleaning Cyvivio database: reset all Affinities to MTA", "[Server] - Cleaning Cyvivio database: flag [RESET_ALL_MTA_AFFINITIES] is switch off, all legacy MTA Affinities stay in database", ++stageNo, totalStages, site, hostName, version, hotfix, revision, this::resetAllAffinitiesToMTA);
            doCleanupAction(DELETE_ALL_JOBS_FROM_BROKER_JOBS, msg = "[Server] - Cleaning Cyvivio database: delete all BrokerJobs", "[Server] - Cleaning Cyvivio database: flag [DELETE_ALL_JOBS_FROM_BROKER_JOBS] is switch off, all legacy Jobs on JobsBroker stay in database", ++stageNo, totalStages, site, hostName, version, hotfix, revision, this::deleteAllBrokerJobs);
            doCleanupAction(DELETE_ALL_TASKS_FOR_HEAVY_TASK_SERVER, msg = "[Server] - Cleaning Cyvivio database: delete all Pending Heavy Tasks", "[Server] - Cleaning Cyvivio database: flag [DELETE_ALL_TASKS_FOR_HEAVY_TASK_SERVER] is switch off, all legacy Tasks for HeavyTaskServer stay in database", ++stageNo, totalStages, site, hostName, version, hotfix, revision, this::deleteAllPendingHeavyTasks);
            doCleanupAction(DELETE_ALL_BPM_DATA, msg = "[Server] - Cleaning Cyvivio database: delete all BPM Data", "[Server] - Cleaning Cyvivio database: flag [DELETE_ALL_BPM_DATA] is switch off, all legacy BPM data stays in database", ++stageNo, totalStages, site, hostName, version, hotfix, revision, this::deleteAllBPMData);
            // Legacy hosts are deleted unconditionally as the last stage, using the ids of all
            // hosts loaded above.
            action = this::deleteLegacyHostsFromDb;
            doCleanupAction(msg = "[Server] - Cleaning Cyvivio database: delete legacy hosts from database", ++stageNo, totalStages, site, hostName, version, hotfix, revision, action);

            // The site is flagged only after every stage succeeded. A SQLException from saving the
            // flag is only logged, and true is still returned.
            saveAlreadyCleanedFlag(site);

            return true;

        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            msg = String.format("[Server] - Cleaning Site [%s] Cyvivio database [%s] error: %s", siteName, site.getSqlDatabase(), e.getMessage());
            UserLogDetail.createRecord(LogLevel.ERROR, msg, siteName, server.getName(), null, version, hotfix, revision, 0);
            server.sendBalloon(LogLevel.ERROR, msg, true);
            return false;
        }
    }

    /**
     * Writes the stage message to the user log and the logger, then reports progress as 100 *
     * stageNo / totalStages in integer arithmetic, e.g. stage 3 of 12 gives 25. A false result
     * from the progress call counts as an interruption: it notifies clients and throws before the
     * stage's action touches the database. Clients are notified in either case.
     */
    private void saveCleanupAction(String msg, int stageNo, int totalStages, Site site, String hostName, String version, String hotfix, String revision) throws IOException {
        UserLogDetail.createRecord(LogLevel.INFO, msg, site.getName(), server.getName(), null, version, hotfix, revision, 0);
        logger.info(msg);

        if (!server.setProgressAndStageNameForOperation(site.getName(), hostName, version, hotfix, revision, 100 * stageNo / totalStages, msg, true)) {
            server.notifyClientsAboutChanges(site);
            throw new IOException("[Server] - Cleaning Cyvivio database is interrupted!");
        }
        server.notifyClientsAboutChanges(site);
    }

    /**
     * If saveCleanupAction throws, the action doesn't run.
     */
    private void doCleanupAction(String msg, int stageNo, int totalStages, Site site, String hostName, String version, String hotfix, String revision, CheckedConsumer<Site> action) throws IOException {
        saveCleanupAction(msg, stageNo, totalStages, site, hostName, version, hotfix, revision);
        action.accept(site);
    }

    /**
     * Reads the flag at call time. When it is set, the stage runs with msgOn through the
     * unconditional overload; otherwise msgOff is logged as a warning and no progress is reported.
     */
    private void doCleanupAction(CyvivioDbCleanupFlags.Flag flag, String msgOn, String msgOff, int stageNo, int totalStages, Site site, String hostName, String version, String hotfix, String revision, CheckedConsumer<Site> action) throws IOException {
        boolean dbCleanupFlagValue = site.getDbCleanupFlagValue(flag);
        logger.debug("doCleanupAction {} {} {}", flag, dbCleanupFlagValue, msgOn);
        if(dbCleanupFlagValue) {
            doCleanupAction(msgOn, stageNo, totalStages, site, hostName, version, hotfix, revision, action);
        }
        else {
            skipCleanupAction(msgOff, site.getName(), version, hotfix, revision);
        }
    }

    /**
     * Same steps as the CheckedConsumer overload. It is chosen when the action is held in a
     * CheckedBiConsumer variable, as for the name server and legacy host stages.
     */
    private void doCleanupAction(String msg, int stageNo, int totalStages, Site site, String hostName, String version, String hotfix, String revision, CheckedBiConsumer<Site, Site> action) throws IOException {
        saveCleanupAction(msg, stageNo, totalStages, site, hostName, version, hotfix, revision);
        action.accept(site);
    }

    /**
     * A skipped stage leaves a WARNING in the user log and the logger. It doesn't call the
     * progress update, so no interruption is checked for it.
     */
    private void skipCleanupAction(String msg, String siteName, String version, String hotfix, String revision) {
        UserLogDetail.createRecord(LogLevel.WARNING, msg, siteName, server.getName(), null, version, hotfix, revision, 0);
        logger.warn(msg);
    }

    /**
     * A SQLException is only logged and the caller carries on, so the flag may stay unsaved and a
     * later cleanup request would then run the stages again.
     */
    private void saveAlreadyCleanedFlag(Site site) {
        try {
            site.setDbCleanupFlagValue(ALREADY_CLEANED);
            site.save();
        } catch (SQLException sqle) {
            logger.error(sqle.getMessage(), sqle);
        }
    }

    /**
     * Writes the site's name servers to the NameServerListStr feature through pr_UpdateFeature,
     * joined by a comma and a space. getNameServers works on site.getHosts(), so the hosts must be
     * loaded first, as cleanCyvivioDatabase does.
     */
    private void updateNameServerList(Site site) throws IOException {
        try(SqlExecutor executor = new SqlExecutor()) {
            executor.connect(site.getSqlServer(), site.getSqlDatabase(), site.getSqlInstance(), site.getSqlCyvivioUser(), site.getSqlCyvivioPsw(), site.getSqlPort(), site.isSqlDisTrustedConnection());

            String[] nameServers = getNameServers(site.getHosts());

            String sql = String.format("exec pr_UpdateFeature N'NameServerListStr', N'%s'", String.join(", ", nameServers));
            executor.executeSql(sql);
        }
    }

    /**
     * Each stage from here on opens its own connection from the site's SQL settings and runs one
     * bundled SQL resource. Try-with-resources closes the executor even when the script throws.
     */
    private void setAllMediaInfosOfline(Site site) throws IOException {
        try (SqlExecutor executor = new SqlExecutor()) {
            executor.connect(site.getSqlServer(), site.getSqlDatabase(), site.getSqlInstance(), site.getSqlCyvivioUser(), site.getSqlCyvivioPsw(), site.getSqlPort(), site.isSqlDisTrustedConnection());
            executor.executeSqlFromResources("setAllMediaInfosOffline.sql");
        }
    }

    private void deleteAllMediaInfos(Site site) throws IOException {
        try (SqlExecutor executor = new SqlExecutor()) {
            executor.connect(site.getSqlServer(), site.getSqlDatabase(), site.getSqlInstance(), site.getSqlCyvivioUser(), site.getSqlCyvivioPsw(), site.getSqlPort(), site.isSqlDisTrustedConnection());
            executor.executeSqlFromResources("deleteAllMediaInfos.sql");
        }
    }

    private void deleteAllTitles(Site site) throws IOException {
        try (SqlExecutor executor = new SqlExecutor()) {
            executor.connect(site.getSqlServer(), site.getSqlDatabase(), site.getSqlInstance(), site.getSqlCyvivioUser(), site.getSqlCyvivioPsw(), site.getSqlPort(), site.isSqlDisTrustedConnection());
            executor.executeSqlFromResources("deleteAllTitles.sql");
        }
    }

    private void deleteAllRundowns(Site site) throws IOException {
        try (SqlExecutor executor = new SqlExecutor()) {
            executor.connect(site.getSqlServer(), site.getSqlDatabase(), site.getSqlInstance(), site.getSqlCyvivioUser(), site.getSqlCyvivioPsw(), site.getSqlPort(), site.isSqlDisTrustedConnection());
            executor.executeSqlFromResources("deleteAllRundowns.sql");
        }
    }

    private void wipeAllCredentials(Site site) throws IOException {
        try (SqlExecutor executor = new SqlExecutor()) {
            executor.connect(site.getSqlServer(), site.getSqlDatabase(), site.getSqlInstance(), site.getSqlCyvivioUser(), site.getSqlCyvivioPsw(), site.getSqlPort(), site.isSqlDisTrustedConnection());
            executor.executeSqlFromResources("wipeAllCredentials.sql");
        }
    }

    private void deleteAllSocialMediaAccounts(Site site) throws IOException {
        try (SqlExecutor executor = new SqlExecutor()) {
            executor.connect(site.getSqlServer(), site.getSqlDatabase(), site.getSqlInstance(), site.getSqlCyvivioUser(), site.getSqlCyvivioPsw(), site.getSqlPort(), site.isSqlDisTrustedConnection());
            executor.executeSqlFromResources("deleteAllSocialMediaAccounts.sql");
        }
    }

    /**
     * The script run for this stage is deleteAllAffinitiesToMTA.sql.
     */
    private void resetAllAffinitiesToMTA(Site site) throws IOException {
        try (SqlExecutor executor = new SqlExecutor()) {
            executor.connect(site.getSqlServer(), site.getSqlDatabase(), site.getSqlInstance(), site.getSqlCyvivioUser(), site.getSqlCyvivioPsw(), site.getSqlPort(), site.isSqlDisTrustedConnection());
            executor.executeSqlFromResources("deleteAllAffinitiesToMTA.sql");
        }
    }

    private void deleteAllBrokerJobs(Site site) throws IOException {
        try (SqlExecutor executor = new SqlExecutor()) {
            executor.connect(site.getSqlServer(), site.getSqlDatabase(), site.getSqlInstance(), site.getSqlCyvivioUser(), site.getSqlCyvivioPsw(), site.getSqlPort(), site.isSqlDisTrustedConnection());
            executor.executeSqlFromResources("cleanupJobsBroker.sql");
        }
    }

    private void deleteAllPendingHeavyTasks(Site site) throws IOException {
        try (SqlExecutor executor = new SqlExecutor()) {
            executor.connect(site.getSqlServer(), site.getSqlDatabase(), site.getSqlInstance(), site.getSqlCyvivioUser(), site.getSqlCyvivioPsw(), site.getSqlPort(), site.isSqlDisTrustedConnection());
            executor.executeSqlFromResources("cleanupHeavyTaskServer.sql");
        }
    }

    private void deleteAllBPMData(Site site) throws IOException {
        try (SqlExecutor executor = new SqlExecutor()) {
            executor.connect(site.getSqlServer(), site.getSqlDatabase(), site.getSqlInstance(), site.getSqlCyvivioUser(), site.getSqlCyvivioPsw(), site.getSqlPort(), site.isSqlDisTrustedConnection());
            executor.executeSqlFromResources("cleanupBPM.sql");
        }
    }

    /**
     * Collects the ids of all hosts loaded on the site and passes them to pr_DeleteHostsByIds,
     * separated by commas with no spaces; e.g. hosts with ids 4 and 7 give N'4,7'.
     */
    private void deleteLegacyHostsFromDb(Site site) throws IOException {
        try (SqlExecutor executor = new SqlExecutor()) {
            executor.connect(site.getSqlServer(), site.getSqlDatabase(), site.getSqlInstance(), site.getSqlCyvivioUser(), site.getSqlCyvivioPsw(), site.getSqlPort(), site.isSqlDisTrustedConnection());

            List<Host> hosts = site.getHosts();

            String[] hostIds = hosts.stream()
                    .map(h -> String.valueOf(h.getId()))
                    .toArray(String[]::new);

            String sql = String.format("exec pr_DeleteHostsByIds N'%s'", String.join(",", hostIds));
            executor.executeSql(sql);
        }
    }

    /**
     * Declares the only message type this handler takes; the cast in callTargetHandler depends on
     * it.
     */
    @Override
    public Class<? extends Message> getMessageType() {
        return UpgradeCyvivioDbMessage.class;
    }
}
