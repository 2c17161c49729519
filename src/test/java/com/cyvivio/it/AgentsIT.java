/*
 * Drives the shared server through the life of hosts on a site. startServerWithADomainAndASite
 * registers a directory-backed domain controller and two users, then imports a two-host layout.
 * The ordered tests then approve the site, stop and restart agents, change an agent revision,
 * check host details, download an RDP file, try a user the directory lacks, and finally delete
 * both hosts. Machine state is changed through WindowsHost and read back only through the
 * REST-backed helpers host, status and userLog, each polled with await. Each test relies on the
 * state the previous one left, so the @Order values must stay in sequence.
 */
package com.cyvivio.it;

import static com.cyvivio.it.DisServerRun.await;
import static com.cyvivio.it.DisServerRun.call;
import static com.cyvivio.it.DisServerRun.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.management.Attribute;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import dis.standin.WindowsHost;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

/**
 * Agents on two hosts (jobs 21, 22, 23, 25, 59, 60) through the stand-ins of wmiwrapper, the agent and the
 * Windows programs (README, "Stand-ins"), which the started server reaches as it would on Windows. The site
 * AGENTS is imported with dishost-1 and dishost-2, whose users the domain of this machine's name knows (a
 * small directory that the approve checks the users against). The tests run in order and the last removes
 * both hosts again, so the other classes find them free.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentsIT {
    private static final String SITE = "AGENTS";
    /**
     * Host names as the hosts view lists them, upper-cased and fully qualified, although the
     * layout rows name them "dishost-1" and so on.
     */
    private static final String H1 = "DISHOST-1.DIS.TEST";
    private static final String H2 = "DISHOST-2.DIS.TEST";
    private static final String H3 = "DISHOST-3.DIS.TEST";
    private static String domain;
    private static InMemoryDirectoryServer directory;

    @BeforeAll
    static void startServerWithADomainAndASite() throws Exception {
        // Does nothing if another test class already started the server in this JVM, so this class
        // shares its database and working folder.
        DisServerRun.start();
        // Points dis.standin.hosts at WORK/hosts, the folder from which test 1 later reads an
        // installed agent's config.conf.
        System.setProperty("dis.standin.hosts", DisServerRun.WORK.resolve("hosts").toString());
        domain = InetAddress.getLocalHost().getHostName().toUpperCase();
        // The directory knows only agent.dis and agent.svc, which test 7 relies on when it adds
        // agent.gone.
        directory = DisServerRun.directory("dis", "agent.dis", "agent.svc");
        // The address uses the lower-cased local host name and the directory's ephemeral port. The
        // bind name DOMAIN\agent.dis is rewritten by the directory's interceptor into its own DN.
        post("POST", "/cmd/domaincontroller", new JsonObject().put("address", domain.toLowerCase() + ":" + directory.getListenPort())
                .put("username", domain + "\\agent.dis").put("password", "secret"));
        for (String user : new String[]{"agent.dis", "agent.svc"}) {
            post("POST", "/cmd/users", new JsonObject().put("name", domain + "\\" + user).put("password", "secret"));
        }
        // userId returns 0 for an unknown user, so this waits until both users exist and at least
        // one domain controller is listed.
        await(() -> userId("agent.dis") > 0 && userId("agent.svc") > 0
                && new JsonArray(call("GET", "/cmd/domaincontroller/all", null).body()).size() > 0);
        // dishost-1 carries the tag NameServer and dishost-2 has none. agent.dis becomes the DIS
        // user, and importLayout adds agent.svc as the second user.
        importLayout(SITE + ",dishost-1,NameServer\n" + SITE + ",dishost-2,\n", userId("agent.dis"));
        await(() -> host(H1) != null && host(H2) != null);
    }

    @AfterAll
    static void stopDomain() {
        // Only the directory is shut down here. The server keeps running for the other test
        // classes, and the last test has already removed both hosts.
        directory.shutDown(true);
    }

    @Test
    @Order(1)
    void approvingTheSiteInstallsAnAgentOnEachHostAndTheBridgeMarksItActive() throws Exception {
        // Before approval the imported host has network status CREATED.
        assertEquals("CREATED", host(H1).getString("network_status"));
        post("POST", "/cmd/approveSiteConfiguration", new JsonObject().put("site", SITE));
        await(() -> "RUNNING".equals(status(H1)) && "RUNNING".equals(status(H2)));
        assertEquals("APPROVED", host(H2).getString("host_on_site_status"));
        Properties installed = new Properties();
        // The agent's config.conf under the host's folder is read as properties to check the
        // message-queue user written at install.
        installed.load(Files.newBufferedReader(DisServerRun.WORK.resolve("hosts/" + H2 + "/agent/config.conf")));
        assertEquals("admin", installed.getProperty("mq.user"));
        await(() -> userLog().contains("[Server] - Host [" + H2 + "] is active"));
    }

    @Test
    @Order(2)
    void aHostWhoseAgentStopsStaysDisconnectedUntilItsAgentIsStartedAgain() throws Exception {
        // Stopping the installer service on both machines is what the server must notice as a lost
        // agent.
        machine(H2, m -> m.setProperty("service.CyvivioInstallerService", "STOPPED"));
        machine(H1, m -> m.setProperty("service.CyvivioInstallerService", "STOPPED"));
        await(() -> "NOT_CONNECTED".equals(status(H2)) && "NOT_CONNECTED".equals(status(H1)));
        await(() -> userLog().contains("[Server] - Host [" + H2 + "] is disconnected"));
        // The 3 s pause shows the host does not return to RUNNING on its own while its service
        // stays stopped.
        Thread.sleep(3000); // the bridge keeps trying: nothing answers
        assertEquals("NOT_CONNECTED", status(H2));

        // Only H2's id is sent, so H1 must stay NOT_CONNECTED until
        // startAllDisconnectedHostsOnSite is called.
        post("POST", "/cmd/startDisconnectedHost", new JsonObject().put("site", SITE)
                .put("hostIds", new JsonArray().add(host(H2).getLong("id"))));
        await(() -> "RUNNING".equals(status(H2)));
        assertEquals("NOT_CONNECTED", status(H1));
        post("POST", "/cmd/startAllDisconnectedHostsOnSite", new JsonObject().put("site", SITE));
        await(() -> "RUNNING".equals(status(H1)));
        await(() -> userLog().contains("[Server] - Re-installing Agent on Host [" + H1 + "]!"));
    }

    @Test
    @Order(3)
    void anAgentOfAnotherRevisionIsUpdated() throws Exception {
        // The await at 240 only passes once the server has updated the agent and the agentRevision
        // key is gone from the machine properties again.
        machine(H1, m -> m.setProperty("agentRevision", "099999"));
        await(() -> userLog().stream().anyMatch(l -> l.startsWith("[Server] - Host Agent has incompatible Revision [099999]")));
        await(() -> "RUNNING".equals(status(H1)) && !WindowsHost.of(H1).machine().containsKey("agentRevision"));
    }

    @Test
    @Order(4)
    void hostDetailsGiveCredentialsOsDiskAndServicesAndReportAWrongPassword() throws Exception {
        machine(H1, m -> {
            m.setProperty("service.CyvivioService", "RUNNING");
            m.setProperty("service.CyvivioNameServiceServer", "STOPPED");
            // 53687091200 bytes is 50 × 1024³, which the view reports as free_space 50.
            m.setProperty("freeSpace", "53687091200");
        });
        // OS checking is switched on over JMX only for this test. The finally block turns it off
        // again so later tests and classes see the default.
        setCheckOs(true);
        try {
            JsonObject check = new JsonObject().put("site", SITE).put("hostNames", new JsonArray().add(H1)).put("checkCredentials", true)
                    .put("checkOs", true).put("checkFreeSpace", true).put("checkCyvivioService", true).put("checkNameService", true);
            post("POST", "/cmd/checkHostDetails", check);
            // the agent reports the host's disk too (job 60), so the view may show its report first
            await(() -> "OK".equals(host(H1).getString("credential_status")) && "RUNNING".equals(host(H1).getString("daletservice_status"))
                    && host(H1).getLong("free_space") == 50);
            assertEquals("Microsoft Windows Server 2019 Standard", host(H1).getString("os"));

            long dis = userId("agent.dis");
            // The server's copy of the password is changed to one the directory rejects, and only
            // checkCredentials stays true for the second check. check.put changes the same object,
            // so the second request reuses it with those flags off.
            post("PATCH", "/cmd/users", new JsonObject().put("id", dis).put("name", domain + "\\agent.dis").put("password", "wrong"));
            post("POST", "/cmd/checkHostDetails", check.put("checkOs", false).put("checkFreeSpace", false)
                    .put("checkCyvivioService", false).put("checkNameService", false));
            await(() -> "Access is denied.".equals(host(H1).getString("credential_status")));
            await(() -> userLog().contains("credentials check failed for dis user, host: " + H1));
            // The password is restored inside the try, so later tests can still connect as
            // agent.dis.
            post("PATCH", "/cmd/users", new JsonObject().put("id", dis).put("name", domain + "\\agent.dis").put("password", "secret"));
        } finally {
            setCheckOs(false);
        }
    }

    @Test
    @Order(5)
    void agentsReportTheirHostsUnasked() throws Exception {
        // The server is never asked here; the new OS value must reach the view from the agent's
        // own report.
        machine(H2, m -> m.setProperty("os", "Microsoft Windows Server 2022 Datacenter"));
        await(() -> "Microsoft Windows Server 2022 Datacenter".equals(host(H2).getString("os")));
    }

    @Test
    @Order(6)
    void anRdpFileConnectsToTheHostAsItsDisUser() throws Exception {
        HttpResponse<String> rdp = call("POST", "/cmd/DownloadRDPFile", new JsonObject().put("host", H1).encode());
        assertEquals(200, rdp.statusCode());
        assertTrue(rdp.body().contains("full address:s:" + H1 + "\n"));
        assertTrue(rdp.body().contains("username:s:agent.dis\ndomain:s:" + domain + "\n"));
        assertTrue(rdp.body().contains("password 51:b:01000000D08C9DDF0115D1118C7A00C04FC297EB"));
    }

    @Test
    @Order(7)
    void aSiteWhoseDisUserTheDomainRefusesGetsNoAgent() throws Exception {
        // agent.gone exists on the server but not in the directory, so binding as it fails.
        post("POST", "/cmd/users", new JsonObject().put("name", domain + "\\agent.gone").put("password", "secret"));
        await(() -> userId("agent.gone") > 0);
        importLayout("AGENTS_GONE,dishost-3,NameServer\n", userId("agent.gone"));
        await(() -> host("AGENTS_GONE", H3) != null);
        post("POST", "/cmd/approveSiteConfiguration", new JsonObject().put("site", "AGENTS_GONE"));
        await(() -> userLog().contains("[Server] - DIS User credentials are wrong for Host [" + H3 + "]"));
        // The failed credential check leaves the host at CREATED and starts no agent process.
        assertEquals("CREATED", host("AGENTS_GONE", H3).getString("network_status"));
        assertNull(WindowsHost.of(H3).agentProcess());

        // Removal is two-step: deleteHost only marks the host DELETED, and the next approval drops
        // it from the view.
        post("POST", "/cmd/deleteHost", new JsonObject().put("site", "AGENTS_GONE").put("hostNames", new JsonArray().add(H3)));
        await(() -> "DELETED".equals(host("AGENTS_GONE", H3).getString("host_on_site_status")));
        post("POST", "/cmd/approveSiteConfiguration", new JsonObject().put("site", "AGENTS_GONE"));
        await(() -> host("AGENTS_GONE", H3) == null);
    }

    @Test
    @Order(8)
    void discardingRollsARemovalBackAndApprovingItUninstallsTheAgents() throws Exception {
        JsonObject delete = new JsonObject().put("site", SITE).put("hostNames", new JsonArray().add(H2));
        post("POST", "/cmd/deleteHost", delete);
        await(() -> "DELETED".equals(host(H2).getString("host_on_site_status")));
        // Discarding the pending deletion brings H2 back to APPROVED and RUNNING.
        post("POST", "/cmd/discardSiteConfiguration", new JsonObject().put("site", SITE));
        await(() -> "APPROVED".equals(host(H2).getString("host_on_site_status")) && "RUNNING".equals(status(H2)));

        // delete.put replaces hostNames in the same JsonObject, so the request now names both
        // hosts.
        post("POST", "/cmd/deleteHost", delete.put("hostNames", new JsonArray().add(H1).add(H2)));
        await(() -> "DELETED".equals(host(H1).getString("host_on_site_status")) && "DELETED".equals(host(H2).getString("host_on_site_status")));
        post("POST", "/cmd/approveSiteConfiguration", new JsonObject().put("site", SITE));
        // After approval the hosts leave the view first. The agent processes end afterwards, hence
        // the second await.
        await(() -> host(H1) == null && host(H2) == null);
        await(() -> WindowsHost.of(H1).agentProcess() == null && WindowsHost.of(H2).agentProcess() == null);
        assertFalse(WindowsHost.of(H2).agentListening());
        assertNull(WindowsHost.of(H2).machine().getProperty("service.CyvivioInstallerService"));
    }

    /**
     * Builds the multipart body by hand with the boundary "layout" and the header row
     * Site,Host,Tag. The server processes the upload after replying, so only status 200 is checked
     * here and callers await the hosts.
     */
    private static void importLayout(String rows, long disUser) throws Exception {
        String body = "--layout\r\nContent-Disposition: form-data; name=\"file\"; filename=\"layout.csv\"\r\n"
                + "Content-Type: text/csv\r\n\r\nSite,Host,Tag\n" + rows + "\r\n--layout--\r\n";
        HttpRequest request = HttpRequest.newBuilder(URI.create(DisServerRun.REST + "/config/upload?disUserId=" + disUser
                        + "&cyvivioUserId=" + userId("agent.svc")))
                .header("Authorization", "Bearer " + DisServerRun.token())
                .header("Content-Type", "multipart/form-data; boundary=layout")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        assertEquals(200, DisServerRun.client().send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    private static void machine(String host, Consumer<Properties> change) throws Exception {
        WindowsHost.of(host).update(change);
    }

    private static void setCheckOs(boolean on) throws Exception {
        // The password is the second space-separated word of jmxremote.password, used with the
        // role controlRole.
        String password = Files.readString(DisServerRun.WORK.resolve("jmxremote.password")).trim().split(" ")[1];
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:10980/jmxrmi");
        try (JMXConnector jmx = JMXConnectorFactory.connect(url, Map.of(JMXConnector.CREDENTIALS, new String[]{"controlRole", password}))) {
            // Sets the IsCheckOs attribute of the DisServer Configuration MBean on the fixed JMX
            // port 10980.
            jmx.getMBeanServerConnection().setAttribute(new ObjectName("com.cyvivio.dis:type=DisServer,name=Configuration"),
                    new Attribute("IsCheckOs", on));
        }
    }

    private static long userId(String name) throws Exception {
        // Matches the full name DOMAIN\name and returns 0 when no user matches, which is why the
        // awaits test for a value greater than 0.
        return new JsonArray(call("GET", "/cmd/users", null).body()).stream().map(JsonObject.class::cast)
                .filter(u -> (domain + "\\" + name).equals(u.getString("name"))).mapToLong(u -> u.getLong("id")).findFirst().orElse(0);
    }

    private static long siteId(String site) throws Exception {
        // Returns 0 when the site is not listed. host then queries with siteId 0 and finds no
        // hosts.
        return post("POST", "/cmd/siteView", new JsonObject()).getJsonArray("value").stream().map(JsonObject.class::cast)
                .filter(s -> site.equals(s.getString("name"))).mapToLong(s -> s.getLong("id")).findFirst().orElse(0);
    }

    private static JsonObject host(String name) throws Exception {
        return host(SITE, name);
    }

    private static JsonObject host(String site, String name) throws Exception {
        // Only the first 100 hosts of the site are searched. The method returns null when the name
        // is absent, and the deletion tests wait for that.
        JsonArray hosts = post("POST", "/cmd/getHostsConfigView", new JsonObject().put("siteId", siteId(site)).put("offset", 0)
                .put("limit", 100)).getJsonArray("value");
        return hosts.stream().map(JsonObject.class::cast).filter(h -> name.equals(h.getString("name"))).findFirst().orElse(null);
    }

    private static String status(String name) throws Exception {
        // Throws NullPointerException if the host is missing from the view.
        return host(name).getString("network_status");
    }

    private static List<String> userLog() throws Exception {
        // Only the first 1000 messages, with no filter and the default order, are searched by the
        // contains checks.
        return post("POST", "/cmd/userlogs", new JsonObject().put("offset", 0).put("limit", 1000).put("filters", "").put("orderBy", ""))
                .getJsonArray("value").stream().map(r -> ((JsonObject) r).getString("message")).collect(Collectors.toList());
    }
}
