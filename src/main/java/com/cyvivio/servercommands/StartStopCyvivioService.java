/*
 * Message naming a site both by name and by numeric id, the hosts to act on, and the command text.
 * The constructor stores all four as given and passes the site name to Message, together with ids
 * from OperationIDStorage.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.List;

/**
 * Request to start or stop CyvivioService on the listed hosts of a site. command is "start" or "stop".
 */
public class StartStopCyvivioService extends Message {

    private String site;
    /**
     * A primitive long, so a message built with the no-arg constructor carries 0 until setSiteId
     * runs.
     */
    private long siteId;
    private List<Long> hostIds;
    /**
     * Nothing in this class checks the value, so any text other than start or stop passes through
     * unchanged.
     */
    private String command;

    public StartStopCyvivioService() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public StartStopCyvivioService(String site, long siteId, List<Long> hostIds, String command) {
        super(site, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.site = site;
        this.siteId = siteId;
        // The host list is kept by reference, not copied.
        this.hostIds = hostIds;
        this.command = command;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public long getSiteId() {
        return siteId;
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    public List<Long> getHostIds() {
        return hostIds;
    }

    public void setHostIds(List<Long> hostIds) {
        this.hostIds = hostIds;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }
}
