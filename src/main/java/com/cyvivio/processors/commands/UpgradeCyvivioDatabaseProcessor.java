/*
 * Runs a Cyvivio database upgrade for a site through a series of gates: the site must exist, have
 * a DSN name, be READY or IN_WORK, have hosts, and have at least one Deployment host. The chosen
 * deployment host must also carry a DSN tag. upgradeCyvivioDbFromDeploymentHost decides whether an
 * upgrade is needed and, if so, sends the agent message on a background thread. When no upgrade is
 * needed or the version cannot be read, checkIfNeedCyvivioDatabaseUpgrade and
 * closeHostOperationStatus close the host's operation. The site moves to START_VERSION_OPERATION
 * only when the upgrade is dispatched.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.HostStatus;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.UpgradeCyvivioDbMessage;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.UpgradeCyvivioDatabase;
import com.cyvivio.utilities.logger.LoggedRunnable;
import com.cyvivio.utilities.logger.OperationIDStorage;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.jms.JMSException;
import javax.transaction.SystemException;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles an UpgradeCyvivioDatabase command. It checks the site, picks one deployment host to run
 * the upgrade, and opens an operation record on every host of the site.
 */
public class UpgradeCyvivioDatabaseProcessor extends ServerCommandProcessor {

    public UpgradeCyvivioDatabaseProcessor(final DisServer disServer) {
        super(disServer);
    }

    @Override
    protected void processTargetCommand(final Message command) throws SQLException, JsonProcessingException, SystemException {
        UpgradeCyvivioDatabase udd = (UpgradeCyvivioDatabase) command;
        String siteName = udd.getCyvivioSite();
        String version = udd.getVersion();
        String hotfix = udd.getHotfix();
        String revision = udd.getRevision();
        // repairTargetVersionStatus is sent to the agent, and when it is RUNNING this server also
        // starts the site afterwards, whichever path is taken.
        VersionStatus repairTargetVersionStatus = udd.getRepairTargetVersionStatus();
        boolean startConfigIniGeneration = udd.isStartConfigIniGeneration();
        boolean startDPAutoconfig = udd.isStartDPAutoconfig();
        boolean cleanCyvivioDatabase = udd.isCleanCyvivioDatabase();
        boolean singleUpgrade = udd.isSingleUpgrade();

        Site site = Site.loadByName(siteName);
        if (site == null) {
            String message = String.format("[Server] - Site [%s] is not in database", siteName);
            entityProblemNotification(siteName, message, message, "ALL", version, hotfix, revision);
            return;
        }
        // A null or empty DSN name stops the run before hosts are loaded; the same text is passed
        // as both message arguments.
        if ((site.getDsnName() == null) || (site.getDsnName().isEmpty())) {
            entityProblemNotification(siteName,
                    "[Server] - [DSN] did not define for any host. The operation will be interrupted",
                    "[Server] - [DSN] did not define for any host. The operation will be interrupted",
                    server.getName(), version, hotfix, revision);
            return;
        }
        SiteStatus status = site.getStatus();
        // Any status other than READY or IN_WORK, including null, cancels the upgrade.
        if (status != SiteStatus.READY && status != SiteStatus.IN_WORK) {
            String message = String.format("[Server] - Upgrade Cyvivio database of Site [%s] was canceled because Site Status is [%s]",
                    siteName, status);
            entityProblemNotification(siteName, message, message, "ALL", version, hotfix, revision);
            return;
        }
        // Hosts are loaded explicitly before getHosts is read, and an empty list cancels the
        // operation.
        site.loadHosts();
        List<Host> hosts = site.getHosts();
        if (hosts.isEmpty()) {
            String message = String.format("[Server] - Operation on Site [%s] was canceled because the Site is empty",
                    siteName);
            entityProblemNotification(siteName, message, message, "ALL", version, hotfix, revision);
            return;
        }
        List<Host> deploymentHosts = getDeploymentHosts(hosts);
        if (deploymentHosts.isEmpty()) {
            String message = String.format("[Server] - Site [%s] has not Hosts with tag [Deployment]", siteName);
            entityProblemNotification(siteName, message, message, "ALL", version, hotfix, revision);
            return;
        }
        // Selection order: the first ACTIVE deployment host, or, if none is ACTIVE, the first
        // deployment host of any status plus a WARNING log entry. E.g. [A inactive, B active, C
        // active] selects B, while [A inactive, B inactive] selects A.
        List<Host> activeDeploymentHosts = deploymentHosts.stream()
                .filter(h -> h.getStatus() == HostStatus.ACTIVE)
                .collect(Collectors.toList());
        Host selectedDeploymentHost;
        if (activeDeploymentHosts.isEmpty()) {
            selectedDeploymentHost = deploymentHosts.get(0);
            UserLogDetail.createRecord(LogLevel.WARNING, String.format("[Server] - No active Hosts with tag [Deployment]. " +
                    "Selected Host is [%s]", selectedDeploymentHost.getName()), siteName, selectedDeploymentHost.getName(),
                    null, version, hotfix, revision, 0);
        } else {
            selectedDeploymentHost = activeDeploymentHosts.get(0);
        }
        // The tag text must equal "DSN" exactly, letter case included, so a host tagged only "dsn"
        // stops the run.
        if (selectedDeploymentHost.getTags().stream().noneMatch(tag -> tag.getText().equals("DSN"))) {
            entityProblemNotification(siteName,
                    "[Server] - Selected Deployment Host has not [DSN] tag. The operation will be interrupted",
                    "[Server] - Selected Deployment Host has not [DSN] tag. The operation will be interrupted",
                    selectedDeploymentHost.getName(), version, hotfix, revision);
            return;
        }
        // Every host gets a CYVIVIO_DB_UPGRADING record. All hosts except the selected one are
        // closed as ACTIVE right away, so only the selected host's operation stays open. Host
        // names are compared ignoring case.
        for (Host host : hosts) {
            server.createOperationOnHostRecord(OperationIDStorage.getId(), siteName, host.getName(), host.getId(),
                    version, hotfix, revision, VersionStatus.CYVIVIO_DB_UPGRADING);
            if (!host.getName().equalsIgnoreCase(selectedDeploymentHost.getName())) {
                server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, host.getName(), version,
                        hotfix, revision, VersionStatus.ACTIVE, LogLevel.INFO);
            }
        }

        // True only when the upgrade message has been scheduled; the config.ini-only path and a
        // skipped upgrade leave the site status unchanged here.
        if (upgradeCyvivioDbFromDeploymentHost(site, selectedDeploymentHost, version, hotfix, revision, repairTargetVersionStatus,
                startConfigIniGeneration, startDPAutoconfig, cleanCyvivioDatabase, singleUpgrade)) {
            site.setStatus(SiteStatus.ChangeCommand.START_VERSION_OPERATION);
            site.save();
            notifyClientsAboutChanges(site);
        }
    }

    private boolean upgradeCyvivioDbFromDeploymentHost(final Site site, final Host host, final String version,
                                                     final String hotfix, final String revision, final VersionStatus repairTargetVersionStatus,
                                                     final boolean startConfigIniGeneration, final boolean startDPAutoconfig,
                                                     final boolean cleanCyvivioDatabase, final boolean singleUpgrade) throws SQLException,
            JsonProcessingException, SystemException {
        // Stays false unless the upgrade branch below is taken.
        boolean result = false;
        // A stored CYVIVIO_DB_UPGRADE_FAILED status forces the upgrade without the version check
        // when a Cyvivio database is set.
        VersionInfo repairingVersion = site.getCyvivioVersion(version, hotfix, revision);
        if ((repairingVersion.getStatus() == VersionStatus.CYVIVIO_DB_UPGRADE_FAILED
                && !StringUtils.isEmpty(site.getSqlDatabase()))
                || checkIfNeedCyvivioDatabaseUpgrade(site, host, version, hotfix, revision)) {
            result = true;
            //updating Host status
            VersionInfo vi = host.getCyvivioVersion(version, hotfix, revision);
            // The host's version entry is changed and the host saved before the asynchronous send
            // starts, so this stored state does not depend on whether the send later succeeds.
            vi.setNewOperation(true);
            vi.setStatusByCommand(VersionStatus.ChangeCommand.CYVIVIO_DB_UPGRADE);
            host.save();
            // CompletableFuture.runAsync runs the send on another thread, so this method returns
            // true, and the caller saves the site status, without waiting for it; failures inside
            // are only logged.
            CompletableFuture.runAsync(new LoggedRunnable(() -> {
                try {
                    // The send runs between utx.begin and utx.commit. Any exception, including an
                    // SQLException thrown from the send's failure path, leads to a rollback, and a
                    // failing rollback is itself only logged.
                    utx.begin();
                    utx.setTransactionTimeout(120);
                    sendUpgradeCyvivioDbToDeploymentHost(site, host, version, hotfix, revision, repairTargetVersionStatus,
                            startConfigIniGeneration, startDPAutoconfig, cleanCyvivioDatabase, singleUpgrade);
                    utx.commit();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    try {
                        utx.rollback();
                    } catch (SystemException | IllegalStateException se) {
                        logger.error(se.getMessage(), se);
                    }
                }
            }));
        } else if (startConfigIniGeneration) {
            //we need this operation on VERSION UpgradeCyvivioDatabase completed, because generating of config.ini
            //is one of steps on upgrading wizard
            String originalOperationId = OperationIDStorage.getId();
            OperationIDStorage.clearOperationId();
            server.initUserLogOperationRecord("GENERATING CONFIG.INI [IN THE FRAMEWORK OF SITE WIZARD]",
                    "DIS_SERVER", server.getIp(), site.getName(), "ALL", "SERVER_CALL", version, hotfix, revision);
            server.generateConfigIniOnSite(site.getName(), version, hotfix, revision, new ArrayList<>());
            OperationIDStorage.setId(originalOperationId);
        }
        // Reached on every path, including when no upgrade was sent, and it does not wait for the
        // asynchronous send.
        if (repairTargetVersionStatus == VersionStatus.RUNNING) {
            server.startCyvivioSite(site.getName(), false);
        }
        return result;
    }

    /**
     * Returns false when no Cyvivio database is set, when isNotNecessaryUpgradeCyvivioDatabase reports
     * it is up to date, or when reading its version fails. In each case the host's operation is
     * closed as ACTIVE and a balloon is sent.
     */
    private boolean checkIfNeedCyvivioDatabaseUpgrade(final Site site, final Host host, final String version, final String hotfix,
                                                    final String revision) {
        String siteName = site.getName();
        // StringUtils.isEmpty treats null and "" alike.
        if (StringUtils.isEmpty(site.getSqlDatabase())) {
            UserLogDetail.createRecord(LogLevel.WARNING,"[Server] - Cyvivio database is not set", siteName, server.getName(),
                    null, version, hotfix, revision, 100);
            closeHostOperationStatus(site, host, version, hotfix, revision);
            sendBalloon(LogLevel.WARNING, String.format("Upgrade wizard can not be launched because Cyvivio database " +
                    "is not set for site [%s]", siteName));
            return false;
        }
        try {
            // revision is parsed as a decimal long, e.g. "1520" gives 1520. Only IOException is
            // caught here, so a non-numeric revision throws NumberFormatException out of this
            // method.
            if (isNotNecessaryUpgradeCyvivioDatabase(site, Long.parseLong(revision))) {
                UserLogDetail.createRecord(LogLevel.WARNING,"[Server] - Cyvivio database is up-to-date", siteName,
                        server.getName(), null, version, hotfix, revision, 100);
                closeHostOperationStatus(site, host, version, hotfix, revision);
                sendBalloon(LogLevel.WARNING, String.format("Upgrade wizard is not launched. Cyvivio database is up-to-date " +
                        "for site [%s]", siteName));
                return false;
            }
            return true;
        } catch (IOException e) {
            // The log text is truncated to 250 by truncateMessage and then passed through
            // removeSpecialSignsFromMessage, while the balloon uses the truncated text without
            // that step.
            String errMsg = String.format("[Server] - Cyvivio database version getting error [%s]",
                    removeSpecialSignsFromMessage(truncateMessage(e.getMessage(), 250)));
            UserLogDetail.createRecord(LogLevel.ERROR, errMsg, siteName,
                    server.getName(), null, version, hotfix, revision, 100);
            closeHostOperationStatus(site, host, version, hotfix, revision);
            sendBalloon(LogLevel.ERROR, String.format("Cyvivio database version getting error for site [%s]: %s",
                    siteName, truncateMessage(e.getMessage(), 250)));
            return false;
        }
    }

    /**
     * Ends the host's operation as ACTIVE in three steps. It closes the operation record, sets the
     * host's version entry to ACTIVE and saves the host, then completes the site if no operation
     * is still in progress. An SQLException is logged and not rethrown, so callers still return
     * false and send their balloon.
     */
    private void closeHostOperationStatus(final Site site, final Host host, final String version, final String hotfix,
                                          final String revision) {
        String siteName = site.getName();
        try {
            server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, host.getName(), version,
                    hotfix, revision, VersionStatus.ACTIVE, LogLevel.INFO);
            //updating Host status
            host.loadCyvivioVersions();
            VersionInfo vi = host.getCyvivioVersion(version, hotfix, revision);
            // initStatus sets the status directly, unlike setStatusByCommand, which the upgrade
            // path uses.
            vi.initStatus(VersionStatus.ACTIVE);
            host.save();
            //updating Site status
            if (!site.areThereOperationsInProgress()) {
                site.setStatus(SiteStatus.ChangeCommand.VERSION_OPERATION_IS_COMPLETED);
                site.save();
            }
            notifyClientsAboutChanges(new Host());
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Builds the agent message from the site's SQL settings and sends it to the host by name. On
     * IOException or JMSException the host's operation is closed as FAILED with level ERROR, and
     * the site is completed if nothing else is in progress. An SQLException propagates to the
     * asynchronous caller, which rolls back.
     */
    private void sendUpgradeCyvivioDbToDeploymentHost(final Site site, final Host host, final String version, final String hotfix,
                                                    final String revision, final VersionStatus repairTargetVersionStatus,
                                                    final boolean startConfigIniGeneration, final boolean startDPAutoconfig,
                                                    final boolean cleanCyvivioDatabase, final boolean singleUpgrade) throws SQLException {
        String siteName = site.getName();
        String hostName = host.getName();
        try {
            // An authentication value of 0 sends "SQL" with the Cyvivio SQL user. Any other value
            // sends "WIN" with an empty user.
            UpgradeCyvivioDbMessage uddm = new UpgradeCyvivioDbMessage(siteName, version, hotfix, revision,
                    -1L, startConfigIniGeneration, startDPAutoconfig, site.getSqlDatabase(),
                    (site.getSqlCyvivioAuthentication() == 0) ? "SQL" : "WIN",
                    (site.getSqlCyvivioAuthentication() == 0) ? site.getSqlCyvivioUser() : "", singleUpgrade);
            uddm.setSqlCyvivioUser(site.getSqlDisUser());
            uddm.setSqlCyvivioUserPassword(site.getSqlDisPsw());
            uddm.setSqlCyvivioDsn(site.getDsnName());
            // Server name plus optional instance: server "db01" with instance "inst" gives db01,
            // then two backslash characters, then inst. A null or empty instance gives db01 alone.
            uddm.setSqlCyvivioServer(String.format("%s%s",
                    site.getSqlServer(),
                    ((site.getSqlInstance() != null) && (!site.getSqlInstance().isEmpty()))
                            ? "\\\\" + site.getSqlInstance()
                            : ""));
            uddm.setRepairTargetVersionStatus(repairTargetVersionStatus);
            uddm.setCleanCyvivioDatabase(cleanCyvivioDatabase);
            // The INFO log entry and balloon are written only if sendMessageToHost returns without
            // an exception.
            server.getMqManager().sendMessageToHost(new AgentCommandMessageWrapper(uddm), hostName);
            String msg = String.format("[Server] - Start upgrade Cyvivio database from Host [%s]...", hostName);
            UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, null, version,
                    hotfix, revision, 0);
            sendBalloon(LogLevel.INFO,msg);
        } catch (IOException | JMSException e) {
            logger.error(e.getMessage(), e);
            String msg = String.format("[Server] - Can not send upgrade Cyvivio database message to Host [%s]: %s", hostName, e.getMessage());
            entityProblemNotification(siteName, msg, msg, hostName, version, hotfix, revision);
            server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix, revision,
                    VersionStatus.FAILED, LogLevel.ERROR);
            if (!site.areThereOperationsInProgress()) {
                site.setStatus(SiteStatus.ChangeCommand.VERSION_OPERATION_IS_COMPLETED);
                site.save();
                // Clients are notified of the site only when it is completed here.
                notifyClientsAboutChanges(site);
            }
        }
    }
}
