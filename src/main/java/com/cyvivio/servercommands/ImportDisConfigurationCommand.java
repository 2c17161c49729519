package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.importconfig.ImportedHost;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.Map;

/**
 * Command carrying imported hosts grouped by site, together with a DIS user id and a Cyvivio user
 * id. Both are separate from the user id the Message base reads from OperationIDStorage.
 */
public class ImportDisConfigurationCommand extends Message {
    private Map<String, Map<String, ImportedHost>> sites;
    private long disUserId;
    private long cyvivioUserId;

    /**
     * Blank constructor
     */
    public ImportDisConfigurationCommand() {
        // sites stays null and both user ids stay 0 until the setters run.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    /**
     * Constructor
     *
     * @param remoteId    Name of site
     * @param sites       Imported hosts grouped by site
     * @param disUserId   DIS user id
     * @param cyvivioUserId Cyvivio user id
     */
    public ImportDisConfigurationCommand(final String remoteId, final Map<String, Map<String, ImportedHost>> sites,
                                         final long disUserId, final long cyvivioUserId) {
        super(remoteId, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        // The map is stored as given, not copied.
        this.sites = sites;
        this.disUserId = disUserId;
        this.cyvivioUserId = cyvivioUserId;
    }

    public Map<String, Map<String, ImportedHost>> getSites() {
        return sites;
    }

    public void setSites(final Map<String, Map<String, ImportedHost>> sites) {
        this.sites = sites;
    }

    public long getDisUserId() {
        return disUserId;
    }

    public void setDisUserId(final long disUserId) {
        this.disUserId = disUserId;
    }

    public long getCyvivioUserId() {
        return cyvivioUserId;
    }

    public void setCyvivioUserId(final long cyvivioUserId) {
        this.cyvivioUserId = cyvivioUserId;
    }
}
