/*
 * Message carrying a GUI config name and its content text. The operation and user ids are taken
 * from OperationIDStorage when the message is constructed, and the last super argument is fixed at
 * -1.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

/**
 * Request to create or overwrite the GUI config with the given name.
 */
public class CreateGuiConfig extends Message {

    private String name;
    private String config;

    /**
     * Empty site, with name and config null until the setters fill them.
     */
    public CreateGuiConfig() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public CreateGuiConfig(String cyvivioSite, String name, String config) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.name = name;
        this.config = config;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
