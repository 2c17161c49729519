/*
 * Request to delete a tag, identified by id and also carrying its text. id can be reset through
 * setId, but text has no setter and keeps what the full constructor gave it, or null after the
 * no-arg constructor.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

public class DeleteTag extends Message {
    private long id;
    private String text;

    public DeleteTag(String cyvivioSite, long id, String text) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.id = id;
        this.text = text;
    }

    public DeleteTag() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }


}
