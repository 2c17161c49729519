/*
 * Describes a domain controller and its bind credentials, loaded from and saved through the shared
 * DatabaseManager. The free-form address is parsed on demand by hostAndPort, host, port and
 * useSsl, which Computer uses to open LDAP connections, and by getAddressAsDN for the search base.
 * fromUser picks a stored controller by matching the user's domain against those hosts and returns
 * a copy with new credentials. save inserts or updates depending on whether an id has been
 * assigned.
 */
package com.cyvivio.datamodel;

import com.cyvivio.server.db.DatabaseManager;
import com.cyvivio.server.db.DisEntityNotFoundException;
import com.cyvivio.server.db.H2XaDatabaseManager;
import com.cyvivio.utilities.NslookupUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A domain controller with the credentials used to bind to it. The address is the domain (or
 * controller) name, optionally with a port ("host:port") or an ldap:// / ldaps:// scheme.
 */
public class DomainController implements DisEntity {
    private static final DatabaseManager db = H2XaDatabaseManager.getInstance();

    private static final String FIELD_ID = "ID";
    private static final String FIELD_ADDRESS = "ADDRESS";
    private static final String FIELD_USERNAME = "USERNAME";
    private static final String FIELD_PASSWORD = "PASSWORD";

    private static final String LDAPS_SCHEME = "ldaps://";
    private static final int LDAP_PORT = 389;
    private static final int LDAPS_PORT = 636;

    /**
     * 0 until the controller is inserted.
     */
    private long id = 0;
    private String address;
    private String userName;
    private String password;

    /**
     * Public because getResultSetBySql builds rows through this constructor by reflection.
     */
    public DomainController(ResultSet rs) throws SQLException {
        this(rs.getLong(FIELD_ID), rs.getString(FIELD_ADDRESS), rs.getString(FIELD_USERNAME), rs.getString(FIELD_PASSWORD));
    }

    /**
     * Leaves id at 0, so the first save inserts the controller.
     */
    public DomainController(String address, String userName, String password) {
        this.address = address;
        this.userName = userName;
        this.password = password;
    }

    public DomainController(long id, String address, String userName, String password) {
        this.id = id;
        this.address = address;
        this.userName = userName;
        this.password = password;
    }

    public static DomainController fromId(long id) throws DisEntityNotFoundException {
        return db.getDomainController(id);
    }

    /**
     * Finds the stored controller of the user's domain ("user@domain.tld" or "DOMAIN\\user") and
     * returns a copy of it that carries the given user and password.
     *
     * @return null if the user name has no domain or no stored controller serves that domain
     */
    public static DomainController fromUser(String user, String password) {
        String domain = NslookupUtil.parseUserName(user).getDomainName();
        // An empty or null domain ends the search before any controller is loaded.
        if (domain == null || domain.isEmpty()) {
            return null;
        }
        String domainLower = domain.toLowerCase();
        // The first matching stored controller wins. Domain CORP, lowered to corp, matches host
        // corp.example.com by the prefix test, and domain corp.example.com matches host
        // dc1.corp.example.com by the suffix test.
        for (DomainController dc : loadAll()) {
            String host = dc.host().toLowerCase();
            // a NetBIOS domain name matches the first label of the DNS domain
            if (host.equals(domainLower) || host.endsWith("." + domainLower) || host.startsWith(domainLower + ".")) {
                // The result is a new object, so the stored controller is unchanged; it keeps the
                // stored id, so calling save on it updates that row with these credentials.
                return new DomainController(dc.getId(), dc.getAddress(), user, password);
            }
        }
        return null;
    }

    /**
     * Passwords are not read (the query returns '' for them).
     */
    public static List<DomainController> loadAll() {
        return db.getAllDomainControllers();
    }

    public void save() throws SQLException {
        // An id of 0 means the controller is not stored yet; the id returned by the insert is
        // kept, so later saves update.
        if (id == 0) {
            id = db.insertDomainController(this);
        } else {
            db.updateDomainController(this);
        }
    }

    public void delete() throws SQLException {
        db.deleteDomainController(this);
    }

    /**
     * "corp.example.com" gives "DC=corp,DC=example,DC=com"; scheme and port are dropped.
     */
    @JsonIgnore
    public String getAddressAsDN() {
        // Only this method handles a null address; host, port and useSsl need a non-null address.
        if (address == null) {
            return null;
        }
        return Arrays.stream(host().split("\\.")).map(part -> "DC=" + part).collect(Collectors.joining(","));
    }

    /**
     * The address without scheme and path, e.g. "host:636".
     */
    private String hostAndPort() {
        String s = address.trim().replaceFirst("(?i)^ldaps?://", "");
        int slash = s.indexOf('/');
        return slash >= 0 ? s.substring(0, slash) : s;
    }

    String host() {
        String s = hostAndPort();
        int colon = s.indexOf(':');
        return colon >= 0 ? s.substring(0, colon) : s;
    }

    int port() {
        String s = hostAndPort();
        int colon = s.indexOf(':');
        if (colon >= 0) {
            // The text after the first colon must be a number, or Integer.parseInt throws
            // NumberFormatException.
            return Integer.parseInt(s.substring(colon + 1));
        }
        // With no explicit port, ldaps gets 636 and anything else 389.
        return useSsl() ? LDAPS_PORT : LDAP_PORT;
    }

    boolean useSsl() {
        String s = hostAndPort();
        return address.trim().toLowerCase().startsWith(LDAPS_SCHEME) || s.endsWith(":" + LDAPS_PORT);
    }

    @Override
    public long getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
