/*
 * Reads computer names from a domain controller over LDAP and checks that the controller's
 * credentials can bind. Both public methods go through connect, which derives host, port, SSL use
 * and bind name from the DomainController, and both close the connection through
 * try-with-resources. The listing pages through a subtree search with the simple paged results
 * control, carrying the server's cookie from each request to the next, and returns Computer
 * objects that hold only a host name.
 */
package com.cyvivio.datamodel;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.net.SocketFactory;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/**
 * A computer account read from a domain controller. Serialised by Jackson as {"hostName": ...}.
 */
public class Computer {
    private final static Logger logger = LoggerFactory.getLogger(Computer.class);

    /**
     * Only these two attributes are requested, so the returned entries carry nothing else.
     */
    private static final String ATTR_DNS_HOST_NAME = "dNSHostName";
    private static final String ATTR_CN = "cn";
    /**
     * Active Directory returns at most 1000 entries per page by default.
     */
    private static final int PAGE_SIZE = 500;

    /**
     * Null when the entry had neither dNSHostName nor cn.
     */
    private final String hostName;

    private Computer(String hostName) {
        this.hostName = hostName;
    }

    /**
     * Binds with the controller's credentials and lists the computer objects under its domain DN.
     * The host name is dNSHostName, or cn when that attribute is missing.
     */
    public static List<Computer> getComputersListFromDomain(DomainController domainController) throws LDAPException {
        List<Computer> result = new ArrayList<>();
        try (LDAPConnection connection = connect(domainController)) {
            // The search base is the DN built from the controller's host, so a controller
            // addressed as dc1.corp.local searches under DC=dc1,DC=corp,DC=local.
            SearchRequest request = new SearchRequest(domainController.getAddressAsDN(), SearchScope.SUB,
                    Filter.createEqualityFilter("objectClass", "computer"), ATTR_DNS_HOST_NAME, ATTR_CN);
            // The first request sends a null cookie to start paging; each later request sends the
            // cookie from the previous page so the server goes on from where it stopped.
            ASN1OctetString cookie = null;
            do {
                request.setControls(new SimplePagedResultsControl(PAGE_SIZE, cookie));
                SearchResult searchResult = connection.search(request);
                for (SearchResultEntry entry : searchResult.getSearchEntries()) {
                    String dnsHostName = entry.getAttributeValue(ATTR_DNS_HOST_NAME);
                    result.add(new Computer(dnsHostName != null ? dnsHostName : entry.getAttributeValue(ATTR_CN)));
                }
                SimplePagedResultsControl pageControl = SimplePagedResultsControl.get(searchResult);
                // A response without the paging control, or with an empty cookie, ends the loop.
                // For example, 1200 computers come back as pages of 500, 500 and 200, and the loop
                // stops after the third page.
                cookie = pageControl == null ? null : pageControl.getCookie();
            } while (cookie != null && cookie.getValueLength() > 0);
        }
        return result;
    }

    /**
     * @return true if a simple bind with the controller's user and password succeeds
     */
    public static boolean checkCredentials(DomainController domainController) {
        // Building the connection performs the bind, so reaching the body means the bind
        // succeeded; the connection is closed at once.
        try (LDAPConnection ignored = connect(domainController)) {
            return true;
        } catch (LDAPException e) {
            // Only the address, the user name and the LDAP error text are logged.
            logger.error("Bind to domain controller [{}] as [{}] failed: {}", domainController.getAddress(),
                    domainController.getUserName(), e.getMessage());
            return false;
        }
    }

    /**
     * Opens a connection to the controller and binds with its credentials. A user name without
     * domain is bound as user@domain.
     */
    private static LDAPConnection connect(DomainController domainController) throws LDAPException {
        LDAPConnectionOptions options = new LDAPConnectionOptions();
        // Referrals are not chased to other servers.
        options.setFollowReferrals(false);
        SocketFactory socketFactory = null;
        if (domainController.useSsl()) {
            try {
                socketFactory = new SSLUtil(new TrustAllTrustManager()).createSSLSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new LDAPException(ResultCode.CONNECT_ERROR, e.getMessage(), e);
            }
        }
        String bindName = domainController.getUserName();
        if (!bindName.contains("@") && !bindName.contains("\\")) {
            bindName = bindName + "@" + domainController.host();
        }
        // A null socketFactory gives a plain LDAP connection; the constructor connects and binds,
        // and throws LDAPException if either step fails.
        return new LDAPConnection(socketFactory, options, domainController.host(), domainController.port(),
                bindName, domainController.getPassword());
    }

    public String getHostName() {
        return hostName;
    }
}
