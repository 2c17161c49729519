/*
 * Handles a command to unmap a set of aliases from a site, allowed only while the site is
 * READY_FOR_MAPPING. Each requested alias ID is looked up within the site; unknown IDs are
 * reported one by one and dropped, and the rest are unmapped in one call. Success with the count,
 * or failure with the exception text, goes to the user log and a balloon, and clients are notified
 * in either case.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Alias;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.UnmapAliases;

import java.util.ArrayList;
import java.util.List;

public class UnmapAliasesProcessor extends ServerCommandProcessor {

  public UnmapAliasesProcessor(DisServer server) {
    super(server);
  }

  @Override
  protected void processTargetCommand(Message command) {
    UnmapAliases unmapAliases = (UnmapAliases) command;
    String siteName = unmapAliases.getCyvivioSite();
    List<Long> aliasIds = unmapAliases.getAliasIds();

    Site site = Site.loadByName(siteName);
    if (site == null) {
      String message = String.format("Cannot find Site [%s] in database", siteName);
      entityProblemNotification(siteName, message, message, "ALL", null, null, null);
      return;
    }

    SiteStatus status = site.getStatus();
    if (status != SiteStatus.READY_FOR_MAPPING) {
      String message =
          String.format("[Server] - Mapping is forbidden for Site [%s] because Site Status is [%s]", siteName, status);
      entityProblemNotification(siteName, message, message, server.getName(), null, null, null);
      return;
    }

    List<Long> verifiedAliasIds = new ArrayList<>();
    // Duplicate IDs are not merged, so an ID listed twice is added and counted twice; for [5, 5,
    // 9] with 9 unknown, the count is 2.
    aliasIds.forEach(aliasId -> {
      Alias alias = Alias.loadById(site.getId(), aliasId);
      if (alias == null) {
        String msg = String.format("Cannot find Alias with ID [%s] in database", aliasId);
        entityProblemNotification(siteName, msg, msg, server.getName(), null, null, null);
      } else {
        verifiedAliasIds.add(aliasId);
      }
    });

    try {
      // Also runs when no ID survives, so an empty list reaches unmapAliases and the message reads
      // "[0] Aliases unmapped".
      Alias.unmapAliases(site.getId(), verifiedAliasIds);

      String message = String.format("[Server] - [%s] Aliases unmapped", verifiedAliasIds.size());
      UserLogDetail.createRecord(LogLevel.INFO, message,
          siteName, null, null, null, null, null, 100);
      sendBalloon(LogLevel.INFO, message);
    } catch (Exception ex) {
      logger.error("Add Aliases to host failed", ex);

      String message = String.format("[Server] - Unmap [%s] Aliases failed: %s", verifiedAliasIds.size(), ex.getMessage());
      sendBalloon(LogLevel.ERROR, message);
      UserLogDetail.createRecord(LogLevel.ERROR, message,
          siteName, server.getName(), null, null, null, null, 100);
    }
    // Clients are notified with a new Site after both success and failure.
    notifyClientsAboutChanges(new Site());
  }
}
