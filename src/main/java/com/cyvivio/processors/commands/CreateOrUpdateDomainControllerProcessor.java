/*
 * Creates a domain controller, or updates the username and password of one found by id. The
 * credentials are checked against the controller, and the controller is saved only if the check
 * passes. Every failure, including a failed credential check, is caught here. It is logged with
 * its message and shown in a balloon with only the exception class name.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Computer;
import com.cyvivio.datamodel.DomainController;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.CreateOrUpdateDomainController;

import java.sql.SQLException;

public class CreateOrUpdateDomainControllerProcessor extends ServerCommandProcessor {
    public CreateOrUpdateDomainControllerProcessor(DisServer server) {
        super(server);
    }

    @Override
    protected void processTargetCommand(Message command) throws SQLException {
        CreateOrUpdateDomainController cdc = (CreateOrUpdateDomainController) command;
        Long id = cdc.getId();
        try {
            DomainController domainController;
            if (id == null){
                domainController = new DomainController(cdc.getAddress(), cdc.getUsername(), cdc.getPassword());
            }
            else {
                try {
                    // When an existing controller is updated, its stored address is kept. The
                    // command's address is used only when a controller is created.
                    domainController = DomainController.fromId(id);
                    domainController.setUserName(cdc.getUsername());
                    domainController.setPassword(cdc.getPassword());
                }
                catch (Exception ex)
                {
                    // If loading by id throws, a new controller is built from the command's values
                    // instead of failing.
                    logger.error("Cant load DC by id, creating new");
                    domainController = new DomainController(cdc.getAddress(), cdc.getUsername(), cdc.getPassword());
                }
            }
            if (!Computer.checkCredentials(domainController)){
                // Throwing here sends the failed check through the same catch, so nothing is
                // saved.
                throw new Exception("Check credentials failed, please check user password and domain name.");
            }
            domainController.save();
            String message = String.format("[Server] - Domain Controller [%s] created", domainController.getAddress());
            // The record is filed under the server's own site and name, not under any site from
            // the command.
            UserLogDetail.createRecord(LogLevel.INFO, message, server.getSite(), server.getName(), null, null, null, null, 100);
            notifyClientsAboutChanges(domainController);

        } catch (Exception e) {
            String message = String.format("[Server] - Domain Controller [%s] creation failed: %s", cdc.getAddress(), e.getMessage());
            String balloonMessage = String.format("[Server] - Domain Controller [%s] creation failed: %s", cdc.getAddress(), e.getClass().getSimpleName());
            UserLogDetail.createRecord(LogLevel.ERROR, message, server.getSite(), server.getName(), null, null, null, null, 100);
            sendBalloon(LogLevel.ERROR, balloonMessage);
        }
    }
}
