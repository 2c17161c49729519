/*
 * Reports whether a service is running on a host, with the agent date; all three fields are filled
 * through setters after the no-argument constructor.
 */
package com.cyvivio.protocol;

import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

public class CyvivioServiceStatusMessage extends Message {

    /**
     * Defaults to false, so an unreported status reads as not running.
     */
    private boolean isRunning = false;
    private String host;
    private Date agentDate;

    public CyvivioServiceStatusMessage() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public String getHost() {
        return host;
    }

    public Date getAgentDate() {
        return agentDate;
    }

    public void setAgentDate(Date agentDate) {
        this.agentDate = agentDate;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean running) {
        isRunning = running;
    }

    public void setHost(String host) {
        this.host = host;
    }

}
