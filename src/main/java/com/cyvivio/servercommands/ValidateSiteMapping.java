/*
 * Command message that carries only a site name, kept both in the superclass and in its own field.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

public class ValidateSiteMapping extends Message {

    private String siteName;

    /**
     * Validation process after mapping is done for a site
     * @param siteName
     */
    public ValidateSiteMapping(String siteName) {
        super(siteName, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.siteName = siteName;
    }    

    public ValidateSiteMapping() {
        // The local siteName stays null here while the superclass gets an empty string, so
        // getSiteName returns null.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public String getSiteName() {
        return siteName;
    }
}
