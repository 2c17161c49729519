/*
 * Handles one host's report of the versions it found installed, and the site-wide wrap-up once the
 * site's last scanning host has replied. All database work runs inside one user transaction, and
 * any exception rolls all of it back. For each usable reported version, the code makes sure a
 * version record exists and adds it to the site if the site lacks it. It then compares the host's
 * manual fix number with the site's, closes the host's operation record as success or failure, and
 * on success asks the host for a consistency report. While a version is handled,
 * OperationIDStorage holds the original ID suffixed with "@" and the revision; it is reset to the
 * original before the next version. The site's scanning counter drops once per message, and the
 * message that brings it to zero also fails hosts that never replied, settles active versions and
 * stores repair messages. License refresh runs only after the transaction, and only when the site
 * status was finalised.
 */
package com.cyvivio.processors.messages;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.ManualFix;
import com.cyvivio.datamodel.Setting;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.ActivateVersionMessage;
import com.cyvivio.protocol.AddVersionMessage;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.CheckVersionConsistencyReportMessage;
import com.cyvivio.protocol.InstallMFMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.ScanInstalledVersionsOnHostMessage;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerImpl;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.OperationIDStorage;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles ScanInstalledVersionsOnHostMessage, using the inherited server and utx to reach server
 * operations and the transaction.
 */
public class ServerScanInstalledVersionsOnHostProcessor extends ServerMessageHandler {
    private static final Logger logger = LoggerFactory.getLogger(ServerScanInstalledVersionsOnHostProcessor.class);

    public ServerScanInstalledVersionsOnHostProcessor(DisServer server) {
        super(server);
    }


    @Override
    public void callTargetHandler(Message message) {
        // Set only after the site status was saved; it is read after the try block so the license
        // refresh happens outside the transaction.
        boolean isScanCompleted = false;
        // Declared outside the try so the license refresh after the transaction can still reach
        // the loaded site.
        Site site = null;
        try {
            // Everything up to commit is one unit, so a failure on any later version also undoes
            // the versions already processed in this message.
            utx.begin();
            ScanInstalledVersionsOnHostMessage gav = (ScanInstalledVersionsOnHostMessage) message;

            String siteName = gav.getCyvivioSite();
            String hostName = gav.getHost();
            Date agentDate = gav.getAgentDate();
            Set<VersionInfoBase> receivedVersionsFromHost = gav.getCyvivioVersions();
            Set<String> versionInfoErr = gav.getVersionInfoErr();

            Host host = Host.loadByName(siteName, hostName);
            site = Site.loadByName(siteName);

            if (site == null) {
                logger.error("Site not found: {}", siteName);
            }
            if (host == null) {
                logger.error("Host not found: {}", hostName);
            }

            // Version processing needs both records. If only the site exists, the counter step
            // below still runs, so the scan can still finish.
            if (site != null && host != null) {
                // Kept so that each version's suffixed operation ID can be restored after that
                // version's records are written.
                String originalOperationId = OperationIDStorage.getId();
                // Each agent-side error string produces one ERROR log record and one balloon.
                for (String err : versionInfoErr) {
                    String msg;
                    msg = String.format("Scanning version error: %s", err);
                    UserLogDetail.createRecord(LogLevel.ERROR, msg, siteName, hostName, agentDate, null, null, null, 100);
                    //balloon
                    msg = String.format("Scanning version error. Site:[%s], Host: [%s], message: %s", siteName, hostName, err);
                    sendBalloon(LogLevel.ERROR, msg);
                }
                for (VersionInfoBase rv : receivedVersionsFromHost) {
                    String version = rv.getVersion();
                    String hotfix = rv.getHotfix();
                    String revision = rv.getRevision();
                    // Entries without a version or revision are dropped with no log. The hotfix
                    // may be null or empty; for example, version "5.1" with revision "" is
                    // skipped.
                    if ((version == null || version.isEmpty()) || (revision == null || revision.isEmpty())) {
                        continue;
                    }
                    //change operation id dependent revision found on host
                    OperationIDStorage.setId(originalOperationId + "@" + revision);
                    // Looked up by the version/hotfix/revision triple alone, with no site; it is
                    // created and saved when absent, so the site and host below can reference it.
                    VersionInfo ver = VersionInfo.loadByName(version, hotfix, revision);
                    if (ver == null) {
                        ver = new VersionInfo(version, hotfix, revision);
                        ver.save();
                    }
                    // The site's own copy of the version; null means the site did not know it,
                    // which triggers registration with the site.
                    VersionInfo v = site.getCyvivioVersion(version, hotfix, revision);
                    // Any reported status other than ACTIVE is recorded as INSTALLED.
                    VersionStatus versionStatus = rv.getStatus() == VersionStatus.ACTIVE ?
                            VersionStatus.ACTIVE : VersionStatus.INSTALLED;
                    if (v == null) {
                        // we need forcible update site and versions statuses
                        ver.initStatus(VersionStatus.CREATED);
                        ver.setStatusByCommand(VersionStatus.ChangeCommand.SCAN);
                        ver.initStatus(versionStatus);

                        server.setVersionOnSiteAfterScan(site.getId(), ver);
                        server.notifyClientsAboutChanges(site);

                        // Hosts are force-reloaded so that every current host of the site gets an
                        // INSTALLING operation record under the suffixed ID for the new version.
                        site.loadHosts(true);
                        List<Host> hosts = site.getHosts();
                        for (Host h : hosts) {
                            server.
                                    createOperationOnHostRecord(OperationIDStorage.getId(), siteName, h.getName(), h.getId(),
                                            version, hotfix, revision, VersionStatus.INSTALLING);
                        }

                        server.setAllreadyScannedHostsAsFailedForNewVersion(OperationIDStorage.getId(), hostName);

                        //set version to host
                        host.addCyvivioVersion(ver, false);
                    }
                    // The site's manual fix number is 0 when the site lacks the version or has no
                    // manual fix. Integer.valueOf throws on a non-numeric string, which rolls back
                    // the whole transaction.
                    int siteMfNo = v != null && v.getManualFix() != null ? Integer.valueOf(v.getManualFix()) : 0;
                    // find or create manual fix
                    String manualFixStr = rv.getManualFix();
                    // Stays 0 when the host reports no manual fix, so such a host passes only if
                    // the site number is also 0. For example, site "3" and host none gives 0 < 3,
                    // which takes the failure branch.
                    int rvMfNo = 0;
                    if (manualFixStr != null) {
                        rvMfNo = Integer.valueOf(manualFixStr);
                        ManualFix manualFix = ManualFix.loadByName(version, hotfix, revision, rvMfNo);
                        if (manualFix == null) {
                            manualFix = new ManualFix(version, hotfix, revision, rvMfNo);
                            // A failed save of the manual fix is logged and swallowed, so the host
                            // is still given this object and the scan goes on.
                            try {
                                manualFix.save();
                            } catch (Exception ex) {
                                logger.error("mf save failed", ex);
                            }
                        }
                        host.addManualFix(manualFix);
                    }
                    //if host has Manual Fix no less than site Manual Fix => ok
                    if (rvMfNo >= siteMfNo) {
                        // Only a strictly higher host number triggers this. Host 4 against site 3
                        // calls it; 3 against 3 goes straight to closing the record.
                        if (rvMfNo > siteMfNo) {
                            // if it is new version installed set FAILED status for all installation operations of
                            // all hosts which have lower MF number then new manual fix
                            server.setAllreadyScannedHostsAsFailedForNewMF(OperationIDStorage.getId(), hostName);
                        }
                        // Must run while the suffixed ID is current, because the record is keyed
                        // by it; the ID is restored right after.
                        server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix, revision, versionStatus, LogLevel.INFO);
                        //change operation id back
                        OperationIDStorage.setId(originalOperationId);
                        String msg = String.format("[Server] - Version [%s] found and added on Host [%s] after scanning",
                                Version.getPrintable(version, hotfix, revision), hostName);
                        // Written after the ID is restored, so the log record carries the original
                        // operation ID.
                        UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, agentDate, version, hotfix, revision, 0);

                        // Only hosts that passed the manual fix check are asked for a consistency
                        // report, with the status they reported and the configured maximum
                        // execution time.
                        server.getMqManager().sendMessageToHost(new AgentCommandMessageWrapper(new CheckVersionConsistencyReportMessage(
                                siteName, version, hotfix, revision, versionStatus,
                                DisServerMXBeanConfiguration.getInstance().getMaxTimeExecutionSec()
                        )), hostName);
                        msg = String.format(
                                "[Server] - Checking Version [%s] consistency on Host [%s] after scanning...",
                                Version.getPrintable(version, hotfix, revision), hostName);
                        UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, agentDate, version, hotfix, revision, 100);
                    } else {
                        //The MF says that this version has not installed on the host
                        VersionInfo hostVer = host.getCyvivioVersion(version, hotfix, revision);
                        if (hostVer != null) {
                            hostVer.initStatus(VersionStatus.FAILED);
                        }
                        // Closed as FAILED under the suffixed ID before it is restored, mirroring
                        // the success branch.
                        server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix, revision, VersionStatus.FAILED, LogLevel.ERROR);
                        //change operation id back
                        OperationIDStorage.setId(originalOperationId);

                        String msg = "[Server] - Version [%s] on Host [%s] has not MF or MF# < %s";
                        msg = String.format(msg, Version.getPrintable(version, hotfix, revision), hostName, siteMfNo);
                        UserLogDetail.createRecord(LogLevel.ERROR, msg, siteName, hostName, agentDate, version, hotfix, revision, 0);
                    }
                }
                // The host is saved once, after all versions and manual fixes were attached.
                host.save();
                // Runs with the original ID, because every branch that sets the suffix also
                // restores it.
                server.setNotFoundVersionsAsFailedForHost(OperationIDStorage.getId(), hostName);
            }
            // Runs even when the host was not found, so a reply from an unknown host still counts
            // toward the site's scan.
            if (site != null) {
                boolean severalVersions = false;
                // Each message lowers the counter once; zero means this message is the last reply
                // awaited for the scan.
                int restProcessHostQty = site.decreaseScanningHostCounter();
                if (restProcessHostQty == 0) {
                    // Hosts still pending at this point are marked failed by the site; the
                    // returned descriptors are turned into user log records.
                    Map<String, Set<String>> failedHosts = site.setScanningHostsAsFailed();
                    writeLogForFailedHosts(failedHosts);
                    // True only when more than one active version was counted for this operation;
                    // it selects INCONSISTENT below.
                    severalVersions = setActiveVersionOnSite(site.getName());
                    // Builds and stores repair messages; a serialization failure here rolls back
                    // the whole transaction.
                    generateRepairMessageForEachVersionOnSite(site.getName());
                }
                //Site can be worked only if there are no installations in progress
                if (!site.areThereOperationsInProgress()) {
                    // With several active versions, the status is set directly; otherwise the
                    // scan-completed command goes through the site's status transitions.
                    if (severalVersions) {
                        site.initStatus(SiteStatus.INCONSISTENT);
                    } else {
                        site.setStatus(SiteStatus.ChangeCommand.SCAN_VERSIONS_IS_COMPLETED);
                    }
                    site.save();
                    server.notifyClientsAboutChanges(site);
                    isScanCompleted = true;
                }

            }
            server.notifyClientsAboutChanges(host);
            utx.commit();
            logger.info("[SRV <- MQ]: Transaction for [ScanInstalledVersionsOnHostMessage] request from Host [{}] was committed!", gav.getHost());
        } catch (Exception e) {
            rollbackXaTransaction(e);
        }
        // Runs after commit or rollback, so license refresh never shares the scan transaction.
        if (isScanCompleted) {
            refreshLicenseKeys(site);
        }
    }

    /**
     * Only the map values are used. Each string is split on ":" and needs at least five parts;
     * fewer parts throw, and the caller's transaction is rolled back.
     */
    private void writeLogForFailedHosts(Map<String, Set<String>> failedHosts) {
        //write log
        for (Map.Entry<String, Set<String>> rec : failedHosts.entrySet()) {
            Set<String> hostsRec = rec.getValue();
            hostsRec.forEach(hr -> {
                String[] parts = hr.split(":"); // site:host:version:hotfix:revision
                String msg = "[Server] - Version [%s] does not exist on the host";
                msg = String.format(msg, Version.getPrintable(parts[2], parts[3], parts[4]));
                // No agent date exists for a host that never replied, so null is passed.
                UserLogDetail.createRecord(LogLevel.ERROR, msg, parts[0], parts[1], null, parts[2], parts[3], parts[4], 100);
            });
        }
    }

    /**
     * Refresh License Keys after scan is completed.
     *
     * @param site database site object
     */
    private void refreshLicenseKeys(Site site) {
        // Any failure is only logged, so a refresh problem never disturbs the scan that has
        // already finished.
        try {

            server.refreshSiteLicenses(site.getName(), null, null, null);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }


    /**
     * Reloads the site by name and returns true when more than one active version was counted; in
     * every case, each site version is then passed to the server with its own last operation ID.
     */
    private boolean setActiveVersionOnSite(String siteName) {
        Site site = Site.loadByName(siteName);
        if (site == null) {
            // nothing to do site was deleted
            return false;
        }
        boolean result = false;
        // after scan we need to find for site a version which has status Active.
        int activeVersionsQty = server.getActiveVersionsQty(OperationIDStorage.getId());

        // For example, two hosts each reporting a different ACTIVE version give 2, so this returns
        // true and the caller marks the site INCONSISTENT.
        if (activeVersionsQty > 1) {
            result = true;
            //send balloon for log.
            UserLogDetail.createRecord(LogLevel.WARNING, "[Server] - Scan detected multiple Active Versions on Hosts. All " +
                    "Versions will be marked as [INSTALLED]. Please manually activate one Version", siteName, "ALL", null, null, null, null, 100);
            sendBalloon(LogLevel.WARNING, "[Server] - Scan detected multiple Active Versions on Hosts. All Versions will " +
                    "be marked as [INSTALLED]. Please manually activate one Version");
            server.notifyClientsAboutChanges(site);
        }

        // this call during scan only can set ACTIVE our  VERSIONS and VERSION STATUSES
        List<VersionInfo> versions = site.getVersions();
        // Each version uses its own last operation ID, not the scan's current ID.
        for (VersionInfo v : versions) {
            String versionLastOperationId = site.getLastOperationIdForVersion(v.getVersion(), v.getHotfix(), v.getRevision());
            server.setActiveVersionOnSite(versionLastOperationId, site.getId(), v.getVersion(), v.getHotfix(), v.getRevision());
        }

        return result;
    }

    /**
     * Generate Repair Message for each version on site
     *
     * @param siteName - site name
     * @throws JsonProcessingException if a repair message cannot be serialized
     */
    private void generateRepairMessageForEachVersionOnSite(String siteName) throws JsonProcessingException {
        Site site = Site.loadByName(siteName);
        if (site == null) {
            // nothing to do site was deleted
            return;
        }

        List<VersionInfo> versions = site.getVersions();
        Message repairOperationMessage;

        // Saved so that each version's message can be built under that version's last operation
        // ID, then restored after the loop.
        String originalOperationId = OperationIDStorage.getId();
        for (VersionInfo v : versions) {

            String versionLastOperationId = site.getLastOperationIdForVersion(v.getVersion(), v.getHotfix(), v.getRevision());
            OperationIDStorage.setId(versionLastOperationId);

            // An ACTIVE version gets an activation message naming the hosts tagged as name
            // servers; any other status gets an add-version message carrying the setup, service
            // user credentials, copy configuration and manual fix message.
            if (v.getStatus() == VersionStatus.ACTIVE) {
                // repair for this version send ActivateVersionMessage
                site.loadHosts(true);
                // Hosts are force-reloaded first so the name-server list reflects the current
                // hosts.
                repairOperationMessage = new ActivateVersionMessage(siteName, v.getVersion(),
                        v.getHotfix(), v.getRevision(), getNameServers(site.getHosts()),
                        DisServerMXBeanConfiguration.getInstance().getMaxTimeExecutionSec(), false);
            } else {
                //  repair for this version send AddVersionMessage
                VersionInfoBase setupFile = new VersionInfoBase(v.getVersion(), v.getHotfix(), v.getRevision());
                boolean allJava = Setting.findBooleanByName("ALLJAVA", false);
                InstallMFMessage mfMessage = server.createMFMessage(siteName, v);
                repairOperationMessage = new AddVersionMessage(siteName, server.getSetupRepository(), setupFile,
                        server.isUsingTorrent(), null, DisServerImpl.getSetupPrefixes(),
                        DisServerMXBeanConfiguration.getInstance().getMaxTimeExecutionSec(),
                        allJava, site.getCyvivioServiceUser().getName(), site.getCyvivioServiceUser().getPassword(),
                        site.loadCopyConfig(), mfMessage);

            }
            AgentCommandMessageWrapper wrappedMessage = new AgentCommandMessageWrapper(repairOperationMessage);
            // The serialized wrapper is stored on the site, not sent. getContentAsString can throw
            // JsonProcessingException, which the method passes on.
            site.saveVersionRepairAgentMessage(wrappedMessage.getContentAsString());
        }
        OperationIDStorage.setId(originalOperationId);
    }

    @Override
    String[] getNameServers(List<Host> hosts) {
        // Keeps hosts that have a predefined tag whose text equals "nameserver" in any letter
        // case, in list order; the result is an empty array when none match.
        return hosts.stream().filter(x -> x.getTags().stream().anyMatch(y -> y.isPredefined() && y.getText().equalsIgnoreCase("nameserver")))
                .map(Host::getName).toArray(String[]::new);
    }

    @Override
    public Class<? extends Message> getMessageType() {
        // callTargetHandler casts to this same type.
        return ScanInstalledVersionsOnHostMessage.class;
    }
}
