/*
 * Validates a site's mapping when the site exists and is READY_FOR_MAPPING. site.validateMapping
 * returns a text. "OK" in any letter case moves the site to MAPPING_OK, saves it and notifies
 * clients. Any other text is reported as the failure reason, and the status is left unchanged.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.ValidateSiteMapping;

import java.sql.SQLException;

public class ValidateSiteMappingProcessor extends ServerCommandProcessor {

    public ValidateSiteMappingProcessor(final DisServer disServer) {
        super(disServer);
    }

    @Override
    protected void processTargetCommand(final Message command) throws SQLException {
        ValidateSiteMapping vsm = (ValidateSiteMapping) command;
        String siteName = vsm.getCyvivioSite();
        Site site = Site.loadByName(siteName);
        if (site == null) {
            String msg = String.format("[Server] - Site [%s] is not in database", siteName);
            entityProblemNotification(siteName, msg, msg, siteName, null, null, null);
            return;
        }
        SiteStatus status = site.getStatus();
        if (status != SiteStatus.READY_FOR_MAPPING) {
            String msg = String.format("[Server] - Site [%s] mapping validation was canceled because Site Status is [%s]", siteName, status.toString());
            entityProblemNotification(siteName, msg, msg, siteName, null, null, null);
            return;
        }
        String validateMapping = site.validateMapping();
        // Putting the literal first makes a null result count as a failure instead of throwing.
        // E.g. "ok" passes, while null is reported as [null].
        if ("OK".equalsIgnoreCase(validateMapping)) {
            site.setStatus(SiteStatus.ChangeCommand.MAPPING_OK);
            site.save();
            notifyClientsAboutChanges(site);
        } else {
            String msg = String.format("[Server] - Site [%s] mapping validation failed: [%s]", siteName, validateMapping);
            entityProblemNotification(siteName, msg, msg, siteName, null, null, null);
        }
    }
}
