/*
 * Decides whether a host name or IP string refers to this machine. When the class loads, it
 * collects the canonical host name and the textual address of every address on every network
 * interface into a case-insensitive set. isLocalAddress answers by looking up that set, and
 * resolves the name only when the set is empty.
 */
package com.cyvivio.tools;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpHelper {
    private static final Logger logger = LoggerFactory.getLogger(IpHelper.class);
    /**
     * CASE_INSENSITIVE_ORDER makes "HOST" and "host" the same entry; the synchronized wrapper
     * guards single calls on the set.
     */
    private static Set<String> localNames = Collections.synchronizedSet(new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
    private static AtomicBoolean initialized = new AtomicBoolean(false);

    static {
        init();
    }

    private static void init() {

        // getAndSet lets the body run at most once, even if init is called again.
        if (initialized.getAndSet(true)) {
            return;
        }
        Enumeration<NetworkInterface> nets = null;
        try {
            nets = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            logger.error("init", e);
        }
        // If enumeration failed, the set stays empty, which switches isLocalAddress to its
        // resolving path.
        if (nets == null) {
            return;
        }

        // getCanonicalHostName may do a reverse name lookup for each address, so class loading can
        // wait on the name service.
        for (NetworkInterface netint : Collections.list(nets)) {
            for (InetAddress addr : Collections.list(netint.getInetAddresses())) {
                // The textual IP is stored as well, so addresses match whether or not the
                // reverse lookup succeeded.
                localNames.add(addr.getCanonicalHostName());
                localNames.add(addr.getHostAddress());
            }
        }
    }

    private IpHelper() {
    }

    /**
     * When the set is filled, ns must equal a stored name or address, ignoring case. No resolution
     * is done, so a name that is not in the set returns false.
     */
    public static boolean isLocalAddress(String ns) {
        if (localNames.isEmpty()) {
            try {
                InetAddress address = InetAddress.getByName(ns);
                if (address.isAnyLocalAddress() || address.isLoopbackAddress()) {
                    logger.debug("is local ip or host: {}", ns);
                    return true;
                }
                // getByInetAddress is non-null when some interface of this machine holds the
                // address.
                boolean res = NetworkInterface.getByInetAddress(address) != null;
                logger.debug("is local ip or host?: {}  {}", ns, res);
                return res;
            } catch (SocketException e) {
                logger.debug("is not local ip or host: {}", ns);
            } catch (UnknownHostException e) {
                logger.error("Unknown host: {}", ns);
            }
            return false;
        }
        return localNames.contains(ns);
    }

    /**
     * Runs one check on a sample name and discards the result.
     */
    public static void main(String[] args) {
        isLocalAddress("workstation.example");
    }
}
