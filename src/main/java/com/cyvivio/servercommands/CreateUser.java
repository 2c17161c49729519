/*
 * Request to create a user with a name, password and ppk string. Either all three come through the
 * full constructor, or the no-arg constructor leaves them null for the setters to fill.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

public class CreateUser extends Message {

    private String name;
    private String password;
    private String ppk;

    public CreateUser() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    /**
     * The password and ppk are held as the plain strings passed in, with no transformation.
     */
    public CreateUser(String cyvivioSite, String name, String password, String ppk) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.name = name;
        this.password = password;
        this.ppk = ppk;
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
