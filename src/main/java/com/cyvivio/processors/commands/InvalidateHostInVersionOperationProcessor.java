/*
 * Handles a request to remove one Host from a running Version operation. After checking that the
 * Site exists and is READY or INCONSISTENT, it invalidates the Host under the parent operation ID,
 * writes a WARNING into that parent operation's log, shows a balloon and notifies clients.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.InvalidateHostInVersionOperation;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.sql.SQLException;

/**
 * Invalidates a Host in a Version operation on a Site
 */

public class InvalidateHostInVersionOperationProcessor extends ServerCommandProcessor {

    public InvalidateHostInVersionOperationProcessor(DisServer server) {
        super(server);
    }

    @Override
    protected void processTargetCommand(Message command) throws SQLException {


        InvalidateHostInVersionOperation iv = (InvalidateHostInVersionOperation) command;
        String siteName = iv.getCyvivioSite();
        String parentOperationId = iv.getInvalidatingOperationId();
        String hostName = iv.getHostName();
        String version = iv.getVersion();
        String hotfix = iv.getHotfix();
        String revision = iv.getRevision();

        Site site = Site.loadByName(siteName);
        if (site == null) {
            entityProblemNotification(siteName, String.format("[Server] - Site [%s] is not in database", siteName), null, siteName, version, hotfix, revision);
            return;
        }

        SiteStatus status = site.getStatus();
        // Any other status cancels the request with an ERROR log record and a balloon, leaves the
        // Site untouched and sends no client notification.
        if ((status != SiteStatus.READY) && (status != SiteStatus.INCONSISTENT)) {
            String message = String.format("[Server] - Invalidation of Host [%s] for Version [%s] on Site [%s] was canceled because Site Status is [%s]",
                    hostName, Version.getPrintable(version, hotfix, revision), siteName, status);
            UserLogDetail.createRecord(LogLevel.ERROR, message, siteName, hostName, null, version, hotfix, revision, 100);
            sendBalloon(LogLevel.ERROR, message);
            return;
        }

        // Invalidation is keyed by the parent operation ID from the command, not by the operation
        // currently running on this thread.
        Site.invalidateHostForVersionOperation(parentOperationId, hostName, version, hotfix, revision);
        addLogMessageAboutManualInvalidationIntoParentOperation(parentOperationId, siteName, hostName, version, hotfix, revision);
        sendBalloon(LogLevel.WARNING, "[Server] - Host was invalidated by User or by silent Active Version updater");

        notifyClientsAboutChanges(site);

    }

    /**
     * Swaps the thread's operation ID to the parent operation for this single log call, so the
     * WARNING record is filed under the operation the Host was removed from. It then restores the
     * caller's ID.
     */
    private void addLogMessageAboutManualInvalidationIntoParentOperation(String parentOperationId, String siteName, String hostName, String version, String hotfix, String revision) {
        String originalOperationId = OperationIDStorage.getId();
        OperationIDStorage.setId(parentOperationId);
        UserLogDetail.createRecord(LogLevel.WARNING, "[Server] - Host was invalidated by User or by silent Active Version updater", siteName, hostName, null, version, hotfix, revision, 100);
        OperationIDStorage.setId(originalOperationId);
    }

}
