/*
 * Runs a live server through its REST commands and checks how versions move through scan, install,
 * abort, activation, start, stop and delete on one site, polling the server's views and user log
 * until each expected state appears. The setup builds the site from an uploaded layout, approves
 * it, installs the agents over a JMS queue and fills the repository folder with setup files. The
 * ordered tests then share the static site id and whatever server and host state each one leaves
 * behind. Host failures and holds are switched on per host through machine(...), and each test
 * removes the ones it sets. The helpers wrap POST calls, unpack the "value" array of a view and
 * look rows up by one field.
 */
package com.cyvivio.it;

import static com.cyvivio.it.DisServerRun.WORK;
import static com.cyvivio.it.DisServerRun.await;
import static com.cyvivio.it.DisServerRun.call;
import static com.cyvivio.it.DisServerRun.find;
import static com.cyvivio.it.DisServerRun.machine;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.jms.Connection;
import javax.jms.Session;
import javax.management.Attribute;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.servercommands.InstallOrUpdateAgentOnHost;

import dis.standin.WindowsHost;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

/**
 * Versions on a site of two hosts (a third joins in test 8) with connected agents (jobs 40-44, 47, 61, 64): scan and reset, install from the
 * repository through delay groups (with an MF and the configuration of another version), abort, activate and switch, start and stop, delete. The agents are the stand-ins
 * (dis.standin.Agent); a test puts versions on a host or makes it fail a message through its machine.properties
 * (fail.&lt;MessageType&gt;=&lt;error&gt;). The repository is a folder whose name is the UNC path \\VM\SETUPS, in the
 * working folder. The tests run in order, each on what the earlier ones left.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VersionsIT {
    private static final String SITE = "VERSIONS_SITE";
    private static final String H7 = "DISHOST-7.DIS.TEST";
    private static final String H8 = "DISHOST-8.DIS.TEST";
    private static final String H13 = "DISHOST-13.DIS.TEST";
    /**
     * The same Path is written to by the tests and sent to the server as the repository in test 2,
     * so both sides read the same setup files.
     */
    private static final Path REPO = WORK.resolve("\\\\VM\\SETUPS");
    /**
     * Set once in the setup and used by most helpers; hosts() reads the id from the site view
     * instead.
     */
    private static long siteId;
    /**
     * Null until heartbeatsIntoUserLog first reads the password file, then reused on every later
     * call.
     */
    private static String jmxPassword;

    /**
     * Each await blocks until the server's views reach the state the next step needs, so the order
     * matters: the hosts must exist before approval, approval must come before the agent installs,
     * and the agents must be running before any test.
     */
    @BeforeAll
    static void siteWithTwoConnectedAgents() throws Exception {
        DisServerRun.start();
        // Sets the folder that holds each host's files; later checks read hosts/<HOST>/... under
        // WORK, so this path and those reads must agree.
        System.setProperty("dis.standin.hosts", WORK.resolve("hosts").toString());
        long user = DisServerRun.siteUser();
        String boundary = "layoutBoundary";
        String csv = "Site,Host,Tag\n" + SITE + ",dishost-7\n" + SITE + ",dishost-8\n";
        // Hand-built multipart body with a single file part; the CRLF line ends and the closing
        // --boundary-- follow the multipart format, and the boundary must match the Content-Type
        // header below.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"layout.csv\"\r\n"
                + "Content-Type: text/csv\r\n\r\n" + csv + "\r\n--" + boundary + "--\r\n";
        // The same user id is sent for both user parameters, and the bearer token comes from the
        // running server.
        HttpRequest upload = HttpRequest.newBuilder(URI.create(DisServerRun.REST + "/config/upload?disUserId=" + user + "&cyvivioUserId=" + user))
                .header("Authorization", "Bearer " + DisServerRun.token()).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        assertEquals(200, DisServerRun.client().send(upload, HttpResponse.BodyHandlers.ofString()).statusCode());
        // The upload is processed after the 200 reply, so this polls; site() gives null until the
        // site exists, and the first condition stops hosts() from being called before then.
        await(() -> site() != null && hosts().size() == 2);
        siteId = site().getLong("id");
        post("/cmd/approveSiteConfiguration", new JsonObject().put("site", SITE));
        // The JsonArray streams plain Objects, so each row is cast before its status is read.
        await(() -> hosts().stream().allMatch(h -> "APPROVED".equals(((JsonObject) h).getString("host_on_site_status"))));
        // the agents are installed as job 22 does it (the approval queues the same command once the domain accepts the users)
        installAgents(H7, H8);
        await(() -> hosts().stream().allMatch(h -> "RUNNING".equals(((JsonObject) h).getString("network_status"))));
        Files.createDirectories(REPO);
        // Four setups are written; test 2 waits until at least three of them are offered. Each
        // file's content names its version, so a copied file can be told apart from the others.
        for (String v : new String[]{"8.2_200", "8.3_300", "8.4_400", "8.5_500"}) {
            Files.writeString(REPO.resolve("DALETGALAXY_" + v + "_x64_English.exe"), "setup " + v);
        }
    }

    /**
     * Both hosts start with 8.1_100 ACTIVE. The first scan fails on dishost-8 but still reaches
     * READY, with 8.1 found on dishost-7. The reset then empties the site's version list, and a
     * clean second scan brings 8.1 back as ACTIVE site-wide.
     */
    @Test
    @Order(1)
    void scanFindsTheVersionsOnTheHostsAndResetForgetsThem() throws Exception {
        // The key joins version, hotfix and revision with slashes, so the empty hotfix leaves a
        // double slash between 8.1 and 100.
        machine(H7, "version.8.1//100", "ACTIVE");
        machine(H8, "version.8.1//100", "ACTIVE");
        machine(H8, "fail.ScanInstalledVersionsOnHostMessage", "Access to the registry key is denied");
        post("/cmd/scanInstalledVersionsOnSiteHosts", new JsonObject().put("site", SITE));
        // The failure is checked first, and the site must still come back to READY although one
        // host failed.
        await(() -> userLog(H8).contains("Scanning version error: Access to the registry key is denied"));
        await(() -> "READY".equals(site().getString("status")) && "ACTIVE".equals(onHost(H7, "8.1")));
        await(() -> userLog(H7).contains("[Server] - Version [8.1_100] found and added on Host [" + H7 + "] after scanning"));

        post("/cmd/resetVersionsOnSite", new JsonObject().put("site", SITE));
        // The reset clears only the server's records; the hosts keep their version properties, so
        // the next scan finds 8.1 again.
        await(() -> versions().isEmpty());

        machine(H8, "fail.ScanInstalledVersionsOnHostMessage", null);
        post("/cmd/scanInstalledVersionsOnSiteHosts", new JsonObject().put("site", SITE));
        // The site view names a version in full with dots (8.1.100), while onHost matches the host
        // view on the version alone (8.1).
        await(() -> "READY".equals(site().getString("status")) && "ACTIVE".equals(version("8.1.100")));
        assertEquals("ACTIVE", onHost(H8, "8.1"));
    }

    /**
     * dishost-8 goes into Later, whose delay is one hour, while dishost-7 stays in its own group.
     * The test can finish in time only if dishost-8 starts before that hour is up, once dishost-7
     * has completed.
     */
    @Test
    @Order(2)
    void installWaitsForTheDelayGroupAndCopiesWhenTheServerLetsIt() throws Exception {
        post("/cmd/repository", new JsonObject().put("repository", REPO.toString()));
        // Polls until the server lists the new repository's setups for installation; the reply is
        // parsed straight from call.
        await(() -> new JsonObject(call("POST", "/cmd/getVersionsForInstallationOnSite", new JsonObject().put("site", SITE).put("filters", "").encode()).body())
                .getJsonArray("value").size() >= 3);
        // 3_600_000 ms is one hour, far longer than any await.
        post("/cmd/installVersionDelayGroup", new JsonObject().put("site_id", siteId).put("host_group", "Later").put("installation_delay", 3_600_000));
        // group returns 0 when no group of that name exists yet, so a positive id means the group
        // was created.
        await(() -> group("Later") > 0);
        setGroup(H8, group("Later"));

        install("8.2", "200");
        await(() -> "INSTALLED".equals(onHost(H7, "8.2")) && "INSTALLED".equals(onHost(H8, "8.2")));
        await(() -> "READY".equals(site().getString("status")));
        // dishost-8 waits an hour unless the server ends its group's wait (EndDelayGroupWait) when dishost-7's group is done
        String h7Done = "[Server] - Setup for Version [8.2_200] completed on Host [" + H7 + "]: installed from DALETGALAXY_8.2_200_x64_English.exe. "
                + "Version Consistency Report request was sent to host";
        await(() -> userLog(H8).contains("[Agent] - Running setup DALETGALAXY_8.2_200_x64_English.exe") && userLog(H7).contains(h7Done));
        // The log is newest first, so a smaller index means a later message. For [H8 copy, H7
        // done, H7 copy], indexOf of the copy line finds index 0, which is below 1, so the assert
        // holds only if some copy was logged after dishost-7 finished.
        List<String> log = userLog(null);
        assertTrue(log.indexOf("[Agent] - Copying setup DALETGALAXY_8.2_200_x64_English.exe") < log.indexOf(h7Done), log.toString());
        assertTrue(log.contains("[Agent] - Setup waits for its delay group " + group("Later")));
        // The setup file has reached dishost-8's setups folder under the working folder.
        assertTrue(Files.exists(WORK.resolve("hosts/" + H8 + "/setups/DALETGALAXY_8.2_200_x64_English.exe")));

        // 8.3 comes with an MF and the configuration of 8.2, which the site's rules select (*.xml: CyvivioService.xml)
        Files.writeString(REPO.resolve("MANUALFIX.8.3.300_MF_1.MSI"), "MF#1 of 8.3_300");
        // A one-element array lets the lambda hand the id out. The sum of the matching rows is the
        // MF's id when it is listed and 0 before then, so the await repeats until it appears.
        long[] mf = new long[1];
        await(() -> (mf[0] = new JsonArray(call("POST", "/cmd/repository/mf/list", "{}").body()).stream().map(JsonObject.class::cast)
                .filter(m -> m.getString("fullPath").endsWith("MANUALFIX.8.3.300_MF_1.MSI")).mapToLong(m -> m.getLong("id")).sum()) > 0);
        // Asks for the versions that dishost-7 can take a configuration from and picks the row for
        // 8.2; its id goes into the install below.
        long from = find(post("/cmd/getSourceConfigVersionsView", new JsonObject().put("hostIds", new JsonArray().add(hostId(H7))).put("targetVersionId", 0))
                .getJsonArray("value"), "version", "8.2").getLong("id");
        // dishost-8 rejects AddVersion, so 8.3 is installed on dishost-7 only and ends FAILED on
        // dishost-8.
        machine(H8, "fail.AddVersionMessage", "There is not enough space on the disk");
        // The source configuration id is sent as a string, while the MF setup id and MF number are
        // numbers.
        post("/cmd/installVersionOnSite", new JsonObject().put("site", SITE).put("version", "8.3").put("hotfix", "").put("revision", "300")
                .put("unpackJava", false).put("srcConfigVersionId", String.valueOf(from)).put("mfSetupId", mf[0]).put("mfNo", 1));
        await(() -> "INSTALLED".equals(onHost(H7, "8.3")) && "FAILED".equals(onHost(H8, "8.3")));
        Path versions = WORK.resolve("hosts/" + H7 + "/cyvivio");
        // The new version's folder records MF number 1.
        assertEquals("1", Files.readString(versions.resolve("8.3__300/mf")));
        // The configuration file copied into 8.3 must equal 8.2's, byte for byte as text.
        assertEquals(Files.readString(versions.resolve("8.2__200/CyvivioService.xml")), Files.readString(versions.resolve("8.3__300/CyvivioService.xml")));
        await(() -> userLog(H8).contains("[Server] - Cannot complete setup for Version [8.3_300] on Host [" + H8 + "]: There is not enough space on the disk"));
        machine(H8, "fail.AddVersionMessage", null);
    }

    @Test
    @Order(3)
    void anInstallationWaitingForItsGroupIsAborted() throws Exception {
        setGroup(H7, group("Later"));
        // Heartbeats are written into the user log only while this switch is on, so the waiting
        // agents show in the log.
        heartbeatsIntoUserLog(true);
        install("8.4", "400");
        // both hosts wait for the group, and the agents' progress and heartbeats show it
        await(() -> progress("8.4", "400").stream().allMatch(p -> "Waiting".equals(p.getString("stage")) && p.getInteger("progress") == 5)
                && progress("8.4", "400").size() == 2);
        await(() -> userLog(H7).stream().anyMatch(m -> m.matches("\\[Server] - Heartbeat for Operation ID \\[.+] processed")));
        // Turned off once a heartbeat line has been seen, since userLog reads only the newest 2000
        // rows.
        heartbeatsIntoUserLog(false);
        post("/cmd/abortInstallationOnSite", new JsonObject().put("site", SITE).put("version", "8.4").put("hotfix", "").put("revision", "400"));
        await(() -> "ABORTED".equals(onHost(H7, "8.4")) && "ABORTED".equals(onHost(H8, "8.4")));
        await(() -> "READY".equals(site().getString("status")));
        await(() -> userLog(H8).contains("[Server] - Version [8.4_400] installation aborted on Host [" + H8 + "]"));
        // Puts dishost-7 back in Default, so later installs do not wait an hour for it.
        setGroup(H7, group("Default"));
    }

    @Test
    @Order(4)
    void activationSwitchesFromTheActiveVersionAndAFailedHostIsActivatedAgain() throws Exception {
        machine(H8, "fail.SwitchVersionMessage", "Service Cyvivio did not stop in time");
        activate("8.2", "200");
        await(() -> "ACTIVE".equals(onHost(H7, "8.2")) && "INSTALLED".equals(onHost(H7, "8.1")) && "FAILED".equals(onHost(H8, "8.2")));
        await(() -> userLog(H8).contains("[Agent] - Switch failed: Service Cyvivio did not stop in time"));
        await(() -> userLog(H8).contains("[Server] - Could not activate (switch) Version [8.2_200] from Version [8.1_100]"));

        machine(H8, "fail.SwitchVersionMessage", null);
        activate("8.2", "200");
        await(() -> "ACTIVE".equals(onHost(H8, "8.2")) && "ACTIVE".equals(version("8.2.200")));
        await(() -> "READY".equals(site().getString("status")));
    }

    @Test
    @Order(5)
    void theSiteStartsAndStops() throws Exception {
        // Only dishost-8 fails to start, so dishost-7 reaches RUNNING alone.
        machine(H8, "fail.StartVersionMessage", "The service did not respond to the start request");
        post("/cmd/startCyvivioSite", new JsonObject().put("site", SITE).put("runDataIntegrity", false));
        await(() -> "RUNNING".equals(onHost(H7, "8.2")) && "FAILED".equals(onHost(H8, "8.2")));
        await(() -> userLog(H8).contains("[Agent] - Start failed: The service did not respond to the start request"));
        machine(H8, "fail.StartVersionMessage", null);
        // the failed host leaves the site's version FAILED: it is activated again before the site stops and starts
        post("/cmd/stopCyvivioSite", new JsonObject().put("site", SITE).put("stopAllCyvivioProcesses", false));
        // The stop is refused while the site's version is FAILED, which is why the version is
        // activated again before the next start.
        await(() -> userLog(null).contains("[Server] - Stop Active Version on Site [" + SITE + "] was canceled because Version Status is [FAILED]"));
        activate("8.2", "200");
        await(() -> "ACTIVE".equals(onHost(H8, "8.2")) && "ACTIVE".equals(version("8.2.200")) && "READY".equals(site().getString("status")));
        post("/cmd/startCyvivioSite", new JsonObject().put("site", SITE).put("runDataIntegrity", false));
        await(() -> "RUNNING".equals(onHost(H7, "8.2")) && "RUNNING".equals(onHost(H8, "8.2")));
        await(() -> "true".equals(call("GET", "/cmd/siteIsRunning/" + siteId, null).body()));
        // The host's machine properties show the service as running.
        assertEquals("RUNNING", WindowsHost.of(H8).machine().getProperty("service.CyvivioService"));
        post("/cmd/stopCyvivioSite", new JsonObject().put("site", SITE).put("stopAllCyvivioProcesses", false));
        await(() -> "ACTIVE".equals(onHost(H7, "8.2")) && "ACTIVE".equals(onHost(H8, "8.2")));
        // Read once without polling, because the await above already saw both hosts stopped.
        assertEquals("false", call("GET", "/cmd/siteIsRunning/" + siteId, null).body());
    }

    @Test
    @Order(6)
    void aVersionIsDeletedFromOneHostAndFromTheSite() throws Exception {
        // hostIds limits the delete to dishost-7; dishost-8's copy is not touched.
        post("/cmd/deleteVersionFromSite", new JsonObject().put("site", SITE).put("version", "8.4").put("hotfix", "").put("revision", "400")
                .put("hostIds", new JsonArray().add(hostId(H7))));
        // a partial delete leaves the host's copy FAILED, which the code reads as "absent"
        await(() -> "FAILED".equals(onHost(H7, "8.4")) && "READY".equals(site().getString("status")));
        // dishost-8 keeps the ABORTED status from test 3.
        assertEquals("ABORTED", onHost(H8, "8.4"));
        // The agent has removed the version's property from dishost-7.
        assertTrue(!WindowsHost.of(H7).machine().containsKey("version.8.4//400"));

        machine(H8, "fail.DeleteVersionMessage", "The file is in use");
        // With no hostIds the delete covers the site, and dishost-8 fails it here.
        post("/cmd/deleteVersionFromSite", new JsonObject().put("site", SITE).put("version", "8.4").put("hotfix", "").put("revision", "400"));
        await(() -> "FAILED".equals(onHost(H8, "8.4")));
        await(() -> userLog(H8).contains("[Agent] - Delete failed: The file is in use"));
        machine(H8, "fail.DeleteVersionMessage", null);
        post("/cmd/deleteVersionFromSite", new JsonObject().put("site", SITE).put("version", "8.4").put("hotfix", "").put("revision", "400"));
        // The rows vanish from both host views and from the site view only after every host has
        // deleted the version.
        await(() -> onHost(H7, "8.4") == null && onHost(H8, "8.4") == null && version("8.4.400") == null);
    }

    @Test
    @Order(7)
    void anInstallationWithNoHostInTheFirstDelayGroupStartsWhenTheHostsGroupEnds() throws Exception {
        // A group with a 2000 ms delay; both hosts go into it, leaving no host in an earlier group
        // to wait for.
        post("/cmd/installVersionDelayGroup", new JsonObject().put("site_id", siteId).put("host_group", "Soon").put("installation_delay", 2000));
        await(() -> group("Soon") > 0);
        setGroup(H7, group("Soon"));
        setGroup(H8, group("Soon"));
        install("8.5", "500");
        await(() -> "INSTALLED".equals(onHost(H7, "8.5")) && "INSTALLED".equals(onHost(H8, "8.5")) && "READY".equals(site().getString("status")));
    }

    @Test
    @Order(8)
    void theNextDelayGroupWaitsUntilEveryHostOfTheGroupBeforeItHasInstalled() throws Exception {
        // dishost-7 and dishost-8 start at once (Default, delay 0), and dishost-8 holds its setup after its copy;
        // dishost-13 waits an hour in Later unless the server ends its wait when both have installed
        long user = DisServerRun.siteUser();
        // Adds dishost-13 to the site directly in Later; the reply is not checked, and the await
        // below waits for the third host instead.
        call("POST", "/cmd/hosts", new JsonObject().put("site_id", siteId).put("hostNames", new JsonArray().add(H13))
                .put("dis_user_id", user).put("cyvivio_user_id", user).put("installationDelayId", group("Later")).encode());
        await(() -> hosts().size() == 3);
        // The new host comes in unapproved, so the site is approved again before its agent is
        // installed.
        post("/cmd/approveSiteConfiguration", new JsonObject().put("site", SITE));
        await(() -> hosts().stream().allMatch(h -> "APPROVED".equals(((JsonObject) h).getString("host_on_site_status"))));
        installAgents(H13);
        await(() -> hosts().stream().allMatch(h -> "RUNNING".equals(((JsonObject) h).getString("network_status"))));
        setGroup(H7, group("Default"));
        setGroup(H8, group("Default"));
        // A fresh setup gives this test a version that no host has yet.
        Files.writeString(REPO.resolve("DALETGALAXY_8.6_600_x64_English.exe"), "setup 8.6_600");
        await(() -> call("POST", "/cmd/getVersionsForInstallationOnSite", new JsonObject().put("site", SITE).put("filters", "").encode())
                .body().contains("\"8.6\""));
        String copying = "[Agent] - Copying setup DALETGALAXY_8.6_600_x64_English.exe";
        // The hold keeps dishost-8 from running its setup after its copy, so its group cannot
        // finish while dishost-13 is watched.
        machine(H8, "hold.AddVersionMessage", "true");
        try {
            install("8.6", "600");
            await(() -> "INSTALLED".equals(onHost(H7, "8.6")) && userLog(H8).contains(copying));
            // Gives dishost-13 three seconds in which it must not start copying while dishost-8
            // has not installed.
            Thread.sleep(3000);
            assertFalse(userLog(H13).contains(copying));
        } finally {
            // Removed in finally, so a failed assertion cannot leave dishost-8 holding its setup
            // for the later tests.
            machine(H8, "hold.AddVersionMessage", null);
        }
        await(() -> "INSTALLED".equals(onHost(H8, "8.6")) && "INSTALLED".equals(onHost(H13, "8.6")) && "READY".equals(site().getString("status")));
    }

    @Test
    @Order(9)
    void aScanCompletesWhenAHostReportsWithoutTheMfAVersionTheSiteHasWithAnMfButTheHostHasNoRecordOf() throws Exception {
        // 8.3_300 is on dishost-7 with MF#1 and FAILED on dishost-8 (test 2); a delete from dishost-7 alone that dishost-7
        // fails becomes the version's last operation, which has no record of dishost-8
        machine(H7, "fail.DeleteVersionMessage", "The file is in use");
        // The delete names dishost-7 alone, and the failure injected above makes it fail there.
        post("/cmd/deleteVersionFromSite", new JsonObject().put("site", SITE).put("version", "8.3").put("hotfix", "").put("revision", "300")
                .put("hostIds", new JsonArray().add(hostId(H7))));
        await(() -> userLog(H7).contains("[Server] - Could not delete Version [8.3_300] from Host [" + H7 + "]") && "READY".equals(site().getString("status")));
        machine(H7, "fail.DeleteVersionMessage", null);

        // dishost-8 now has 8.3 installed without the MF: its report fails the version there and the scan completes
        machine(H8, "version.8.3//300", "INSTALLED");
        // The property set above puts 8.3 on dishost-8 with no MF record for this scan to find.
        post("/cmd/scanInstalledVersionsOnSiteHosts", new JsonObject().put("site", SITE));
        await(() -> userLog(H8).contains("[Server] - Version [8.3_300] on Host [" + H8 + "] has not MF or MF# < 1"));
        await(() -> "READY".equals(site().getString("status")));
    }

    /**
     * Sends one install-or-update-agent command per host to the server's command queue as a JMS
     * text message. The session is not transacted and acknowledges automatically, and closing the
     * connection also closes the session and its producers.
     */
    private static void installAgents(String... hosts) throws Exception {
        Connection c = new ActiveMQConnectionFactory("admin", "admin", "tcp://localhost:8405").createConnection();
        Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        for (String host : hosts) {
            s.createProducer(s.createQueue("server.commands")).send(s.createTextMessage(
                    new AgentCommandMessageWrapper(new InstallOrUpdateAgentOnHost(SITE, host)).getContentAsString()));
        }
        c.close();
    }

    /**
     * Installs without an MF and sends "0" as the source configuration id, unlike test 2, which
     * names 8.2's id.
     */
    private static void install(String version, String revision) throws Exception {
        post("/cmd/installVersionOnSite", new JsonObject().put("site", SITE).put("version", version).put("hotfix", "").put("revision", revision)
                .put("unpackJava", false).put("srcConfigVersionId", "0"));
    }

    private static void activate(String version, String revision) throws Exception {
        post("/cmd/activateVersionOnSite", new JsonObject().put("site", SITE).put("version", version).put("hotfix", "").put("revision", revision));
    }

    /**
     * Sets the server's IsWriteHeartbeatIntoLog attribute over JMX as controlRole. The password
     * line reads as a role followed by its password, so split(" ")[1] takes the second word. The
     * connector is closed after each call.
     */
    private static void heartbeatsIntoUserLog(boolean on) throws Exception {
        // the JDK replaces the password in the file by its hash on the first log-in, so it is read once
        jmxPassword = jmxPassword != null ? jmxPassword : Files.readString(WORK.resolve("jmxremote.password")).trim().split(" ")[1];
        String password = jmxPassword;
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:10980/jmxrmi");
        try (JMXConnector jmx = JMXConnectorFactory.connect(url, Map.of(JMXConnector.CREDENTIALS, new String[]{"controlRole", password}))) {
            jmx.getMBeanServerConnection().setAttribute(new ObjectName("com.cyvivio.dis:type=DisServer,name=Configuration"),
                    new Attribute("IsWriteHeartbeatIntoLog", on));
        }
    }

    /**
     * Fails the test on any reply other than 200, naming the path. An empty body or an array body
     * such as [1,2] becomes {}, so for those replies getJsonArray("value") gives null.
     */
    private static JsonObject post(String path, JsonObject body) throws Exception {
        HttpResponse<String> reply = call("POST", path, body.encode());
        assertEquals(200, reply.statusCode(), path);
        return new JsonObject(reply.body().isEmpty() || reply.body().startsWith("[") ? "{}" : reply.body());
    }

    private static JsonObject site() throws Exception {
        // Gives null until the uploaded layout has been processed, as the setup's first await
        // relies on.
        return find(post("/cmd/siteView", new JsonObject()).getJsonArray("value"), "name", SITE);
    }

    private static JsonArray hosts() throws Exception {
        // Reads the site id from the site view on every call, which costs two requests, and lists
        // at most 100 hosts.
        return post("/cmd/getHostsConfigView", new JsonObject().put("siteId", site().getLong("id")).put("offset", 0).put("limit", 100)).getJsonArray("value");
    }

    private static long hostId(String name) throws Exception {
        return find(hosts(), "name", name).getLong("id");
    }

    /**
     * The PATCH reply is not checked; the await waits until the host view shows the new group, so
     * the next step sees it.
     */
    private static void setGroup(String host, long group) throws Exception {
        long user = DisServerRun.siteUser();
        call("PATCH", "/cmd/hosts", new JsonObject().put("host_id", hostId(host)).put("site_id", siteId).put("dis_user_id", user)
                .put("cyvivio_user_id", user).put("installationDelayId", group).encode());
        await(() -> find(hosts(), "name", host).getLong("installation_delay_id") == group);
    }

    private static long group(String name) throws Exception {
        // Looks the group up by its host_group name among the site's first 100 delay groups.
        JsonObject g = find(post("/cmd/installVersionDelayView", new JsonObject().put("siteId", siteId).put("offset", 0).put("limit", 100)
                .put("filters", "").put("orderBy", "")).getJsonArray("value"), "host_group", name);
        // 0 means no group has that name yet, which the awaits read as "not created".
        return g == null ? 0 : g.getLong("id");
    }

    /** The site-wide status of a version ("8.2.200"), or null if the site does not have it. */
    private static String version(String printable) throws Exception {
        JsonObject v = find(post("/cmd/getVersions2Show", new JsonObject().put("siteId", siteId)).getJsonArray("value"), "version", printable);
        return v == null ? null : v.getString("version_status");
    }

    private static JsonArray versions() throws Exception {
        return post("/cmd/getVersions2Show", new JsonObject().put("siteId", siteId)).getJsonArray("value");
    }

    /** The status of a version on one host, or null if the host does not have it. */
    private static String onHost(String host, String version) throws Exception {
        // Matches on the version alone, so "8.4" finds that version's row whatever its revision.
        JsonObject v = find(post("/cmd/getHostOperationsView", new JsonObject().put("hostId", hostId(host))).getJsonArray("value"), "version", version);
        return v == null ? null : v.getString("version_status");
    }

    /**
     * Takes the version's last operation id from the site's version view and asks for per-host
     * progress on it. It returns an empty list before the version shows up, which the size check
     * in test 3 covers.
     */
    private static List<JsonObject> progress(String version, String revision) throws Exception {
        JsonObject v = find(versionsOnSite(), "version", version);
        if (v == null) {
            return List.of();
        }
        return post("/cmd/getOperationProgressByHostView", new JsonObject().put("offset", 0).put("limit", 100)
                .put("operationId", v.getString("last_operation_id")).put("version", version).put("hotfix", "").put("revision", revision)
                .put("filters", "").put("orderBy", "")).getJsonArray("value").stream().map(JsonObject.class::cast).collect(Collectors.toList());
    }

    private static JsonArray versionsOnSite() throws Exception {
        return post("/cmd/versionsOnSiteView", new JsonObject().put("siteId", siteId).put("filters", "").put("orderBy", "")).getJsonArray("value");
    }

    /** The user-log messages, newest first, of one host (or of all with null). */
    private static List<String> userLog(String host) throws Exception {
        // Reads only the newest 2000 rows and filters them by target_host on the client.
        return post("/cmd/userlogs", new JsonObject().put("offset", 0).put("limit", 2000).put("filters", "").put("orderBy", ""))
                .getJsonArray("value").stream().map(JsonObject.class::cast).filter(r -> host == null || host.equals(r.getString("target_host")))
                .map(r -> r.getString("message")).collect(Collectors.toList());
    }
}
