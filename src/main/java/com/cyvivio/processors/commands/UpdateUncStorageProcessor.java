/*
 * Applies an old-to-new UNC path change to a site's storage, but only when the site exists and is
 * READY_FOR_MAPPING. A saved change is logged and announced in a balloon. If the new path is
 * missing on this server's file system, only a warning is added and the update stays in place.
 * Clients are notified after a successful update and also after a caught SQLException.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UncStorage;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.UpdateUncStorage;

import java.io.File;
import java.sql.SQLException;

public class UpdateUncStorageProcessor extends ServerCommandProcessor {

    public UpdateUncStorageProcessor(final DisServer disServer) {
        super(disServer);
    }

    @Override
    public void processTargetCommand(final Message command) throws SQLException {
        UpdateUncStorage us = (UpdateUncStorage) command;
        // Built before the site checks, with the fourth argument left null, and used only once
        // both checks pass.
        UncStorage uncStorage = new UncStorage(us.getSiteId(), us.getOldPath(), us.getNewPath(), null);
        Site site = Site.loadById(us.getSiteId());
        // The lookup uses the command's site id, while every message uses the site name carried by
        // the command, so a missing site is reported by name.
        String siteName = us.getCyvivioSite();
        if (site == null) {
            String message = String.format("Cannot find Site [%s] in database", siteName);
            entityProblemNotification(siteName, message, message, "ALL", null, null, null);
            return;
        }
        SiteStatus status = site.getStatus();
        if (status != SiteStatus.READY_FOR_MAPPING) {
            String message = String.format("[Server] - Mapping is forbidden for Site [%s] because Site Status is [%s]", siteName, status);
            entityProblemNotification(siteName, message, message, server.getName(), null, null, null);
            return;
        }
        try {
            uncStorage.update();
            String message = String.format("[Server] - UNC Storage for Site [%s] updated: old path: [%s], new path: [%s]",
                    site.getName(), us.getOldPath(), us.getNewPath());
            logger.info(message);
            sendBalloon(LogLevel.INFO, message);
            // Checked only after the update is saved, with java.io.File resolved on the machine
            // running this server.
            if (!new File(us.getNewPath()).exists()){
                message = String.format ("[Server] - Storage path [%s] not found", us.getNewPath());
                sendBalloon(LogLevel.WARNING, message);
                UserLogDetail.createRecord(LogLevel.WARNING, message, site.getName(), null, null, null, null, null, 100);
            }
        } catch (SQLException e) {
            String message = String.format("[Server] - UNC Storage update for Site [%s] failed: %s", site.getName(), e.getMessage());
            // The log line gets the exception text, while the balloon shows only the class name,
            // e.g. SQLException.
            String balloonMessage = String.format("[Server] - UNC Storage update for Site [%s] failed: %s", site.getName(), e.getClass().getSimpleName());
            logger.error(message);
            sendBalloon(LogLevel.ERROR, balloonMessage);
        }
        notifyClientsAboutChanges(uncStorage);
    }
}
