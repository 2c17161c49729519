/*
 * Command message that carries a site, version, hotfix and revision strings, and a nested license
 * map. All values are set once in the constructor and are read only through getters.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Map;

public class SetCyvivioLicenseOnSite extends Message {

    private String version;
    private String hotfix;
    private String revision;
    /**
     * The outer map is keyed by string, and each value is an inner string-to-string map; the
     * reference passed in is kept as is.
     */
    private Map<String, Map<String, String>> licensesInfo;

    public SetCyvivioLicenseOnSite(String site, String version, String hotfix, String revision,
            Map<String, Map<String, String>> licensesInfo) {
        super(site, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
        this.licensesInfo = licensesInfo;
    }

    public SetCyvivioLicenseOnSite() {
        // With this constructor all four fields stay null.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public String getVersion() {
        return version;
    }

    public String getRevision() {
        return revision;
    }

    public String getHotfix() {
        return hotfix;
    }

    public Map<String, Map<String, String>> getLicensesInfo() {
        return licensesInfo;
    }
}
