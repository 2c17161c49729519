/*
 * Covers configuring the server, importing and exporting layouts, downloads and the JMX settings
 * bean, each against the shared server that DisServerRun starts. The first test is the exception.
 * It briefly stops that server, runs a second instance in configure mode on a separate working
 * folder, and then relaunches the main server on the same folder after editing its server.ini.
 * Settings are read back through REST, server.ini, the log and JMX. Changes made by the REST
 * configure calls are asynchronous, so those checks poll the log with await.
 */
package com.cyvivio.it;

import static com.cyvivio.it.DisServerRun.LOG;
import static com.cyvivio.it.DisServerRun.WORK;
import static com.cyvivio.it.DisServerRun.await;
import static com.cyvivio.it.DisServerRun.call;
import static com.cyvivio.it.DisServerRun.log;
import static com.cyvivio.it.DisServerRun.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;

import io.vertx.core.json.JsonObject;

/** Jobs 2, 4, 5, 6 and 7: configure the server, import and export the layout, downloads, JMX. */
class ConfigurationIT {

    private static String body(JsonObject config) {
        // POST /config expects the settings wrapped under the key "config".
        return new JsonObject().put("config", config).encode();
    }

    @Test
    void firstStartIsConfigureOnlyAndTheSaveRestartsItInNormalMode() throws Exception {
        DisServerRun.start();
        DisServerRun.stop(); // the ports are fixed: this start gets them while the main server is down
        // the main server comes back on a hand-written or older server.ini: no USING_TORRENT, a later key not at its default
        Path mainIni = WORK.resolve("server.ini");
        // The multiline regex removes each USING_TORRENT line together with its line break.
        Files.writeString(mainIni, Files.readString(mainIni).replaceAll("(?m)^USING_TORRENT.*\\R", ""));
        assertTrue(Files.readString(mainIni).contains("ENABLE_OS_CHECK = false"));
        // A separate working folder next to WORK is emptied deepest-first (reverse path order), so
        // directories are empty when deleted.
        Path work = WORK.resolveSibling("it-first-run");
        if (Files.exists(work)) {
            try (Stream<Path> paths = Files.walk(work)) {
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        // Only log output written after this byte offset is searched, so earlier starts do not
        // count.
        long from = Files.size(LOG);
        ProcessBuilder pb = new ProcessBuilder(Paths.get("dis-server.sh").toAbsolutePath().toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(LOG.toFile()));
        // DIS_CONFIGURE=1 starts the server in configure-only mode, without a login config.
        pb.environment().putAll(Map.of("DIS_WORK", work.toString(), "DIS_CONFIGURE", "1"));
        Process server = pb.start();
        try {
            await(() -> log(from).contains("has started"));
            assertFalse(Files.exists(work.resolve("dis-server-login.config")));
            assertEquals(404, DisServerRun.login("admin", "admin").statusCode());
            // In configure mode GET /config answers without a token.
            JsonObject config = new JsonObject(send("GET", "/config", null, null).body());
            config.put("ADMIN_PASS", "first-run").put("CYVIVIO_SETUP_PREFIX", "FIRST_").put("DIS_PRIMARY_SERVER", "localhost");
            try {
                send("POST", "/config", body(config), null);
            } catch (IOException haltedBeforeTheReply) {
                // saveConfiguration ends the process with Runtime.halt(1) before it answers
            }
            // Two "has started" after from split the text into 3 parts, for example "a has started
            // b has started c". That shows the configure-mode start and its restart.
            await(() -> log(from).split("has started", -1).length == 3);
            assertTrue(Files.readString(work.resolve("dis-server-login.config")).contains("PropertiesLoginModule"));
            assertTrue(Files.readString(work.resolve("server.ini")).contains("jdbc:h2:split:24:" + work.resolve("data/h2/dis")));
            String token = new JsonObject(DisServerRun.login("admin", "first-run").body()).getString("token");
            assertEquals("FIRST_", new JsonObject(send("GET", "/config", null, token).body()).getString("CYVIVIO_SETUP_PREFIX"));
        } finally {
            server.destroy();
            server.waitFor();
            // launch rather than start, so WORK is not wiped and the main server reads the edited
            // server.ini.
            DisServerRun.launch();
        }
        // it read the keys after the missing one and wrote that one back
        String password = Files.readString(WORK.resolve("jmxremote.password")).trim().split(" ")[1];
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:10980/jmxrmi");
        try (JMXConnector jmx = JMXConnectorFactory.connect(url, Map.of(JMXConnector.CREDENTIALS, new String[]{"controlRole", password}))) {
            ObjectName name = new ObjectName("com.cyvivio.dis:type=DisServer,name=Configuration");
            // CheckOs false comes from ENABLE_OS_CHECK, a key placed after the removed
            // USING_TORRENT.
            assertEquals(false, jmx.getMBeanServerConnection().getAttribute(name, "CheckOs"), "ENABLE_OS_CHECK of server.ini");
        }
        assertTrue(Files.readString(mainIni).contains("USING_TORRENT = false"), Files.readString(mainIni));
    }

    @Test
    void laterEditWithTheTokenIsSavedAndWrongServersOrPathsAreRefused() throws Exception {
        DisServerRun.start();
        // send passes no token, so the request is refused with 401. call adds the admin token.
        assertEquals(401, send("GET", "/config", null, null).statusCode());
        JsonObject config = new JsonObject(call("GET", "/config", null).body());
        Path ini = WORK.resolve("server.ini");
        String iniBefore = Files.readString(ini);
        assertEquals(500, call("POST", "/config", body(config.copy().put("DIS_PRIMARY_SERVER", "no-such-host.invalid"))).statusCode());
        // A primary server that cannot be resolved is refused with 500 before server.ini is
        // touched.
        assertEquals(iniBefore, Files.readString(ini));
        long from = Files.size(LOG);
        String localPath = WORK.resolve("data").toString();
        call("POST", "/config", body(config.copy().put("REPOSITORY_PATH", localPath)));
        // The local REPOSITORY_PATH is refused only in the log; the check polls until the message
        // appears.
        await(() -> log(from).contains("You can not use a non-UNC path [" + localPath + "] if the torrent protocol is deactivated"));
        String prefixes = config.getString("CYVIVIO_SETUP_PREFIX") + ",EDITED_";
        // config.put changes config itself rather than a copy, so this request carries both edits.
        call("POST", "/config", body(config.put("CYVIVIO_SETUP_PREFIX", prefixes).put("ALLJAVA", false)));
        // this first save writes the H2 connection string in the form POST /config builds, so the server restarts
        await(() -> log(from).contains("has started"));
        JsonObject saved = new JsonObject(call("GET", "/config", null).body());
        assertEquals(prefixes, saved.getString("CYVIVIO_SETUP_PREFIX"));
        assertFalse(saved.getBoolean("ALLJAVA"));
        assertTrue(Files.readString(ini).contains("DIS_PRIMARY_SERVER = " + saved.getString("DIS_PRIMARY_SERVER")));
    }

    @Test
    void jmxClientReadsAndSetsTheSettingsAndServerIniKeepsThem() throws Exception {
        DisServerRun.start();
        Path ini = WORK.resolve("server.ini");
        String password = Files.readString(WORK.resolve("jmxremote.password")).trim().split(" ")[1];
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:10980/jmxrmi");
        try (JMXConnector jmx = JMXConnectorFactory.connect(url, Map.of(JMXConnector.CREDENTIALS, new String[]{"controlRole", password}))) {
            MBeanServerConnection mbs = jmx.getMBeanServerConnection();
            ObjectName name = new ObjectName("com.cyvivio.dis:type=DisServer,name=Configuration");
            // The connection string the MBean reports must appear verbatim in server.ini.
            assertTrue(Files.readString(ini).contains("H2_DBCONNECTION_STRING = " + mbs.getAttribute(name, "H2DbConnectionString")));
            mbs.setAttribute(name, new Attribute("MaxUserLogRecords", 150000));
            mbs.setAttribute(name, new Attribute("UseTorrent", false)); // a setter that writes server.ini
            // MAX_USER_LOG_RECORDS only reaches the file once the UseTorrent setter writes
            // server.ini.
            assertTrue(Files.readString(ini).contains("MAX_USER_LOG_RECORDS = 150000"));
            // With 150000 set, the threshold reads 152500, which is 2500 more.
            assertEquals(152500, mbs.getAttribute(name, "MaxUserLogRecordsTreshold"));
            // H2Folder cannot be set over JMX, so setting it raises AttributeNotFoundException.
            assertThrows(AttributeNotFoundException.class, () -> mbs.setAttribute(name, new Attribute("H2Folder", "/elsewhere")));
            mbs.setAttribute(name, new Attribute("MaxUserLogRecords", 200000));
            mbs.setAttribute(name, new Attribute("UseTorrent", false));
        }
        // Connecting without credentials must fail with SecurityException.
        assertThrows(SecurityException.class, () -> JMXConnectorFactory.connect(url).close());
    }

    private static HttpResponse<String> upload(String fileName, String content) throws Exception {
        // The file content is sent as text/plain under the form field "file", between the
        // "dis-layout" boundary lines.
        String boundary = "dis-layout";
        String multipart = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: text/plain\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
        // The same siteUser id is sent as both the DIS user and the second user.
        long user = DisServerRun.siteUser();
        HttpRequest request = HttpRequest.newBuilder(URI.create(DisServerRun.REST + "/config/upload?disUserId=" + user + "&cyvivioUserId=" + user))
                .header("Authorization", "Bearer " + DisServerRun.token())
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(multipart)).build();
        return DisServerRun.client().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void importedLayoutIsExportedAgainAndAMalformedLineIsRefused() throws Exception {
        DisServerRun.start();
        long from = Files.size(LOG);
        // The first row carries two tags after its delay group. The second has none.
        assertEquals(200, upload("layout.csv", "Site,Host,DelayGroup,Tag\nLAYOUTA,127.0.0.71,10 Live,tag one,tagtwo\n"
                + "LAYOUTA,127.0.0.72,120 Wan\n").statusCode());
        assertEquals(200, upload("sites.xml", "<config><sites><entry><group><name>LAYOUTB</name><subGroups><entry><group><name>Sub</name>"
                + "<managedHosts><entry><host><hostName>127.0.0.73</hostName><domainName></domainName></host></entry></managedHosts>"
                + "</group></entry></subGroups></group></entry></sites></config>").statusCode());
        // A delay group without a number is refused only in the log, while the upload still
        // answers 200.
        assertEquals(200, upload("bad.csv", "Site,Host,DelayGroup,Tag\nLAYOUTC,127.0.0.74,Live\n").statusCode());
        await(() -> log(from).contains("Import failed on file parsing, please check config file [bad.csv]"));
        // the export lists approved hosts; approval (agents, LDAP) is another job, so the debug console stands in for it
        String approve = "UPDATE HOST_ON_SITE SET HOST_ON_SITE_STATUS = 'APPROVED' WHERE SITE_ID IN (SELECT ID FROM SITE WHERE NAME LIKE 'LAYOUT%')";
        // The SQL update is repeated on every poll because imports finish after their reply. Three
        // "\nLAYOUT" occurrences split into 4 parts, which means all three imported hosts are
        // approved.
        await(() -> {
            call("POST", "/cmd/debugdis", new JsonObject().put("sql", approve).encode());
            return call("GET", "/config/downloadDis2", null).body().split("\nLAYOUT", -1).length == 4;
        });
        String export = call("GET", "/config/downloadDis2", null).body();
        assertTrue(export.startsWith("Site,Host,DelayGroup,Tag\n"));
        // the tags of a host come in the order the database gives
        assertTrue(export.lines().anyMatch(l -> l.startsWith("LAYOUTA,127.0.0.71,10 Live,") && java.util.List.of(l.split(",")).containsAll(java.util.List.of("tag one", "tagtwo"))));
        assertTrue(export.contains("\nLAYOUTA,127.0.0.72,120 Wan"));
        // The XML host gets delay group "0 Default" and its subgroup name Sub as a tag.
        assertTrue(export.lines().anyMatch(l -> l.startsWith("LAYOUTB,127.0.0.73,0 Default,") && l.contains(",Sub")));
        assertFalse(export.contains("LAYOUTC"));
    }

    @Test
    void downloadPortServesTheAgentFilesAndTheMainPortTheClientAndTheNotifier() throws Exception {
        DisServerRun.start();
        String download = "http://localhost:8408";
        assertTrue(send("GET", download + "/disagent/DisAgentSetup.exe", null, null).body().startsWith("Placeholder for DisAgentSetup.exe"));
        assertEquals(Files.readString(WORK.resolve("config.conf")), send("GET", download + "/config/config.conf", null, null).body());
        // Port 8408 serves only files. The bare /config path answers 404 there.
        assertEquals(404, send("GET", download + "/config", null, null).statusCode());
        HttpResponse<String> root = send("GET", "/", null, null);
        assertEquals(302, root.statusCode());
        // The main port's root redirects to /static/ on the REST address.
        assertEquals(DisServerRun.REST + "/static/", root.headers().firstValue("location").orElse(""));
        assertTrue(send("GET", "/static/", null, null).body().contains("Placeholder for the DIS web client"));
        assertTrue(send("GET", "/static/CyvivioInstallerNotificationsSetup.exe", null, null).body()
                .startsWith("Placeholder for CyvivioInstallerNotificationsSetup.exe"));
    }
}
