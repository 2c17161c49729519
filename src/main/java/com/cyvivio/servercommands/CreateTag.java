/*
 * Request to create a tag with the given text on a site. text comes from the two-argument
 * constructor or from setText later; with the other two constructors it stays null until setText
 * is called.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

public class CreateTag extends Message {
    private String text;

    public CreateTag(String cyvivioSite, String text) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.text = text;
    }

    public CreateTag(String cyvivioSite) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public CreateTag() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
