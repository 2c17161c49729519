/*
 * Describes one MF install or uninstall step for a version, hotfix and revision. The constructor
 * fixes the MF number, setup id and flags. Setup location, host, agent date, source status, the
 * number to remove and the finished flag are filled in later through setters. A step can hold a
 * reference to an AddVersionMessage through parentMessage. Both constructors take the ids from
 * OperationIDStorage and use -1 as the time limit.
 */
package com.cyvivio.protocol;

import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Date;

@SuppressWarnings("WeakerAccess")
public class InstallMFMessage extends Message {
    private String setupLocation;
    private String version;
    private String hotfix;
    private String revision;
    private boolean uninstall;
    private int mfNo;
    private String host;
    private Date agentDate;
    /**
     * Set by the argument constructor and replaceable through setMfSetupId; 0 in a no-argument
     * instance.
     */
    private long mfSetupId;
    private boolean ignoreJava;
    /**
     * Stays false until setFinished(true).
     */
    private boolean finished = false;
    /**
     * Defaults to -1 and is changed only through setMfNo2Remove.
     */
    private int mfNo2Remove = -1;
    private AddVersionMessage parentMessage;
    private VersionStatus sourceStatus;

    public InstallMFMessage() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    /**
     * Takes no time-limit argument, so -1 is passed to Message, and Message has no setter to
     * change it later.
     */
    public InstallMFMessage(String cyvivioSite, String version, String hotfix, String revision,
                            int mfNo, boolean ignoreJava, long mfSetupId, boolean uninstall) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);

        this.mfSetupId = mfSetupId;
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
        this.mfNo = mfNo;
        this.uninstall = uninstall;
        this.ignoreJava = ignoreJava;
    }

    public String getSetupLocation() {
        return setupLocation;
    }

    public void setSetupLocation(String setupLocation) {
        this.setupLocation = setupLocation;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getHotfix() {
        return hotfix;
    }

    public void setHotfix(String hotfix) {
        this.hotfix = hotfix;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public boolean getUninstall() {
        return uninstall;
    }

    public void setUninstall(boolean uninstall) {
        this.uninstall = uninstall;
    }

    public boolean isIgnoreJava() {
        return ignoreJava;
    }

    public void setIgnoreJava(boolean ignoreJava) {
        this.ignoreJava = ignoreJava;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Date getAgentDate() {
        return agentDate;
    }

    public void setAgentDate(Date agentDate) {
        this.agentDate = agentDate;
    }

    public int getMfNo() {
        return mfNo;
    }

    public void setMfNo(int mfNo) {
        this.mfNo = mfNo;
    }

    /**
     * Holds a reference to the AddVersionMessage, not a copy, so changes made through either side
     * are visible to both.
     */
    public AddVersionMessage getParentMessage() {
        return parentMessage;
    }

    public void setParentMessage(AddVersionMessage parentMessage) {
        this.parentMessage = parentMessage;
    }

    public long getMfSetupId() {
        return mfSetupId;
    }

    public void setMfSetupId(long mfSetupId) {
        this.mfSetupId = mfSetupId;
    }

    public int getMfNo2Remove() {
        return this.mfNo2Remove;
    }

    /**
     * The parameter is named mfNo, but it writes mfNo2Remove and leaves the mfNo field untouched.
     */
    public void setMfNo2Remove(int mfNo) {
        this.mfNo2Remove = mfNo;
    }

    public VersionStatus getSourceStatus() {
        return sourceStatus;
    }

    public void setSourceStatus(VersionStatus sourceStatus) {
        this.sourceStatus = sourceStatus;
    }
}
