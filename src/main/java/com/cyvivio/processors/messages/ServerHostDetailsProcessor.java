/*
 * Stores OS and disk details from an agent report. It resolves the site from the host name, loads
 * the host and updates the OS fields only when a non-empty OS status was reported. It always
 * updates the disk figures, then notifies clients and commits. No user-log record or balloon is
 * produced.
 */
package com.cyvivio.processors.messages;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.Site;
import com.cyvivio.protocol.HostDetailsMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerHostDetailsProcessor extends ServerMessageHandler {
	
	private static final Logger logger = LoggerFactory.getLogger(ServerHostDetailsProcessor.class);

	public ServerHostDetailsProcessor(DisServer server) {
		super(server);
	}
	
	@Override
	public void callTargetHandler(Message message) {
		try{
			utx.begin();
			utx.setTransactionTimeout(120);	
			
			HostDetailsMessage hdm = (HostDetailsMessage)message;
		
			String hostName = hdm.getHost();
			String siteName = Site.findSiteForHost(hostName);
			
			String os = hdm.getOs();
			String osStatus = hdm.getOsStatus();
			long freeSpace = hdm.getFreeSpace();
			long diskSize = hdm.getDiskSize();
			String diskStatus = hdm.getDiskStatus();
			
			Host host = Host.loadByName(siteName, hostName);
			if(host != null){

				// A null or empty OS status leaves the stored OS and its status untouched, so a
				// report carrying only disk data does not blank them.
				if(osStatus != null && !osStatus.isEmpty()){
					host.updateOsStatus(os, osStatus);
				}
				// The free space and disk size are taken as reported, with no range check here.
				host.updateDiskStatus(freeSpace, diskSize, diskStatus);
				server.notifyClientsAboutChanges(host);
			}
			
			utx.commit();

			logger.info("[SRV <- MQ]: Transaction for [HostDetailsMessage] request from Host [{}] was committed!", hostName);
		}
		catch (Exception e) {
			rollbackXaTransaction(e);
		}
	}
	
	@Override
	public Class<? extends Message> getMessageType() {
		return HostDetailsMessage.class;
	}
}
