/*
 * Creates or updates a named GUI configuration. The config is loaded by name, a new one is built
 * when none exists, otherwise its content is replaced, and then it is saved. Success is logged,
 * shown as a balloon and pushed to clients. An SQLException is reported by log and balloon and is
 * not rethrown.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.GuiConfig;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.servercommands.CreateGuiConfig;

import java.sql.SQLException;

public class CreateGuiConfigProcessor extends ServerCommandProcessor {
    public CreateGuiConfigProcessor(DisServer server) {
        super(server);
    }

    @Override
    public void processTargetCommand(Message command) throws SQLException {
        CreateGuiConfig cg = (CreateGuiConfig) command;
        try {
            GuiConfig guiConfig = GuiConfig.load(cg.getName());
            // A missing name creates a new record. An existing one is overwritten, yet the message
            // still says "created".
            if (guiConfig == null) {
                guiConfig = new GuiConfig(cg.getName(), cg.getConfig());
            } else {
                guiConfig.setConfig(cg.getConfig());
            }
            guiConfig.save();
            String message = String.format("[Server] - GUI config for [%s] created", cg.getName());
            logger.info(message);
            sendBalloon(LogLevel.INFO, message);
            notifyClientsAboutChanges(guiConfig);
        } catch (SQLException e) {
            String message = String.format("[Server] - GUI config creation for [%s] failed ", cg.getName());
            logger.error(message);
            sendBalloon(LogLevel.ERROR, message);
        }
    }
}
