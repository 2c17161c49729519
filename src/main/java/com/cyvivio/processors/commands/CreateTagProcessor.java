/*
 * Creates a tag from a CreateTag command, saves it, writes an INFO user-log record for this
 * server's site, and notifies clients. Only an SQLException from the save or the log write is
 * handled: it becomes an ERROR record and an error balloon. A unique-key violation is reported as
 * an already existing tag.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Tag;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.CreateTag;

import java.sql.SQLException;

public class CreateTagProcessor extends ServerCommandProcessor {

    public CreateTagProcessor(DisServer server) {
        super(server);
    }

    @Override
    protected void processTargetCommand(Message command) throws SQLException {
        CreateTag createTag = (CreateTag) command;
        // The false flag marks the new tag as not predefined; the same kind of flag marks tags
        // such as NameServer or Deployment that other processors look up by name.
        Tag tag = new Tag(createTag.getText(), false);
        try {
            tag.save();
            UserLogDetail.createRecord(LogLevel.INFO, String.format("[Server] - Tag [%s] created", createTag.getText()),
                server.getSite(), server.getName(), null, null, null, null, 100);
            notifyClientsAboutChanges(tag);
        } catch (SQLException e) {
            String message = String.format("[Server] - Tag [%s] creation failed ", createTag.getText());
            // The check matches the lowercased text of the database constraint error, so a
            // duplicate tag name gets the extra hint.
            if (e.getMessage().toLowerCase().contains("unique index or primary key violation")) {
                message += " Tag already exists";
            }
            UserLogDetail.createRecord(LogLevel.ERROR, message, server.getSite(), server.getName(),
                null, null, null, null, 100);
            sendBalloon(LogLevel.ERROR, message);
        }
    }
}
