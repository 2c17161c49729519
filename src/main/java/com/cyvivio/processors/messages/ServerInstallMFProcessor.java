/*
 * Completes a manual fix install or uninstall on one host and may continue a repair or wizard
 * flow. When both the fix and the host's version exist, it adds or removes the fix, sets the
 * version status and closes the operation record. A failure report marks the version failed
 * instead. Once the site has no operations in progress, it completes the site and, if the parent
 * add-version message asks for a target other than INSTALLED, it queues site-wide activation.
 * Finally it tells the site's delay-group controller that this host finished.
 */
package com.cyvivio.processors.messages;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.ManualFix;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.AddVersionMessage;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.InstallMFMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.utils.DelayGroupOperationControllerFactory;
import com.cyvivio.server.utils.IDelayGroupOperationController;
import com.cyvivio.servercommands.ActivateVersionOnSite;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerInstallMFProcessor extends ServerMessageHandler {
	
	private static final Logger logger = LoggerFactory.getLogger(ServerInstallMFProcessor.class);
	
	public ServerInstallMFProcessor(DisServer server) {
		super(server);
	}
	
	@Override
	public void callTargetHandler(Message message) {
		
		try {
			utx.begin();
			utx.setTransactionTimeout(120);
		    InstallMFMessage iMf = (InstallMFMessage)message;
		
			String siteName = iMf.getCyvivioSite();
			String hostName = iMf.getHost();
			Date agentDate = iMf.getAgentDate();
			String version = iMf.getVersion();
			String hotfix = iMf.getHotfix();
			String revision = iMf.getRevision();
			int mfNo = iMf.getMfNo();
			int mfNo2Remove = iMf.getMfNo2Remove();
			boolean uninstall = iMf.getUninstall();
			VersionStatus sourceStatus = iMf.getSourceStatus();
			// The command is chosen up front: an ACTIVE source gives
			// MF_INSTALLATION_FOR_ACTIVE_OK, and any other source status, including null, gives
			// the INSTALLED variant. It is used only on the success path.
			VersionStatus.ChangeCommand  changeCommand =  sourceStatus == VersionStatus.ACTIVE ? VersionStatus.ChangeCommand.MF_INSTALLATION_FOR_ACTIVE_OK : VersionStatus.ChangeCommand.MF_INSTALLATION_FOR_INSTALLED_OK;
			
			Host host = Host.loadByName(siteName,hostName);
			
			if (host != null){
				// An uninstall looks up the fix being removed by mfNo2Remove, while an install
				// uses mfNo.
				ManualFix manualFix = ManualFix.loadByName(version, hotfix, revision, uninstall ? mfNo2Remove : mfNo);
				VersionInfo versionInfo;
                // The assignment inside the condition runs only when the fix exists. A missing fix
                // or version skips every update, including host.save().
                if(manualFix != null && (versionInfo = host.getCyvivioVersion(version, hotfix, revision)) != null){

                    if(iMf.isFinished()){
                        if(uninstall) {
                            host.removeManualFix(manualFix);
                        }
                        else {
                            host.addManualFix(manualFix);
                        }
                        versionInfo.setStatusByCommand(changeCommand);
                        // The record is closed with sourceStatus as its status value, not with the
                        // version's new status.
                        server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix, revision, sourceStatus, LogLevel.INFO);

                        String msg = String.format("[Server] - MF#%s setup for Version [%s] is completed on Host [%s]", mfNo, Version.getPrintable(version, hotfix, revision), hostName);
                        sendBalloon(LogLevel.INFO,msg);

                        // The version is looked up again and passed to
                        // ServerActivateVersionProcessor.calculateSiteStatus together with a
                        // freshly loaded Site.
                        VersionInfo ver = host.getCyvivioVersion(version, hotfix, revision);
                        ServerActivateVersionProcessor.calculateSiteStatus(Site.loadByName(siteName), server,ver);
                    }else{
                        versionInfo.setStatusByCommand(VersionStatus.ChangeCommand.MF_INSTALLATION_FAILED);

                        String msg = String.format("[Server] - Cannot complete MF#%s setup for Version [%s] on Host [%s]", mfNo, Version.getPrintable(version, hotfix, revision), hostName);
                        UserLogDetail.createRecord(LogLevel.ERROR, msg, siteName, hostName, agentDate, version, hotfix, revision, 100);
                        sendBalloon(LogLevel.ERROR,msg);
                        server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix, revision, VersionStatus.FAILED, LogLevel.ERROR);
                    }

                    host.save();
                }
            }
			
			// The site is loaded whether or not the host was found, so the completion step runs in
			// every case.
			Site site = Site.loadByName(siteName);
			if(site != null && !site.areThereOperationsInProgress()){ 
				site.setStatus(SiteStatus.ChangeCommand.VERSION_OPERATION_IS_COMPLETED);
				site.save();

				server.notifyClientsAboutChanges(site);

                AddVersionMessage parentMessage = iMf.getParentMessage();
                if (parentMessage != null) {
                    VersionStatus repairTargetVersionStatus = parentMessage.getTargetRepairVersionStatus();
                    if (repairTargetVersionStatus != null) {
                        // A repair target of INSTALLED needs no further stage. Any other non-null
                        // target triggers activation with the parent's wizard flag.
                        if (repairTargetVersionStatus != VersionStatus.INSTALLED) {
                            startVersionActivationAsPartOfRepairSiteOperation(site, version, hotfix, revision,
                                    repairTargetVersionStatus, parentMessage.isStartUpgradeWizard());
                        }
                    }
                }
            }
			
			server.notifyClientsAboutChanges(host);

            if (site != null) {
                // Controller errors are logged and swallowed here, so they never reach the outer
                // catch and the fix result can still commit.
                try {
                    IDelayGroupOperationController controller = DelayGroupOperationControllerFactory.getInstance()
                            .getController(site);
                    if (controller != null) {
                        controller.finishInstallOnHost(hostName);
                    }
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
			
			utx.commit();

			logger.info("[SRV <- MQ]: Transaction for [{}] request from Host [{}] for Version [{}] was committed: {}", iMf.getClass().getName(), hostName, Version.getPrintable(version, hotfix, revision),iMf.isFinished() ? "READY" : "FAILED");
		}
		catch (Exception e) {
            logger.error(e.getMessage(), e);
			rollbackXaTransaction(e);
		}
	}

    /**
     * Queues site-wide activation of the version, but only when the site's last operation for that
     * version completed successfully. It clears the stored operation id before opening a new
     * user-log operation record, labelled by whether the wizard or repair-site flow applies. It
     * then sends an ActivateVersionOnSite command for every host on the site, carrying the repair
     * target status and the wizard flag. After sending, it puts back the caller's id. Failures are
     * logged, recorded as an error and shown as a balloon, and are not rethrown.
     */
    private void startVersionActivationAsPartOfRepairSiteOperation(Site site, String version, String hotfix, String revision, VersionStatus targetRepairVersionStatus, boolean startUpgradeWizard) {
        String operationId = site.getLastOperationIdForVersion(version, hotfix, revision);
        if (site.isVersionOperationCompletedSuccessfully(operationId)) {
            try {
                String originalOperationId = OperationIDStorage.getId();
                OperationIDStorage.clearOperationId();

                if (startUpgradeWizard) {
                    server.initUserLogOperationRecord("ACTIVATE VERSION [IN THE FRAMEWORK OF SITE WIZARD]", "DIS_SERVER", server.getName(),
                            server.getSite(), "ALL", "SERVER_CALL", version, hotfix, revision);
                } else {
                    server.initUserLogOperationRecord("ACTIVATE VERSION [IN THE FRAMEWORK OF REPAIR SITE]", "DIS_SERVER", server.getName(),
                            server.getSite(), "ALL", "SERVER_CALL", version, hotfix, revision);
                }

                // The hosts are loaded so the command can list the id of each host on the site.
                site.loadHosts();

                ActivateVersionOnSite activateVersionCommand = new ActivateVersionOnSite(site.getName(), version, hotfix, revision, false, site.getHosts().stream().map(Host::getId).collect(Collectors.toList()));
                activateVersionCommand.setTargetRepairVersionStatus(targetRepairVersionStatus);
                activateVersionCommand.setStartUpgradeWizard(startUpgradeWizard);
                server.getMqManager().nonTxPutCommandToQueue(new AgentCommandMessageWrapper(activateVersionCommand));

                // The caller's id is restored so that its later record closing and logging keep
                // using the original operation.
                OperationIDStorage.setId(originalOperationId);

                String msg = String.format("[Server] - Started stage [ACTIVATION] for Version [%s] in a framework of repair site", Version.getPrintable(version, hotfix, revision));
                // The agent date is null and the host is "ALL" because the entry describes a
                // site-wide stage.
                UserLogDetail.createRecord(LogLevel.INFO, msg, site.getName(), "ALL", null, version, hotfix, revision, 100);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                String msg = String.format("[Server] - Cannot start stage [ACTIVATION] for Version [%s] in a framework of repair site", Version.getPrintable(version, hotfix, revision));
                UserLogDetail.createRecord(LogLevel.ERROR, msg, site.getName(), "ALL", null, version, hotfix, revision, 100);
                sendBalloon(LogLevel.ERROR, msg);
            }
        }
    }

    @Override
	public Class<? extends Message> getMessageType() {
		return InstallMFMessage.class;
	}
}
