/*
 * Builds one site of two hosts through the server's REST routes and then drives site services on
 * it, checking each outcome in the REST views, the user log, broker notes, and the files and
 * machine properties kept under WORK/hosts for each host. Setup registers a domain directory and
 * two users, imports the site from a CSV layout, approves it, sets a repository, installs two
 * versions one after the other and activates 7.1.2. The tests run by their @Order values (1, 2, 3,
 * 5 to 12, 20), not in source order, and later ones rely on state the earlier ones leave, e.g. the
 * DSN tag removed from dishost-10 by order 2 and given back by order 12. Teardown resets the
 * versions, removes the repository setting and restarts the server.
 */
package com.cyvivio.it;

import static com.cyvivio.it.DisServerRun.await;
import static com.cyvivio.it.DisServerRun.call;
import static com.cyvivio.it.DisServerRun.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.servercommands.CheckSoftwareCompatibilityOnHost;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import dis.standin.WindowsHost;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

/**
 * Site services through the agents of two hosts (jobs 24, 45, 46, 48-53, 56, 57, 62, 63): the agent stand-ins
 * (README, "Stand-ins") answer from the request and the host's files, hosts/&lt;HOST&gt;/cyvivio/&lt;version&gt;/.
 * The site SERVICES is imported with dishost-9 and dishost-10, approved against a small directory of the
 * domain LOCALHOST, and given two versions installed through the server (7.1.2 ACTIVE, 7.2.1 INSTALLED).
 * The tests run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SiteServicesIT {
    /**
     * The site name as imported from the CSV layout and used in every request body.
     */
    private static final String SITE = "SERVICES";
    private static final String H9 = "DISHOST-9.DIS.TEST";
    private static final String H10 = "DISHOST-10.DIS.TEST";
    /**
     * Version, hotfix and revision kept apart: versionBody sends them as separate fields, folder
     * joins them as 7.1_2_345, and messages show 7.1.2_345.
     */
    private static final String[] V1 = {"7.1", "2", "345"};
    private static final String[] V2 = {"7.2", "1", "400"};
    /**
     * On a file system whose separator is '/', the backslashes stay part of one folder name under
     * WORK.
     */
    private static final Path REPO = DisServerRun.WORK.resolve("\\\\VM\\SETUPS");
    /**
     * Filled by the broker subscription from another thread while tests read it; never cleared, so
     * awaitNote also matches notes from earlier tests.
     */
    private static final List<String> notes = new CopyOnWriteArrayList<>();
    private static InMemoryDirectoryServer directory;
    private static Connection broker;
    private static Session session;

    @BeforeAll
    static void startServerWithASiteOfTwoHostsAndTheirVersions() throws Exception {
        DisServerRun.start();
        // Host folders live under WORK/hosts/<HOST>, the same root that folder() builds paths
        // from.
        System.setProperty("dis.standin.hosts", DisServerRun.WORK.resolve("hosts").toString());
        broker = DisServerRun.subscribe(notes);
        // Non-transacted, auto-acknowledge session kept open for the broker-client test (order
        // 20), which sends commands on it.
        session = broker.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // An in-memory directory server for domain LOCALHOST with the two service accounts; its
        // listen port is registered below as the domain controller.
        directory = DisServerRun.directory("localhost", "svc.dis", "svc.cyv");
        post("POST", "/cmd/domaincontroller", new JsonObject().put("address", "localhost:" + directory.getListenPort())
                .put("username", "LOCALHOST\\svc.dis").put("password", "secret"));
        for (String user : new String[]{"svc.dis", "svc.cyv"}) {
            // Accounts are added in LOCALHOST\name form; userId returns 0 until a user exists,
            // hence the await for both ids to be positive.
            post("POST", "/cmd/users", new JsonObject().put("name", "LOCALHOST\\" + user).put("password", "secret"));
        }
        await(() -> userId("svc.dis") > 0 && userId("svc.cyv") > 0);
        // The layout gives the site two hosts, dishost-9 tagged NameServer; the server lists them
        // under the full names in H9 and H10.
        String csv = "Site,Host,Tag\n" + SITE + ",dishost-9,NameServer\n" + SITE + ",dishost-10,\n";
        String boundary = "servicesLayout";
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"layout.csv\"\r\n"
                + "Content-Type: text/csv\r\n\r\n" + csv + "\r\n--" + boundary + "--\r\n";
        // The upload route takes the two user ids as query parameters, and the multipart body is
        // built by hand above.
        HttpRequest request = HttpRequest.newBuilder(URI.create(DisServerRun.REST + "/config/upload?disUserId=" + userId("svc.dis")
                        + "&cyvivioUserId=" + userId("svc.cyv")))
                .header("Authorization", "Bearer " + DisServerRun.token())
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        assertEquals(200, DisServerRun.client().send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
        // Import is asynchronous: the hosts appear in the view later, and approval waits until
        // both are there.
        await(() -> host(H9) != null && host(H10) != null);
        post("POST", "/cmd/approveSiteConfiguration", new JsonObject().put("site", SITE));
        // Approval brings both hosts up through their agents, which can take longer than a single
        // await.
        awaitLong(() -> "RUNNING".equals(host(H9).getString("network_status")) && "RUNNING".equals(host(H10).getString("network_status")));

        // the versions, installed on both hosts from the setup repository (jobs 41 and 43), 7.1.2 made active
        Files.createDirectories(REPO);
        // V1, for example, gives a setup name ending in _7.1.2_345_x64_English.exe.
        for (String[] v : new String[][]{V1, V2}) {
            Files.writeString(REPO.resolve("DALETGALAXY_" + v[0] + "." + v[1] + "_" + v[2] + "_x64_English.exe"), "setup");
        }
        post("POST", "/cmd/repository", new JsonObject().put("repository", REPO.toString()));
        // the repository's setups are indexed while it is locked (installs are refused then)
        await(() -> call("POST", "/cmd/repositoryView", "{}").body().contains("7.2.1.400")
                && "false".equals(new JsonObject(call("GET", "/cmd/repository", null).body()).getString("isLocked")));
        // One version at a time: each install must reach INSTALLED with the site back to READY
        // before the next one starts.
        for (String[] v : new String[][]{V1, V2}) {
            post("POST", "/cmd/installVersionOnSite", versionBody(v).put("unpackJava", false).put("srcConfigVersionId", "0"));
            await(() -> "INSTALLED".equals(versionStatus(v)) && "READY".equals(selectedSite().getString("siteStatus")));
        }
        post("POST", "/cmd/activateVersionOnSite", versionBody(V1));
        // activeVersion becomes non-null once siteListWithActiveVersion lists the site.
        await(() -> "ACTIVE".equals(versionStatus(V1)) && "READY".equals(selectedSite().getString("siteStatus")) && activeVersion() != null);
    }

    @AfterAll
    static void resetTheVersionsAndStopDomain() throws Exception {
        // Resetting clears the active version; it is awaited before the broker connection and
        // directory go away.
        post("POST", "/cmd/resetVersionsOnSite", new JsonObject().put("site", SITE));
        await(() -> activeVersion() == null);
        broker.close();
        directory.shutDown(true);
        // the classes after this one find no repository set, as before
        post("POST", "/cmd/debugdis", new JsonObject().put("sql", "DELETE FROM SETTINGS WHERE NAME = 'REPOSITORY_URL'"));
        DisServerRun.stop();
        DisServerRun.launch();
    }

    @Test
    @Order(1)
    void theCyvivioServiceIsStoppedAndStartedOnChosenHosts() throws Exception {
        long site = siteId();
        long h10 = host(H10).getLong("id");
        // Both hosts are started; waiting for dishost-10's note is enough because the assertion
        // then reads dishost-9's machine property.
        post("POST", "/cmd/startCyvivioService", new JsonObject().put("site", SITE).put("siteId", site)
                .put("hostIds", new JsonArray().add(host(H9).getLong("id")).add(h10)));
        awaitNote("DataMessage:CYVIVIO_SERVICE_CHECK_STATUS:" + site + ":" + h10 + ":RUNNING");
        assertEquals("RUNNING", machine(H9).getProperty("service.CyvivioService"));
        // Only dishost-10 is stopped: the note reports "NOT STARTED" while its machine property
        // reads STOPPED, and dishost-9 stays RUNNING.
        post("POST", "/cmd/stopCyvivioService", new JsonObject().put("site", SITE).put("siteId", site).put("hostIds", new JsonArray().add(h10)));
        awaitNote("DataMessage:CYVIVIO_SERVICE_CHECK_STATUS:" + site + ":" + h10 + ":NOT STARTED");
        assertEquals("STOPPED", machine(H10).getProperty("service.CyvivioService"));
        assertEquals("RUNNING", machine(H9).getProperty("service.CyvivioService"));
        // The user log names the active version, 7.1.2_345, as the one whose service was stopped.
        assertTrue(userLog().contains("[Server] - Command [stop] for Cyvivio Service (Active Version [7.1.2_345]) executed"));
    }

    @Test
    @Order(2)
    void theDsnIsGeneratedOnDsnTaggedHostsOnly() throws Exception {
        long h10 = host(H10).getLong("id");
        // After this only dishost-9 keeps the DSN tag, so a request aimed at dishost-10 alone
        // finds no DSN host and the note says the operation ran on DSN-tagged hosts only.
        post("POST", "/cmd/delTagOnHosts", new JsonObject().put("site", SITE).put("tag", "DSN").put("tagId", tagId("DSN"))
                .put("hostIds", new JsonArray().add(h10)));
        await(() -> !tags(H10).contains("DSN") && tags(H9).contains("DSN"));
        post("POST", "/cmd/generatedsn", new JsonObject().put("site", SITE).put("dsnName", "CyvivioDSN").put("hostIds", new JsonArray().add(h10)));
        awaitNote("Any host for generating [DSN] does not found! Operation has been performed on hosts with DSN tag only");

        // the site's SQL Server (the stand-in of this machine), with an instance
        post("PATCH", "/cmd/sites", new JsonObject().put("id", siteId()).put("name", SITE).put("dis_user_id", userId("svc.dis"))
                .put("cyvivio_user_id", userId("svc.cyv")).put("implementToAllHosts", false).put("sql_server", "localhost")
                .put("sql_instance", "INST").put("sql_database", "SERVICESDB").put("sql_dis_authentication", "0").put("sql_dis_user", "sa")
                .put("sql_dis_password", "Secret1").put("sql_cyvivio_authentication", "0").put("sql_cyvivio_user", "cyvivio")
                .put("sql_cyvivio_password", "Secret2"));
        // The dsn view shows the new instance once the PATCH is stored, so generation below sees
        // the SQL settings.
        await(() -> "INST".equals(new JsonObject(call("GET", "/cmd/dsn/" + siteId(), null).body()).getString("SERVER_INSTANCE")));
        // Without hostIds the DSN goes to every DSN-tagged host, which by now is dishost-9 only.
        post("POST", "/cmd/generatedsn", new JsonObject().put("site", SITE).put("dsnName", "CyvivioDSN"));
        await(() -> userLog().contains("[Server] - [DSN] generation was completed on Host [" + H9 + "]"));
        // The string joins server and instance as localhost\INST, the database, SQL authentication
        // (Trusted_Connection=No) and the second login's user name.
        assertEquals("Server=localhost\\INST;Database=SERVICESDB;Trusted_Connection=No;UID=cyvivio", machine(H9).getProperty("dsn.CyvivioDSN"));
        assertFalse(machine(H10).containsKey("dsn.CyvivioDSN"));
    }

    @Test
    @Order(3)
    void theZetToolRunsOnAHostAndTagsItWithPrerequisites() throws Exception {
        // Runs only on dishost-10: the tool records zet.lastRun there and tags that host, and
        // dishost-9 stays untagged.
        post("POST", "/cmd/zettooloperation", new JsonObject().put("site", SITE).put("hostNames", new JsonArray().add(H10)));
        await(() -> tags(H10).contains("Prerequisites"));
        assertTrue(machine(H10).containsKey("zet.lastRun"));
        assertFalse(tags(H9).contains("Prerequisites"));
    }

    @Test
    @Order(12)
    void theCyvivioDatabaseIsUpgradedThroughTheDeploymentHostOnce() throws Exception {
        // server.properties in WORK/mssql gains login.sa=Secret1 only when no such line exists,
        // appended so other lines stay; the password matches sql_dis_password from order 2.
        Path sql = Files.createDirectories(DisServerRun.WORK.resolve("mssql"));
        if (!Files.exists(sql.resolve("server.properties")) || !Files.readString(sql.resolve("server.properties")).contains("login.sa=")) {
            Files.writeString(sql.resolve("server.properties"), "login.sa=Secret1\n", java.nio.file.StandardOpenOption.CREATE,
                    java.nio.file.StandardOpenOption.APPEND);
        }
        // H2 in SQL Server mode; AUTO_SERVER lets the server and this test open the same database
        // file, and DB_CLOSE_DELAY=-1 keeps it open between connections.
        String db = "jdbc:h2:" + sql.resolve("servicesdb") + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;AUTO_SERVER=TRUE;DB_CLOSE_DELAY=-1";
        try (java.sql.Connection c = java.sql.DriverManager.getConnection(db); java.sql.Statement s = c.createStatement()) {
            // The revision row starts at 300; after the upgrade it must read 345, the revision of
            // V1.
            s.execute("CREATE TABLE EnumTypes(EnumType NVARCHAR(50), EnumValue NVARCHAR(50))");
            s.execute("INSERT INTO EnumTypes VALUES ('Revision', '300')");
        }
        // the approve gave the first host, dishost-10, the Deployment tag; its DSN tag went in the DSN test
        assertTrue(tags(H10).contains("Deployment") && !tags(H10).contains("DSN") && !tags(H9).contains("Deployment"));
        // The deployment host lacks the DSN tag, so this first request is refused.
        post("POST", "/cmd/upgradeCyvivioDb", versionBody(V1));
        awaitNote("[Server] - Selected Deployment Host has not [DSN] tag. The operation will be interrupted");
        // PATCH /cmd/tag gives dishost-10 the DSN tag back, after which the upgrade goes through
        // that host.
        post("PATCH", "/cmd/tag", new JsonObject().put("site", SITE).put("hostIds", new JsonArray().add(host(H10).getLong("id")))
                .put("tagId", tagId("DSN")));
        await(() -> tags(H10).contains("DSN"));
        post("POST", "/cmd/upgradeCyvivioDb", versionBody(V1));
        awaitNote("[Server] - Upgraded Cyvivio database successfully for Version [7.1.2_345] from Host [" + H10 + "]");
        try (java.sql.Connection c = java.sql.DriverManager.getConnection(db); java.sql.Statement s = c.createStatement();
             java.sql.ResultSet r = s.executeQuery("SELECT EnumValue FROM EnumTypes WHERE EnumType = 'Revision'")) {
            assertTrue(r.next());
            assertEquals("345", r.getString(1));
        }
        // The site must be READY again before the third request, which is refused because the
        // database already has the revision.
        await(() -> "READY".equals(selectedSite().getString("siteStatus")));
        post("POST", "/cmd/upgradeCyvivioDb", versionBody(V1));
        awaitNote("Upgrade wizard is not launched. Cyvivio database is up-to-date for site [" + SITE + "]");
    }

    @Test
    @Order(20)
    void aBrokerClientAsksForTheSoftwareCompatibilityCheckOfAHost() throws Exception {
        // Commands go to the server.commands queue as the text of an AgentCommandMessageWrapper
        // around a CheckSoftwareCompatibilityOnHost, one per host.
        MessageProducer commands = session.createProducer(session.createQueue("server.commands"));
        // Only dishost-10 gets this operating system, so dishost-9 stays compatible; this runs
        // last (order 20) since dishost-10 ends up NOT_COMPATIBLE.
        WindowsHost.of(H10).update(m -> m.setProperty("os", "Microsoft Windows 10 Pro"));
        for (String h : new String[]{H9, H10}) {
            commands.send(session.createTextMessage(new AgentCommandMessageWrapper(new CheckSoftwareCompatibilityOnHost(SITE, h,
                    null, null, null, null)).getContentAsString()));
        }
        await(() -> userLog().contains("[Server] - Host [" + H9 + "] is compatible"));
        awaitNote("[Server] - Host [" + H10 + "] is non-compatible: Unsupported operating system: Microsoft Windows 10 Pro");
        await(() -> "NOT_COMPATIBLE".equals(host(H10).getString("network_status")));
        assertEquals("Unsupported operating system: Microsoft Windows 10 Pro", host(H10).getString("compatible_message"));
    }

    @Test
    @Order(6)
    void configurationIsCopiedFromOneVersionToAnotherByTheSiteRules() throws Exception {
        // The site rules name config.ini as the file to copy between versions.
        post("POST", "/cmd/setsitesettings", new JsonObject().put("site", SITE).put("rules", "config.ini"));
        // The target is V2 and the source V1, whose parts are sent as separate fields.
        post("POST", "/cmd/copyVersionConfigurationOnSite", versionBody(V2).put("srcConfigVersion", V1[0]).put("srcConfigHotfix", V1[1])
                .put("srcConfigRevision", V1[2]));
        for (String h : new String[]{H9, H10}) {
            await(() -> userLog().contains("[Server] - Configuration copied successfully from Version [7.1.2_345] to Version [7.2.1_400] on Host [" + h + "]"));
            // The copied config.ini matches the source byte for byte, while V2's
            // CyvivioService.xml names its own version, "7.2.1_400".
            assertEquals(Files.readString(folder(h, V1).resolve("config.ini")), Files.readString(folder(h, V2).resolve("config.ini")));
            assertTrue(Files.readString(folder(h, V2).resolve("CyvivioService.xml")).contains("\"7.2.1_400\""));
        }
        // A consistency check of V2 on dishost-10 follows the copy and finds both files OK.
        await(() -> userLog().stream().anyMatch(l -> l.startsWith("[Server] - Checking Version [7.2.1_400] Consistency on Host [" + H10
                + "] result: [configIni: OK, cyvivioServiceXml: OK")));
    }

    @Test
    @Order(5)
    void configIniIsGeneratedFromTheNameServersAndItsConsistencyReported() throws Exception {
        // Runs at order 5, before the copy at order 6, which uses the config.ini written here.
        post("POST", "/cmd/generateconfigini", versionBody(V1));
        for (String h : new String[]{H9, H10}) {
            await(() -> userLog().contains("[Server] - [config.ini] file generation for Version [7.1.2_345] was completed on Host [" + h + "]"));
            // (?s) lets .* span lines; the NameServers key must start a line after the first and
            // name dishost-9, the NameServer-tagged host.
            assertTrue(Files.readString(folder(h, V1).resolve("config.ini")).matches("(?s).*\nNameServers=[^\n]*" + H9 + ".*"));
        }
        // With no licence key yet the report shows a serverLicense error after the two OK files.
        await(() -> userLog().stream().anyMatch(l -> l.startsWith("[Server] - Checking Version [7.1.2_345] Consistency on Host [" + H9
                + "] result: [configIni: OK, cyvivioServiceXml: OK, serverLicense Error! No license key")));
    }

    @Test
    @Order(7)
    void agentsReportConsistencyAndRestoredConfigurationOnTheirOwn() throws Exception {
        // Files are removed on disk without any request: the agents notice and report on their
        // own.
        Files.delete(folder(H10, V1).resolve("CyvivioService.xml"));
        await(() -> userLog().stream().anyMatch(l -> l.startsWith("[Server] - Checking Version [7.1.2_345] Consistency on Host [" + H10
                + "] result: [configIni: OK, cyvivioServiceXml: absent")));
        Files.delete(folder(H9, V1).resolve("config.ini"));
        // V1's config.ini on dishost-9 is written back, while V2's on dishost-10 is reported as
        // not restorable.
        await(() -> userLog().contains("[Server] - Version [7.1.2_345] configuration on Host [" + H9 + "] was restored"));
        assertTrue(Files.exists(folder(H9, V1).resolve("config.ini")));
        Files.delete(folder(H10, V2).resolve("config.ini"));
        awaitNote("[Server] - Cannot restore Version [7.2.1_400] configuration on Host [" + H10 + "]");
    }

    @Test
    @Order(8)
    void theServiceCredentialsArePushedToTheHosts() throws Exception {
        // Credentials of V1 are pushed to both hosts; each stores the service user under a key
        // built from the folder form, 7.1_2_345.
        post("POST", "/cmd/updateDSCredentialsOnSite", versionBody(V1));
        for (String h : new String[]{H9, H10}) {
            await(() -> userLog().contains("[Server] - Updated Version [7.1.2_345] CyvivioService Credentials on Host [" + h + "]"));
            assertEquals("LOCALHOST\\svc.cyv", machine(h).getProperty("serviceUser.7.1_2_345"));
        }
    }

    @Test
    @Order(9)
    void licenceKeysAreRefreshedIntoTheViewAndAKeyToSetIsRefused() throws Exception {
        // Keys are written for dishost-9 only; the refresh reads them into the licensing view
        // together with a hardware key.
        Files.writeString(folder(H9, V1).resolve("license.properties"), "server=SRV-KEY-9\nclient=CLI-KEY-9\n");
        post("POST", "/cmd/refreshSiteLicenseInfo", versionBody(V1));
        await(() -> licensing(H9) != null && "SRV-KEY-9".equals(licensing(H9).getString("server_license_key")));
        assertEquals("CLI-KEY-9", licensing(H9).getString("client_license_key"));
        assertFalse(licensing(H9).getString("host_hardware_key").isEmpty());
        // the agent cannot judge a key: the consistency report that follows the refresh never calls one valid
        await(() -> userLog().stream().anyMatch(l -> l.startsWith("[Server] - Checking Version [7.1.2_345] Consistency on Host [" + H9
                + "] result: [configIni: OK, cyvivioServiceXml: OK, serverLicense Error! License key not verified, dispatchLicense: Error! No")));
        // dishost-10 has no licence file, so its server key reads as an empty string.
        assertEquals("", licensing(H10).getString("server_license_key"));

        JsonObject info = new JsonObject().put("serverLicenseKey", "NEW-KEY").put("onecutLicenseKey", "").put("webServiceLicenseKey", "")
                .put("dispatchLicenseKey", "").put("clientLicenseKey", "");
        // Setting a key on dishost-10 is refused: the note reports it, no file is written and the
        // view is unchanged.
        post("POST", "/cmd/license", versionBody(V1).put("licensesInfo", new JsonArray().add(new JsonObject().put("host", H10).put("info", info))));
        awaitNote("[Server] - Cannot complete set Cyvivio License for Version [7.1.2_345] on Host [" + H10 + "]");
        assertFalse(Files.exists(folder(H10, V1).resolve("license.properties")));
        assertEquals("", licensing(H10).getString("server_license_key"));
    }

    @Test
    @Order(10)
    void theArtifactsReportIsBuiltViewedDownloadedAndDeleted() throws Exception {
        // dishost-10 got another build of one binary
        Files.writeString(folder(H10, V1).resolve("bin/Cyvivio.Codec.dll"), "7.1.2_344");
        post("POST", "/cmd/calcartifactsreport", versionBody(V1));
        // One-element holder, because the lambda can only assign into an effectively final
        // variable.
        String[] id = new String[1];
        await(() -> {
            JsonArray reports = post("POST", "/cmd/getReportsIdsBySiteView", new JsonObject().put("site", SITE)).getJsonArray("value");
            id[0] = reports.isEmpty() ? null : reports.getJsonObject(0).getString("id");
            // Waits until the first report in the list exists and is ready.
            return id[0] != null && reports.getJsonObject(0).getBoolean("ready");
        });
        JsonArray rows = post("POST", "/cmd/versionReportView", new JsonObject().put("site", SITE).put("report_id", id[0])).getJsonArray("value");
        // One row per host, both ready.
        assertEquals(List.of("ready", "ready"), rows.stream().map(r -> ((JsonObject) r).getString("ready")).collect(Collectors.toList()));
        // Downloaded as raw bytes by a POST with the same bearer token as the other calls.
        HttpResponse<byte[]> xlsx = DisServerRun.client().send(HttpRequest.newBuilder(URI.create(DisServerRun.REST + "/cmd/downloadArtifactsReport"))
                .header("Authorization", "Bearer " + DisServerRun.token())
                .POST(HttpRequest.BodyPublishers.ofString(versionBody(V1).put("report_id", id[0]).encode())).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, xlsx.statusCode());
        String sheet = sheetText(xlsx.body());
        // sheetText puts a comma after every cell, so ",cyvivio.codec.dll," is a whole cell with
        // the lower-cased name.
        assertTrue(sheet.contains(",cyvivio.codec.dll,") && sheet.contains(H10 + ",7.1.2_344,") && sheet.contains(H9 + ",7.1.2_345,"), sheet);
        post("POST", "/cmd/deleteartifactsreport", new JsonObject().put("siteId", siteId()).put("reportIds", new JsonArray().add(id[0])));
        // Deleting the report empties the site's report list.
        await(() -> post("POST", "/cmd/getReportsIdsBySiteView", new JsonObject().put("site", SITE)).getJsonArray("value").isEmpty());
    }

    @Test
    @Order(11)
    void aManualFixIsInstalledAndUninstalledAndAMissingSetupIsReported() throws Exception {
        String prefix = new JsonObject(call("GET", "/config", null).body()).getString("CYVIVIO_SETUP_PREFIX").split(",")[0].trim();
        // Upper-cased, and the listed fullPath is matched against it by suffix.
        String name = (prefix + ".7.1.2.345_MF_3.MSI").toUpperCase();
        Files.writeString(REPO.resolve(name), "MF#3 of 7.1.2_345");
        // One-element holder for the lambda; 0 means not yet listed, as orElse(0) gives.
        long[] mf = new long[1];
        await(() -> {
            mf[0] = new JsonArray(call("POST", "/cmd/repository/mf/list", "{}").body()).stream().map(JsonObject.class::cast)
                    .filter(m -> m.getString("fullPath").endsWith(name)).mapToLong(m -> m.getLong("id")).findFirst().orElse(0);
            return mf[0] > 0;
        });
        // This request names mfSetupId 999999 rather than the listed id; the expected note reports
        // MF#3 absent from the repository.
        post("POST", "/cmd/installMFOnSite", versionBody(V1).put("mfSetupId", 999999).put("mfNo", 3).put("unpackJava", false));
        awaitNote("[Server] - MF#3 setup for Version 7.1.2_345 is absent in repository");

        post("POST", "/cmd/installMFOnSite", versionBody(V1).put("mfSetupId", mf[0]).put("mfNo", 3).put("unpackJava", false));
        for (String h : new String[]{H9, H10}) {
            awaitNote("[Server] - MF#3 setup for Version [7.1.2_345] is completed on Host [" + h + "]");
            // The mf file written on each host holds the fix number.
            assertEquals("3", Files.readString(folder(h, V1).resolve("mf")));
        }
        // The site must be READY again before the uninstall is sent.
        await(() -> "READY".equals(selectedSite().getString("siteStatus")));
        // Uninstall on dishost-10 only: its mf file goes while dishost-9 keeps its own.
        post("POST", "/cmd/installMFOnSite", versionBody(V1).put("mfSetupId", mf[0]).put("mfNo", 3).put("unpackJava", false)
                .put("uninstall", true).put("hostIds", new JsonArray().add(host(H10).getLong("id"))));
        await(() -> Files.notExists(folder(H10, V1).resolve("mf")));
        assertTrue(Files.exists(folder(H9, V1).resolve("mf")));
    }

    private static JsonObject versionBody(String[] v) {
        // A new object on every call, so callers can add fields without touching other requests.
        return new JsonObject().put("site", SITE).put("version", v[0]).put("hotfix", v[1]).put("revision", v[2]);
    }

    private static JsonObject licensing(String host) throws Exception {
        // Null when the host has no row; only the first 100 rows are read.
        return post("POST", "/cmd/licensingView", new JsonObject().put("siteId", siteId()).put("filters", "").put("orderBy", "")
                .put("skip", 0).put("take", 100)).getJsonArray("value").stream().map(JsonObject.class::cast)
                .filter(l -> host.equals(l.getString("host"))).findFirst().orElse(null);
    }

    /** The cells of the first sheet of an .xlsx, comma-separated. */
    private static String sheetText(byte[] xlsx) throws Exception {
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(new java.io.ByteArrayInputStream(xlsx))) {
            StringBuilder text = new StringBuilder();
            // Cells are read row by row with toString, and every cell, the last included, is
            // followed by a comma.
            book.getSheetAt(0).forEach(row -> row.forEach(cell -> text.append(cell.toString()).append(',')));
            return text.toString();
        }
    }

    /** The site-wide status of a version, or null if the site does not have it. */
    private static String versionStatus(String[] v) throws Exception {
        JsonObject found = DisServerRun.find(post("POST", "/cmd/getVersions2Show", new JsonObject().put("siteId", siteId())).getJsonArray("value"),
                "version", v[0] + "." + v[1] + "." + v[2]);
        return found == null ? null : found.getString("version_status");
    }

    private static Path folder(String host, String[] v) {
        // For V1 on dishost-9 this is WORK/hosts/DISHOST-9.DIS.TEST/cyvivio/7.1_2_345.
        return DisServerRun.WORK.resolve("hosts").resolve(host).resolve("cyvivio").resolve(v[0] + "_" + v[1] + "_" + v[2]);
    }

    private static java.util.Properties machine(String host) throws Exception {
        // The properties WindowsHost keeps for the host, such as service states, DSNs and service
        // users.
        return WindowsHost.of(host).machine();
    }

    private static long userId(String name) throws Exception {
        // 0 while the user does not exist, which is why awaits test for a positive id.
        return new JsonArray(call("GET", "/cmd/users", null).body()).stream().map(JsonObject.class::cast)
                .filter(u -> ("LOCALHOST\\" + name).equals(u.getString("name"))).mapToLong(u -> u.getLong("id")).findFirst().orElse(0);
    }

    private static long siteId() throws Exception {
        // 0 while the site does not exist.
        return post("POST", "/cmd/siteView", new JsonObject()).getJsonArray("value").stream().map(JsonObject.class::cast)
                .filter(s -> SITE.equals(s.getString("name"))).mapToLong(s -> s.getLong("id")).findFirst().orElse(0);
    }

    private static JsonObject selectedSite() throws Exception {
        return post("POST", "/cmd/selectedSiteInfo", new JsonObject().put("site", SITE));
    }

    private static JsonObject activeVersion() throws Exception {
        // Null until the server lists the site with an active version.
        return new JsonArray(call("GET", "/cmd/siteListWithActiveVersion", null).body()).stream().map(JsonObject.class::cast)
                .filter(s -> SITE.equals(s.getString("name"))).findFirst().orElse(null);
    }

    private static JsonObject host(String name) throws Exception {
        // Null when the site has no such host; only the first 100 hosts are read.
        JsonArray hosts = post("POST", "/cmd/getHostsConfigView", new JsonObject().put("siteId", siteId()).put("offset", 0)
                .put("limit", 100)).getJsonArray("value");
        return hosts.stream().map(JsonObject.class::cast).filter(h -> name.equals(h.getString("name"))).findFirst().orElse(null);
    }

    private static List<String> tags(String host) throws Exception {
        // The text of each of the host's tags, in the order the view gives them.
        return host(host).getJsonArray("tags").stream().map(t -> ((JsonObject) t).getString("text")).collect(Collectors.toList());
    }

    private static long tagId(String text) throws Exception {
        return post("POST", "/cmd/tagView", new JsonObject()).getJsonArray("value").stream().map(JsonObject.class::cast)
                .filter(t -> text.equals(t.getString("text"))).mapToLong(t -> t.getLong("id")).findFirst().orElse(0);
    }

    private static List<String> userLog() throws Exception {
        // Only the first 1000 entries are read, and only their messages are kept.
        return post("POST", "/cmd/userlogs", new JsonObject().put("offset", 0).put("limit", 1000).put("filters", "").put("orderBy", ""))
                .getJsonArray("value").stream().map(r -> ((JsonObject) r).getString("message")).collect(Collectors.toList());
    }

    private static void awaitNote(String part) throws Exception {
        // Substring match over every note collected since setup, not only those of the current
        // test.
        await(() -> notes.stream().anyMatch(n -> n.contains(part)));
    }

    /** Agent installs take longer than one await: each host's setup takes a few seconds. */
    private static void awaitLong(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Up to three awaits (i = 0, 1, 2): the third AssertionError is rethrown, and any other
        // exception escapes at once.
        for (int i = 0; ; i++) {
            try {
                await(condition);
                return;
            } catch (AssertionError e) {
                if (i == 2) {
                    throw e;
                }
            }
        }
    }
}
