/*
 * Handles a request to add one tag to several hosts of a site. It first looks up the site by name
 * and the tag by ID; if either is missing it sends a problem notification and stops. Otherwise it
 * attaches the tag to each listed host of that site. Each host is handled on its own, so a missing
 * host or a failed save is reported for that host alone and the loop goes on. Clients are notified
 * once at the end, whatever happened to each host.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.Tag;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.AddTagForHost;

import java.util.List;

public class AddTagForHostProcessor extends ServerCommandProcessor
{
	public AddTagForHostProcessor(DisServer server)
	{
		super(server);
	}

	@Override
	protected void processTargetCommand(Message command)
	{
		AddTagForHost ath = (AddTagForHost) command;
        String siteName = ath.getCyvivioSite();
        List<Long> hostIds = ath.getHostIds();
        long tagId = ath.getTagId();

        Site site = Site.loadByName(siteName);

        if (site == null)
        {
            String message = String.format("Cannot find Site [%s] in database", siteName);
            entityProblemNotification(siteName, message, message, "ALL", null, null, null);
            return;
        }

        Tag tag = Tag.loadById(tagId);
        if (tag == null)
        {
            String message = String.format("Cannot find Tag with ID [%s] in database", tagId);
            entityProblemNotification(siteName, message, message, "ALL", null, null, null);
            return;
        }

        // The return inside this lambda skips only the current host, acting as a continue for the
        // forEach.
        hostIds.forEach((Long hostId) ->
        {
            Host host = Host.loadById(site.getId(), hostId);
            if (host == null)
            {
                String msg = String.format("Cannot find Host with ID [%s] in database", hostId);
                entityProblemNotification(siteName, msg, msg, String.format("Host ID: %s", hostId), null, null, null);
                return;
            }

            String hostName = host.getName();
            try
            {
                // save runs only when addTag reports a change, so a host that already carries the
                // tag is not rewritten, but the INFO record below is still written for it.
                if (host.addTag(tag))
                {
                    host.save();
                }
                String msg = String.format("Tag added to Host [%s]", hostName);
                UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, hostName, null, null, null, null, 100);
            }
            catch (Exception ex)
            {
                // The error record is filed under the server's own site and name, not under the
                // command's site and host.
                logger.error("Add tag to host failed", ex);
                String msg = String.format("[Server] - Add tag to Host [%s] failed: %s", hostName, ex.getMessage());
                sendBalloon(LogLevel.ERROR, msg);
                UserLogDetail.createRecord(LogLevel.ERROR, msg, server.getSite(), server.getName(), null, null, null, null, 100);
            }
        });

        // An empty Host instance is passed rather than any of the changed hosts, so the
        // notification names no specific host.
        notifyClientsAboutChanges(new Host());
	}
}
