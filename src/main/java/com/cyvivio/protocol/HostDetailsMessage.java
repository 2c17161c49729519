/*
 * Reports details gathered for one host: the operating system and its status, disk size, free
 * space, disk status and the agent date. All of these are set through setters after the
 * no-argument constructor.
 */
package com.cyvivio.protocol;

import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

public class HostDetailsMessage extends Message {
    private String os;
    private String osStatus;
    /**
     * diskSize and freeSpace are boxed Long, so null means not reported and is distinct from 0;
     * unboxing a null into long would throw.
     */
    private Long diskSize;
    private Long freeSpace;
    private String diskStatus;
    private String host;
    private Date agentDate;

    /**
     * The site stays empty and the time limit stays -1, as no other constructor exists.
     */
    public HostDetailsMessage() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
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

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOsStatus() {
        return osStatus;
    }

    public void setOsStatus(String osStatus) {
        this.osStatus = osStatus;
    }

    public Long getDiskSize() {
        return diskSize;
    }

    public void setDiskSize(Long diskSize) {
        this.diskSize = diskSize;
    }

    public Long getFreeSpace() {
        return freeSpace;
    }

    public void setFreeSpace(Long freeSpace) {
        this.freeSpace = freeSpace;
    }

    public String getDiskStatus() {
        return diskStatus;
    }

    public void setDiskStatus(String diskStatus) {
        this.diskStatus = diskStatus;
    }

}
