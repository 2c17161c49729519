/*
 * Manually resets a site's installed versions. The reset is allowed only when the site is READY,
 * IN_WORK or INCONSISTENT. In that case the status is forced back to READY and saved, the reset
 * runs, and clients are notified. Any other status, or an unknown site, is reported as a problem
 * with the "ALL" target and nothing is changed.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.ResetInstalledVersionsOnSite;

import java.sql.SQLException;

/**
 * Processor for ResetInstalledVersionsOnSite command.
 */
public class ResetInstalledVersionsOnSiteProcessor extends ServerCommandProcessor {

    public ResetInstalledVersionsOnSiteProcessor(DisServer server) {
        super(server);
    }

    @Override
    protected void processTargetCommand(Message command) throws SQLException {
        ResetInstalledVersionsOnSite rv = (ResetInstalledVersionsOnSite) command;
        String siteName = rv.getCyvivioSite();
        Site site = Site.loadByName(siteName);
        if (site == null) {
            entityProblemNotification(siteName, String.format("[Server] - Site [%s] is not in database", siteName), null, "ALL", null, null, null);
            return;
        }
        SiteStatus status = site.getStatus();
        // Only these three statuses permit a reset; for example, a site in any other state goes to
        // the else branch and keeps its installed versions.
        if (status == SiteStatus.READY || status == SiteStatus.IN_WORK || status == SiteStatus.INCONSISTENT) {
            // The site is put back to READY and saved before the versions are reset, and the
            // previous status is kept only in the server log warning.
            site.initStatus(SiteStatus.READY);
            site.save();
            this.logger.warn(String.format("Site [%s] is reset manually. Previous status is [%s]", siteName, status));
            site.resetInstalledVersions();
            notifyClientsAboutChanges(site);
        } else {
            entityProblemNotification(siteName, String.format("[Server] - Reset Installed Versions on Site [%s] was canceled because Site Status is [%s]",
                siteName, status), null, "ALL", null, null, null);
        }
    }
}
