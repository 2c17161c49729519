/*
 * Exercises failure handling of version operations on a two-host site. A before-all step restarts
 * the server with two-second scan intervals appended to server.ini, uploads a CSV layout, approves
 * it, installs the agents through the command queue and fills a setup repository with three
 * versions. The ordered tests then fail, retry, ignore, invalidate and repair installations; check
 * the silent update of a host with the wrong active version; restart over an in-doubt transaction;
 * trigger the stuck-operation watchdog; truncate the user log; and restore a damaged database.
 * Host behaviour is steered through machine settings and WindowsHost, while watchdog timeouts and
 * log limits change at run time over JMX. Each test builds on the site and versions the earlier
 * ones leave.
 */
package com.cyvivio.it;

import static com.cyvivio.it.DisServerRun.WORK;
import static com.cyvivio.it.DisServerRun.await;
import static com.cyvivio.it.DisServerRun.call;
import static com.cyvivio.it.DisServerRun.find;
import static com.cyvivio.it.DisServerRun.machine;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.ResultSet;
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
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.atomikos.datasource.xa.XID;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.servercommands.InstallOrUpdateAgentOnHost;

import dis.standin.WindowsHost;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

/**
 * Jobs 54, 55, 65, 66 and 67: failed hosts, repair, the stuck-operation watchdogs, housekeeping and silent updates.
 * The server is restarted with short watchdog intervals (optional server.ini keys, read when the watchdogs are built);
 * the last test restores the damaged database from a backup and starts the server again with the usual intervals.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RepairIT {
    /**
     * Appended to server.ini in before-all and removed in after-all or in the last test. The same
     * exact string is used for removal, so replace finds it only while the file holds it
     * unchanged.
     */
    private static final String INTERVALS = "SCAN_USER_LOG_SIZE_INTERVAL_SEC = 2\nDB_BACKUP_INTERVAL_SEC = 2\n"
            + "SCAN_VERSION_OPERATION_STATUS_INTERVAL_SEC = 2\nSILENT_ACTIVE_VERSION_UPDATE_ON_HOST_INTERVAL_SEC = 2\n";
    private static final String SITE = "REPAIR_SITE";
    /**
     * Upper-case full names as the host listings and the user log report the layout's short
     * lower-case names.
     */
    private static final String H11 = "DISHOST-11.DIS.TEST";
    private static final String H12 = "DISHOST-12.DIS.TEST";
    /**
     * On Windows this string is an absolute UNC path, and resolve returns it as is; elsewhere it
     * becomes a single file name under WORK.
     */
    private static final Path REPO = WORK.resolve("\\\\VM\\SETUPS");
    /**
     * Set in before-all once the uploaded layout has created the site; the views that take a
     * siteId read it.
     */
    private static long siteId;
    /**
     * The file must already exist when the intervals are appended, because APPEND without CREATE
     * fails on a missing file.
     */
    private static final Path INI = WORK.resolve("server.ini");
    /**
     * The directory the scheduled backups rotate through; only the last test reads it.
     */
    private static final Path BACKUP = WORK.resolve("data/backup");

    @BeforeAll
    static void serverWithShortIntervals() throws Exception {
        // Started once and stopped again so the work directory and server.ini exist before the
        // intervals are appended; launch then runs the server with them.
        DisServerRun.start();
        DisServerRun.stop();
        Files.writeString(INI, INTERVALS, StandardOpenOption.APPEND);
        DisServerRun.launch();
        // the watchdogs run every 2 s; a version operation is stuck after the usual 90 s unless a test says otherwise
        setting("ScanVersionOperationStatusIntervalSec", 90);
        // A system property of this JVM naming a hosts directory under WORK, set before any host
        // is contacted.
        System.setProperty("dis.standin.hosts", WORK.resolve("hosts").toString());
        long user = DisServerRun.siteUser();
        String boundary = "repairLayout";
        // Two rows for one site with an empty Tag column; below, the file goes into a hand-built
        // multipart body with a single file part.
        String csv = "Site,Host,Tag\n" + SITE + ",dishost-11\n" + SITE + ",dishost-12\n";
        HttpRequest upload = HttpRequest.newBuilder(URI.create(DisServerRun.REST + "/config/upload?disUserId=" + user + "&cyvivioUserId=" + user))
                .header("Authorization", "Bearer " + DisServerRun.token()).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; "
                        + "filename=\"layout.csv\"\r\nContent-Type: text/csv\r\n\r\n" + csv + "\r\n--" + boundary + "--\r\n")).build();
        // Only the upload status is immediate; the site and its two hosts appear later, so the
        // next line polls for both.
        assertEquals(200, DisServerRun.client().send(upload, HttpResponse.BodyHandlers.ofString()).statusCode());
        await(() -> site() != null && hosts().size() == 2);
        siteId = site().getLong("id");
        // Approval, then the agent install: each step waits for every host to reach the state the
        // next step needs.
        post("/cmd/approveSiteConfiguration", new JsonObject().put("site", SITE));
        await(() -> hosts().stream().allMatch(h -> "APPROVED".equals(((JsonObject) h).getString("host_on_site_status"))));
        installAgents(H11, H12);
        await(() -> hosts().stream().allMatch(h -> "RUNNING".equals(((JsonObject) h).getString("network_status"))));
        Files.createDirectories(REPO);
        // Three setup files whose names carry the version and revision; their content is only
        // text. The wait below needs the repository scan to offer at least three versions.
        for (String v : new String[]{"9.1_910", "9.2_920", "9.3_930"}) {
            Files.writeString(REPO.resolve("DALETGALAXY_" + v + "_x64_English.exe"), "setup " + v);
        }
        post("/cmd/repository", new JsonObject().put("repository", REPO.toString()));
        await(() -> view("/cmd/getVersionsForInstallationOnSite", new JsonObject().put("site", SITE).put("filters", ""))
                .getJsonArray("value").size() >= 3);
    }

    @AfterAll
    static void usualIntervals() throws Exception {
        // Skipped when the last test has already removed the intervals and restarted the server,
        // so the server is not restarted twice.
        if (Files.readString(INI).contains(INTERVALS)) {
            DisServerRun.stop();
            Files.writeString(INI, Files.readString(INI).replace(INTERVALS, ""));
            DisServerRun.launch();
        }
    }

    /** Installs the agents as job 22 does it (without a domain the approval stops at the users' check). */
    private static void installAgents(String... hosts) throws Exception {
        // Sends one install command per host straight onto the server's command queue over a
        // non-transacted session. The connection is never started, which sending does not need,
        // and closing it also closes the session.
        Connection c = new ActiveMQConnectionFactory("admin", "admin", "tcp://localhost:8405").createConnection();
        Session session = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
        for (String host : hosts) {
            session.createProducer(session.createQueue("server.commands")).send(session.createTextMessage(
                    new AgentCommandMessageWrapper(new InstallOrUpdateAgentOnHost(SITE, host)).getContentAsString()));
        }
        c.close();
    }

    static JsonObject view(String path, JsonObject body) throws Exception {
        return new JsonObject(call("POST", path, body.encode()).body());
    }

    /**
     * Fails the test, with the path as its message, on any status other than 200.
     */
    private static void post(String path, JsonObject body) throws Exception {
        assertEquals(200, call("POST", path, body.encode()).statusCode(), path);
    }

    /**
     * Returns null once the site is gone, which the end of test 6 waits for.
     */
    private static JsonObject site() throws Exception {
        return find(view("/cmd/siteView", new JsonObject()).getJsonArray("value"), "name", SITE);
    }

    /**
     * Reads the site id afresh on each call, so it also works before siteId is set.
     */
    private static JsonArray hosts() throws Exception {
        return view("/cmd/getHostsConfigView", new JsonObject().put("siteId", site().getLong("id")).put("offset", 0).put("limit", 100))
                .getJsonArray("value");
    }

    /**
     * The body shared by the install, repair, ignore and invalidate commands. hotfix is always
     * empty, and operationId is null when a new operation starts.
     */
    private static JsonObject version(String version, String revision, String operationId) {
        return new JsonObject().put("site", SITE).put("version", version).put("hotfix", "").put("revision", revision)
                .put("operationId", operationId);
    }

    /**
     * Only the post's 200 is checked; the tests poll the host and site views for the outcome.
     */
    private static void install(String version, String revision) throws Exception {
        post("/cmd/installVersionOnSite", version(version, revision, null).put("unpackJava", false).put("srcConfigVersionId", "0"));
    }

    /** The status of a version on one host ("9.1"), or null if the host does not have it. */
    private static String onHost(String host, String version) throws Exception {
        // Resolves the host id by name, fetches the host's operation rows and returns the status
        // of the row for the version. find yields null for no match, which the next line handles
        // for the version but not for an unknown host.
        JsonObject v = find(view("/cmd/getHostOperationsView", new JsonObject().put("hostId", find(hosts(), "name", host).getLong("id")))
                .getJsonArray("value"), "version", version);
        return v == null ? null : v.getString("version_status");
    }

    /** The version on the site ("9.1"): its status (version_status) and last operation (last_operation_id). */
    private static JsonObject onSite(String version) throws Exception {
        // Uses siteId, so it is valid only after before-all has set it.
        return find(view("/cmd/versionsOnSiteView", new JsonObject().put("siteId", siteId).put("filters", "").put("orderBy", ""))
                .getJsonArray("value"), "version", version);
    }

    private static long group(String name) throws Exception {
        // Returns 0 when no group has that name. setGroup relies on real ids being above 0 when it
        // waits for a new group.
        JsonObject g = find(view("/cmd/installVersionDelayView", new JsonObject().put("siteId", siteId).put("offset", 0).put("limit", 100)
                .put("filters", "").put("orderBy", "")).getJsonArray("value"), "host_group", name);
        return g == null ? 0 : g.getLong("id");
    }

    /**
     * Creates the group with its delay in milliseconds only if it is missing, then assigns the
     * host to it by PATCH and waits until the host row shows the new delay id.
     */
    private static void setGroup(String host, String name, long delayMillis) throws Exception {
        if (group(name) == 0) {
            post("/cmd/installVersionDelayGroup", new JsonObject().put("site_id", siteId).put("host_group", name).put("installation_delay", delayMillis));
            await(() -> group(name) > 0);
        }
        long user = DisServerRun.siteUser();
        long id = group(name);
        call("PATCH", "/cmd/hosts", new JsonObject().put("host_id", find(hosts(), "name", host).getLong("id")).put("site_id", siteId)
                .put("dis_user_id", user).put("cyvivio_user_id", user).put("installationDelayId", id).encode());
        await(() -> find(hosts(), "name", host).getLong("installation_delay_id") == id);
    }

    /** The user-log messages of one host, newest first. */
    private static List<String> userLog(String host) throws Exception {
        // Reads up to 3000 rows and keeps the messages aimed at the host. Messages about the whole
        // site are read in the tests under the target ALL.
        return view("/cmd/userlogs", new JsonObject().put("offset", 0).put("limit", 3000).put("filters", "").put("orderBy", ""))
                .getJsonArray("value").stream().map(JsonObject.class::cast).filter(r -> host.equals(r.getString("target_host")))
                .map(r -> r.getString("message")).collect(Collectors.toList());
    }

    static int userLogs(String filter) throws Exception {
        // Asks for one row only and returns the total count, which the filter expression narrows;
        // an empty filter counts every record.
        return view("/cmd/userlogs", new JsonObject().put("offset", 0).put("limit", 1).put("orderBy", "")
                .put("filters", filter)).getInteger("@odata.count");
    }

    static void setting(String name, Object value) throws Exception {
        // Takes the second space-separated field of the JMX password file as the password of
        // controlRole.
        String password = Files.readString(WORK.resolve("jmxremote.password")).trim().split(" ")[1];
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:10980/jmxrmi");
        try (JMXConnector jmx = JMXConnectorFactory.connect(url, Map.of(JMXConnector.CREDENTIALS, new String[]{"controlRole", password}))) {
            // Sets one attribute on the server's configuration MBean, so the running server uses
            // the new value without a restart; the connection is closed after each call.
            jmx.getMBeanServerConnection().setAttribute(new ObjectName("com.cyvivio.dis:type=DisServer,name=Configuration"),
                    new Attribute(name, value));
        }
    }

    @Test
    @Order(1)
    void aFailedHostIsRetriedWhileTheOthersInstallThenIgnoredAndInvalidated() throws Exception {
        // dishost-12's agent is down, so its setup waits in the server's queue while dishost-11 fails and is retried
        machine(H12, "service.CyvivioInstallerService", "STOPPED");
        // Waits until the server sees the agent as gone, so the install below leaves this host's
        // setup waiting.
        await(() -> "NOT_CONNECTED".equals(find(hosts(), "name", H12).getString("network_status")));
        // From now on this host answers AddVersionMessage with a disk-space error; setting null
        // later clears it.
        machine(H11, "fail.AddVersionMessage", "There is not enough space on the disk");
        install("9.1", "910");
        await(() -> "FAILED".equals(onHost(H11, "9.1")));
        // With one host failed and the other still waiting, the site version is still INSTALLING,
        // not FAILED.
        assertEquals("INSTALLING", onSite("9.1").getString("version_status"));
        // The id of the install operation, which the retry must name.
        String op = onSite("9.1").getString("last_operation_id");
        machine(H11, "fail.AddVersionMessage", null);
        // The retry names the failed install's operation and only the failed host.
        post("/cmd/repeatOperationForHost", version("9.1", "910", op).put("hosts", new JsonArray().add(H11)));
        await(() -> "INSTALLED".equals(onHost(H11, "9.1")));
        await(() -> userLog(H11).contains("[Server] - Retry Version installation on Host [" + H11 + "] started"));
        // Bringing the second agent back releases its waiting setup; the site version turns
        // INSTALLED and the site READY only when both hosts have it.
        machine(H12, "service.CyvivioInstallerService", "RUNNING");
        await(() -> "INSTALLED".equals(onHost(H12, "9.1")));
        await(() -> "INSTALLED".equals(onSite("9.1").getString("version_status")) && "READY".equals(site().getString("status")));

        machine(H11, "fail.AddVersionMessage", "There is not enough space on the disk");
        install("9.2", "920");
        // This time the other host is up, so the operation ends with one failure: the site version
        // is FAILED while the site itself stays READY.
        await(() -> "FAILED".equals(onHost(H11, "9.2")) && "INSTALLED".equals(onHost(H12, "9.2")) && "READY".equals(site().getString("status")));
        machine(H11, "fail.AddVersionMessage", null);
        String op2 = onSite("9.2").getString("last_operation_id");
        assertEquals("FAILED", onSite("9.2").getString("version_status"));
        // Ignoring the failed host lets the site version count as INSTALLED.
        post("/cmd/ignoreHostInOperation", version("9.2", "920", op2).put("host", H11));
        await(() -> "INSTALLED".equals(onSite("9.2").getString("version_status")));
        await(() -> userLog(H11).contains("[Server] - Host [" + H11 + "] ignored for this operation"));
        // Both hosts of the operation are offered for invalidation, the ignored one included.
        assertEquals(2, view("/cmd/getHostsForInvalidationView", new JsonObject().put("operationId", op2)).getInteger("@odata.count"));
        // Invalidating the ignored host returns the site version to FAILED, the state test 2
        // repairs.
        post("/cmd/invalidateHostForVersionOperationOnSite", version("9.2", "920", op2).put("host", H11));
        await(() -> "FAILED".equals(onSite("9.2").getString("version_status")));
        await(() -> userLog(H11).contains("[Server] - Host was invalidated by User or by silent Active Version updater"));
    }

    @Test
    @Order(2)
    void aFailedInstallationIsRepairedOnItsFailedHostAfterTheValidatorsAndTheAgentCheck() throws Exception {
        // dishost-11's agent is down: the agent check starts it, and the port check reads the host as it is then
        machine(H11, "service.CyvivioInstallerService", "STOPPED");
        await(() -> "NOT_CONNECTED".equals(find(hosts(), "name", H11).getString("network_status")));
        // The repair names the operation that left 9.2 FAILED.
        String op = onSite("9.2").getString("last_operation_id");
        post("/cmd/repairVersionOnSite", version("9.2", "920", op));
        // The repair's agent check must bring the stopped agent back to RUNNING before the version
        // can install.
        await(() -> "RUNNING".equals(find(hosts(), "name", H11).getString("network_status")));
        await(() -> "INSTALLED".equals(onSite("9.2").getString("version_status")) && "INSTALLED".equals(onHost(H11, "9.2")));
        // the repair runs as an operation of its own, whose stages the view shows
        String repair = onSite("9.2").getString("last_operation_id");
        JsonArray stages = view("/cmd/getRepairVersionStagesView", new JsonObject().put("operationId", repair).put("offset", 0).put("limit", 100)
                .put("filters", "").put("orderBy", "")).getJsonArray("value");
        assertTrue(stages.encode().contains("AGENT: CHECKING VERSION DIRECTORIES"), stages.encode());
        await(() -> userLog(H11).contains("[Server] - Message from Agent host Validator received"));
    }

    @Test
    @Order(3)
    void aFullRepairRebuildsTheSetupAndARepairOfTheSiteRepairsEachFailedVersion() throws Exception {
        String op = onSite("9.2").getString("last_operation_id");
        // Invalidating the other host makes 9.2 FAILED again, this time for a full repair to fix.
        post("/cmd/invalidateHostForVersionOperationOnSite", version("9.2", "920", op).put("host", H12));
        await(() -> "FAILED".equals(onSite("9.2").getString("version_status")));
        post("/cmd/fullRepairVersionOnSite", version("9.2", "920", op));
        // The full repair is done only when the version is INSTALLED and the site READY together.
        await(() -> "INSTALLED".equals(onSite("9.2").getString("version_status")) && "READY".equals(site().getString("status")));
        // dishost-12 holds 9.2, so the agent also finds its directories unlocked
        await(() -> userLog(H12).contains("[Server Validator] - Version directories are not locked"));

        String op1 = onSite("9.1").getString("last_operation_id");
        // Now 9.1 fails as well, so the site repair below has a failed version to repair.
        post("/cmd/invalidateHostForVersionOperationOnSite", version("9.1", "910", op1).put("host", H11));
        await(() -> "FAILED".equals(onSite("9.1").getString("version_status")));
        // fullRepairAll asks the site repair to fully repair every failed version; its success
        // message is logged for the target ALL.
        post("/cmd/repairSite", new JsonObject().put("site", SITE).put("fullRepairAll", true));
        await(() -> userLog("ALL").contains("[Server] - Site [" + SITE + "] repaired successfully"));
        await(() -> "INSTALLED".equals(onSite("9.1").getString("version_status")) && "INSTALLED".equals(onSite("9.2").getString("version_status"))
                && "READY".equals(site().getString("status")));
    }

    @Test
    @Order(4)
    void aHostOfAFullAutoSiteThatComesBackWithAnotherVersionGetsTheActiveVersionSilently() throws Exception {
        // Both hosts must have 9.1 active before the site switches to auto-install mode "1".
        post("/cmd/activateVersionOnSite", version("9.1", "910", null));
        await(() -> "ACTIVE".equals(onHost(H11, "9.1")) && "ACTIVE".equals(onHost(H12, "9.1")) && "READY".equals(site().getString("status")));
        long user = DisServerRun.siteUser();
        assertEquals(200, call("PATCH", "/cmd/sites", new JsonObject().put("id", siteId).put("name", SITE).put("dis_user_id", user)
                .put("cyvivio_user_id", user).put("implementToAllHosts", false).put("auto_install_mode", "1").encode()).statusCode());
        // dishost-12's agent stops, someone makes 9.2 active on it and the agent comes back
        machine(H12, "service.CyvivioInstallerService", "STOPPED");
        await(() -> "NOT_CONNECTED".equals(find(hosts(), "name", H12).getString("network_status")));
        // Machine properties use the key version.<version>//<revision>. The host now claims 9.2 as
        // active and 9.1 only as installed.
        machine(H12, "version.9.1//910", "INSTALLED");
        machine(H12, "version.9.2//920", "ACTIVE");
        machine(H12, "service.CyvivioInstallerService", "RUNNING");
        // On reconnecting, the server sees that the host's active version differs from the site's
        // and queues a silent update.
        await(() -> userLog(H12).contains("[Server] - Host [" + H12 + "] has wrong Active Version [9.2_920_] and was added to queue for silent Version update"));
        // The silent update must make 9.1 active on the machine itself, not only in the views, and
        // leave 9.2 installed.
        await(() -> "ACTIVE".equals(WindowsHost.of(H12).machine().getProperty("version.9.1//910")) && "READY".equals(site().getString("status")));
        await(() -> "ACTIVE".equals(onHost(H12, "9.1")) && "ACTIVE".equals(onHost(H11, "9.1")));
        assertEquals("INSTALLED", WindowsHost.of(H12).machine().getProperty("version.9.2//920"));
        assertTrue(userLog("ALL").contains("[Server] - Silent Version full repair started"));
    }

    @Test
    @Order(5)
    void hostsWhoseAgentsWentAwayWhileTheServerWasDownAreNotConnectedAfterTheStart() throws Exception {
        DisServerRun.stop(); // right after the agents have reported; they end with the server's script
        JdbcDataSource dis = new JdbcDataSource();
        // Opens the stopped server's H2 database directly, to check that the stop left no prepared
        // transactions.
        dis.setURL("jdbc:h2:" + WORK.resolve("data/h2/dis"));
        try (java.sql.Connection c = dis.getConnection("sa", "sa");
             ResultSet inDoubt = c.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.IN_DOUBT")) {
            inDoubt.next();
            assertEquals(0, inDoubt.getInt(1), "transactions that the stop left in doubt");
        }
        // a run that ended (kill -9) between the prepare and the commit of a host update left it in doubt, the rows locked
        XAConnection crashed = dis.getXAConnection("sa", "sa");
        // An XA branch with its own ids that is prepared but never committed or rolled back, so it
        // stays in doubt in the database.
        Xid xid = new XID("crashed-run", "1", "DIS-SRV-DB");
        crashed.getXAResource().start(xid, XAResource.TMNOFLAGS);
        // Touches every host row, so the branch holds all of them.
        crashed.getConnection().createStatement().executeUpdate("UPDATE HOST SET NETWORK_STATUS = 'ACTIVE'");
        crashed.getXAResource().end(xid, XAResource.TMSUCCESS);
        crashed.getXAResource().prepare(xid);
        java.sql.Connection end = dis.getConnection("sa", "sa");
        // CHECKPOINT, then SHUTDOWN IMMEDIATELY, closes the database without ending the prepared
        // branch, so it is still in doubt when the server opens it.
        end.createStatement().execute("CHECKPOINT");
        end.createStatement().execute("SHUTDOWN IMMEDIATELY");
        DisServerRun.launch();
        setting("ScanVersionOperationStatusIntervalSec", 90); // as after the first start: an agent install under load may take 2 s
        // Despite the in-doubt rows, the start must read both hosts and mark them NOT_CONNECTED,
        // since their agents ended with the server.
        assertEquals(List.of("NOT_CONNECTED", "NOT_CONNECTED"), hosts().stream().map(h -> ((JsonObject) h).getString("network_status"))
                .collect(Collectors.toList()));
        // The agents ended with the server, so they are installed again before the next test.
        installAgents(H11, H12);
        await(() -> hosts().stream().allMatch(h -> "RUNNING".equals(((JsonObject) h).getString("network_status"))));
    }

    @Test
    @Order(6)
    void theWatchdogFailsTheInstallationOfADeadAgentButNotOneThatWaitsForItsDelayGroup() throws Exception {
        // dishost-11 waits 20 s, the delay of the site's first group, longer than a status may stay unchanged (12 s), and
        // sends its heartbeat meanwhile; dishost-12 waits an hour in a later group, and its agent dies
        call("PATCH", "/cmd/installVersionDelayGroup", new JsonObject().put("site_id", siteId).put("id", group("Default"))
                .put("host_group", "Default").put("installation_delay", 20_000).encode());
        // The PATCH is not applied at once; the wait checks the Default group's delay in the view.
        await(() -> find(view("/cmd/installVersionDelayView", new JsonObject().put("siteId", siteId).put("offset", 0).put("limit", 100)
                .put("filters", "").put("orderBy", "")).getJsonArray("value"), "host_group", "Default").getLong("installation_delay") == 20_000);
        // The other host moves to a group with a one-hour delay, far beyond the test's run.
        setGroup(H12, "Silent", 3_600_000);
        // A version status unchanged for 12 s now counts as stuck; the finally restores 90 s even
        // if a wait fails.
        setting("ScanVersionOperationStatusIntervalSec", 12);
        try {
            install("9.3", "930");
            // Waits until the agent reports it is holding the setup for its group before killing
            // it, so the failure comes from the dead agent and not from the delay.
            await(() -> userLog(H12).contains("[Agent] - Setup waits for its delay group " + group("Silent")));
            WindowsHost.of(H12).killAgent();
            await(() -> "FAILED".equals(onHost(H12, "9.3")));
            await(() -> "INSTALLED".equals(onHost(H11, "9.3")));
        } finally {
            setting("ScanVersionOperationStatusIntervalSec", 90);
        }
        // The site returns to READY once both hosts have ended, one INSTALLED and one FAILED.
        await(() -> "READY".equals(site().getString("status")));
        // the version watchdog or the host-operation watchdog, whichever scans first, rolls the installation back
        await(() -> userLog(H12).stream().anyMatch(m -> m.matches("\\[(Version|Host) Operation Watchdog\\] ROLLBACK VERSION STATUS - "
                + "Version Status di[sd] not change for more than \\[12\\] seconds")));
        // The host that only waited out its 20 s delay is never rolled back, although that wait
        // exceeds the 12 s limit.
        assertTrue(userLog(H11).stream().noneMatch(m -> m.contains("Operation Watchdog] ROLLBACK VERSION STATUS")));
        // the site goes, so the classes after this one find no active version and dishost-11 and -12 free
        post("/cmd/deleteSite", new JsonObject().put("siteId", siteId).put("deleteCyvivioDb", false));
        await(() -> site() == null);
    }

    @Test
    @Order(10)
    void userLogIsTruncatedPastItsLimit() throws Exception {
        // 1600 records older than all others (lowest ids), one operation each; the limit keeps the newest 500
        call("POST", "/cmd/debugdis", new JsonObject().put("sql", "INSERT INTO USERLOG (ID, SERVER_LOGDATETIME, OPERATION_ID, "
                + "LEVEL, MESSAGE, USER_NAME) SELECT -X, DATEADD('DAY', -1, CURRENT_TIMESTAMP), 'old-' || X, 'INFO', 'old record', "
                + "'admin' FROM SYSTEM_RANGE(1, 1600)").encode());
        // More than 1600 means the server's own records are counted too.
        int before = userLogs("");
        assertTrue(before > 1600, "records: " + before);
        // Lowering the limit over JMX makes the housekeeping scan truncate; the finally restores
        // the large limit whatever the outcome.
        setting("MaxUserLogRecords", 500);
        try {
            await(() -> userLogs("contains(message,'User Logs truncated')") == 1);
        } finally {
            setting("MaxUserLogRecords", 200000);
        }
        int after = userLogs("");
        // Truncation must remove well over 1000 rows.
        assertTrue(after < before - 1000, "records: " + after);
        // Old records left can be at most what the 500 kept rows leave beside the newer ones: with
        // 1650 records before, at most 450 old ones remain, and none if newer ones alone exceed
        // 500.
        assertTrue(userLogs("message eq 'old record'") <= Math.max(0, 500 - (before - 1600)));
        // The start of the truncation is logged exactly once, so the scan truncated only once.
        assertEquals(1, userLogs("contains(message,'Try to truncate User Logs')"));
    }

    @Test
    @Order(90)
    void databaseIsBackedUpOnScheduleAndADamagedOneIsRestoredFromTheBackup() throws Exception {
        // A user created now must survive the restore, so it has to be in a backup taken after
        // this point.
        call("POST", "/cmd/users", new JsonObject().put("name", "DOM\\restore.me").put("password", "secret").encode());
        await(() -> call("GET", "/cmd/users", null).body().contains("restore.me"));
        // The wait requires backup 1 to be newer than the user's creation by more than half a
        // second, so it was taken after the user existed.
        long made = System.currentTimeMillis();
        // backups rotate 0_disbackup.zip to 5_disbackup.zip, the newest being 1 after each run
        await(() -> Files.exists(BACKUP.resolve("5_disbackup.zip"))
                && Files.getLastModifiedTime(BACKUP.resolve("1_disbackup.zip")).toMillis() > made + 500);
        DisServerRun.stop();
        // The short intervals are removed before the damage, so the following starts run with the
        // usual ones.
        Files.writeString(INI, Files.readString(INI).replace(INTERVALS, ""));
        Path db = WORK.resolve("data/h2/dis.mv.db");
        // The database file is overwritten with random bytes of the same length; the fixed seed
        // repeats the same damage on each run.
        byte[] damaged = new byte[(int) Files.size(db)];
        new java.util.Random(16).nextBytes(damaged);
        Files.write(db, damaged);
        long from = Files.size(DisServerRun.LOG);
        // the start that finds the damage restores the newest backup and ends before it is up; the next opens it
        assertThrows(IllegalStateException.class, DisServerRun::launch);
        // The restore is logged, and a file 1_dis.restored is left in the backup directory.
        assertTrue(DisServerRun.log(from).contains("DIS Db restoring from backup is completed"));
        assertTrue(Files.exists(BACKUP.resolve("1_dis.restored")));
        DisServerRun.launch();
        // The user added before the backup is present, so the data came from that backup.
        assertTrue(call("GET", "/cmd/users", null).body().contains("restore.me"));
    }
}
