/*
 * Agent notice that copying ended on a host. The base Message gets an empty site plus the
 * operation and user ids read at construction; the site and host the agent reports are kept in
 * this class's own fields, separate from the base one.
 */
package com.cyvivio.protocol;

import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

/**
 * Sent by an agent when its host finished copying. Only Jackson builds it here; site, host and
 * agentDate come from setters.
 */
public class CopyEndMessage extends Message {

    private String site;
    private String host;
    private Date agentDate;

    public CopyEndMessage() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Date getAgentDate() {
        return agentDate;
    }

    public void setAgentDate(Date agentDate) {
        this.agentDate = agentDate;
    }
}
