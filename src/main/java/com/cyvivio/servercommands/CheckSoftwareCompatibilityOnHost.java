/*
 * The five strings are filled only by the full constructor and have no setters, so a built message
 * keeps its host and credentials as given. The no-arg constructor leaves all five null.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

/**
 * Request to check software compatibility on one host. Carries user names and passwords for both
 * the disUser and the cyvivioServiceUser accounts.
 */
public class CheckSoftwareCompatibilityOnHost extends Message {

    private String hostName;
    private String disUserName;
    private String disUserPassword;
    private String cyvivioServiceUserName;
    private String cyvivioServiceUserPassword;

    /**
     * Passwords are kept as the plain String values passed in. The site argument goes only to the
     * Message base.
     */
    public CheckSoftwareCompatibilityOnHost(String cyvivioSite, String hostName, String disUserName,
            String disUserPassword, String cyvivioServiceUserName, String cyvivioServiceUserPassword) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.hostName = hostName;
        this.disUserName = disUserName;
        this.disUserPassword = disUserPassword;
        this.cyvivioServiceUserName = cyvivioServiceUserName;
        this.cyvivioServiceUserPassword = cyvivioServiceUserPassword;
    }

    public CheckSoftwareCompatibilityOnHost() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public String getHostName() {
        return hostName;
    }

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
}
