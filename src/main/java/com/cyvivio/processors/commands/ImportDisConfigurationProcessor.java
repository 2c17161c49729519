/*
 * Imports a DIS configuration given as site names mapped to their imported hosts. Sites are
 * matched to existing ones by name, ignoring case. Missing sites are created with the given DIS
 * and Cyvivio user ids, and for each site a CreateHost command carrying its hosts is put on the MQ
 * queue. A failure on one site is logged and the loop continues; at the end, clients are notified
 * and a balloon reports how many sites were created.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.CreateHost;
import com.cyvivio.servercommands.ImportDisConfigurationCommand;
import com.cyvivio.utilities.importconfig.ImportedHost;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.sql.SQLException;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.jms.JMSException;
import javax.transaction.SystemException;

public class ImportDisConfigurationProcessor extends ServerCommandProcessor {
	public ImportDisConfigurationProcessor(DisServer server) {
		super(server);
	}

	@Override
	public void processTargetCommand(Message command) {
		doImportDisConfiguration((ImportDisConfigurationCommand) command);
	}

	private void doImportDisConfiguration(ImportDisConfigurationCommand command) {
		processImportedSites(command.getSites(), command.getDisUserId(), command.getCyvivioUserId());
	}

	private void processImportedSites(Map<String, Map<String, ImportedHost>> sitesMap, long disUserId, long cyvivioUserId) {
		// Keys are upper-cased names, so an imported "alpha" matches a stored "Alpha";
		// Collectors.toMap throws IllegalStateException when two stored names differ only in case.
		Map<String, Site> presentSites = Site.readAll().stream().collect(Collectors.toMap(item -> item.getName().toUpperCase(), Function.identity()));
		UserLogDetail.createRecord(LogLevel.INFO, "[Server] - Import configuration has started",
				server.getSite(), server.getName(), null, null, null, null, 100);
		int createdSiteCnt = 0;
		for (Map.Entry<String, Map<String, ImportedHost>> importedSite : sitesMap.entrySet()) {
			String siteName = importedSite.getKey();
			try {
				Site site = presentSites.get(siteName.toUpperCase());
				if (site == null) {
					site = new Site(siteName);
					site.setDisUserId(disUserId);
					site.setCyvivioUserId(cyvivioUserId);
					site.save();
					// Only newly created sites are counted: importing three sites of which one
					// already exists gives "2 site(s) created".
					createdSiteCnt++;
				}
				// Host creation is queued as a CreateHost command per site: it is delivered once this
				// transaction commits, so the CreateHost processor finds the sites created here.
				CreateHost createHostMessage = new CreateHost(siteName, site.getId(), importedSite.getValue(), disUserId, cyvivioUserId);
				server.getMqManager().nonTxPutCommandToQueue(new AgentCommandMessageWrapper(createHostMessage));
			} catch (SQLException | JMSException | SystemException | JsonProcessingException e) {
				logger.error(e.getMessage(), e);
			}
		}
		// A new empty Site, not one of the imported sites, is the object passed for this
		// notification.
		notifyClientsAboutChanges(new Site());
		sendBalloon(LogLevel.INFO, String.format("%d site(s) created", createdSiteCnt));
	}
}
