/*
 * Handles the DeploySite command: checks that the Site exists and is in a status that allows
 * deployment, marks it as deploying and hands the work to a background thread. That thread runs
 * named stages through runStage, each recorded in the Site's deploy log and preceded by a check of
 * the shared cancellation map, then saves DEPLOY_OK or DEPLOY_FAILED. Only after a successful
 * deployment does it install the agents and queue the Version installation. Clients are notified
 * after every log or status change so they can follow the progress.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.core.SqlExecutor;
import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.HostStatus;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.NonUncStorage;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.servercommands.ApproveSiteConfiguration;
import com.cyvivio.servercommands.DeploySite;
import com.cyvivio.servercommands.UpdateHostAliasesInCyvivioDb;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Deploy Site Command Processor. Turns a mapped (or from scratch validated) wizard Site into a
 * ready Site: moves the generated temporary database to the Site database, writes the Host
 * aliases and the mapped storages, transfer sessions and other sources into it, sets the Site
 * READY, installs the agents on its Hosts and starts the installation of the wizard Version.
 */
public class DeploySiteProcessor extends ServerCommandProcessor {

    /**
     * Detail text written to the deploy log of a stage that finished without error.
     */
    private static final String STAGE_COMPLETED_OK_MSG = "Completed successfully";
    /**
     * Keyed by site name and shared by cancel() and every processor instance. A site absent
     * from the map counts as not canceled.
     */
    private static final ConcurrentHashMap<String, Boolean> cancelationTokens = new ConcurrentHashMap<>();

    /**
     * A deployment stage.
     */
    @FunctionalInterface
    private interface Stage {
        /**
         * Unlike Runnable, run may throw checked exceptions, so the SQL and IO lambdas below need
         * no wrapping.
         */
        void run() throws Exception;
    }

    public DeploySiteProcessor(DisServer server) {
        super(server);
    }

    /**
     * cancels deployment of site [site]. The running deployment stops before its next stage.
     *
     * @param site
     */
    public static void cancel(String site) {
        // Only sets the flag. A token put before a deployment starts is erased when it starts, so
        // it cannot cancel that run.
        cancelationTokens.put(site, true);
    }

    @Override
    protected void processTargetCommand(Message message) throws SQLException {
        DeploySite ds = (DeploySite) message;
        String siteName = ds.getSiteName();
        Site site = Site.loadByName(siteName);
        if (site == null) {
            String msg = String.format("[Server] - Site [%s] is not in database", siteName);
            entityProblemNotification(siteName, msg, msg, server.getName(), null, null, null);
            return;
        }
        SiteStatus status = site.getStatus();
        // DEPLOY_FAILED is accepted so a failed deployment can be run again; any other status is
        // refused with a notification, and nothing is changed.
        if (status != SiteStatus.MAPPED && status != SiteStatus.FROM_SCRATCH_VALIDATED
                && status != SiteStatus.DEPLOY_FAILED) {
            String msg = String.format(
                    "[Server] - Site [%s] deployment was canceled because Site Status [%s] is incompatible with the operation",
                    siteName, status.toString());
            entityProblemNotification(siteName, msg, msg, server.getName(), null, null, null);
            return;
        }
        // Saved before the background thread starts, so the stored status already reflects the
        // deployment when this method returns.
        site.setStatus(SiteStatus.ChangeCommand.START_DEPLOY);
        site.save();
        // deploySite returns at once, so the started message below may be logged after the first
        // stages have begun.
        deploySite(site);
        String msg = String.format("[Server] - Site [%s] deployment started", siteName);
        UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, server.getName(), null, null, null,
                null, 0);
        sendBalloon(LogLevel.INFO, msg);
        notifyClientsAboutChanges(site);
    }

    /**
     * Runs the deployment stages in a separate thread. The Site must be READY before the
     * installation command is processed, so DEPLOY_OK is saved before it is queued.
     */
    private void deploySite(Site site) {
        String siteName = site.getName();
        // Clears any cancel left from before, so only a cancel issued during this run counts.
        cancelationTokens.remove(siteName);
        new Thread(new LoggedRunnable(() -> {
            site.cleanDeployLog();
            notifyClientsAboutChanges(site);
            VersionInfo version = null;
            try {
                // The move stage runs only when a temporary database name was left by the
                // generation.
                if (!site.getDisWizardTempDbName().isEmpty()) {
                    runStage(site, "Moving generated database to Site database",
                            () -> moveTempDatabaseToSiteDatabase(site));
                }
                // The database update stages run only for Sites created from a template; a stage
                // that throws skips every stage after it.
                if (site.isCreateFromTemplate()) {
                    runStage(site, "Updating Host aliases in Cyvivio database",
                            () -> new UpdateHostAliasesInCyvivioDbProcessor(server).processTargetCommand(
                                    new UpdateHostAliasesInCyvivioDb(siteName, site.getId())));
                    // Each changed UNC storage is a map of strings, so its id is parsed with
                    // Long.valueOf; an id that is not a number fails the stage.
                    runStage(site, "Updating UNC Storages in Cyvivio database", () -> updateCyvivioDb(site,
                            "UPDATE StorageUnits SET Path = ? WHERE Id = ?", site.getChangedUncStorages().stream()
                                    .map(u -> new Object[]{u.get("path"), Long.valueOf(u.get("id"))})));
                    runStage(site, "Updating Non-UNC Storages in Cyvivio database", () -> {
                        // Collected once into a list because each of the two updates below needs
                        // its own stream over the same storages. Only entries that are mapped and
                        // not ignored are written.
                        List<NonUncStorage> nonUncStorages = site.getAllNonUncStorages().stream()
                                .filter(n -> n.isMapped() && !n.getIgnore()).collect(Collectors.toList());
                        updateCyvivioDb(site, "UPDATE StorageUnits SET Content = ? WHERE Id = ?", nonUncStorages.stream()
                                .map(n -> new Object[]{n.getNewContent(), n.getId()}));
                        // Media container content is written only for storages that have a new
                        // media container.
                        updateCyvivioDb(site, "UPDATE MediaContainers SET Content = ? WHERE Id = ?", nonUncStorages.stream()
                                .filter(n -> n.getNewMediaContainer() != null)
                                .map(n -> new Object[]{n.getNewMediaContainer(), n.getMcId()}));
                    });
                    runStage(site, "Updating Transfer Sessions in Cyvivio database", () -> updateCyvivioDb(site,
                            "UPDATE TransferSessions SET Params = ? WHERE Id = ?", site.getAllTransferSessions().stream()
                                    .filter(t -> t.isMapped() && !t.getIgnore())
                                    .map(t -> new Object[]{t.getNewParams(), t.getId()})));
                    // Rows are matched on Id, AppServerId and PathType together.
                    runStage(site, "Updating other mapping sources in Cyvivio database", () -> updateCyvivioDb(site,
                            "UPDATE AppServerPathSettings SET Str0 = ?, Str1 = ?, Num0 = ? WHERE Id = ? AND AppServerId = ? AND PathType = ?",
                            site.getAllOtherMappingSrcs().stream().filter(o -> o.isMapped() && !o.getIgnore())
                                    .map(o -> new Object[]{o.getNewStr0(), o.getNewStr1(), o.getNewNum0(), o.getId(),
                                            o.getAppServerId(), o.getPathType()})));
                }
                // This last cancel check also covers runs with no stages, where runStage never
                // checks.
                checkCancel(siteName);
                version = site.getWizardVersionForInstallation();
                if (version == null) {
                    // A missing Version fails the whole deployment with DEPLOY_FAILED, even when
                    // every stage succeeded.
                    throw new IOException("Version for installation is not selected");
                }
                // Set in memory only; the finally block saves it, with progress recorded as 100.
                site.setStatus(SiteStatus.ChangeCommand.DEPLOY_OK);
                UserLogDetail.createRecord(LogLevel.INFO,
                        String.format("[Server] - Site [%s] deployment completed", siteName),
                        siteName, server.getName(), null, null, null, null, 100);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // Clearing the version keeps installWizardVersion from running after a failure,
                // even if the exception came after the version was read.
                version = null;
                String msg = String.format("[Server] - Site [%s] deployment failed: %s", siteName,
                        removeSpecialSignsFromMessage(String.valueOf(e.getMessage())));
                entityProblemNotification(siteName, msg, msg, server.getName(), null, null, null);
                site.setStatus(SiteStatus.ChangeCommand.DEPLOY_FAILED);
            } finally {
                // The token is removed on every outcome; a cancel sent after this point still
                // stops the installation stages, because runStage checks it there too.
                cancelationTokens.remove(siteName);
                try {
                    // A failed save is only logged: the thread has no caller to report to, and
                    // clients are still notified.
                    site.save();
                } catch (SQLException e) {
                    logger.error(e.getMessage(), e);
                }
                notifyClientsAboutChanges(site);
            }
            // Runs after the status is saved and outside the try, so its own failures never turn
            // the Site into DEPLOY_FAILED.
            if (version != null) {
                installWizardVersion(site, version);
            }
        })).start();
    }

    /**
     * Queues the installation of the wizard Version. The existing chain then activates it,
     * upgrades the Cyvivio database, generates config.ini and starts the Site when requested.
     */
    private void installWizardVersion(Site site, VersionInfo vi) {
        String siteName = site.getName();
        try {
            // Agents come first; if that stage fails, the Version installation is never queued and
            // the error is reported with the Version details.
            runStage(site, "Installing Agents on Hosts", () -> installAgents(site));
            // ACTIVE is requested when the wizard asked for activation, INSTALLED otherwise.
            runStage(site, "Starting Version installation", () -> server.installVersionsOnSite(siteName,
                    vi.getVersion(), vi.getHotfix(), vi.getRevision(), 0, site.getWizardUnpackJava(),
                    site.getWizardIsActivate() ? VersionStatus.ACTIVE : VersionStatus.INSTALLED, true));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            String msg = String.format("[Server] - Version installation on Site [%s] was not started: %s",
                    siteName, removeSpecialSignsFromMessage(String.valueOf(e.getMessage())));
            entityProblemNotification(siteName, msg, msg, server.getName(), vi.getVersion(),
                    vi.getHotfix(), vi.getRevision());
        }
    }

    /**
     * Approves the Hosts added in the wizard, which installs an agent on each, and waits until every
     * agent is connected: the installation is sent only to Hosts with a connected agent.
     */
    private void installAgents(Site site) throws Exception {
        new ApproveSiteConfigurationProcessor(server).process(new ApproveSiteConfiguration(site.getName()));
        // The limit is the configured maximum execution time in seconds turned into milliseconds:
        // 300 seconds gives a deadline 300000 ms from now.
        long deadline = System.currentTimeMillis() + 1000 * DisServerMXBeanConfiguration.getInstance().getMaxTimeExecutionSec();
        while (true) {
            // Hosts are reloaded on every pass, because the list already loaded would not show
            // status changes made since.
            site.loadHosts();
            List<String> waiting = site.getHosts().stream().filter(h -> h.getStatus() != HostStatus.ACTIVE)
                    .map(Host::getName).collect(Collectors.toList());
            // A Site with no Hosts gives an empty list, and the stage succeeds at once.
            if (waiting.isEmpty()) {
                return;
            } else if (System.currentTimeMillis() > deadline) {
                // The message lists the Host names that are still not ACTIVE, for example [host1,
                // host2].
                throw new IOException(String.format("Agents are not connected on Hosts %s", waiting));
            }
            // An interrupt during the sleep throws InterruptedException and fails the stage.
            Thread.sleep(1000);
        }
    }

    /**
     * Opens a deploy log record for the stage and closes it with the stage result.
     */
    private void runStage(Site site, String stageName, Stage stage) throws Exception {
        // Checked before the record is opened, so a canceled stage leaves no log record.
        checkCancel(site.getName());
        long recordId = site.openDeployLogRecord(stageName);
        notifyClientsAboutChanges(site);
        try {
            stage.run();
            site.closeDeployLogRecord(recordId, STAGE_OK_STATUS_MSG, STAGE_COMPLETED_OK_MSG);
        } catch (Exception e) {
            // The error text is cut to 250 characters before special signs are removed; a null
            // message is logged as "null".
            site.closeDeployLogRecord(recordId, STAGE_FAILED_STATUS_MSG, removeSpecialSignsFromMessage(
                    truncateMessage(String.valueOf(e.getMessage()), 250)));
            // Rethrown so that the caller skips the remaining stages.
            throw e;
        } finally {
            notifyClientsAboutChanges(site);
        }
    }

    /**
     * The generation restores into a temporary database when the backup collation differs from
     * the server one. Converts it to the chosen collation when requested and renames it to the
     * Site database, after which the temporary name is cleared.
     */
    private void moveTempDatabaseToSiteDatabase(Site site) throws SQLException, IOException {
        // Both names are bracket-quoted for use inside the ALTER DATABASE text.
        String tempDbName = quoteIdentifier(site.getDisWizardTempDbName());
        String siteDbName = quoteIdentifier(site.getSqlDatabase());
        // Read before the database is set to single user, as it may connect to it.
        String collation = site.isConvertDbCollation() ? site.getSqlServerCollation() : null;
        // Connects to master rather than to the database being changed, so this session does not
        // itself hold the database that is altered and renamed.
        try (SqlExecutor executor = new SqlExecutor(site.getSqlServer(), "master", site.getSqlInstance(),
                site.getSqlDisUser(), site.getSqlDisPsw(), site.getSqlPort(), site.isSqlDisTrustedConnection());
             Statement statement = executor.createStatement()) {
            // Single-user mode with immediate rollback disconnects other sessions before the
            // collation change and the rename; MULTI_USER afterwards reopens the database under
            // its new name.
            statement.execute(String.format("ALTER DATABASE %s SET SINGLE_USER WITH ROLLBACK IMMEDIATE", tempDbName));
            if (collation != null) {
                statement.execute(String.format("ALTER DATABASE %s COLLATE %s", tempDbName, collation));
            }
            statement.execute(String.format("ALTER DATABASE %s MODIFY NAME = %s", tempDbName, siteDbName));
            statement.execute(String.format("ALTER DATABASE %s SET MULTI_USER", siteDbName));
        }
        // Reached only when every statement succeeded; after a failure the temporary name stays
        // set.
        site.cleanDisWizardTempDbName();
    }

    /**
     * Runs the statement on the Site database once for each row of its parameters.
     */
    private void updateCyvivioDb(Site site, String sql, Stream<Object[]> rows) throws SQLException {
        try (SqlExecutor executor = new SqlExecutor(site.getSqlServer(), site.getSqlDatabase(), site.getSqlInstance(),
                site.getSqlDisUser(), site.getSqlDisPsw(), site.getSqlPort(), site.isSqlDisTrustedConnection());
             PreparedStatement statement = executor.prepareStatement(sql)) {
            // A Stream is not Iterable, so its iterator method is cast to Iterable for the
            // for-each loop; the stream is consumed once.
            for (Object[] row : (Iterable<Object[]>) rows::iterator) {
                for (int i = 0; i < row.length; i++) {
                    // JDBC parameters start at 1, so row[0] binds to the first ? and each row must
                    // supply one value per placeholder.
                    statement.setObject(i + 1, row[i]);
                }
                // One update per row with no batching; an empty stream still opens the connection
                // but writes nothing.
                statement.executeUpdate();
            }
        } catch (IOException e) {
            // An IOException from the SqlExecutor is wrapped so the method declares only
            // SQLException.
            throw new SQLException(e);
        }
    }

    private static String quoteIdentifier(String name) {
        // Closing brackets are doubled: my]db becomes [my]]db].
        return "[" + name.replace("]", "]]") + "]";
    }

    /**
     * The token is cleared when it fires, so one cancel aborts the run only once.
     */
    private void checkCancel(String siteName) throws IOException {
        if (cancelationTokens.getOrDefault(siteName, false)) {
            cancelationTokens.remove(siteName);
            throw new IOException("Operation is canceled by user");
        }
    }
}
