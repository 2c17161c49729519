/*
 * Handles a delete-site command. It refuses unknown sites and sites in a busy status, then deletes
 * the site record, removes the site from the embedded server, and logs and broadcasts the result.
 * Cleanup then runs as a background task: empty storage unit folders are removed and the site's
 * SQL databases are optionally dropped inside a user transaction. After the commit, the installer
 * service is stopped and deleted on the site's unique hosts in parallel. Cleanup failures are
 * logged and reported step by step and never reach the command handler.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.core.SqlExecutor;
import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UncStorage;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.DeleteSite;
import com.cyvivio.tools.IpHelper;
import com.cyvivio.utilities.WindowsUtils;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.transaction.SystemException;

public class DeleteSiteProcessor extends ServerCommandProcessor {

    public DeleteSiteProcessor(DisServer disServer) {
        super(disServer);
    }

    @Override
    public void processTargetCommand(Message command) {
        DeleteSite ds = (DeleteSite) command;
        long siteId = ds.getId();
        String siteName = ds.getCyvivioSite();
        boolean deleteCyvivioDb = ds.isDeleteCyvivioDb();
        // A null result means no site has this id, so the user is notified under the name carried
        // by the command.
        Site site = Site.loadById(siteId);
        if (site == null) {
            entityProblemNotification(siteName, String.format("[Server] - Site [%s] is not in database", siteName),
                    null, "ALL", null, null, null);
            return;
        }
        SiteStatus siteStatus = site.getStatus();
        // Deletion is refused for these six statuses only; any other value, including null, goes
        // on to the delete.
        if (siteStatus == SiteStatus.IN_WORK ||
                siteStatus == SiteStatus.SCANNING ||
                siteStatus == SiteStatus.REPAIRING ||
                siteStatus == SiteStatus.GENERATING ||
                siteStatus == SiteStatus.VALIDATING ||
                siteStatus == SiteStatus.DEPLOYING) {
            String message = String.format("[Server] - Site [%s] has non-permitted Status [%s] for this operation. The operation will be interrupted", siteName, siteStatus.toString());
            entityProblemNotification(siteName, message, message, "ALL", null, null, null);
            return;
        }
        try {
            // Hosts and unique hosts are loaded into this Site object before the record is
            // deleted, because the background agent cleanup reads them from this object.
            site.loadHosts();
            site.loadUniqueHosts();
            site.delete();
            server.removeSiteFromEmbeddedServer(ds.getId());
            // The cleanup is started and not awaited, so the success message below is logged as
            // soon as the record is gone, even if folder, database or agent cleanup fails later.
            startCleanupSiteProcedure(site, deleteCyvivioDb);
            String message = String.format("[Server] - Site [%s] deleted", site.getName());
            UserLogDetail.createRecord(LogLevel.INFO, message, server.getSite(),
                    server.getName(), null, null, null, null, 100);
            sendBalloon(LogLevel.INFO, message);
            notifyClientsAboutChanges(site);
        } catch (SQLException e) {
            // The log record gets the full exception message, while the balloon shows only the
            // exception class name.
            String message = String.format("[Server] - Deletion of Site [%s] failed : %s", site.getName(), e.getMessage());
            String balloonMessage = String.format("[Server] - Deletion of Site [%s] failed : %s", site.getName(), e.getClass().getSimpleName());
            UserLogDetail.createRecord(LogLevel.ERROR, message, server.getSite(),
                    server.getName(), null, null, null, null, 100);
            sendBalloon(LogLevel.ERROR, balloonMessage);
        }
    }

    /**
     * The task runs on the common pool through CompletableFuture.runAsync. Agent removal runs only
     * after a successful commit: an exception from folder removal, the database drop or the commit
     * skips it and leads to a rollback, and a failed rollback is itself only logged.
     */
    private void startCleanupSiteProcedure(final Site site, final boolean deleteCyvivioDb) {
        CompletableFuture.runAsync(new LoggedRunnable(() -> {
            try {
                utx.begin();
                utx.setTransactionTimeout(120);
                deleteStorageUnitFolders(site);
                if (deleteCyvivioDb) {
                    deleteSiteMSSQLDatabase(site);
                }
                utx.commit();
                stopAndDeleteAgentsFromAllHosts(site);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                try {
                    utx.rollback();
                } catch (SystemException et) {
                    logger.error(et.getMessage(), et);
                }
            }
        }));
    }

    /**
     * A storage unit's directory is removed only when it exists and is empty. Non-empty folders
     * are left alone, and so is a folder whose list() returns null. A failed delete is logged and
     * reported but does not stop the remaining storages. Clients are notified in the finally block
     * whether or not reading the storages failed.
     */
    private void deleteStorageUnitFolders(Site site) {
        try {
            Set<UncStorage> storages = site.getAllUncStorages();
            storages.forEach(storage -> {
                File storagePath = new File(storage.getNewPath());
                if (storagePath.exists() && storagePath.isDirectory()) {
                    String[] contaminants = storagePath.list();
                    if (contaminants != null && contaminants.length == 0) {
                        try {
                            Files.delete(storagePath.toPath());
                        } catch (IOException e) {
                            logger.error(e.getMessage(), e);
                            String message = String.format("[Server] - Can not remove Storage Unit [%s] from Site [%s]: %s",
                                    storagePath.getAbsolutePath(), site.getName(), removeSpecialSignsFromMessage(e.getMessage()));
                            UserLogDetail.createRecord(LogLevel.ERROR, message, site.getName(),
                                    server.getName(), null, null, null, null, 0);
                            sendBalloon(LogLevel.ERROR, message);
                        }
                    }
                }
            });
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            String message = String.format("[Server] - Can not read Storage Units for Site [%s]: %s",
                    site.getName(), removeSpecialSignsFromMessage(e.getMessage()));
            UserLogDetail.createRecord(LogLevel.ERROR, message, site.getName(),
                    server.getName(), null, null, null, null, 0);
            sendBalloon(LogLevel.ERROR, message);
        } finally {
            notifyClientsAboutChanges(site);
        }
    }

    /**
     * Returns without action when no SQL server is set for the site. The connection goes to the
     * master database, so it is not attached to either database being dropped. The wizard temp
     * database is dropped first, then the site database.
     */
    private void deleteSiteMSSQLDatabase(Site site) {
        String siteName = site.getName();
        String userName = site.getSqlDisUser();
        String password = site.getSqlDisPsw();
        String sqlServer = site.getSqlServer();
        if (null == sqlServer || sqlServer.isEmpty()) {
            logger.debug("sqlServer is empty");
            return;
        }
        try (SqlExecutor sqlExecutor = new SqlExecutor(sqlServer, "master",
                site.getSqlInstance(), userName, password, site.getSqlPort().intValue(), site.isSqlDisTrustedConnection())) {
            deleteMSSQLDatabase(sqlExecutor, site.getDisWizardTempDbName(), siteName);
            deleteMSSQLDatabase(sqlExecutor, site.getSqlDatabase(), siteName);
        } catch (SQLException | IOException e) {
            // A failure on the first drop skips the second, because the exception leaves the try
            // block; in both cases one error record and one balloon are produced.
            logger.error(e.getMessage(), e);
            String message = String.format("[Server] - Site [%s] MSSQL database delete failed: %s",
                    siteName, removeSpecialSignsFromMessage(e.getMessage()));
            UserLogDetail.createRecord(LogLevel.ERROR, message, siteName,
                    server.getName(), null, null, null, null, 0);
            sendBalloon(LogLevel.ERROR, message);
        }
    }

    /**
     * Null or empty names are skipped. The executor reports errors as IOException. A message
     * containing "does not exist" counts as already removed and is ignored; any other is rethrown
     * as SQLException for the caller to report. Example: the name a]b becomes DROP DATABASE
     * [a]]b].
     */
    private void deleteMSSQLDatabase(SqlExecutor sqlExecutor, String dbName, String siteName) throws SQLException {
        if (dbName != null && !dbName.isEmpty()) {
            try {
                // closing brackets are doubled to keep the name inside the quoted identifier
                String sql = String.format("DROP DATABASE [%s]", dbName.replace("]", "]]"));
                sqlExecutor.executeSql(sql);
                String message = String.format("[Server] - Site [%s] Database [%s] removed from MSSQL server",
                        siteName, dbName);
                UserLogDetail.createRecord(LogLevel.INFO, message, siteName,
                        server.getName(), null, null, null, null, 0);
            } catch (IOException e) {
                if (!e.getMessage().contains("does not exist")) {
                    throw new SQLException(e.getMessage());
                }
            }
        }
    }

    private void stopAndDeleteAgentsFromAllHosts(final Site site) {
        // Unique host names are upper-cased, and only the full-list hosts whose upper-cased name
        // is among them are kept, keyed by that upper-case name.
        Set<String> uniqueNames = site.getUniqueHosts().stream()
                .map(host -> host.getName().toUpperCase())
                .collect(Collectors.toSet());
        Map<String, Host> hostMap = new HashMap<>(site.getHosts().stream()
                .filter(host -> uniqueNames.contains(host.getName().toUpperCase()))
                .collect(Collectors.toMap(host -> host.getName().toUpperCase(), host -> host)));
        if (hostMap.size() == 0) {
            return;
        }
        // The pool has one thread per host so every host is handled at once; the empty check above
        // keeps the size from being zero, which newFixedThreadPool rejects with
        // IllegalArgumentException.
        ExecutorService executor = Executors.newFixedThreadPool(hostMap.size());
        for (Host host : hostMap.values()) {
            executor.submit(new LoggedRunnable(() -> {
                try {
                    // stopAgentAsService catches its own errors, so only a failing delete reaches
                    // this catch and is recorded as a warning.
                    stopAgentAsService(host);
                    deleteAgentAsService(host);
                    String msg = String.format("[Server] - Agent Service on Host [%s] deleted", host.getName());
                    UserLogDetail.createRecord(LogLevel.INFO, msg, site.getName(),
                            host.getName(), null, null, null, null, 100);
                } catch (IOException e) {
                    String msg = String.format("[Server] - Deletion of Agent Service on Host [%s] failed: %s",
                            host.getName(), e.getMessage());
                    UserLogDetail.createRecord(LogLevel.WARNING, msg, site.getName(),
                            host.getName(), null, null, null, null, 100);
                    logger.error(msg);
                }
            }));
        }
        try {
            // Waits at most two seconds; shutdown afterwards accepts no new tasks but lets the
            // submitted ones keep running. The interrupt flag is restored so the calling thread
            // can still see it.
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
            Thread.currentThread().interrupt();
        }
        executor.shutdown();
    }

    /**
     * A local host runs sc.exe directly. A remote host gets the command through WMIC process
     * create with the host's user name and password, which starts cmd /c net stop on that machine.
     * Any exception is logged and not rethrown, so a failed stop never blocks the delete step.
     */
    private void stopAgentAsService(Host host) {
        List<String> cmd;
        if (IpHelper.isLocalAddress(host.getName())) {
            cmd = Collections.singletonList("C:\\Windows\\system32\\sc.exe stop CyvivioInstallerService");
        } else {
            cmd = Arrays.asList(new String[]{"C:\\Windows\\system32\\wbem\\wmic.exe",
                    String.format("/NODE:\"%s\"", host.getName()),
                    String.format("/USER:\"%s\"", host.getDisUser().getName()),
                    String.format("/PASSWORD:\"%s\"", host.getDisUser().getPassword()),
                    "process", "call", "create", "\"cmd /c net stop CyvivioInstallerService\""});
        }
        try {
            WindowsUtils.runProcessAndGetOutput(cmd, 0L);
        } catch (Exception e) {
            // the command line is not logged because it may contain the host password
            logger.error("Stopping agent service on Host [{}] is failed: {}", host.getName(), e.getMessage(), e);
        }
    }

    /**
     * Uses the same local and remote split as stopAgentAsService but runs sc delete with a 10000
     * argument. IOException is passed to the per-host task, which records it as a warning.
     */
    private void deleteAgentAsService(Host host) throws IOException {
        List<String> cmd;
        if (IpHelper.isLocalAddress(host.getName())) {
            cmd = Collections.singletonList("C:\\Windows\\system32\\sc.exe delete CyvivioInstallerService");
        } else {
            cmd = Arrays.asList(new String[]{"C:\\Windows\\system32\\wbem\\wmic.exe",
                    String.format("/NODE:\"%s\"", host.getName()),
                    String.format("/USER:\"%s\"", host.getDisUser().getName()),
                    String.format("/PASSWORD:\"%s\"", host.getDisUser().getPassword()),
                    "process", "call", "create", "\"cmd /c sc delete CyvivioInstallerService\""});
        }
        WindowsUtils.runProcessAndGetOutput(cmd, 10000L);
    }
}
