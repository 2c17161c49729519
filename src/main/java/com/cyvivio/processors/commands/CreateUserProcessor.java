/*
 * Creates a user from the name, password and key in a CreateUser command, saves it, writes an INFO
 * user-log record and notifies clients. An SQLException from saving becomes an ERROR record and an
 * error balloon. Unlike tag creation, the failure message does not tell a duplicate name apart
 * from other database errors.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.User;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.CreateUser;

import java.sql.SQLException;

public class CreateUserProcessor extends ServerCommandProcessor {
    public CreateUserProcessor(DisServer server) {
        super(server);
    }

    @Override
    public void processTargetCommand(Message command) throws SQLException {
        CreateUser cu = (CreateUser) command;
        User user = new User(cu.getName(), cu.getPassword(), cu.getPpk());
        try {
            // Notification comes after a successful save, so clients never hear of a user that
            // failed to persist.
            user.save();
            String message = String.format("[Server] - User [%s] created", user.getName());
            UserLogDetail.createRecord(LogLevel.INFO, message, server.getSite(), server.getName(),
                null, null, null, null, 100);
            notifyClientsAboutChanges(user);
        } catch (SQLException e) {
            String message = String.format("[Server] - User [%s] creation failed ", user.getName());
            UserLogDetail.createRecord(LogLevel.ERROR, message, server.getSite(), server.getName(),
                null, null, null, null, 100);
            sendBalloon(LogLevel.ERROR, message);
        }
    }
}
