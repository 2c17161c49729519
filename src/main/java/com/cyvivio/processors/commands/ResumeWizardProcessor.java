/*
 * Resumes the mapping step of a template-created site. Only the RESUME_MAPPING action is acted on,
 * and only when the site is MAPPED or DEPLOY_FAILED and was created from a template. The site then
 * takes the RESUME_MAPPING status change, is saved and clients are notified. Every other
 * combination, including an unknown action, falls through to one cancellation message.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.ResumeWizard;

import java.sql.SQLException;

/**
 * Resumes incomplete mapping actions for a site created from a template.
 */

public class ResumeWizardProcessor extends ServerCommandProcessor {

    public ResumeWizardProcessor(DisServer server) {
        super(server);
    }

    @Override
    protected void processTargetCommand(Message command) throws SQLException {
        ResumeWizard rsm = (ResumeWizard) command;
        String siteName = rsm.getCyvivioSite();
        String action = rsm.getAction();
        Site site = Site.loadByName(siteName);
        if (site == null) {
            String msg = String.format("[Server] - Site [%s] is not in database", siteName);
            // The same text serves as both the log message and the balloon message.
            entityProblemNotification(siteName, msg, msg, siteName, null, null, null);
            return;
        }
        SiteStatus status = site.getStatus();
        boolean createFromTemplate = site.isCreateFromTemplate();

        // The action match ignores case, so "resume_mapping" is accepted as well.
        if (action.equalsIgnoreCase("RESUME_MAPPING")) {
            if ((status == SiteStatus.MAPPED || status == SiteStatus.DEPLOY_FAILED) && createFromTemplate) {
                site.setStatus(SiteStatus.ChangeCommand.RESUME_MAPPING);
                site.save();
                notifyClientsAboutChanges(site);
                return;
            }
        }
        // Reached for any action other than RESUME_MAPPING too, yet the message always blames the
        // site status.
        String msg = String.format("[Server] - Site [%s] resume mapping was canceled because Site Status is [%s]", siteName, status.toString());
        entityProblemNotification(siteName, msg, msg, siteName, null, null, null);
    }
}
