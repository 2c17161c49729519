/*
 * Command message that carries a site name and update values: a site id, a name, two user ids, an
 * apply-to-all-hosts flag and a string argument map. Every value except the map has a setter; only
 * the seven-argument constructor sets the map.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Map;

public class UpdateSite extends Message {

    private long siteId;
    private String name;
    private long disUserId;
    private long cyvivioServiceUserId;
    private boolean applyToAllHosts;
    private Map<String, String> args;

    /**
     * The parameter disAgentUserId is stored in the field disUserId, which getDisUserId and
     * setDisUserId read and write.
     */
    public UpdateSite(String cyvivioSite, long siteId, String name, long disAgentUserId, long cyvivioServiceUserId,
            boolean applyToAllHosts, Map<String, String> args) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.siteId = siteId;
        this.name = name;
        this.disUserId = disAgentUserId;
        this.cyvivioServiceUserId = cyvivioServiceUserId;
        this.applyToAllHosts = applyToAllHosts;
        // The caller's map reference is kept; no copy is made.
        this.args = args;

    }
    
    public UpdateSite() {
        // Here the ids default to 0, applyToAllHosts to false, and name and args to null.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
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

    public void setApplyToAllHosts(boolean applyToAllHosts) {
        this.applyToAllHosts = applyToAllHosts;
    }

    public long getSiteId() {
        return siteId;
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

    public boolean isApplyToAllHosts() {
        return applyToAllHosts;
    }

    public Map<String, String> getArgs() {
        return args;
    }
}
