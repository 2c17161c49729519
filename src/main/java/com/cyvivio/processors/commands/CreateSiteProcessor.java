/*
 * Creates a site from a CreateSite command, saves it, and tells connected clients about it. When
 * the command carries option arguments, the site also gets those options and is registered with
 * the embedded server. The INFO log record is written afterwards on a background task in its own
 * transaction, so the caller does not wait for it. Any failure during save, registration or
 * notification is logged, recorded as an ERROR user-log entry and shown to the user as an error
 * balloon.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.CreateSite;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.transaction.SystemException;

public class CreateSiteProcessor extends ServerCommandProcessor {

    public CreateSiteProcessor(DisServer server) {
        super(server);
    }

    @Override
    public void processTargetCommand(Message command) throws SQLException {
        CreateSite cs = (CreateSite) command;
        String siteName = cs.getName();
        Map<String, String> args = cs.getArgs();
        Site site = new Site(siteName);
        site.setDisUserId(cs.getDisUserId());
        site.setCyvivioUserId(cs.getCyvivioServiceUserId());
        // A null argument map skips option setup here, and it also skips the embedded-server
        // registration after the save.
        if (args != null) {
            initSiteOptions(site, args);
        }
        try {
            // The site must be saved before registration and notification, so a failed save, such
            // as a duplicate name, stops both.
            site.save();
            if (args != null) {
                server.addSite2EmbeddedServer(site, false);
            }
            notifyClientsAboutChanges(site);
            // The log record is written off the calling thread inside the inherited utx
            // transaction; a failure there is rolled back and logged, and it never reaches the
            // outer catch.
            CompletableFuture.runAsync(new LoggedRunnable(() -> {
                try {
                    utx.begin();
                    String msg = String.format("[Server] - Site [%s] created", site.getName());
                    UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, "ALL", null, null, null, null, 100);
                    utx.commit();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    try {
                        utx.rollback();
                    } catch (SystemException se) {
                        logger.error(se.getMessage(), se);
                    }
                }
            }));
        } catch (Exception e) {
            logger.error(e.getMessage());
            String message = String.format("[Server] - Site [%s] creation failed ", site.getName());
            // A message containing this constraint-violation text is treated as a duplicate site
            // name, and the user is told to pick another name.
            if (e.getMessage().toLowerCase().contains("unique index or primary key violation")) {
                message += " Site already exists. Please, choose another name or click continue wizzard in site view";
            }
            UserLogDetail.createRecord(LogLevel.ERROR, message, siteName, "ALL", null, null, null, null, 100);
            sendBalloon(LogLevel.ERROR, message);
        }
    }
}
