/*
 * Marks one host as ignored in a site's operation, identified by version, hotfix and revision. It
 * then writes a warning record and notifies clients of the site change.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.IgnoreHostInVersionOperation;

import java.sql.SQLException;

public class IgnoreHostInVersionOperationProcessor extends ServerCommandProcessor {
	public IgnoreHostInVersionOperationProcessor(DisServer server) {
		super(server);
	}

	@Override
	protected void processTargetCommand(Message command) throws SQLException {
		IgnoreHostInVersionOperation ih = (IgnoreHostInVersionOperation) command;
		final String siteName = ih.getCyvivioSite();
		final String hostName = ih.getHostName();
		final String version = ih.getVersion();
		final String hotfix = ih.getHotfix();
		final String revision = ih.getRevision();
		Site site = Site.loadByName(siteName);
		if (site == null) {
			// The balloon text is null here, and the site name together with version, hotfix and
			// revision is passed as the entity details of the problem report.
			entityProblemNotification(siteName, String.format("[Server] - Site [%s] is not in database", siteName), null, siteName, version, hotfix, revision);
			return;
		}

		site.ignoreHostInOperation(siteName, hostName, version, hotfix, revision); // set host ignored in target operation
		String msg = String.format("[Server] - Host [%s] ignored for this operation", hostName);
		// The warning record carries the same version, hotfix and revision that were passed to the
		// ignore call.
		UserLogDetail.createRecord(LogLevel.WARNING, msg, siteName, hostName, null, version, hotfix, revision, 100);
		notifyClientsAboutChanges(site);
	}
}
