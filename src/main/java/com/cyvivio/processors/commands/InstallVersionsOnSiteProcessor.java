/*
 * Handles a command to install a Version on a Site's Hosts. The command is cancelled with a
 * problem notification when the setup repository is locked, when the Site, the MF setup or the
 * Version is missing, when the Site status forbids installing, or when the same Version already
 * has an operation running. Otherwise it builds one AddVersionMessage, opens an operation record
 * for every Host, and closes the records of Hosts outside the filter. It then passes the targeted
 * Hosts to sendInstallVersionToAllHosts, which adds or resets the Version on each Host inside a
 * transaction and sends a per-Host copy over MQ. Finally the Site is moved to
 * START_VERSION_OPERATION and clients are notified.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.MfInstallationFile;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.AddVersionMessage;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.InstallMFMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerImpl;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.server.utils.DelayGroupOperationControllerFactory;
import com.cyvivio.servercommands.InstallVersionsOnSite;
import com.cyvivio.tools.CompletableFutureEx;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.LoggedRunnable;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jms.JMSException;
import javax.transaction.SystemException;

/**
 * Installs a Version on the Hosts of a Site, optionally limited to a filtered set of Hosts
 */

public class InstallVersionsOnSiteProcessor extends ServerCommandProcessor {

    public InstallVersionsOnSiteProcessor(DisServer server) {
        super(server);
    }

    @Override
    protected void processTargetCommand(Message command) throws SQLException, IOException {

        InstallVersionsOnSite ivos = (InstallVersionsOnSite) command;
        String siteName = ivos.getCyvivioSite();
        String version = ivos.getVersion();
        String hotfix = ivos.getHotfix();
        String revision = ivos.getRevision();
        long srcConfigVersionId = ivos.getSrcConfigVersionId();
        boolean unpackJava = ivos.isUnpackJava();
        VersionStatus targetStatus = ivos.getTargetStatus();
        boolean startUpgradeWizard = ivos.isStartUpgradeWizard();
        InstallMFMessage mfMessage = ivos.getInstallMFMessage();
        // Copied into a HashSet for the contains lookups below. An empty set means no filter, so
        // every Host of the Site is targeted.
        Set<Long> filterIds = new HashSet<>(ivos.getIdsForInstall());

        String srcConfigVersion = null;
        String srcConfigHotfix = null;
        String srcConfigRevision= null;

        // Checked before any database access, so a locked repository cancels the whole operation
        // with nothing changed. The same text goes to both the log and the balloon.
        if (server.getRepositoryManager().isSetupRepositoryLocked()) {
            String message = String.format("[Server] - Currently, the setup repository [%s] is locked. Operation stopped. Maybe torrent indexing works now. Try to repeat your operation later", server.getRepositoryManager().getPath());
            entityProblemNotification(siteName, message, message, "ALL", version, hotfix, revision);
            return;
        }

        // Only a positive ID names a source configuration. When that ID is not found, the three
        // srcConfig fields stay null and installation continues without a configuration.
        if (srcConfigVersionId > 0) {
            VersionInfo vi = VersionInfo.load(srcConfigVersionId);
            if (vi != null) {
                srcConfigVersion = vi.getVersion();
                srcConfigHotfix = vi.getHotfix();
                srcConfigRevision = vi.getRevision();
            } else {
                entityProblemNotification(siteName, String.format("[Server] - Source configuration Version with ID [%s] was not found in the database. Installation will continue without configuration", srcConfigVersionId), null, "ALL", version, hotfix, revision);
            }
        }

        Site site = Site.loadByName(siteName);
        if (site == null) {
            entityProblemNotification(siteName, String.format("[Server] - Site [%s] is not in database", siteName), null, "ALL", version, hotfix, revision);
            return;
        }
        // For an MF install, the setup location is filled from the repository record before the
        // whole command is stored on the Site, so the stored message already carries that
        // location.
        if (mfMessage != null) {
            MfInstallationFile mfInstallationFile = MfInstallationFile.load(mfMessage.getMfSetupId());
            if (mfInstallationFile == null) {
                entityProblemNotification(siteName, String.format("[Server] - MF#%s setup for Version %s is absent in repository", mfMessage.getMfNo(), Version.getPrintable(version, hotfix, revision)), null, "ALL", version, hotfix, revision);
                return;
            } else {
                mfMessage.setSetupLocation(mfInstallationFile.getFullPath());
            }
            site.saveVersionRepairAgentMessage(new AgentCommandMessageWrapper(ivos).getContentAsString());
        }
        // allHosts keeps every Host for the operation records, while hosts is the subset to
        // install on; for example, with Hosts 1, 2, 3 and filter {2}, hosts holds only Host 2.
        site.loadHosts(true);
        List<Host> allHosts = site.getHosts();
        List<Host> hosts = filterIds.isEmpty() ?
                site.getHosts()
                : site.getHosts().stream().filter(h -> filterIds.contains(h.getId())).collect(Collectors.toList());

        // A filter that matches no Host marks the Site DEPLOY_FAILED and saves it, while an
        // unfiltered Site with no Hosts is only reported. In both cases clients are notified and
        // nothing is installed.
        if (hosts.isEmpty())  {
            if (!filterIds.isEmpty()) {
                site.setStatus(SiteStatus.ChangeCommand.DEPLOY_FAILED);
                site.save();
            }
            entityProblemNotification(siteName, String.format("[Server] - Operation on Site [%s] was canceled because the Site is empty", siteName), null, "ALL", version, hotfix, revision);
            notifyClientsAboutChanges(site);
            return;
        }

        SiteStatus status = site.getStatus();
        // Installation goes on when the status is READY or IN_WORK, or when it is INCONSISTENT and
        // host IDs were given. For example, INCONSISTENT with no filter cancels, but INCONSISTENT
        // with filter {2} proceeds.
        if ((status != SiteStatus.READY) && (status != SiteStatus.IN_WORK) && (filterIds.isEmpty() || status != SiteStatus.INCONSISTENT)) {
            String message = String.format("[Server] - Version(s) installation on Site [%s] was canceled because Site Status is [%s]",
                    siteName, status);
            entityProblemNotification(siteName, message, null, "ALL", version, hotfix, revision);
            // The Site status is reset only when nothing else is running on it, so this
            // cancellation does not end the status of another operation.
            if (!site.areThereOperationsInProgress()) {
                site.setStatus(SiteStatus.ChangeCommand.VERSION_OPERATION_IS_COMPLETED);
                site.save();
                notifyClientsAboutChanges(site);
            }
            return;
        }

        if (site.versionOperationsInProgress(version, hotfix, revision)) {
            // kind of checking for repeated operation on Version
            String message = String.format("[Server] - [%s] operation on Version [%s] is canceled because previous operation on this Version is not finished",
                    "Install", Version.getPrintable(version, hotfix, revision));
            entityProblemNotification(siteName, message, null, "ALL", version, hotfix, revision);
            return;
        }

        // prepare the Install Message for the hosts
        VersionInfo installingVersion = VersionInfo.loadByName(version, hotfix, revision);
        if (installingVersion == null) {
            entityProblemNotification(siteName, String.format("[Server] - Version [%s] is not in database", Version.getPrintable(version, hotfix, revision)), null, "ALL", version, hotfix, revision);
            return;
        }
        VersionInfoBase setupFile = new VersionInfoBase(version, hotfix, revision);
        VersionInfoBase srcConfigVIB = new VersionInfoBase(srcConfigVersion, srcConfigHotfix, srcConfigRevision);
        // The status is copied from the Site's copy of the source Version only when both version
        // and revision are known; hotfix may be null. Otherwise srcConfigVIB is still passed on,
        // possibly with null fields.
        if (srcConfigVersion != null && srcConfigRevision != null) {
            srcConfigVIB.setStatus(site.getCyvivioVersion(srcConfigVersion, srcConfigHotfix, srcConfigRevision).getStatus());
        }

        // Runs before the message is built, so a missing torrent file is regenerated before any
        // Host is told to fetch the setup.
        generateTorrentFileIfNotExists(siteName, setupFile);
        AgentCommandMessageWrapper wm  = createWrappedMessage(site, setupFile, srcConfigVIB, unpackJava, targetStatus, startUpgradeWizard, mfMessage);

        // Every Host of the Site, filtered or not, gets an INSTALLING record under the current
        // operation ID.
        for (Host host : allHosts) {
            server.createOperationOnHostRecord(OperationIDStorage.getId(), siteName, host.getName(), host.getId(), version, hotfix, revision, VersionStatus.INSTALLING);
        }

        // Hosts left out by the filter have their record closed at once. The closing status is the
        // Version's current status on that Host, or FAILED at ERROR level when the Host lacks the
        // Version.
        HashSet<Host> hostForCloseOperation = new HashSet<>(allHosts);
        hostForCloseOperation.removeAll(hosts);
        for (Host host : hostForCloseOperation) {
            VersionInfo versionInfo = host.getCyvivioVersion(version, hotfix, revision);
            VersionStatus versionStatus = (versionInfo == null) ? VersionStatus.FAILED : versionInfo.getStatus();
            server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, host.getName(), version, hotfix, revision, versionStatus, (versionStatus == VersionStatus.FAILED) ? LogLevel.ERROR : LogLevel.INFO);
        }

        // install the version on the target hosts
        DelayGroupOperationControllerFactory.getInstance().getNewController(site);
        // The last argument is true whenever host IDs were given, whatever their count, and it
        // switches on the per-host add-or-reinstall rule.
        sendInstallVersionToAllHosts(site, hosts, wm, installingVersion, !filterIds.isEmpty());
        site.setStatus(SiteStatus.ChangeCommand.START_VERSION_OPERATION);
        site.save();
        notifyClientsAboutChanges(site);

    }

    /**
     * Builds the shared AddVersionMessage with the Site-level service user and copy configuration;
     * sendInstallMessageToHost later replaces the user name and password with each Host's own. If
     * wrapping fails, the problem is reported for the whole Site and an IOException with the same
     * message is thrown, which stops processTargetCommand before any operation record is created.
     */
    private AgentCommandMessageWrapper createWrappedMessage(Site site, VersionInfoBase setupFile, VersionInfoBase srcConfigVIB, boolean unpackJava, VersionStatus targetStatus, boolean startUpgradeWizard, InstallMFMessage mfMessage) throws  IOException {
        
        String version = setupFile.getVersion();
        String hotfix = setupFile.getHotfix();
        String revision = setupFile.getRevision();
        AddVersionMessage addVersionMessageCommon = new AddVersionMessage(site.getName(),
                server.getSetupRepository(),
                setupFile,
                server.isUsingTorrent(),
                srcConfigVIB,
                DisServerImpl.getSetupPrefixes(),
                DisServerMXBeanConfiguration.getInstance().getMaxTimeExecutionSec(),
                unpackJava,
                site.getCyvivioServiceUser().getName(),
                site.getCyvivioServiceUser().getPassword(),
                site.loadCopyConfig(),
                mfMessage);
        addVersionMessageCommon.setMaxSpeenKb(1);
        addVersionMessageCommon.setTargetRepairVersionStatus(targetStatus);
        addVersionMessageCommon.setStartUpgradeWizard(startUpgradeWizard);
        try {
            return new AgentCommandMessageWrapper(addVersionMessageCommon);
        } catch (IOException e) {
            String message = String.format("[Server] - Adding Version [%s] failed: %s", Version.getPrintable(version, hotfix, revision), e.getMessage());
            entityProblemNotification(site.getName(), message, message, "ALL", version, hotfix, revision);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Does nothing unless the server configuration enables torrents. When the Version's torrent
     * file is absent from the setup repository, it writes an INFO log record for the Site and asks
     * the repository's torrent server to regenerate and announce torrent files for the whole
     * repository.
     */
    private void generateTorrentFileIfNotExists(String siteName, VersionInfoBase setupFile) {

        if (DisServerMXBeanConfiguration.getInstance().useTorrent()) {
            String version = setupFile.getVersion();
            String hotfix = setupFile.getHotfix();
            String revision = setupFile.getRevision();

            File torrentFile = new File(VersionInfoBase.getSetupFileName(server.getSetupRepository(), setupFile.getVersion(), setupFile.getHotfix(), setupFile.getRevision(), true, DisServerImpl.getSetupPrefixes()));
            if (!torrentFile.exists()) {
                String msg = "Torrent file for version is missed, regenerating torrent files for repository, operation can take long time, 5-20 min.";
                UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, "ALL", null, version, hotfix, revision, 0);
                server.getRepositoryManager().getSetupTorrentServer().regenerateTorrentFilesAndAnnounce();
            }
        }
    }

    /**
     * Hands one task, wrapped in a LoggedRunnable, to cfe.runAsync; the task walks the target
     * Hosts in order. Each Host is handled in its own user transaction, so a failure on one Host
     * rolls back only that Host's changes and the loop moves on. After the loop it calls
     * initCopySetupOperation(-1) on the Site's delay controller, notifies clients with an empty
     * Host and stores the wrapped message on the Site.
     */
    private void sendInstallVersionToAllHosts(final Site site, final List<Host> hosts, final AgentCommandMessageWrapper wm, final VersionInfo vi, boolean oneHostOperation) {

        CompletableFutureEx cfe = new CompletableFutureEx(hosts.size());

        cfe.runAsync(new LoggedRunnable(() -> {
            for (Host host : hosts) {
                try {
                    utx.begin();
                    utx.setTransactionTimeout(120);
                    // The same VersionInfo object is reused for every Host. Its status is
                    // therefore reset to CREATED and moved by INSTALL at the start of each
                    // iteration, before it is attached.
                    vi.initStatus(VersionStatus.CREATED);
                    vi.setStatusByCommand(VersionStatus.ChangeCommand.INSTALL);
                    // for a filtered operation: an absent version is added, a failed version is reinstalled,
                    // a version in any other state leaves the host skipped
                    boolean skipThisHost = false;
                    if (oneHostOperation) {
                        VersionInfo vOnHost = host.getCyvivioVersion(vi.getVersion(), vi.getHotfix(), vi.getRevision());
                        if (vOnHost == null) {
                            host.addCyvivioVersion(vi);
                        } else if (vOnHost.getStatus() == VersionStatus.FAILED) {
                            vOnHost.initStatus(VersionStatus.CREATED);
                            vOnHost.setStatusByCommand(VersionStatus.ChangeCommand.INSTALL);
                            vOnHost.setNewOperation(true);
                        } else {
                            skipThisHost = true;
                            // A skipped Host still has its operation record closed, with the
                            // status the Version already has there, so no record stays open.
                            server.closeOperationOnHostRecord(OperationIDStorage.getId(), site.getName(), host.getName(), vi.getVersion(), vi.getHotfix(), vi.getRevision(), vOnHost.getStatus(), LogLevel.INFO);
                        }
                    } else {
                        host.addCyvivioVersion(vi);
                    }
                    // The Host is saved before its message goes out, and both steps sit inside
                    // this Host's transaction, so an exception from either one rolls back the
                    // save.
                    if (!skipThisHost) {
                        host.save();
                        sendInstallMessageToHost(site.getName(), host, setInstallationDelay(host, wm), vi);
                    }
                    utx.commit();        
                }  catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    try {
                        utx.rollback();
                    } catch (SystemException | IllegalStateException se) {
                        logger.error(se.getMessage(), se);
                    }
                    String msg = String.format("[Server] - Adding Version [%s] on Host [%s] failed: %s", Version.getPrintable(vi.getVersion(), vi.getHotfix(), vi.getRevision()), host.getName(), e.getMessage());
                    UserLogDetail.createRecord(LogLevel.ERROR, msg, site.getName(), host.getName(), null, vi.getVersion(), vi.getHotfix(), vi.getRevision(), 100);
                    try {
                        // the DIS database is written only inside a transaction
                        utx.begin();
                        server.closeOperationOnHostRecord(OperationIDStorage.getId(), site.getName(), host.getName(), vi.getVersion(), vi.getHotfix(), vi.getRevision(), VersionStatus.FAILED, LogLevel.ERROR);
                        utx.commit();
                    } catch (Exception ce) {
                        logger.error(ce.getMessage(), ce);
                        try {
                            utx.rollback();
                        } catch (SystemException | IllegalStateException re) {
                            logger.error(re.getMessage(), re);
                        }
                    }
                    sendBalloon(LogLevel.ERROR, msg);
                }
            }
            DelayGroupOperationControllerFactory.getInstance().getController(site).initCopySetupOperation(-1);
            notifyClientsAboutChanges(new Host());
            site.saveVersionRepairAgentMessage(wm.getContentAsString());
        }));
    }

    /**
     * Sets this Host's installation delay and delay group on the AddVersionMessage held by wm,
     * then wraps it in a new AgentCommandMessageWrapper. An IOException or JMSException raised
     * here reaches the per-host catch in sendInstallVersionToAllHosts.
     */
    private AgentCommandMessageWrapper setInstallationDelay(Host host, AgentCommandMessageWrapper wm) throws IOException, JMSException {
        AddVersionMessage addVersionMessage = (AddVersionMessage) wm.getContent();
        addVersionMessage.setDelayStartInstallationMillis(host.getVersionInstallationDelay());
        addVersionMessage.setDelayGroupId(host.getInstallationDelayId());
        return new AgentCommandMessageWrapper(addVersionMessage);
    }

    /**
     * Sends the install message over MQ with the Host's own service user and logs progress. Only
     * IOException and JMSException are handled here: the Host's copy of the Version, or vi when
     * the Host has none, is marked INSTALLATION_FAILED and saved, and the operation record is
     * closed as FAILED. The log gets the exception message, while the balloon gets only the
     * exception class name.
     */
    private void sendInstallMessageToHost(String siteName, Host host, AgentCommandMessageWrapper wm, VersionInfo vi) throws SQLException {

        String hostName = host.getName();
        String version = vi.getVersion();
        String hotfix = vi.getHotfix();
        String revision = vi.getRevision();
        try {
            AddVersionMessage addVersionMessageOriginal = (AddVersionMessage) wm.getContent();
            addVersionMessageOriginal.setCyvivioServiceUserName(host.getCyvivioServiceUser().getName());
            addVersionMessageOriginal.setCyvivioServiceUserPassword(host.getCyvivioServiceUser().getPassword());
            server.getMqManager().sendMessageToHost(new AgentCommandMessageWrapper(addVersionMessageOriginal), hostName);

            String msg = String.format("[Server] - Installation of Version [%s] on Host [%s] is in progress...", Version.getPrintable(version, hotfix, revision), host.getName());
            UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, null, version, hotfix, revision, 0);
        } catch (IOException | JMSException e) {

            VersionInfo hostVersion = host.getCyvivioVersion(version, hotfix, revision);
            (hostVersion != null ? hostVersion : vi).setStatusByCommand(VersionStatus.ChangeCommand.INSTALLATION_FAILED);
            host.save();

            String msg = String.format("[Server] - Adding Version [%s] on Host [%s] failed: %s", Version.getPrintable(version, hotfix, revision), hostName, e.getMessage());
            String balloonMessage = String.format("[Server] - Adding Version [%s] on Host [%s] failed: %s", Version.getPrintable(version, hotfix, revision), hostName, e.getClass().getSimpleName());
            UserLogDetail.createRecord(LogLevel.ERROR, msg, siteName, hostName, null, version, hotfix, revision, 100);
            server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix, revision, VersionStatus.FAILED, LogLevel.ERROR);
            sendBalloon(LogLevel.ERROR, balloonMessage);
        }
    }
}
