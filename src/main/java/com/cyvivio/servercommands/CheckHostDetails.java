/*
 * Request to run checks against the named hosts of a site, with each check flag turning on one
 * check: credentials, OS, free space, service or name service. The full constructor sets every
 * flag at once. The other constructors leave all checks off until the setters turn them on.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.List;

public class CheckHostDetails extends Message {
    private List<String> hosts;
    private boolean isClientCall;
    private boolean checkCredentials;
    private boolean checkOs;
    private boolean checkFreeSpace;
    private boolean checkCyvivioService;
    private boolean checkNameService;

    /**
     * Stores hosts by reference, so later edits the caller makes to that list change what this
     * message carries.
     */
    public CheckHostDetails(String cyvivioSite, List<String> hosts, boolean isClientCall, boolean checkCredentials,
            boolean checkOs, boolean checkFreeSpace, boolean checkCyvivioService, boolean checkNameService) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.hosts = hosts;
        this.isClientCall = isClientCall;
        this.checkCredentials = checkCredentials;
        this.checkOs = checkOs;
        this.checkFreeSpace = checkFreeSpace;
        this.checkCyvivioService = checkCyvivioService;
        this.checkNameService = checkNameService;
    }

    /**
     * Sets only the site. hosts stays null and every flag false until the setters are called.
     */
    public CheckHostDetails(String cyvivioSite) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public CheckHostDetails() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public boolean isClientCall() {
        return isClientCall;
    }

    public void setClientCall(boolean clientCall) {
        // Written without this. because the parameter is named clientCall, not isClientCall, so
        // the bare name already refers to the field.
        isClientCall = clientCall;
    }

    public boolean isCheckCredentials() {
        return checkCredentials;
    }

    public void setCheckCredentials(boolean checkCredentials) {
        this.checkCredentials = checkCredentials;
    }

    public boolean isCheckOs() {
        return checkOs;
    }

    public void setCheckOs(boolean checkOs) {
        this.checkOs = checkOs;
    }

    public boolean isCheckFreeSpace() {
        return checkFreeSpace;
    }

    public void setCheckFreeSpace(boolean checkFreeSpace) {
        this.checkFreeSpace = checkFreeSpace;
    }

    public boolean isCheckCyvivioService() {
        return checkCyvivioService;
    }

    public void setCheckCyvivioService(boolean checkCyvivioService) {
        this.checkCyvivioService = checkCyvivioService;
    }

    public boolean isCheckNameService() {
        return checkNameService;
    }

    public void setCheckNameService(boolean checkNameService) {
        this.checkNameService = checkNameService;
    }

    public List<String> getHosts() {
        return hosts;
    }

    /**
     * Replaces the host list reference as given, with no copy made and null accepted.
     */
    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }
}
