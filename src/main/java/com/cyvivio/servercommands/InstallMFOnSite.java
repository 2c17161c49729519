package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * server-agent channel command - installs or uninstalls MF of selected version on selected site
 * for selected hosts.
 */
public class InstallMFOnSite extends Message {

    /** version of software which files should operate */
    private String version;
    /** hotfix of software which files should operate */
    private String hotfix;
    /** revision of software */
    private String revision;
    /** whether the operation is MF uninstallation instead of installation */
    private boolean uninstall;
    /** whether to ignore java unzipping */
    private boolean ignoreJava;
    /** id of MF setup */
    private long mfSetupId;
    /** number of MF for installation */
    private int mfNo;
    /** hosts on which MF should be installed */
    private List<Long> hostIds;

    /**
     * Constructor.
     * @param site name of site
     * @param version version of installing software
     * @param hotfix hotfix of installing software
     * @param revision revision of installing software
     * @param mfNo number of MF
     * @param ignoreJava whether to ignore java unzipping
     * @param mfSetupId id of MF setup
     * @param uninstall whether the operation is MF uninstallation
     * @param hostIds Dals Ids of hosts on which MF is to be installed 
     */
    public InstallMFOnSite(final String site, final String version, final String hotfix, final String revision, int mfNo, final boolean ignoreJava, long mfSetupId, final boolean uninstall,
            final List<Long> hostIds) {
        // Operation and user ids come from OperationIDStorage at construction. The site name is
        // kept only by the Message base; this class has no site field.
        super(site, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
        this.mfNo = mfNo;
        this.uninstall = uninstall;
        this.ignoreJava = ignoreJava;
        this.mfSetupId = mfSetupId;
        // The list is copied, so later changes to the caller's list do not alter this command. A
        // null hostIds throws NullPointerException here.
        this.hostIds = new ArrayList<Long>(hostIds);
    }

    /**
     * Empty constructor
     */
    public InstallMFOnSite() {
        // All fields keep their defaults: version, hotfix, revision and hostIds are null, both
        // flags are false, and mfNo and mfSetupId are 0.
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

    public boolean getUninstall() {
        return uninstall;
    }

    public void setUninstall(final boolean uninstall) {
        this.uninstall = uninstall;
    }

    /**
     * @return the ignoreJava
     */
    public boolean isIgnoreJava() {
        return ignoreJava;
    }

    /**
     * @param ignoreJava the ignoreJava to set
     */
    public void setIgnoreJava(final boolean ignoreJava) {
        this.ignoreJava = ignoreJava;
    }

    /**
     * @return the mfNo
     */
    public int getMfNo() {
        return mfNo;
    }

    /**
     * @param mfNo the mfNo to set
     */
    public void setMfNo(final int mfNo) {
        this.mfNo = mfNo;
    }

    /**
     * @return the mfSetupId
     */
    public long getMfSetupId() {
        return mfSetupId;
    }

    /**
     * @param mfSetupId the mfSetupId to set
     */
    public void setMfSetupId(final long mfSetupId) {
        this.mfSetupId = mfSetupId;
    }

    /**
     * Return host ids selected for this MF installation
     * @return the hostIds
     */
    public List<Long> getHostIds() {
        return hostIds;
    }

    /**
     * Sets list of hosts on which MF is to be installed
     * @param hostIds the hostIds to set
     */
    public void setHostIds(final List<Long> hostIds) {
        // Stores the given list itself, without the copy the constructor makes, so the caller's
        // later changes show through getHostIds.
        this.hostIds = hostIds;
    }

}
