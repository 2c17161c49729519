/*
 * Finishes a config.ini generation that an agent reports. It reloads the host's versions and moves
 * the target version's status by the command matching its source status. It then logs, closes the
 * host operation record with the new status, saves the host, notifies clients and asks the agent
 * through the MQ manager to run a version consistency check. Once the site has no operations in
 * progress, it may start the site and marks the version operation completed, all before the
 * commit.
 */
package com.cyvivio.processors.messages;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.CheckVersionConsistencyReportMessage;
import com.cyvivio.protocol.GenerateConfigIniFilesMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerGenerateConfigIniProcessor extends ServerMessageHandler {
	
	private static final Logger logger = LoggerFactory.getLogger(ServerGenerateConfigIniProcessor.class);

	public ServerGenerateConfigIniProcessor(DisServer server) {
		super(server);
	}
	
	@Override
	public void callTargetHandler(Message message) {
		
		String siteName,version,hotfix,revision,hostName;
		Date agentDate;
		VersionStatus sourceStatus;
		
		try{
			utx.begin();
			utx.setTransactionTimeout(120);
		    GenerateConfigIniFilesMessage gcif = (GenerateConfigIniFilesMessage)message;
		
			siteName = gcif.getCyvivioSite();

			version = gcif.getVersion();
			hotfix = gcif.getHotfix();
			revision = gcif.getRevision();
			hostName = gcif.getHost();
			agentDate = gcif.getAgentDate();
			
			sourceStatus = gcif.getSourceStatus();
			
			Host host = Host.loadByName(siteName, hostName);
			Site site = Site.loadByName(siteName);
			
			if(host != null){
				// The versions are reloaded before the lookup, so getCyvivioVersion searches a
				// freshly loaded list.
				host.loadCyvivioVersions();
				VersionInfo targetVersion = host.getCyvivioVersion(version, hotfix, revision);
				if (targetVersion != null ){
					// Any source status other than ACTIVE, including null, takes the INSTALLED
					// command.
					if(sourceStatus == VersionStatus.ACTIVE){
						targetVersion.setStatusByCommand(VersionStatus.ChangeCommand.GENERATE_CONFIG_INI_FOR_ACTIVE_OK);
					}else {
						targetVersion.setStatusByCommand(VersionStatus.ChangeCommand.GENERATE_CONFIG_INI_FOR_INSTALLED_OK);
					}
					
					String msg = String.format("[Server] - [config.ini] file generation for Version [%s] was completed on Host [%s]", Version.getPrintable(version, hotfix, revision), hostName);
					UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, agentDate, version, hotfix, revision, 100);
					server.closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, hostName, version, hotfix, revision, targetVersion.getStatus(), LogLevel.INFO);
				
					host.save();
					server.notifyClientsAboutChanges(host);
					
					// The consistency check carries the status just set and the configured maximum
					// execution time in seconds. It is sent only after the host has been saved.
					server.getMqManager().sendMessageToHost(new AgentCommandMessageWrapper(new CheckVersionConsistencyReportMessage(siteName, version,
                            hotfix, revision, targetVersion.getStatus(), DisServerMXBeanConfiguration.getInstance().getMaxTimeExecutionSec())),
                            hostName);
				}
			}
			
			if(site != null && !site.areThereOperationsInProgress()){
				// The site is started only when both the wizard flag and the start-on-deployment
				// flag are set, and this happens before the site status is changed to completed.
				if(site.getWizardIsActivate() && site.getStartCyvivioSiteOnDeployment()){ //start site
					server.startCyvivioSite(site.getName(), true);
				}

				site.setStatus(SiteStatus.ChangeCommand.VERSION_OPERATION_IS_COMPLETED);
				site.save();
				
				server.notifyClientsAboutChanges(site);
			}
				
			utx.commit();

			logger.info("[SRV <- MQ]: Transaction for [{}] request from Host [{}] was committed: {}", gcif.getClass().getName(), hostName,"READY");
		}
		catch (Exception e) {
			rollbackXaTransaction(e);
		}
	}
	
	@Override
	public Class<? extends Message> getMessageType() {
		return GenerateConfigIniFilesMessage.class;
	}
}
