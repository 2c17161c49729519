/*
 * Applies an agent's report on whether a host's service is running. It resolves the site from the
 * host name, loads the host and, only when the host has an active version, stores RUNNING or
 * STOPPED. It then writes a warning user-log record stamped with that version's number, hotfix and
 * revision, pushes the host to clients and shows a balloon. Any exception goes to the inherited
 * rollback helper.
 */
package com.cyvivio.processors.messages;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.protocol.CyvivioServiceStatusMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles a CyvivioServiceStatusMessage by recording whether the host's Cyvivio service is running or
 * stopped, all in one transaction.
 */
public class ServerCyvivioServiceStatusProcessor extends ServerMessageHandler {
	
	private static final Logger logger = LoggerFactory.getLogger(ServerCyvivioServiceStatusProcessor.class);

	public ServerCyvivioServiceStatusProcessor(DisServer server) {
		super(server);
	}
	
	@Override
	public void callTargetHandler(Message message) {
		try {

			utx.begin();
			utx.setTransactionTimeout(120);
	
			CyvivioServiceStatusMessage dss = (CyvivioServiceStatusMessage)message;
			
	        boolean dsIsRunning = dss.isRunning();
			String hostName = dss.getHost();
			Date agentDate = dss.getAgentDate();
			
			// The message carries only the host name, and Host.loadByName needs the site as well,
			// so the site is looked up first.
			String siteName = Site.findSiteForHost(hostName);
			final Host host = Host.loadByName(siteName, hostName);
			if(host != null)
			{
				final VersionInfo av = host.getActiveCyvivioVersion();
				// A host with no active version gets no status update, log record or notification,
				// but the transaction still commits.
				if(av != null){
					host.updateCyvivioServiceStatus(dsIsRunning ? "RUNNING" : "STOPPED");
					
					String msg = String.format("[Server] - Cyvivio Service status changed for Host [%s] - now it is [%s]", hostName, dsIsRunning ? "RUNNING" : "STOPPED");
					UserLogDetail.createRecord(LogLevel.WARNING, msg, siteName, hostName, agentDate, av.getVersion(), av.getHotfix(), av.getRevision(), 100);

					server.notifyClientsAboutChanges(host);
					sendBalloon(LogLevel.WARNING, msg);
				}
			}

			utx.commit();

			logger.info("[SRV <- MQ]: Transaction for [CyvivioServiceStatusMessage] request from Host [{}] was committed!", hostName);

		}catch (Exception e) {
			rollbackXaTransaction(e);
		}
	}
	
	@Override
	public Class<? extends Message> getMessageType() {
		return CyvivioServiceStatusMessage.class;
	}
}
