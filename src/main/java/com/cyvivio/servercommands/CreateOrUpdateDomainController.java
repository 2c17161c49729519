/*
 * Message describing one domain controller by address and login, where the id selects between
 * create and update. Both explicit constructors take the operation and user ids from
 * OperationIDStorage at construction. The four-argument constructor delegates with a null id, so
 * it always builds a create request.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

/**
 * Request to create a domain controller (id null) or to update the credentials of the one with the
 * given id.
 */
public class CreateOrUpdateDomainController extends Message {

    /**
     * A boxed Long, so null can mean "no id yet"; a primitive would default to 0.
     */
    private Long id;
    private String address;
    private String username;
    private String password;

    public CreateOrUpdateDomainController() {
        // Every field stays null, which as a request reads as a create with no address or login
        // until the setters run.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public CreateOrUpdateDomainController(Long id, String cyvivioSite, String address, String username, String password) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.id = id;
        this.address = address;
        this.username = username;
        this.password = password;
    }

    public CreateOrUpdateDomainController(String cyvivioSite, String address, String username, String password) {
        this(null, cyvivioSite, address, username, password);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
