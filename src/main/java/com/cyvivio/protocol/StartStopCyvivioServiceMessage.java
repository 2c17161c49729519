/*
 * Carries a command for one host, identified by site name and by numeric site and host IDs, and
 * holds the resulting service status string and date. The four-argument constructor sets these
 * request fields and passes -1 as the time limit, as the no-arg one does. serviceStatus and
 * agentDate are set afterwards.
 */
package com.cyvivio.protocol;

import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

public class StartStopCyvivioServiceMessage extends Message {

    /**
     * Expects two integers and a string. For example, String.format(template, 3, 7,
     * SERVICE_RUNNING) gives "CYVIVIO_SERVICE_CHECK_STATUS:3:7:RUNNING".
     */
    public static final String CYVIVIO_SERVICE_STATUS_TEMPALTE = "CYVIVIO_SERVICE_CHECK_STATUS:%d:%d:%s";

    public static final String SERVICE_RUNNING = "RUNNING";
    public static final String SERVICE_NOT_STARTED = "NOT STARTED";
    public static final String SERVICE_ERROR = "ERROR";

    /**
     * Stores the site given to the constructor a second time, beside the value passed to the base
     * constructor; setSite changes only this field.
     */
    private String site;
    private long hostId;
    private long siteId;
    private String command;
    private Date agentDate;
    /**
     * Starts empty rather than null, so getServiceStatus can be read before any status is set.
     */
    private String serviceStatus = "";

    public StartStopCyvivioServiceMessage() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1L);
    }

    /**
     * siteId comes before hostId here, while the fields are declared hostId first; both are long,
     * so swapped arguments compile without error.
     */
    public StartStopCyvivioServiceMessage(String site, long siteId, long hostId, String command) {
        super(site, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1L);
        this.site = site;
        this.siteId = siteId;
        this.hostId = hostId;
        this.command = command;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public long getHostId() {
        return hostId;
    }

    public void setHostId(long hostId) {
        this.hostId = hostId;
    }

    public long getSiteId() {
        return siteId;
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getServiceStatus() {
        return serviceStatus;
    }

    public void setServiceStatus(String serviceStatus) {
        this.serviceStatus = serviceStatus;
    }

    public Date getAgentDate() {
        return agentDate;
    }

    public void setAgentDate(Date agentDate) {
        this.agentDate = agentDate;
    }
}
