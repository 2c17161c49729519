/*
 * Request to delete setup files from a repository by id, with a manualFix flag that defaults to
 * false.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.List;

public class DeleteSetupFileFromRepository extends Message {
    private List<Long> fileIds;
    /**
     * Only the three-argument constructor changes this. The two-argument and no-arg constructors
     * keep false, and no setter exists.
     */
    private boolean manualFix = false;

    public DeleteSetupFileFromRepository(String cyvivioSite, List<Long> fileIds) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.fileIds = fileIds;
    }

    public DeleteSetupFileFromRepository(String cyvivioSite, List<Long> fileIds,
            boolean manualFix) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.fileIds = fileIds;
        this.manualFix = manualFix;
    }

    public DeleteSetupFileFromRepository() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public List<Long> getFileIds() {
        return fileIds;
    }

    /**
     * Replaces the id list reference; the constructors also store the caller's list without
     * copying.
     */
    public void setFileIds(List<Long> fileIds) {
        this.fileIds = fileIds;
    }

    public boolean isManualFix() {
        return manualFix;
    }
}
