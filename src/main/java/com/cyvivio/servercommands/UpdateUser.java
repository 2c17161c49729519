/*
 * Message carrying the id, name, password and ppk of one user. Each field has a public getter and
 * setter, and the constructor takes them in that order after the site name, with the operation and
 * user ids from OperationIDStorage.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

/**
 * Request to set name, password and ppk of the user with the given id.
 */
public class UpdateUser extends Message {

    /**
     * A primitive id, so it stays 0 when the message is built with the no-arg constructor and
     * never set.
     */
    private long id;
    private String name;
    private String password;
    private String ppk;

    public UpdateUser() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public UpdateUser(String cyvivioSite, long id, String name, String password, String ppk) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.id = id;
        this.name = name;
        this.password = password;
        this.ppk = ppk;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPpk(String ppk) {
        this.ppk = ppk;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getPpk() {
        return ppk;
    }
}
