/*
 * Loads a user by the command's id, overwrites name, password and ppk from the command, and saves
 * it. An unknown id does nothing at all. A successful save flags the user's hosts through
 * Host.setDisUserChangedStatus, writes an INFO log entry and notifies clients. A failed save
 * writes an ERROR entry and sends a balloon.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.User;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.UpdateUser;

import java.sql.SQLException;

public class UpdateUserProcessor extends ServerCommandProcessor {

    public UpdateUserProcessor(final DisServer disServer) {
        super(disServer);
    }

    @Override
    public void processTargetCommand(final Message command) throws SQLException {
        UpdateUser uu = (UpdateUser) command;
        User user = User.load(uu.getId());
        if (user != null) {
            user.setName(uu.getName());
            user.setPassword(uu.getPassword());
            user.setPpk(uu.getPpk());
            try {
                user.save();
                // Runs only after the save succeeds; its boolean decides whether hosts are
                // refreshed for clients too.
                boolean hostsNeedApprove = Host.setDisUserChangedStatus(uu.getId());
                String message = String.format("[Server] - User [%s] updated", user.getName());
                UserLogDetail.createRecord(LogLevel.INFO, message, server.getSite(),
                        server.getName(), null, null, null, null, 100);
                notifyClientsAboutChanges(user);
                if (hostsNeedApprove) {
                    // A newly built Host is passed, not any of the hosts that were flagged.
                    notifyClientsAboutChanges(new Host());
                }
            } catch (SQLException e) {
                String message = String.format("[Server] - Update of User [%s] failed: %s", user.getName(), e.getMessage());
                // The log entry keeps the exception message, while the balloon carries only its
                // class name.
                String balloonMessage = String.format("[Server] - Update of User [%s] failed: %s", user.getName(), e.getClass().getSimpleName());
                UserLogDetail.createRecord(LogLevel.ERROR, message, server.getSite(),
                        server.getName(), null, null, null, null, 100);
                sendBalloon(LogLevel.ERROR, balloonMessage);
            }
        }
    }
}
