/*
 * Immutable pair of user and domain names; toUPNName joins them into the user@domain form.
 */
package com.cyvivio.datamodel;

/**
 * A user name split into user and domain. The domain is "" when the name had none.
 */
public class FQDN {

    private final String userName;
    private final String domainName;

    public FQDN(String userName, String domainName) {
        this.userName = userName;
        this.domainName = domainName;
    }

    public String getUserName() {
        return userName;
    }

    public String getDomainName() {
        return domainName;
    }

    /**
     * "user@domain", or just "user" when there is no domain.
     */
    public String toUPNName() {
        return domainName.isEmpty() ? userName : userName + "@" + domainName;
    }
}
