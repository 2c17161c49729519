/*
 * Command message that carries a site name, version, hotfix and revision strings, a VersionStatus
 * and four boolean options. The nine-argument constructor sets every value, and afterwards only
 * singleUpgrade can change, through its setter.
 */
package com.cyvivio.servercommands;

import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

public class UpgradeCyvivioDatabase extends Message {

    private String version;
    private String hotfix;
    private String revision;
    /**
     * This is an object reference, so unlike the four flags below it can be null.
     */
    private VersionStatus repairTargetVersionStatus;
    private boolean startConfigIniGeneration;
    private boolean startDPAutoconfig;
    private boolean cleanCyvivioDatabase;
    private boolean singleUpgrade;

    /**
     *  Upgrade the Cyvivio Database to the given version
     * 
     * @param siteName
     * @param version
     * @param hotfix
     * @param revision
     */
    public UpgradeCyvivioDatabase(String siteName, String version, String hotfix, String revision, VersionStatus repairTargetVersionStatus, boolean startConfigIniGeneration, boolean startDPAutoconfig, boolean cleanCyvivioDatabase, boolean singleUpgrade) {
        // After the site name, the other eight parameters are copied one to one into the fields.
        // The four booleans come in the order startConfigIniGeneration, startDPAutoconfig,
        // cleanCyvivioDatabase, singleUpgrade, and callers must pass them in that order.
        super(siteName, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
        this.repairTargetVersionStatus = repairTargetVersionStatus;
        this.startConfigIniGeneration = startConfigIniGeneration;
        this.startDPAutoconfig = startDPAutoconfig;
        this.cleanCyvivioDatabase = cleanCyvivioDatabase;
        this.singleUpgrade = singleUpgrade;
    }

    public UpgradeCyvivioDatabase() {
        // With this constructor the strings and the VersionStatus stay null and all four flags
        // stay false.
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

    public VersionStatus getRepairTargetVersionStatus() {
        return repairTargetVersionStatus;
    }

    public boolean isStartConfigIniGeneration() {
        return startConfigIniGeneration;
    }

    public boolean isStartDPAutoconfig() {
        return startDPAutoconfig;
    }

    public boolean isCleanCyvivioDatabase() {
        return cleanCyvivioDatabase;
    }

    public boolean isSingleUpgrade() {
        return singleUpgrade;
    }

    public void setSingleUpgrade(boolean singleUpgrade) {
        this.singleUpgrade = singleUpgrade;
    }
}
