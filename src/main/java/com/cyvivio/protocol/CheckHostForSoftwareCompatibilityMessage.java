/*
 * Carries a host software-compatibility check as a Message. The request side fills the host name
 * and two pairs of user credentials through the argument constructor. The answer is written back
 * onto the same object through setCompatible, setCompatibilityMessage and setAgentDate. Both
 * constructors take the operation id and user id from OperationIDStorage when the object is built.
 */
package com.cyvivio.protocol;

import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

public class CheckHostForSoftwareCompatibilityMessage extends Message {
    /**
     * Stays false until setCompatible is called, so a fresh or unanswered message reads as not
     * compatible.
     */
    private boolean isCompatible;
    private String hostName;
    private String compatibilityMessage;
    private Date agentDate;
    private String disUserName;
    private String disUserPassword;
    private String cyvivioServiceUserName;
    private String cyvivioServiceUserPassword;

    /**
     * Leaves the site empty, the time limit at -1 and every other field null or false; Message has
     * no setter for maxTimeExecutionSec, so that -1 is fixed for this instance.
     */
    public CheckHostForSoftwareCompatibilityMessage() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public CheckHostForSoftwareCompatibilityMessage(String cyvivioSite,
                                                    String hostName,
                                                    String disUserName, String disUserPassword, String cyvivioServiceUserName, String cyvivioServiceUserPassword, long maxTimeExecutionSec) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), maxTimeExecutionSec);

        this.hostName = hostName;
        this.disUserName = disUserName;
        this.disUserPassword = disUserPassword;
        this.cyvivioServiceUserName = cyvivioServiceUserName;
        this.cyvivioServiceUserPassword = cyvivioServiceUserPassword;
    }

    public boolean isCompatible() {
        return isCompatible;
    }

    public void setCompatible(boolean compatible) {
        isCompatible = compatible;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getCompatibilityMessage() {
        return compatibilityMessage;
    }

    public void setCompatibilityMessage(String compatibilityMessage) {
        this.compatibilityMessage = compatibilityMessage;
    }

    /**
     * The four credential fields have getters only, so they can be set only through the argument
     * constructor.
     */
    public String getDisUserName() {
        return disUserName;
    }

    public String getDisUserPassword() {
        return disUserPassword;
    }

    public String getCyvivioServiceUserName() {
        return cyvivioServiceUserName;
    }

    public String getCyvivioServiceUserPassword() {
        return cyvivioServiceUserPassword;
    }

    public Date getAgentDate() {
        return agentDate;
    }

    public void setAgentDate(Date agentDate) {
        this.agentDate = agentDate;
    }
}
