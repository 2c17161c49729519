/*
 * Attaches a list of aliases to one host of a site. It checks that the site exists and is
 * READY_FOR_MAPPING and that the host exists. Alias ids that cannot be loaded are reported one by
 * one and skipped, and the rest are added in a single call. The result goes to the user log and a
 * balloon, and clients are told of the change either way.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Alias;
import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.AddAliasesToHost;

import java.util.ArrayList;
import java.util.List;

public class AddAliasesToHostProcessor extends ServerCommandProcessor {

  public AddAliasesToHostProcessor(DisServer server) {
    super(server);
  }

  @Override
  protected void processTargetCommand(Message command) {
    AddAliasesToHost aah = (AddAliasesToHost) command;
    String siteName = aah.getCyvivioSite();
    List<Long> aliasIds = aah.getAliasIds();
    long hostId = aah.getHostId();

    Site site = Site.loadByName(siteName);
    if (site == null) {
      String message = String.format("Cannot find Site [%s] in database", siteName);
      entityProblemNotification(siteName, message, message, server.getName(), null, null, null);
      return;
    }
    SiteStatus status = site.getStatus();
    // Mapping is allowed only in READY_FOR_MAPPING; any other status, such as READY, is refused.
    if (status != SiteStatus.READY_FOR_MAPPING) {
      String message = String.format("[Server] - Mapping is forbidden for Site [%s] because Site Status is [%s]",
          siteName, status);
      entityProblemNotification(siteName, message, message, server.getName(), null, null, null);
      return;
    }
    Host host = Host.loadById(site.getId(), hostId);
    if (host == null) {
      String message = String.format("Cannot find Host with ID [%s] in database", hostId);
      entityProblemNotification(siteName, message, message, server.getName(), null, null, null);
      return;
    }
    String hostName = host.getName();
    List<Long> verifiedAliasIds = new ArrayList<>();
    // Each unknown id sends its own notification. The add below still runs with whatever is left,
    // even an empty list.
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
      Alias.addAliasesToHost(site.getId(), hostId, verifiedAliasIds);
      String message = String.format("[Server] - Aliases added to Host [%s]", hostName);
      UserLogDetail.createRecord(LogLevel.INFO, message, siteName, hostName, null, null, null, null, 100);
      sendBalloon(LogLevel.INFO, message);
    } catch (Exception ex) {
      logger.error("Add Aliases to host failed", ex);
      String message = String.format("[Server] - Add Aliases to Host [%s] failed: %s", hostName, ex.getMessage());
      sendBalloon(LogLevel.ERROR, message);
      // The error record uses the server's site and name rather than this site and host.
      UserLogDetail.createRecord(LogLevel.ERROR, message, server.getSite(), server.getName(), null, null, null, null, 100);
    }
    // Runs after both success and failure, so clients refresh in either case.
    notifyClientsAboutChanges(new Host());
  }
}
