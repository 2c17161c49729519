package com.cyvivio.server.mq;

/**
 * Class representing Ldap connection provider
 */
public class LdapProvider {

    // the user Ldap provider settings
    private String userProvider;

    /**
     * Whether the user Ldap provider is reached over SSL. It is false until set.
     */
    private boolean useSSL;

    public String getUserProvider() {
        return userProvider;
    }

    public void setUserProvider(String userProvider) {
        this.userProvider = userProvider;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }
}
