package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.List;

/**
 * Command to remove aliases from host
 */
public class RemoveAliasesFromHost extends Message {
    /** ID of host from which aliases should be removed */
    private long hostId;
    /** ID of aliases to be removed */
    private List<Long> aliasIds;

    /**
     * Constructor
     * @param siteName Name of site
     * @param hostId ID of host from which aliases should be removed
     * @param aliasIds ID of aliases to be removed
     */
    public RemoveAliasesFromHost(final String siteName, final long hostId, final List<Long> aliasIds) {
        super(siteName, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.hostId = hostId;
        // The alias id list is stored as given, not copied. A null or empty list is not rejected
        // here.
        this.aliasIds = aliasIds;
    }

    /**
     * Empty constructor
     */
    public RemoveAliasesFromHost() {
        // hostId is 0 and aliasIds is null. There are no setters, so these defaults stay.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    /**
     * Get ID of host from which aliases should be removed
     * @return Id of host
     */
    public long getHostId() {
        return hostId;
    }

    /**
     * Get IDs of aliases to be removed
     * @return Ids of aliases
     */
    public List<Long> getAliasIds() {
        return aliasIds;
    }
}
