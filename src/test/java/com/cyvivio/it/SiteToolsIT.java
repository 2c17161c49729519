/*
 * Integration tests drive a running server through its REST paths and read every result back
 * through view endpoints. The setup starts the server and saves two site configurations, one with
 * SQL and DSN settings and one with users only. It then waits until the first site shows in the
 * site view and registers two hosts for it. All tests share the static siteId and hosts, so they
 * depend on that setup having finished. The helpers names and rows turn JSON rows and spreadsheet
 * sheets into plain string lists for comparison.
 */
package com.cyvivio.it;

import static com.cyvivio.it.DisServerRun.await;
import static com.cyvivio.it.DisServerRun.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.logging.log4j.ThreadContext;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

/** Jobs 8, 27, 28, 29, 58 and the DSN of job 17, on a site with two hosts made through REST. */
class SiteToolsIT {
    /**
     * The "Empty" suffix on this name gives the second site, and the report test tells the two
     * apart by the comma after the name.
     */
    private static final String SITE = "TOOLS_SITE";
    private static final String H1 = "127.0.6.1";
    private static final String H2 = "127.0.6.2";
    /**
     * Set once from the site view; the delay group test adds 1000 to it to send a site id that
     * differs from the group's own.
     */
    private static long siteId;
    private static JsonArray hosts;

    @BeforeAll
    static void siteWithTwoHosts() throws Exception {
        // the broker client and POI log through the server's log4j2.xml, which names its file this way
        ThreadContext.put("ServerLogFile.host", DisServerRun.WORK.resolveSibling("it-client.log").toString());
        DisServerRun.start();
        long user = DisServerRun.siteUser();
        // The dsn test reads "Dsn6" back and the report test expects "sql6" in the summary rows,
        // both from this configuration.
        call("POST", "/cmd/formation/saveSiteConfig", new JsonObject().put("site", SITE).put("sql_server", "sql6")
                .put("dis_user_id", user).put("cyvivio_user_id", user)
                .put("sql_database", "db6").put("sql_cyvivio_authentication", "0").put("hosts_dsn_name", "Dsn6").encode());
        // A site with no hosts, used by the report test to check that its header appears without
        // host rows.
        call("POST", "/cmd/formation/saveSiteConfig", new JsonObject().put("site", SITE + "Empty").put("dis_user_id", user)
                .put("cyvivio_user_id", user).encode());
        JsonObject byName = new JsonObject().put("filters", "name eq '" + SITE + "'");
        // The site appears only after a delay, so the view is polled until exactly one row matches
        // and is then read once more for its id.
        await(() -> view("/cmd/siteView", byName).getJsonArray("value").size() == 1);
        siteId = view("/cmd/siteView", byName).getJsonArray("value").getJsonObject(0).getLong("id");
        call("POST", "/cmd/hosts", new JsonObject().put("site_id", siteId).put("hostNames", new JsonArray().add(H1).add(H2))
                .put("dis_user_id", user).put("cyvivio_user_id", user).put("installationDelayId", 0).encode());
        JsonObject page = new JsonObject().put("siteId", siteId).put("offset", 0).put("limit", 10).put("orderBy", "name");
        // Both host names go in one request, and this waits until both rows are listed.
        await(() -> view("/cmd/getHostsConfigView", page).getJsonArray("value").size() == 2);
        hosts = view("/cmd/getHostsConfigView", page).getJsonArray("value");
    }

    static JsonObject view(String path, JsonObject body) throws Exception {
        HttpResponse<String> r = call("POST", path, body.encode());
        // The response body is the failure message, so a bad status shows what the server
        // returned.
        assertEquals(200, r.statusCode(), r.body());
        return new JsonObject(r.body());
    }

    /**
     * Only the status is returned; callers expect 200 for a statement that runs and 500 for one
     * that fails.
     */
    static int debug(String key, String value) throws Exception {
        return call("POST", "/cmd/debugdis", new JsonObject().put(key, value).encode()).statusCode();
    }

    @Test
    void debugConsoleRunsSqlAndPushesNotification() throws Exception {
        Connection c = new ActiveMQConnectionFactory("admin", "admin", "tcp://localhost:8405").createConnection();
        try {
            c.start();
            // The consumer is created before the notification is triggered, because a plain topic
            // subscriber gets only messages published after it subscribes.
            MessageConsumer clients = c.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(new ActiveMQTopic("VirtualTopic/clients"));
            assertEquals(200, debug("sql", "UPDATE SITE SET SQL_INSTANCE = 'inst6' WHERE ID = " + siteId));
            assertEquals(200, debug("notify", "Debug6"));
            // Reading the new instance back through the dsn endpoint shows that the debug SQL
            // changed the same database that endpoint reads.
            assertEquals("inst6", new JsonObject(call("GET", "/cmd/dsn/" + siteId, null).body()).getString("SERVER_INSTANCE"));
            String text = "";
            // Other messages on the topic are skipped until one holds the quoted text; after a 10
            // second timeout receive returns null and getText throws, so the test fails instead of
            // hanging.
            while (!text.contains("\"Debug6:0\"")) {
                text = ((TextMessage) clients.receive(10_000)).getText();
            }
        } finally {
            c.close();
        }
        // An unknown column makes the debug statement fail, and the endpoint reports that as 500.
        assertEquals(500, debug("sql", "UPDATE SITE SET NO_SUCH_COLUMN = 1"));
    }

    @Test
    void dsnNameHasItsOwnKeyAndUnknownSiteIsNotFound() throws Exception {
        JsonObject dsn = new JsonObject(call("GET", "/cmd/dsn/" + siteId, null).body());
        assertEquals(List.of(SITE, "Dsn6"), List.of(dsn.getString("SITE_NAME"), dsn.getString("DSN_NAME")));
        assertEquals(404, call("GET", "/cmd/dsn/987654", null).statusCode());
    }

    @Test
    void delayGroupsAreCreatedUpdatedAndDeleted() throws Exception {
        // This one object is changed in place by every later put, so each request sends the site,
        // delay and any id set by earlier steps.
        JsonObject group = new JsonObject().put("site_id", siteId).put("installation_delay", 60000);
        call("POST", "/cmd/installVersionDelayGroup", group.put("host_group", "wave1").encode());
        call("POST", "/cmd/installVersionDelayGroup", group.put("host_group", "wave2").encode());
        JsonObject view = new JsonObject().put("siteId", siteId).put("orderBy", "host_group DESC");
        JsonArray groups = view("/cmd/installVersionDelayView", view).getJsonArray("value");
        // The expected order lists Default first and then the added groups by descending name, so
        // index 2 is wave1 and index 1 is wave2.
        assertEquals(List.of("Default", "wave2", "wave1"), names(groups, "host_group"));
        call("PATCH", "/cmd/installVersionDelayGroup", group.put("id", groups.getJsonObject(2).getLong("id"))
                .put("host_group", "wave1b").put("installation_delay", 120000).encode());
        // A copy is sent, so the id of wave2 never reaches the shared object, which still carries
        // the id of the renamed group.
        call("POST", "/cmd/deleteInstallVersionDelayGroup", group.copy().put("id", groups.getJsonObject(1).getLong("id")).encode());
        // a group is changed only through its own site
        call("PATCH", "/cmd/installVersionDelayGroup", group.put("site_id", siteId + 1000).put("host_group", "stolen").encode());
        // The delay filter drops the Default row, so only the renamed group should be left: wave2
        // was deleted and the patch from the other site renamed nothing.
        JsonArray left = view("/cmd/installVersionDelayView", view.put("filters", "installation_delay gt 0")).getJsonArray("value");
        assertEquals(List.of("wave1b"), names(left, "host_group"));
        assertEquals(120000, left.getJsonObject(0).getLong("installation_delay"));
    }

    @Test
    void copyConfigRulesAndSiteSettings() throws Exception {
        // Both key spellings are sent because the copy rule endpoints read their site id under
        // different names.
        JsonObject site = new JsonObject().put("site_id", siteId).put("siteId", siteId);
        call("POST", "/cmd/copyConfigRule", site.copy().put("baseRule", "*.json").encode());
        call("POST", "/cmd/copyConfigRule", site.copy().put("baseRule", "!tmp").encode());
        call("PATCH", "/cmd/copyConfigRule", site.copy().put("oldRule", "*.json").put("baseRule", "*.yaml").encode());
        call("POST", "/cmd/deleteCopyConfigRule", site.copy().put("baseRule", "*.ini").encode());
        List<Object> rules = new JsonArray(call("POST", "/cmd/copyConfigRulesView", site.encode()).body()).getList();
        // Added rules come at the end in the order they were added, and the patch put *.yaml where
        // *.json was.
        assertEquals(List.of("*.yaml", "!tmp"), rules.subList(rules.size() - 2, rules.size()));
        // *.xml is one of the existing rules, while *.ini was one of them until the delete.
        assertTrue(rules.contains("*.xml") && !rules.contains("*.ini"));
        call("POST", "/cmd/resetCopyConfigRules", site.encode());
        // Reset restores the existing rules, including the deleted *.ini.
        assertTrue(call("POST", "/cmd/copyConfigRulesView", site.encode()).body().contains("\"*.ini\""));
        call("POST", "/cmd/setsitesettings", new JsonObject().put("site", SITE).put("rules", "*.ini;!logs").encode());
        // Site settings are stored and returned as one semicolon-joined string, given back as the
        // raw body.
        assertEquals("*.ini;!logs", call("POST", "/cmd/getsitesettings", new JsonObject().put("site", SITE).encode()).body());
        assertEquals(500, call("POST", "/cmd/getsitesettings", new JsonObject().put("site", "NoSuchSite6").encode()).statusCode());
    }

    /**
     * Positional format arguments fill the SQL: 1 is the site id, 2 the site name, 3 and 4 the
     * first host and its id, 5 and 6 the second host and its id. H1 is installing at 40 percent
     * and H2 has failed at 100; H2's consistency report has a false flag and a server problem.
     */
    @Test
    void monitoringViewsPageSortAndFilter() throws Exception {
        // a version operation as the agents would leave it: one host still installing, one failed
        assertEquals(200, debug("sql", """
                INSERT INTO VERSIONINFO (ID, VERSION, HOTFIX, REVISION) VALUES (6006, '6.6', '', '6');
                INSERT INTO VERSION_ON_SITE VALUES (%1$d, 6006, 'INSTALL', 'INSTALLING', 'INSTALL', 'op6', NULL);
                INSERT INTO OPERATION_ON_HOST (OPERATION_ID, SITE, HOST, HOST_ID, VERSION, HOTFIX, REVISION, START_DATETIME,
                  VERSION_STATUS, PROGRESS, PROGRESS_STAGE_NAME, IS_COMPLETED, IS_FAILED) VALUES
                  ('op6', '%2$s', '%3$s', %4$d, '6.6', '', '6', NOW(), 'INSTALLING', 40, 'copy', FALSE, FALSE),
                  ('op6', '%2$s', '%5$s', %6$d, '6.6', '', '6', NOW(), 'FAILED', 100, 'unpack', FALSE, TRUE);
                INSERT INTO VERSION_CONSISTENCY_REPORT (SITE_ID, HOST_ID, VERSION_ID, CONFIG_INI, CYVIVIO_SERVICE_XML, SERVER_PROBLEM,
                  DISPATCH_PROBLEM, ONECUT_PROBLEM, WEBSERVICE_PROBLEM, CLIENT_PROBLEM) VALUES
                  (%1$d, %4$d, 6006, TRUE, TRUE, '', '', '', '', ''), (%1$d, %6$d, 6006, FALSE, TRUE, 'no licence', '', '', '', '');
                INSERT INTO USERLOG (SERVER_LOGDATETIME, OPERATION_ID, LEVEL, MESSAGE, VERSION, HOTFIX, REVISION, USER_NAME,
                  TARGET_SITE, TARGET_HOST, IS_START) VALUES
                  (NOW(), 'op6', 'INFO', '[INSTALL VERSION 6.6]...', '6.6', '', '6', 'admin', '%2$s', 'ALL', TRUE),
                  (NOW(), 'op6', 'ERROR', 'copy failed', '6.6', '', '6', NULL, '%2$s', '%5$s', FALSE)
                """.formatted(siteId, SITE, H1, hosts.getJsonObject(0).getLong("id"), H2, hosts.getJsonObject(1).getLong("id"))));
        // With a limit of 1 a page holds one row, while @odata.count still gives the full total of
        // 2.
        JsonObject op = new JsonObject().put("version", "6.6").put("hotfix", "").put("revision", "6").put("operationId", "op6")
                .put("offset", 0).put("limit", 1);

        JsonObject version = view("/cmd/versionsOnSiteView", new JsonObject().put("siteId", siteId)).getJsonArray("value").getJsonObject(0);
        // Two host rows for the operation give host_qty 2; one row is still running and one is
        // failed, so each of those counts is 1.
        assertEquals(List.of(2, 1, 1), List.of(version.getInteger("host_qty"), version.getInteger("in_progress"), version.getInteger("failed")));
        JsonObject progress = view("/cmd/getOperationProgressByHostView", op.copy().put("orderBy", "PROGRESS DESC"));
        assertEquals(2, progress.getInteger("@odata.count"));
        // PROGRESS DESC puts H2 at 100 ahead of H1 at 40, so the single row on the page is H2.
        assertEquals(List.of(H2), names(progress.getJsonArray("value"), "host"));
        JsonObject problems = view("/cmd/problemHostsOnSiteView", op.copy().put("filters", "host eq '" + H2 + "'"));
        // The last error message comes from the ERROR row of USERLOG aimed at H2.
        assertEquals(List.of("copy failed"), names(problems.getJsonArray("value"), "last_err_log_msg"));
        JsonObject report = view("/cmd/problemHostsReportView", new JsonObject().put("siteId", siteId).put("versionId", 6006)
                .put("offset", 0).put("limit", 5).put("filters", "sum_status eq false"));
        // Only H2's report row has a false flag and a problem text, so it is the only row with a
        // false sum_status.
        assertEquals(List.of(H2), names(report.getJsonArray("value"), "host_name"));
        JsonObject audit = view("/cmd/auditView", op.copy().put("site", SITE).put("filters", "user_name eq 'admin'"));
        // The test expects the start row's text without its brackets and trailing dots.
        assertEquals(List.of("INSTALL VERSION 6.6"), names(audit.getJsonArray("value"), "message"));
        // the audit view needs a version to select by
        assertEquals(new JsonArray(), view("/cmd/auditView", new JsonObject().put("offset", 0).put("limit", 5)).getJsonArray("value"));
        // This is the last use of op, so changing it in place here touches no other check.
        assertEquals(500, call("POST", "/cmd/getOperationProgressByHostView", op.put("filters", "no_such_column eq 1").encode()).statusCode());

        JsonObject logs = new JsonObject().put("offset", 0).put("limit", 1).put("orderBy", "id")
                .put("filters", "target_site eq '" + SITE + "' and contains(message,'created in database')");
        // Setup writes one host creation log per host, and they arrive after a delay, so the count
        // is polled until it reaches 2.
        await(() -> view("/cmd/userlogs", logs).getInteger("@odata.count") == 2);
        assertTrue(view("/cmd/userlogs", logs).getJsonArray("value").getJsonObject(0).getString("message").contains("Host [127.0.6."));
    }

    @Test
    void auditViewShowsTheOperationThatARestCallRecorded() throws Exception {
        JsonObject version = new JsonObject().put("site", SITE).put("version", "7.1").put("hotfix", "").put("revision", "71");
        // Creating a report is itself recorded as an operation for this version, and the audit
        // view then lists it.
        call("POST", "/cmd/calcartifactsreport", version.encode());
        JsonObject page = version.copy().put("offset", 0).put("limit", 5).put("filters", "user_name eq 'admin'");
        await(() -> view("/cmd/auditView", page).getInteger("@odata.count") == 1);
        assertEquals(List.of("CREATE REPORT"), names(view("/cmd/auditView", page).getJsonArray("value"), "message"));
    }

    @Test
    void hostsManagedByDisReportListsTheHosts() throws Exception {
        // The shared client is used directly because the workbook needs the body as raw bytes.
        HttpResponse<byte[]> r = DisServerRun.client().send(HttpRequest.newBuilder(URI.create(DisServerRun.REST + "/cmd/downloadHostManagedByDisReport"))
                .header("Authorization", "Bearer " + DisServerRun.token()).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, r.statusCode());
        assertTrue(r.headers().firstValue("file-name").orElse("").endsWith(".xlsx"));
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(r.body()))) {
            List<String> summary = rows(book.getSheet("Summary"));
            // Summary rows are trimmed of empty trailing cells, so the text after the last bar is
            // the host cell of each row for this site.
            assertEquals(Set.of(H1, H2), summary.stream().filter(row -> row.startsWith(SITE + "|admin||sql6|"))
                    .map(row -> row.substring(row.lastIndexOf('|') + 1)).collect(Collectors.toSet()), summary.toString());
            List<String> details = rows(book.getSheetAt(0));
            // The comma after the name keeps the header of the Empty site from matching here.
            int header = details.indexOf(details.stream().filter(row -> row.startsWith("Site: " + SITE + ",")).findFirst().get());
            List<String> block = details.subList(header + 1, header + 3);
            // Host rows start with an empty cell and then a running number, so their first three
            // characters are "|1|" and "|2|".
            assertEquals(List.of("|1|", "|2|"), block.stream().map(row -> row.substring(0, 3)).collect(Collectors.toList()));
            // Splitting "|1|host..." on bars gives an empty first part, so part 2 is the host.
            assertEquals(Set.of(H1, H2), block.stream().map(row -> row.split("\\|")[2]).collect(Collectors.toSet()));
            // a site without hosts gets its header but no host row
            int empty = details.indexOf(details.stream().filter(row -> row.startsWith("Site: " + SITE + "Empty,")).findFirst().get());
            // Passes when the Empty site header is the last row or is followed by anything other
            // than a first host row.
            assertFalse(empty + 1 < details.size() && details.get(empty + 1).startsWith("|1|"));
        }
    }

    private static List<String> names(JsonArray rows, String key) {
        List<String> result = new ArrayList<>();
        // A row without the key adds null, and a row that is not a JSON object throws
        // ClassCastException.
        rows.forEach(o -> result.add(((JsonObject) o).getString(key)));
        return result;
    }

    /** Each row as its first seven cells joined by "|", trailing empty cells left out. */
    private static List<String> rows(Sheet sheet) {
        // DataFormatter gives each cell its displayed text and an empty string for a missing cell,
        // so gaps keep their place in the joined text.
        DataFormatter f = new DataFormatter();
        List<String> result = new ArrayList<>();
        for (Row row : sheet) {
            StringBuilder b = new StringBuilder();
            // For example, the cells "A", empty, "x" with four empty cells after them join to
            // "A||x||||", and the trim leaves "A||x".
            for (int i = 0; i < 7; i++) {
                b.append(i == 0 ? "" : "|").append(f.formatCellValue(row.getCell(i)));
            }
            result.add(b.toString().replaceAll("\\|+$", ""));
        }
        return result;
    }
}
