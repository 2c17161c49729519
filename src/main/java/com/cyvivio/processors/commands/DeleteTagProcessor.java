/*
 * Deletes a tag by id unless it is predefined. On success an info record is written and clients
 * are notified. A missing or predefined tag instead produces an error balloon and an error record,
 * both using the text carried by the command. Any exception is only logged.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Tag;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.DeleteTag;

public class DeleteTagProcessor extends ServerCommandProcessor {

    public DeleteTagProcessor(DisServer disServer) {
        super(disServer);
    }

    @Override
    protected void processTargetCommand(Message command) {
        DeleteTag deleteTag = (DeleteTag) command;
        try {
            Tag tag = Tag.loadById(deleteTag.getId());
            String message;
            if (tag == null) {
                message = String.format("Cannot find Tag [%s] in database", deleteTag.getText());
            } else {
                if (!tag.isPredefined()) {
                    tag.delete();
                    UserLogDetail.createRecord(LogLevel.INFO, String.format("[Server] - Tag [%s] deleted", deleteTag.getText()),
                            server.getSite(), server.getName(), null, null, null, null, 100);
                    notifyClientsAboutChanges(tag);
                    // The return skips the error balloon and record below, which are shared by the
                    // not-found and predefined cases.
                    return;
                } else {
                    message = String.format("Cannot delete predefined Tag [%s]", deleteTag.getText());
                }
            }
            sendBalloon(LogLevel.ERROR, message);
            UserLogDetail.createRecord(LogLevel.ERROR, message, server.getSite(),
                    server.getName(), null, null, null, null, 100);
        } catch (Exception ex) {
            logger.error("Delete Tag failed: {}", ex.getMessage(), ex);
        }
    }
}
