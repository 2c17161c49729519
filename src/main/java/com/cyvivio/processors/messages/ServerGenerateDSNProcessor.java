/*
 * Records a finished DSN generation that an agent reports. It loads the host, moves its status by
 * GENERATE_DSN_OK, writes an info user-log record without version fields, saves the host and
 * notifies clients. An unknown host changes nothing but the transaction still commits, and any
 * exception rolls everything back.
 */
package com.cyvivio.processors.messages;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.HostStatus;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.GenerateDSNMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerGenerateDSNProcessor extends ServerMessageHandler {
	
	private static final Logger logger = LoggerFactory.getLogger(ServerGenerateDSNProcessor.class);

	public ServerGenerateDSNProcessor(DisServer server) {
		super(server);
	}
	
	@Override
	public void callTargetHandler(Message message) {
		try{
			utx.begin();
			
			GenerateDSNMessage gdm = (GenerateDSNMessage)message;
		
			String siteName = gdm.getCyvivioSite();
			String hostName = gdm.getHostName();
			Date agentDate = gdm.getAgentDate();
			
			
			Host host = Host.loadByName(siteName,hostName);
			
			if(host != null){
				host.setStatus(HostStatus.ChangeCommand.GENERATE_DSN_OK);
				
				String msg = String.format("[Server] - [DSN] generation was completed on Host [%s]", hostName);
				// Version, hotfix and revision are null because this operation concerns the host
				// itself, not a version.
				UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, agentDate, null, null, null, 100);
				
				host.save();
				
				server.notifyClientsAboutChanges(host);
			}
				
			utx.commit();

			logger.info("[SRV <- MQ]: Transaction for [{}] request from Host [{}] was committed: {}", gdm.getClass().getName(), hostName,"READY");
			
		}
		catch (Exception e) {
			rollbackXaTransaction(e);
		}
	}
	
	@Override
	public Class<? extends Message> getMessageType() {
		return GenerateDSNMessage.class;
	}
}
