/*
 * Command message that carries a site, a repository path string and a force flag; setters can
 * change the repository and the flag after construction.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

public class SetSetupRepository extends Message {

    private String repository;
    private boolean force;

    /**
     * Sets the Cyvivio setup repository path of the site
     * 
     * @param cyvivioSite
     * @param repository
     * @param force
     */
    public SetSetupRepository(String cyvivioSite, String repository, boolean force) {
        // The site name goes to the superclass, while the repository and the force flag are kept
        // in this class.
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.repository = repository;
        this.force = force;
    }

    public SetSetupRepository() {
        // repository starts null and force starts false until the setters are called.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public String getRepository() {
        return repository;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }
}
