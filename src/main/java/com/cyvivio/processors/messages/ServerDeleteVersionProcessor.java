/*
 * Finalises a version deletion that an agent reports. On success it clears the host's last-known
 * version if it is the deleted one, logs, applies DELETE_OK and closes the host operation record.
 * It removes the version from the host only when the status became DELETED. On failure it applies
 * DELETE_FAILED, logs an error, shows a balloon and closes the record as FAILED. After saving the
 * host, it marks the site's version operation completed once no operations remain in progress.
 */
package com.cyvivio.processors.messages;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.DeleteVersionMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerDeleteVersionProcessor extends ServerMessageHandler {
	
	private static final Logger logger = LoggerFactory.getLogger(ServerDeleteVersionProcessor.class);

	public ServerDeleteVersionProcessor(DisServer server) {
		super(server);
	}
	
	@Override
	public void callTargetHandler(Message message) {

		VersionInfo lastKnownVersion;
		String siteName,hostName,version,hotfix,revision;
		Date agentDate;
		
		try{
			utx.begin();
			DeleteVersionMessage dv = (DeleteVersionMessage)message;
			
			siteName = dv.getCyvivioSite();
			hostName = dv.getHost();
			agentDate = dv.getAgentDate();
			version = dv.getVersion();
			hotfix = dv.getHotfix();
			revision = dv.getRevision();
			
			// The site is loaded separately from the host, so the completion check at the end runs
			// even when the host or version is missing.
			Host host = Host.loadByName(siteName, hostName);
			Site site = Site.loadByName(siteName);
			if(host != null){
				VersionInfo deletingVersion = host.getCyvivioVersion(version, hotfix, revision);
				if (deletingVersion != null){
					if(dv.isDeleted()){
						lastKnownVersion = host.getLastKnownVersion();
						// Ids are compared rather than object references, and the reference is
						// cleared so the host no longer points at a version that is about to be
						// removed.
						if(lastKnownVersion != null && lastKnownVersion.getId() == deletingVersion.getId()){
							host.setLastKnownVersion(null);
						}
						String msg = String.format("[Server] - Version [%s] was deleted from Host [%s]", Version.getPrintable(version, hotfix, revision), hostName);
						UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, agentDate, version, hotfix, revision, 100);
						
						// The status is read before DELETE_OK replaces it. A version that was
						// PARTIAL_DELETING gets a closing note saying that a FAILED result means
						// the version is absent.
						boolean partialDelete = deletingVersion.getStatus() == VersionStatus.PARTIAL_DELETING;
						
						deletingVersion.setStatusByCommand(VersionStatus.ChangeCommand.DELETE_OK);
						
						if(partialDelete) {
							// The log level follows the resulting status: INFO when DELETE_OK led
							// to DELETED, ERROR for any other outcome.
							server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix, revision, deletingVersion.getStatus(),
									( deletingVersion.getStatus() == VersionStatus.DELETED ? LogLevel.INFO : LogLevel.ERROR )
									, "Finished successfully! FAILED status mean version is absent"
									);
						}
						else {
							server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix, revision, deletingVersion.getStatus(),
									( deletingVersion.getStatus() == VersionStatus.DELETED ? LogLevel.INFO : LogLevel.ERROR )
									);
						}
                        // Closing the record reads deletingVersion's status, so it happens before
                        // removal. Any status other than DELETED keeps the version on the host.
                        if(deletingVersion.getStatus() == VersionStatus.DELETED){
                        	host.deleteVersion(version, hotfix, revision);
                        }
					}else{
						deletingVersion.setStatusByCommand(VersionStatus.ChangeCommand.DELETE_FAILED);
						
						String msg = String.format("[Server] - Could not delete Version [%s] from Host [%s]", Version.getPrintable(version, hotfix, revision), hostName);
						UserLogDetail.createRecord(LogLevel.ERROR, msg, siteName, hostName, agentDate, version, hotfix, revision, 100);
						sendBalloon(LogLevel.ERROR,msg);
						server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix, revision, VersionStatus.FAILED,  LogLevel.ERROR);
					}
					
					host.save();
                    server.notifyClientsAboutChanges(host);
                } else {
                logger.error("version not found: " + version + " " + hotfix + " " + revision);
                }
            } else {
                logger.error("host not found: " + hostName);
            }
            // This check comes after the host's version status has changed, so the last host to
            // finish moves the site to completed.
            if (site != null && !site.areThereOperationsInProgress()) {
                site.setStatus(SiteStatus.ChangeCommand.VERSION_OPERATION_IS_COMPLETED);
                site.save();
                server.notifyClientsAboutChanges(site);
            }
            utx.commit();
            // The logged outcome follows the agent's isDeleted flag, not the resulting version
            // status.
            logger.info("[SRV <- MQ]: Transaction for [{}] request from Host [{}] for Version [{}] was committed: {}",
                    dv.getClass().getName(), hostName, Version.getPrintable(version, hotfix, revision),
                    dv.isDeleted() ? "READY" : "FAILED");
        } catch (Exception e) {
            rollbackXaTransaction(e);
        }
    }

    @Override
    public Class<? extends Message> getMessageType() {
        return DeleteVersionMessage.class;
    }
}
