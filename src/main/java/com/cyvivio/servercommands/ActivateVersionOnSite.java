/*
 * Request to activate a given version, hotfix and revision on a site, optionally limited to a
 * chosen set of host ids. The constructor fills the identity fields, which have no setters. The
 * repair status, log deletion and upgrade-wizard flags can still be changed through setters after
 * construction.
 */
package com.cyvivio.servercommands;

import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.ArrayList;
import java.util.List;

public class ActivateVersionOnSite extends Message {

    private String siteName;
    private String version;
    private String hotfix;
    private String revision;
    /**
     * Stays null unless setTargetRepairVersionStatus is called, because no constructor sets it.
     */
    private VersionStatus targetRepairVersionStatus = null;
    private boolean deleteLogs;
    private boolean startUpgradeWizard = false;
    private List<Long> hostIds = new ArrayList<>();

    public ActivateVersionOnSite(String siteName, String version, String hotfix, String revision,
            boolean deleteLogs, List<Long> hostIds) {
        super(siteName, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);

        this.siteName = siteName;
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
        this.deleteLogs = deleteLogs;
        // Copies the caller's ids into this class's own list, so later edits to the argument do
        // not reach the message. A null hostIds argument throws NullPointerException here.
        this.hostIds.addAll(hostIds);
    }

    /**
     * Leaves hostIds as an empty list rather than null, and every string field null.
     */
    public ActivateVersionOnSite() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public String getSiteName() {
        return siteName;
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

    public VersionStatus getTargetRepairVersionStatus() {
        return targetRepairVersionStatus;
    }

    public boolean isDeleteLogs() {
        return deleteLogs;
    }

    public void setDeleteLogs(boolean deleteLogs) {
        this.deleteLogs = deleteLogs;
    }

    public void setTargetRepairVersionStatus(VersionStatus targetRepairVersionStatus) {
        this.targetRepairVersionStatus = targetRepairVersionStatus;
    }

    public boolean isStartUpgradeWizard() {
        return startUpgradeWizard;
    }

    public void setStartUpgradeWizard(boolean startUpgradeWizard) {
        this.startUpgradeWizard = startUpgradeWizard;
    }

    public List<Long> getHostIds() {
        return hostIds;
    }

    /**
     * Unlike the constructor, stores the given list itself without copying, and accepts null.
     */
    public void setHostIds(List<Long> hostIds) {
        this.hostIds = hostIds;
    }
}
