/*
 * The message is either built once by its full constructor or filled afterwards through the
 * setters for name and the two user ids. args has no setter, so it comes only from the full
 * constructor and stays null otherwise.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Map;

/**
 * Request to create a site named name, with disUserId, cyvivioServiceUserId and extra string
 * arguments in args.
 */
public class CreateSite extends Message {
    private String name;
    private long disUserId;
    private long cyvivioServiceUserId;
    private Map<String, String> args;

    /**
     * cyvivioSite, the message's own site, is separate from name, the site to create. Only
     * cyvivioSite reaches the Message base.
     */
    public CreateSite(String cyvivioSite, String name, long disUserId, long cyvivioServiceUserId, Map<String, String> args) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.name = name;
        this.disUserId = disUserId;
        this.cyvivioServiceUserId = cyvivioServiceUserId;
        // The map is kept by reference, so edits the caller makes to it later show up here.
        this.args = args;
    }

    public CreateSite() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }


    public void setName(String name) {
        this.name = name;
    }

    public void setDisUserId(long disUserId) {
        this.disUserId = disUserId;
    }

    public void setCyvivioServiceUserId(long cyvivioServiceUserId) {
        this.cyvivioServiceUserId = cyvivioServiceUserId;
    }

    public String getName() {
        return name;
    }

    public long getDisUserId() {
        return disUserId;
    }

    public long getCyvivioServiceUserId() {
        return cyvivioServiceUserId;
    }

    public Map<String, String> getArgs() {
        return args;
    }
}
