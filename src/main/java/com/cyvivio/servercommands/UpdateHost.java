/*
 * Command message that carries a site name, a list of host ids and four long ids: the site, two
 * users and an installation delay. Only installationDelayId has a setter, so the other values are
 * fixed once the six-argument constructor runs.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.List;

public class UpdateHost extends Message {

    private List<Long> hostIds;
    private long siteId;
    private long disUserId;
    private long cyvivioServiceUserId;
    private long installationDelayId;
    
    public UpdateHost(String cyvivioSite, List<Long> hostIds, long siteId, long disUserId, long cyvivioServiceUserId,
            long installationDelayId) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        // Keeps the caller's list reference as given.
        this.hostIds = hostIds;
        this.siteId = siteId;
        this.disUserId = disUserId;
        this.cyvivioServiceUserId = cyvivioServiceUserId;
        this.installationDelayId = installationDelayId;
    }
    
    public UpdateHost() {
        // With this constructor the long ids default to 0 and hostIds to null.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }
    
    public long getSiteId() {
        return siteId;
    }

    public long getDisUserId() {
        return disUserId;
    }

    public long getCyvivioServiceUserId() {
        return cyvivioServiceUserId;
    }

    public List<Long> getHostIds() {
        return hostIds;
    }

    public long getInstallationDelayId() {
        return installationDelayId;
    }

    public void setInstallationDelayId(long installationDelayId) {
        this.installationDelayId = installationDelayId;
    }
}
