package com.cyvivio.servercommands;

import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.protocol.InstallMFMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * server-agent channel command - installs selected version on selected site
 * for selected hosts.
 */
public class InstallVersionsOnSite extends Message {
    /** version of software which files should operate */
    private String version;
    /** hotfix of software which files should operate */
    private String hotfix;
    /** revision of software */
    private String revision;
    /** globalConfiguration version id which to be installed on agents listed below */
    private long srcConfigVersionId;
    /** does Agent should unpack JDK during silent installation */
    private boolean unpackJava;
    /** what version status is expected after installation finished */
    private VersionStatus targetStatus;
    /** installation message */
    private InstallMFMessage installMFMessage;
    /** whether to start upgrade wizard after installation */
    private boolean startUpgradeWizard = false;
    /** Dals Ids of hosts on which version is to be installed */
    private List<Long> idsForInstall;

    /**
     * Constructor.
     * @param site name of site
     * @param version version of installing software
     * @param hotfix hotfix of installing software
     * @param revision revision of installing software
     * @param srcConfigVersionId globalConfiguration version id which to be installed on agents listed below
     * @param unpackJava does Agent should unpack JDK during silent installation
     * @param targetStatus what version status is expected after installation finished
     * @param idsForInstall Dals Ids of hosts on which version is to be installed 
     */
    public InstallVersionsOnSite(final String site, final String version, final String hotfix, final String revision, final long srcConfigVersionId, final boolean unpackJava,
            final VersionStatus targetStatus, final List<Long> idsForInstall) {
        // This constructor leaves installMFMessage null. Use the other constructor or
        // setInstallMFMessage to attach one.
        super(site, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
        this.srcConfigVersionId = srcConfigVersionId;
        this.unpackJava = unpackJava;
        this.targetStatus = targetStatus;
        // The list is copied, so the caller's later changes do not reach this command. A null
        // idsForInstall throws NullPointerException here.
        this.idsForInstall = new ArrayList<Long>(idsForInstall);
    }

    /**
     * Constructor.
     * @param site name of site
     * @param version version of installing software
     * @param hotfix hotfix of installing software
     * @param revision revision of installing software
     * @param installMFMessage installation message
     * @param srcConfigVersionId globalConfiguration version id which to be installed on agents listed below
     * @param unpackJava does Agent should unpack JDK during silent installation
     * @param targetStatus what version status is expected after installation finished
     * @param idsForInstall Dals Ids of hosts on which version is to be installed 
     */
    public InstallVersionsOnSite(final String site, final String version, final String hotfix, final String revision, final InstallMFMessage installMFMessage, final long srcConfigVersionId, final boolean unpackJava,
            final VersionStatus targetStatus, final List<Long> idsForInstall) {
        super(site, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
        // This is the only difference from the other constructor: the installation message is
        // attached at construction.
        this.installMFMessage = installMFMessage;
        this.srcConfigVersionId = srcConfigVersionId;
        this.unpackJava = unpackJava;
        this.targetStatus = targetStatus;
        // The list is copied, so the caller's later changes do not reach this command. A null
        // idsForInstall throws NullPointerException here.
        this.idsForInstall = new ArrayList<Long>(idsForInstall);
    }

    /**
     * Empty constructor
     */
    public InstallVersionsOnSite() {
        // All fields keep their defaults: references are null, srcConfigVersionId is 0, and
        // unpackJava and startUpgradeWizard are false.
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

    public long getSrcConfigVersionId() {
        return srcConfigVersionId;
    }

    public boolean isUnpackJava() {
        return unpackJava;
    }

    public VersionStatus getTargetStatus() {
        return targetStatus;
    }

    /**
     * No constructor sets this flag. It is false unless setStartUpgradeWizard(true) was called.
     */
    public boolean isStartUpgradeWizard() {
        return startUpgradeWizard;
    }

    public void setStartUpgradeWizard(final boolean startUpgradeWizard) {
        this.startUpgradeWizard = startUpgradeWizard;
    }

    /**
     * Return host ids selected for this version installation
     * @return the idsForInstall
     */
    public List<Long> getIdsForInstall() {
        return idsForInstall;
    }

    /**
     * Sets list of hosts on which version is to be installed
     * @param idsForInstall the idsForInstall to set
     */
    public void setIdsForInstall(final List<Long> idsForInstall) {
        // Stores the given list itself, without the copy the constructors make, so the caller's
        // later changes show through getIdsForInstall.
        this.idsForInstall = idsForInstall;
    }

    public InstallMFMessage getInstallMFMessage() {
        return installMFMessage;
    }

    public void setInstallMFMessage(final InstallMFMessage installMFMessage) {
        this.installMFMessage = installMFMessage;
    }
}
