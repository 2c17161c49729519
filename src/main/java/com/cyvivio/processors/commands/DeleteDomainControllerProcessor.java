/*
 * Deletes a domain controller by id, using an object that carries only that id, then logs the
 * deletion and notifies clients with that object. On an SQLException the full exception text goes
 * only into the ERROR user-log record. The balloon shows just the exception's class name.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.DomainController;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.DeleteDomainController;

import java.sql.SQLException;

public class DeleteDomainControllerProcessor extends ServerCommandProcessor {
    public DeleteDomainControllerProcessor(DisServer server) {
        super(server);
    }

    @Override
    protected void processTargetCommand(Message command) throws SQLException {
        DeleteDomainController deleteDomainController = (DeleteDomainController) command;
        // Only the id is needed for deletion, so the address fields are left null.
        DomainController fakeDC = new DomainController(deleteDomainController.getId(), null,
                null, null);
        try {
            fakeDC.delete();
            String message = String.format("[Server] - Domain Controller with id [%d] deleted", fakeDC.getId());
            UserLogDetail.createRecord(LogLevel.INFO, message, server.getSite(),
                    server.getName(), null, null, null, null, 100);
            notifyClientsAboutChanges(fakeDC);
        } catch (SQLException e) {
            String message = String.format("[Server] - Deletion of Domain Controller [%s] failed : %s",
                    fakeDC.getAddressAsDN(), e.getMessage());
            // The balloon uses the exception's simple class name instead of its message, keeping
            // database error details out of the popup.
            String balloonMessage = String.format("[Server] - Deletion of Domain Controller [%s] failed : %s",
                    fakeDC.getAddressAsDN(), e.getClass().getSimpleName());
            UserLogDetail.createRecord(LogLevel.ERROR, message, server.getSite(),
                    server.getName(), null, null, null, null, 100);
            sendBalloon(LogLevel.ERROR, balloonMessage);
        }
    }
}
