/*
 * Request to copy the configuration of a source build to a target build for the hosts listed in
 * hostIds. The source is named by the src-prefixed version, hotfix, revision and manual fix, and
 * the target by the unprefixed four. The site name is not kept in a field here; it only reaches
 * the Message base.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.ArrayList;
import java.util.List;

public class CopyVersionConfigurationOnSite extends Message {

    private String version;
    private String hotfix;
    private String revision;
    private String manualFix;
    private String srcVersion;
    private String srcHotfix;
    private String srcRevision;
    private String srcManualFix;
    /**
     * Starts as an empty list, so the no-arg constructor yields an empty list rather than null.
     */
    private List<Long> hostIds = new ArrayList<>();

    public CopyVersionConfigurationOnSite(String siteName, String version, String hotfix, String revision,
            String manualFix, String srcVersion, String srcHotfix, String srcRevision,
            String srcManualFix, List<Long> hostIds) {
        super(siteName, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);

        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
        this.manualFix = manualFix;
        this.srcVersion = srcVersion;
        this.srcHotfix = srcHotfix;
        this.srcRevision = srcRevision;
        this.srcManualFix = srcManualFix;
        // Copies the caller's ids into this list, so later edits to the argument do not reach the
        // message. A null hostIds argument throws NullPointerException.
        this.hostIds.addAll(hostIds);
    }

    public CopyVersionConfigurationOnSite() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public String getVersion() {
        return version;
    }

    public String getHotfix() {
        return hotfix;
    }

    public String getRevision() {
        return revision;
    }

    public String getManualFix() {
        return manualFix;
    }

    public String getSrcVersion() {
        return srcVersion;
    }

    public String getSrcHotfix() {
        return srcHotfix;
    }

    public String getSrcRevision() {
        return srcRevision;
    }

    public String getSrcManualFix() {
        return srcManualFix;
    }

    public List<Long> getHostIds() {
        return hostIds;
    }

    /**
     * Stores the given list itself with no copy, unlike the constructor.
     */
    public void setHostIds(List<Long> hostIds) {
        this.hostIds = hostIds;
    }
}
