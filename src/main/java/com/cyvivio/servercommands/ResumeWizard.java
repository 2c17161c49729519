/*
 * Command message that pairs a site name with an action string. No setters exist, so both values
 * are fixed when the object is built.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

public class ResumeWizard extends Message {

    private String siteName;    
    private String action;

    /**
     * Resumes the wizard with the given action
     * 
     * @param siteName
     * @param action
     */
    public ResumeWizard(String siteName, String action) {
        super(siteName, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        // The site name goes to the superclass and is also kept here, so getSiteName reads this
        // field.
        this.siteName = siteName;
        this.action = action;
    }

    public ResumeWizard() {
        // getSiteName and getAction return null here, because only the superclass receives the
        // empty site name.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public String getSiteName() {
        return siteName;
    }

    public String getAction() {
        return action;
    }
}
