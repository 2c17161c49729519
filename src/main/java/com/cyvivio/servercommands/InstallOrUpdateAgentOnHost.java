package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

/**
 * Command to install or update Agent on a host
 */
public class InstallOrUpdateAgentOnHost extends Message {
    /** Name of host to install or update Agent on */
    private String host;

    /**
     * Constructor
     * @param siteName Name of site
     * @param host Name of host to install or update Agent on
     */
    public InstallOrUpdateAgentOnHost(final String siteName, final String host) {
        super(siteName, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.host = host;
    }

    /**
     * Empty constructor
     */
    public InstallOrUpdateAgentOnHost() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }
}
