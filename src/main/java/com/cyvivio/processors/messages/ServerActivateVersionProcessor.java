/*
 * Handles an agent's report on activating a version on a host. In one transaction it updates that
 * version's status, writes the user log, closes the host operation record and notifies clients. It
 * then runs a site-level follow-up: a Cyvivio database upgrade when the site wizard asked for one,
 * or a version start when a repair targets RUNNING. When no site operation is left in progress, it
 * marks the site complete and recomputes site consistency with calculateSiteStatus. Both
 * follow-ups park the thread's operation id while they open their own user log operation record,
 * then restore it. License refresh runs after the transaction ends, and its failure is only
 * logged.
 */
package com.cyvivio.processors.messages;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.ActivateVersionMessage;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.utils.DelayGroupOperationControllerFactory;
import com.cyvivio.servercommands.StartVersionOnSite;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.OperationIDStorage;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.transaction.SystemException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerActivateVersionProcessor extends ServerMessageHandler {

    private static final Logger logger = LoggerFactory.getLogger(ServerActivateVersionProcessor.class);

    public ServerActivateVersionProcessor(DisServer server) {
        super(server);
    }

    @Override
    public void callTargetHandler(Message message) {
        // This flag is set only where the site operation is marked completed, and it gates the
        // license refresh after the transaction.
        boolean isActivationCompleted = false;
        ActivateVersionMessage avm = (ActivateVersionMessage) message;
        String siteName = avm.getCyvivioSite();
        String hostName = avm.getHost();
        Date agentDate = avm.getAgentDate();
        String version = avm.getVersion();
        String hotfix = avm.getHotfix();
        String revision = avm.getRevision();
        boolean startUpgradeWizard = avm.isStartUpgradeWizard();
        // The activated version is declared outside the host branch so calculateSiteStatus can use
        // it. It stays null when the host or the version is not found.
        VersionInfo activatedVersion = null;
        try {
            utx.begin();
            Host host = Host.loadByName(siteName, hostName);
            Site site = Site.loadByName(siteName);
            if (host != null) {
                // The site's delay-group controller is told that installation on this host has
                // finished as soon as the host is found, before the version lookup.
                DelayGroupOperationControllerFactory.getInstance().getController(site).finishInstallOnHost(hostName);
                activatedVersion = host.getCyvivioVersion(version, hotfix, revision);
                if (activatedVersion != null) {
                    if (avm.isActivated()) {
                        activatedVersion.setStatusByCommand(VersionStatus.ChangeCommand.ACTIVATION_OK);
                        String msg = String.format("[Server] - Version [%s] activated on Host [%s]", Version.getPrintable(version, hotfix, revision), hostName);
                        UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName,
                                agentDate, version, hotfix, revision, 100);
                        server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName,
                                version, hotfix, revision, activatedVersion.getStatus(), LogLevel.INFO);
                    } else {
                        activatedVersion.setStatusByCommand(VersionStatus.ChangeCommand.ACTIVATION_FAILED);
                        String msg = String.format("[Server] - Could not activate Version [%s] on Host [%s]", Version.getPrintable(version, hotfix, revision), hostName);
                        UserLogDetail.createRecord(LogLevel.ERROR, msg, siteName, hostName,
                                agentDate, version, hotfix, revision, 100);
                        sendBalloon(LogLevel.ERROR, msg);
                        server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName,
                                version, hotfix, revision, VersionStatus.FAILED, LogLevel.ERROR);
                    }
                    host.save();
                    server.notifyClientsAboutChanges(host);
                    // The host's site is also pushed to clients, because a version status change
                    // on a host can change what the site view shows.
                    server.notifyClientsAboutChanges(host.getSite());
                }
            }

            if (site != null) {
                // startUpgradeWizard takes precedence. A repair start only happens when no wizard
                // is requested and the repair target status is RUNNING; any other target status
                // starts nothing.
                VersionStatus repairTargetVersionStatus = avm.getTargetRepairVersionStatus();
                if (startUpgradeWizard) {
                    startUpgradeCyvivioDatabase(site, version, hotfix, revision, repairTargetVersionStatus);
                } else if (repairTargetVersionStatus == VersionStatus.RUNNING) {
                    startVersionAsPartOfRepairSiteOperation(site, version, hotfix, revision);
                }

                if (!site.areThereOperationsInProgress()) {
                    site.setStatus(SiteStatus.ChangeCommand.VERSION_OPERATION_IS_COMPLETED);
                    site.save();
                    server.notifyClientsAboutChanges(site);
                    isActivationCompleted = true;
                    // This runs with the same transaction still open, so any change to site status
                    // or to a demoted version is committed or rolled back together with the
                    // activation.
                    calculateSiteStatus(site, server, activatedVersion);
                }
            }
            utx.commit();
            logger.info("[SRV <- MQ]: Transaction for [{}] request from Host [{}] for Version [{}] was committed: {}",
                    avm.getClass().getName(), hostName, Version.getPrintable(version, hotfix, revision), avm.isActivated() ? "READY" : "FAILED");
        } catch (Exception e) {
            rollbackXaTransaction(e);
        }
        // This runs after the transaction block. An exception from the refresh is logged and does
        // not reach the message handler.
        if (isActivationCompleted) {
            try {
                server.refreshSiteLicenses(siteName, version, hotfix, revision);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Set key that pairs a version with its manual fix, so hosts that run the same version with
     * the same manual fix count once. Equality delegates to Objects.equals, so VersionInfo.equals
     * decides when two versions match.
     */
    static class Wrapper {
        String manualFix;
        VersionInfo versionInfo;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Wrapper wrapper = (Wrapper) o;
            return Objects.equals(manualFix, wrapper.manualFix) &&
                    Objects.equals(versionInfo, wrapper.versionInfo);
        }

        @Override
        public int hashCode() {
            return Objects.hash(manualFix, versionInfo);
        }

        public Wrapper(String manualFix, VersionInfo versionInfo) {
            this.manualFix = manualFix;
            this.versionInfo = versionInfo;
        }
    }


    /**
     * Collects one active version per host, wrapped with its manual fix, and judges the site from
     * the number of distinct entries. For example, two hosts both active on the same version with
     * fix X give one entry. If the second host has fix Y instead, there are two entries and the
     * site becomes INCONSISTENT. One entry turns an INCONSISTENT site back to READY. Zero entries,
     * or one entry on a site in any other status, leave the status unchanged.
     */
    static void calculateSiteStatus(Site site, DisServer server, VersionInfo targetVersion) throws SQLException {
        site.loadHosts();
        List<Host> allHosts = site.getHosts();
        Set<Wrapper> activeVersions = new HashSet<>();
        for (Host host : allHosts) {
            host.loadCyvivioVersions();
            // Holds the target when it is ACTIVE on the host, else the last ACTIVE version met in
            // the host's list.
            VersionInfo active = null;
            Set<VersionInfo> activeVersionsOnHost = new HashSet<>();
            for (VersionInfo vi : host.getCyvivioVersions()) {
                if (vi.getStatus() == VersionStatus.ACTIVE) {
                    // Once active equals the target it is never replaced; until then each later
                    // ACTIVE entry overwrites it. With versions [V1, T, V2] all ACTIVE and T the
                    // target, active goes V1, then T, then stays T.
                    if (active == null || !active.equals(targetVersion)) {
                        active = vi;
                    }
                    activeVersionsOnHost.add(vi);
                }
            }
            // When the target is ACTIVE on this host, every other ACTIVE version there is demoted
            // to INSTALLED and saved through saveStatusOnly. With a null target, contains is false
            // and nothing is demoted.
            if (activeVersionsOnHost.contains(targetVersion)) {
                activeVersionsOnHost.remove(targetVersion);
                for (VersionInfo vi : activeVersionsOnHost) {
                    logger.debug("changind status for {} to installed", vi);
                    vi.setStatus(VersionStatus.INSTALLED);
                    vi.saveStatusOnly(site.getId(), host.getId());
                    server.notifyClientsAboutChanges(host);
                }
            }
            // If the host lists no ACTIVE version, the host's own getActiveCyvivioVersion is used
            // instead. A host with neither adds nothing to the set.
            if (active != null) {
                logger.info("version set from host active");
                activeVersions.add(new Wrapper(active.getManualFix(), active));
            } else {
                logger.info("version set from site active");
                VersionInfo activeCyvivioVersion = host.getActiveCyvivioVersion();
                if (activeCyvivioVersion != null) {
                    activeVersions.add(new Wrapper(activeCyvivioVersion.getManualFix(), activeCyvivioVersion));
                }
            }
        }

        if (activeVersions.size() > 1) {
            site.initStatus(SiteStatus.INCONSISTENT);
            site.save();
            server.notifyClientsAboutChanges(site);
        } else if (activeVersions.size() == 1 && site.getStatus() == SiteStatus.INCONSISTENT) {
            site.initStatus(SiteStatus.READY);
            site.save();
            server.notifyClientsAboutChanges(site);
        }
    }


    /**
     * Starts the upgrade only when the last operation recorded for this version on the site
     * completed successfully. Exceptions are declared, not caught, so they reach callTargetHandler
     * and roll back the whole activation transaction.
     */
    private void startUpgradeCyvivioDatabase(Site site, String version, String hotfix, String revision, VersionStatus repairTargetVersionStatus) throws JsonProcessingException, SystemException {
        String siteName = site.getName();
        String operationId = site.getLastOperationIdForVersion(version, hotfix, revision);
        if (site.isVersionOperationCompletedSuccessfully(operationId)) {
            // The current operation id is saved and cleared so initUserLogOperationRecord opens a
            // separate operation for the upgrade. It is restored afterwards so later records of
            // this handler stay under the activation operation.
            String originalOperationId = OperationIDStorage.getId();
            OperationIDStorage.clearOperationId();
            server.initUserLogOperationRecord("START UPGRADE CYVIVIO DATABASE [IN THE FRAMEWORK OF SITE WIZARD]", "DIS_SERVER",
                    server.getIp(), siteName, "ALL", "SERVER_CALL", version, hotfix, revision);
            // DP auto configuration runs only for sites that neither come from a template nor
            // reuse an existing Cyvivio database.
            boolean startDPAutoConfig = !site.isCreateFromTemplate() && !site.isUseExistingCyvivioDb();
            server.upgradeCyvivioDatabase(siteName, version, hotfix, revision,
                    repairTargetVersionStatus, true, startDPAutoConfig, true, false);
            OperationIDStorage.setId(originalOperationId);
            String msg = String.format("[Server] - Started stage [UPGRADE CYVIVIO DATABASE] for Version [%s] in the framework of Site Wizard", Version.getPrintable(version, hotfix, revision));
            UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, "ALL",
                    null, version, hotfix, revision, 100);
        }
    }

    /**
     * Uses the same success gate as the upgrade. Here, however, every exception is caught and
     * reported to the user as an error log entry and a balloon, so a failed start does not roll
     * back the activation.
     */
    private void startVersionAsPartOfRepairSiteOperation(Site site, String version, String hotfix, String revision) {
        String operationId = site.getLastOperationIdForVersion(version, hotfix, revision);
        if (site.isVersionOperationCompletedSuccessfully(operationId)) {
            try {
                String originalOperationId = OperationIDStorage.getId();
                OperationIDStorage.clearOperationId();
                server.initUserLogOperationRecord("START VERSION [IN THE FRAMEWORK OF REPAIR SITE]", "DIS_SERVER",
                        server.getName(), server.getSite(), "ALL", "SERVER_CALL", version, hotfix, revision);
                StartVersionOnSite startVersionCommand = new StartVersionOnSite(site.getName(), false);
                // A StartVersionOnSite command for the whole site is queued through
                // nonTxPutCommandToQueue, wrapped as an agent command.
                server.getMqManager().nonTxPutCommandToQueue(new AgentCommandMessageWrapper(startVersionCommand));
                OperationIDStorage.setId(originalOperationId);
                String msg = String.format("[Server] - Started stage [START] for Version [%s] in the framework of repair Site", Version.getPrintable(version, hotfix, revision));
                UserLogDetail.createRecord(LogLevel.INFO, msg, site.getName(), "ALL",
                        null, version, hotfix, revision, 100);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                String msg = String.format("[Server] - Cannot start stage [START] for Version [%s] in the framework of repair Site", Version.getPrintable(version, hotfix, revision));
                UserLogDetail.createRecord(LogLevel.ERROR, msg, site.getName(), "ALL",
                        null, version, hotfix, revision, 100);
                sendBalloon(LogLevel.ERROR, msg);
            }
        }
    }

    /**
     * Binds this handler to ActivateVersionMessage.
     */
    @Override
    public Class<? extends Message> getMessageType() {
        return ActivateVersionMessage.class;
    }
}
