package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.List;

/**
 * Command to repair site
 */
public class RepairSite extends Message {
    /** true means repair all site hosts */
    private boolean fullRepairAll;
    /** list of host names which are to be repaired */
    private List<String> hostNames;

    /**
     * Constructor
     * @param siteName Name of site which is to be repaired
     * @param fullRepairAll true means repair all site hosts
     * @param hostNames list of host names which are to be repaired
     */
    public RepairSite(final String siteName, final boolean fullRepairAll, final List<String> hostNames) {
        super(siteName, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        // Both values are kept as given, and nothing ties one to the other. hostNames may be null
        // or empty whatever fullRepairAll says.
        this.fullRepairAll = fullRepairAll;
        this.hostNames = hostNames;
    }

    /**
     * Empty constructor
     */
    public RepairSite() {
        // fullRepairAll stays false and has no setter; only hostNames can be set later.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    /**
     * Returns true means repair all site hosts
     * @return State of full repair flag
     */
    public boolean isFullRepairAll() {
        return fullRepairAll;
    }

    /**
     * Set list of host names which are to be repaired
     * @param hostNames list of host names
     */
    public void setHostNames(final List<String> hostNames) {
        this.hostNames = hostNames;
    }

    /**
     * Get list of host names which are to be repaired
     * @return List of host names
     */
    public List<String> getHostNames() {
        return hostNames;
    }
}
