/*
 * Sets or clears the ignore flag on one mapping item, or on a batch of items, for a site that is
 * in mapping. It then re-validates the mapping and moves the site between READY_FOR_MAPPING and
 * MAPPED when the result changes. The server applies the flag, the site is saved only when its
 * status actually changed, and on success clients get a notification and an info balloon.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.IgnoreMapping;

import java.sql.SQLException;
import java.util.stream.Collectors;

public class IgnoreMappingProcessor extends ServerCommandProcessor {
	public IgnoreMappingProcessor(DisServer server) {
		super(server);
	}

	@Override
	public void processTargetCommand(Message command) throws SQLException {
		IgnoreMapping im = (IgnoreMapping) command;
		// The site is looked up by id, while every message uses the site name taken from the
		// command.
		Site site = Site.loadById(im.getSiteId());
		String siteName = im.getCyvivioSite();
		if (site == null) {
			String message = String.format("Cannot find Site [%s] in database", siteName);
			entityProblemNotification(siteName, message, message, "ALL", null, null, null);
			return;
		}
		SiteStatus status = site.getStatus();
		if ((status != SiteStatus.READY_FOR_MAPPING) &&
			(status != SiteStatus.MAPPED)) {
			String message = String.format("[Server] - Mapping is forbidden for Site [%s] because Site Status is [%s]", siteName, status);
			entityProblemNotification(siteName, message, message, server.getName(), null, null, null);
			return;
		}
		try {
			String message;
			if (im.isSingleChange()) {
				message = String.format("[Server] - mapping item(s) [%s] for Site [%s] is %signored",
										formatItemName(im.getMappingType(), im.getItemType(), im.getPath()), site.getName(), im.isValue() ?
										"" : "not ");
				server.setIgnoreMapping(im.getSiteId(), im.getMappingType(), im.getItemType(),
										im.getItemId(), im.getAppServerId(), im.getPath(), im.isValue());
			} else {
				message = String.format("[Server] - mapping item(s) [%s] for Site [%s] is %signored",
										im.getItems().stream().map(item -> formatItemName(item.get("map_type"), item.get("item_type"),
																						  item.get("path"))).collect(Collectors.joining(
										", ", "{", "}")), site.getName(), im.isValue() ? "" : "not ");
				server.setIgnoreMapping(im.getSiteId(), im.getItems(), im.isValue());
			}

			// validateMapping is compared with "OK" ignoring case; any other result, including
			// null, counts as not mapped.
			boolean mapped = "OK".equalsIgnoreCase(site.validateMapping());
			// A READY_FOR_MAPPING site that now validates becomes mapped, and a MAPPED site that
			// no longer validates resumes mapping; in every other case the status is left as it
			// is.
			if ((status == SiteStatus.READY_FOR_MAPPING) && mapped) {
				site.setStatus(SiteStatus.ChangeCommand.MAPPING_OK);
			} else if ((status == SiteStatus.MAPPED) && !mapped) {
				site.setStatus(SiteStatus.ChangeCommand.RESUME_MAPPING);
			}
			if (status != site.getStatus()) {
				site.save();
			}
			notifyClientsAboutChanges(site);
			logger.info(message);
			sendBalloon(LogLevel.INFO, message);
		} catch (SQLException e) {
			// An SQL failure is logged and shown as an error balloon but not rethrown, and a flag
			// the server has already set is not undone here.
			String message = String.format("[Server] - Set(reset) mapping ignore for Site [%s] failed: %s;", site.getName(), e.getMessage());
			String balloonMessage = String.format("[Server] - Set(reset) mapping ignore for Site [%s] failed: %s;", site.getName(), e
					.getClass().getSimpleName());
			logger.error(message);
			sendBalloon(LogLevel.ERROR, balloonMessage);
		}
	}

	/**
	 * Builds mappingType:itemType:path, leaving out the item type when it is null, empty or equal
	 * to the path. For example, ("DB", "table", "dbo.x") gives "DB:table:dbo.x", while ("DB",
	 * null, "dbo.x") gives "DB:dbo.x".
	 */
	private static String formatItemName(String mappingType, String itemType, String path) {
		String itemTypeAndPath = itemType != null && !itemType.isEmpty() && !itemType.equals(path) ?
				String.format("%s:%s", itemType, path) : path;
		return String.format("%s:%s", mappingType, itemTypeAndPath);
	}
}
