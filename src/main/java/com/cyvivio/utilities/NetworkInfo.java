/*
 * Name and address look-ups for the server: canonical host names through InetAddress, and the
 * domain-controller SRV look-up through either a native nslookup process or JNDI DNS. On the JNDI
 * path, each SRV record is rewritten in the layout nslookup prints on Windows, and the IPv4
 * addresses of all targets are appended after the records, so both paths yield the same text
 * shape. The class holds no state.
 */
package com.cyvivio.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkInfo {
    private final static Logger logger = LoggerFactory.getLogger(NetworkInfo.class);

    private NetworkInfo() {
    }

    public static String getCanonicalName(String host) throws UnknownHostException {
        // Resolves the name forward, then reverse. If the reverse look-up fails,
        // getCanonicalHostName returns the address text instead. A failed forward look-up throws
        // UnknownHostException.
        return InetAddress.getByName(host).getCanonicalHostName();
    }

    /**
     * The canonical name of the local host; "localhost" when the local host name does not resolve.
     */
    public static String getLocalHostFqdn() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            logger.error("getLocalHostFqdn", e);
            // The loopback address's host name, typically "localhost".
            return InetAddress.getLoopbackAddress().getHostName();
        }
    }

    /**
     * The SRV look-up of _ldap._tcp.dc._msdcs.&lt;domain&gt; as the text of Windows' nslookup, which
     * DisServerImpl.getLdapConfig parses: "Non-existent domain" for an unknown name, else lines
     * ending in "\r\n" that hold "port = &lt;port&gt;" and "internet address = &lt;IPv4&gt;". On
     * Windows nslookup itself runs; elsewhere (where nslookup, if installed, prints another form)
     * the same text is built from a JNDI DNS look-up (the system's DNS servers, or those that the JNDI setting
     * java.naming.provider.url names, e.g. dns://dc.example.com).
     */
    public static String getLdapServerForDomain(String domain) throws IOException {
        String name = "_ldap._tcp.dc._msdcs." + domain;
        // Matched by prefix, so both "Windows 10" and "Windows Server 2019" take the nslookup
        // path.
        if (System.getProperty("os.name").startsWith("Windows")) {
            // stderr is merged into stdout so any error text nslookup prints ends up in the
            // result. The exit code is never checked.
            Process process = new ProcessBuilder(List.of("nslookup", "-type=SRV", name)).redirectErrorStream(true).start();
            try (InputStream in = process.getInputStream()) {
                // readAllBytes blocks until nslookup closes its output. The bytes are decoded with
                // the platform's default charset.
                return new String(in.readAllBytes(), Charset.defaultCharset());
            }
        }
        return lookupSrvAsNslookupText(name);
    }

    private static String lookupSrvAsNslookupText(String name) throws IOException {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        StringBuilder records = new StringBuilder();
        StringBuilder addresses = new StringBuilder();
        try {
            DirContext ctx = new InitialDirContext(env);
            try {
                // Requests the SRV attribute only. A name that exists but has no SRV records
                // yields null here, and the method then returns an empty string.
                Attribute srv = ctx.getAttributes(name, new String[]{"SRV"}).get("SRV");
                if (srv != null) {
                    NamingEnumeration<?> values = srv.getAll();
                    while (values.hasMore()) {
                        // "priority weight port target."
                        String[] parts = values.next().toString().trim().split("\\s+");
                        // Strips the trailing root dot. For example, "0 100 389 dc1.example.com."
                        // gives port 389 and target dc1.example.com.
                        String target = parts[3].endsWith(".") ? parts[3].substring(0, parts[3].length() - 1) : parts[3];
                        records.append(name).append("\tSRV service location:\r\n")
                                .append("          priority       = ").append(parts[0]).append("\r\n")
                                .append("          weight         = ").append(parts[1]).append("\r\n")
                                .append("          port           = ").append(parts[2]).append("\r\n")
                                .append("          svr hostname   = ").append(target).append("\r\n");
                        // Addresses collect in a separate builder and are written after all record
                        // blocks, as nslookup lists them after the answers.
                        appendAddresses(target, addresses);
                    }
                }
            } finally {
                // Closed in finally so that a failing look-up does not leave the context open.
                ctx.close();
            }
        } catch (NameNotFoundException e) {
            // The JNDI DNS provider raises NameNotFoundException for a name that does not exist,
            // and the returned text mirrors nslookup's message for that case.
            return "*** can't find " + name + ": Non-existent domain\r\n";
        } catch (NamingException e) {
            // Other naming failures, such as a timeout or an unreachable server, become an
            // IOException.
            throw new IOException("SRV look-up of " + name + " failed: " + e.getMessage(), e);
        }
        return records.append(addresses).toString();
    }

    /**
     * Only IPv4 addresses are written, so a target that resolves to IPv6 alone adds no line. An
     * unresolvable target is logged and skipped, which leaves its record without an address line.
     */
    private static void appendAddresses(String target, StringBuilder addresses) {
        try {
            for (InetAddress address : InetAddress.getAllByName(target)) {
                if (address instanceof Inet4Address) {
                    addresses.append(target).append("\tinternet address = ").append(address.getHostAddress()).append("\r\n");
                }
            }
        } catch (UnknownHostException e) {
            logger.warn("no address for {}", target);
        }
    }
}
