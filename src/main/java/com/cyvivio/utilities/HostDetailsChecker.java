/*
 * Static helpers that build a query URL for the local WMI-wrapper service and return its trimmed
 * text answer. Every remote check goes through query, which encodes each path segment, turns the
 * user name into UPN form and reads the whole response through URLUtils. Only checkCredentials
 * catches the IOException; the other methods pass it on. executeFreeSpaceCalculate also parses the
 * two numbers of its answer into a CalcResult, while getOsLocally reads JVM properties instead of
 * calling the service.
 */
package com.cyvivio.utilities;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remote host checks through the local WMI-wrapper HTTP service: each query is
 * http://localhost:3333/&lt;Action&gt;/&lt;host&gt;/&lt;UPN user&gt;/&lt;password&gt;[/&lt;more&gt;] with URL-encoded
 * path segments, answered with text:
 * <ul>
 * <li>CheckCredentials: "OK", or an error text;</li>
 * <li>GetOs: the OS caption (Win32_OperatingSystem.Caption);</li>
 * <li>GetOsVersion: the OS version such as "10.0.19045" (Win32_OperatingSystem.Version), or a text
 * containing "error";</li>
 * <li>GetServiceStatus/&lt;host&gt;/&lt;user&gt;/&lt;password&gt;/&lt;service name&gt;: the service state;</li>
 * <li>GetFreeSpace: "&lt;free bytes&gt; &lt;size bytes&gt;" of the system drive.</li>
 * </ul>
 * URLs carry passwords, so they are never logged.
 */
public class HostDetailsChecker {
    private final static Logger logger = LoggerFactory.getLogger(HostDetailsChecker.class);

    private static final String WMI_WRAPPER_URL = "http://localhost:3333/";

    /**
     * Private constructor, as all members are static.
     */
    private HostDetailsChecker() {
    }

    /**
     * Free and total bytes of the system drive, as parsed from the GetFreeSpace answer.
     */
    public static class CalcResult {
        private final long freeSpace;
        private final long size;

        public CalcResult(long freeSpace, long size) {
            this.freeSpace = freeSpace;
            this.size = size;
        }

        public long getFreeSpace() {
            return freeSpace;
        }

        public long getSize() {
            return size;
        }
    }

    /**
     * "OK" when the user can log on to the host, else an error text. Never throws.
     */
    public static String checkCredentials(String host, String user, String pwd) {
        try {
            return query("CheckCredentials", host, user, pwd);
        } catch (IOException e) {
            // Only the message text is logged. The returned text starts with "ERROR: ", so it
            // never equals OK.
            logger.error("checkCredentials {}: {}", host, e.getMessage());
            return "ERROR: " + e.getMessage();
        }
    }

    public static String getOs(String host, String user, String pwd) throws IOException {
        return query("GetOs", host, user, pwd);
    }

    public static String getOsVersion(String host, String user, String pwd) throws IOException {
        return query("GetOsVersion", host, user, pwd);
    }

    public static String getServiceStatus(String host, String user, String pwd, String serviceName) throws IOException {
        return query("GetServiceStatus", host, user, pwd, serviceName);
    }

    public static CalcResult executeFreeSpaceCalculate(String host, String user, String pwd) throws IOException {
        String result = query("GetFreeSpace", host, user, pwd);
        // Splitting on runs of whitespace tolerates several spaces or a tab, and trailing tokens
        // are ignored. For example, "52428800 107374182400" gives free 52428800 and size
        // 107374182400.
        String[] parts = result.split("\\s+");
        try {
            return new CalcResult(Long.parseLong(parts[0]), Long.parseLong(parts[1]));
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            throw new IOException(String.format("Unexpected free space answer for host [%s]: %s", host, result), e);
        }
    }

    public static String getOsLocally() throws IOException {
        // Reads JVM properties only and makes no service call, giving for example "Windows 10
        // 10.0".
        String os = System.getProperty("os.name") + " " + System.getProperty("os.version");
        logger.info("local OS: {}", os);
        return os;
    }

    /**
     * Encodes a value as one URL path segment (a space becomes %20, a slash %2F).
     */
    public static String encodeValue(String value) {
        // URLEncoder produces form encoding, where a space becomes '+', and the replace turns that
        // into path encoding. A literal '+' is already encoded as %2B, so the replace leaves it
        // alone: "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * The user goes to the wrapper as a UPN, as for InstallAgent. Returns the answer trimmed.
     */
    private static String query(String action, String host, String user, String pwd, String... more) throws IOException {
        // Segments are appended in the fixed order host, user, password, then any extras, matching
        // the path layout described above.
        StringBuilder url = new StringBuilder(WMI_WRAPPER_URL).append(action)
                .append('/').append(encodeValue(host))
                .append('/').append(encodeValue(NslookupUtil.parseUserName(user).toUPNName()))
                .append('/').append(encodeValue(pwd));
        for (String value : more) {
            url.append('/').append(encodeValue(value));
        }
        // The trim drops surrounding whitespace and line ends, so callers can compare the answer
        // with OK directly.
        String result = URLUtils.readUrlResult(new URL(url.toString()).openConnection()).trim();
        logger.info("{} for {}: {}", action, host, result);
        return result;
    }
}
