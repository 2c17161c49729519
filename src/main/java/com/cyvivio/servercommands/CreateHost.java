/*
 * Request to create hosts on a site in one of two forms. One form is a list of target host names
 * with an installation delay id; the other is a map of imported host records keyed by string. Both
 * forms carry the site id and the two user ids. Each constructor sets only one of targetHosts and
 * importedHostMap and leaves the other null.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.importconfig.ImportedHost;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.List;
import java.util.Map;

public class CreateHost extends Message {

    private long siteId;
    private List<String> targetHosts;
    private long disUserId;
    private long cyvivioServiceUserId;
    private long installationDelayId;
    private Map<String, ImportedHost> importedHostMap;

    /**
     * The versionInstallationDelay argument is stored in installationDelayId; with the map
     * constructor that field stays 0.
     */
    public CreateHost(String cyvivioSite, long siteId, List<String> targetHosts,
            long disUserId, long cyvivioServiceUserId, long versionInstallationDelay) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.siteId = siteId;
        this.targetHosts = targetHosts;
        this.disUserId = disUserId;
        this.cyvivioServiceUserId = cyvivioServiceUserId;
        this.installationDelayId = versionInstallationDelay;
    }

    /**
     * Leaves targetHosts null and installationDelayId 0. The map is stored by reference without
     * copying.
     */
    public CreateHost(String cyvivioSite, long siteId, Map<String, ImportedHost> importedHostMap,
            long disUserId, long cyvivioServiceUserId) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.siteId = siteId;
        this.importedHostMap = importedHostMap;
        this.disUserId = disUserId;
        this.cyvivioServiceUserId = cyvivioServiceUserId;
    }

    /**
     * All ids stay 0 and both host collections stay null until the setters fill them.
     */
    public CreateHost() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    public void setDisUserId(long disUserId) {
        this.disUserId = disUserId;
    }

    public void setCyvivioServiceUserId(long cyvivioServiceUserId) {
        this.cyvivioServiceUserId = cyvivioServiceUserId;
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

    public List<String> getTargetHosts() {
        return targetHosts;
    }

    public void setTargetHosts(List<String> targetHosts) {
        this.targetHosts = targetHosts;
    }

    public long getInstallationDelayId() {
        return installationDelayId;
    }

    public void setInstallationDelayId(long installationDelayId) {
        this.installationDelayId = installationDelayId;
    }

  public Map<String, ImportedHost> getImportedHostMap() {
    return importedHostMap;
  }


  /**
   * Replaces the map reference as given. Used together with setTargetHosts, this can leave both
   * forms set at once.
   */
  public void setImportedHostMap(
      Map<String, ImportedHost> importedHostMap) {
    this.importedHostMap = importedHostMap;
  }

}
