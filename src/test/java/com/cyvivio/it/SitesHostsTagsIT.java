/*
 * Drives the server's command routes the way the web client does. It builds users, sites, hosts
 * and tags step by step, and checks each result in the views or in messages collected from a JMS
 * topic. The tests run in @Order sequence, and later ones look up by name what earlier ones made,
 * such as SITE_B, SITE_D, the DISHOST hosts and the web tag. The lookup helpers return null or 0
 * for a missing row, so conditions handed to await can wait for a creation or a deletion alike.
 */
package com.cyvivio.it;

import static com.cyvivio.it.DisServerRun.await;
import static com.cyvivio.it.DisServerRun.call;
import static com.cyvivio.it.DisServerRun.find;
import static com.cyvivio.it.DisServerRun.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

/**
 * Users, sites, hosts, tags and GUI settings as the web client manages them (jobs 3, 9, 17, 18, 20, 26, 30),
 * with a GUI client on the topic VirtualTopic/clients (job 69). The tests run in order: later ones use what
 * earlier ones made. Most calls only queue a command, so each waits for the result in the views or for the
 * balloon on the topic. The host names resolve through /etc/hosts (.ci/run adds them).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SitesHostsTagsIT {
    /**
     * The broker address is used only to show that wrong credentials are rejected.
     */
    private static final String BROKER = "tcp://localhost:8405";
    /**
     * In saveSite, DIS becomes each site's dis user and SVC its cyvivio user.
     */
    private static final String DIS = "DOM\\dis.user";
    private static final String SVC = "DOM\\svc.user";
    private static final List<String> notes = new CopyOnWriteArrayList<>();
    private static Connection client;

    @BeforeAll
    static void startServerAndSubscribe() throws Exception {
        DisServerRun.start();
        client = DisServerRun.subscribe(notes);
    }

    @AfterAll
    static void unsubscribe() throws JMSException {
        client.close();
    }

    @Test
    @Order(1)
    void usersAreCreatedUpdatedAndDeletedUnlessASiteUsesThem() throws Exception {
        // Three users are created. The spare one is renamed and then deleted; the other two stay
        // for the sites.
        for (String name : new String[]{DIS, SVC, "DOM\\spare"}) {
            post("POST", "/cmd/users", new JsonObject().put("name", name).put("password", "secret"));
        }
        await(() -> userId(DIS) > 0 && userId(SVC) > 0 && userId("DOM\\spare") > 0);
        long spare = userId("DOM\\spare");
        // PATCH changes the name and password but keeps the id, so the renamed user is found with
        // the same id.
        post("PATCH", "/cmd/users", new JsonObject().put("id", spare).put("name", "DOM\\spare2").put("password", "other"));
        await(() -> userId("DOM\\spare2") == spare);
        post("POST", "/cmd/deleteUser", new JsonObject().put("id", spare));
        await(() -> userId("DOM\\spare2") == 0);
        // The user list returns every password as an empty string.
        assertTrue(new JsonArray(call("GET", "/cmd/users", null).body()).stream().allMatch(u -> "".equals(((JsonObject) u).getString("password"))));
        // The creation is looked for among the first 1000 user-log entries.
        await(() -> userLog().contains("[CREATE USER]..."));

        saveSite(new JsonObject().put("site", "SITE_A"));
        await(() -> site("SITE_A") != null);
        // DIS is SITE_A's dis user, so deleting it is refused with an ERROR balloon naming the
        // site, and the user remains.
        post("POST", "/cmd/deleteUser", new JsonObject().put("id", userId(DIS)));
        assertTrue(awaitNote("used on site:SITE_A").startsWith("Balloon:ERROR:"));
        assertTrue(userId(DIS) > 0);
    }

    @Test
    @Order(2)
    void wizardSavesSitesAndRefusesATakenName() throws Exception {
        // SITE_C gets its users through saveSite, which is why both configs show DIS and SVC.
        saveSite(new JsonObject().put("site", "SITE_C"));
        await(() -> site("SITE_C") != null);
        for (String name : new String[]{"SITE_A", "SITE_C"}) {
            JsonObject config = find(view("/cmd/formation/getSitesConfigView", new JsonObject()), "name", name);
            assertEquals(userId(DIS), config.getLong("dis_user_id"));
            assertEquals(userId(SVC), config.getLong("cyvivio_user_id"));
            assertEquals("CREATED", config.getString("status"));
        }
        long c = siteId("SITE_C");
        // Sending the id with isChanged edits SITE_C instead of creating a new site; sql_server is
        // then read back through selectedSiteConfig.
        saveSite(new JsonObject().put("id", c).put("isChanged", true).put("site", "SITE_C").put("sql_server", "sql-c"));
        await(() -> "sql-c".equals(selectedSiteConfig(c).getString("sql_server")));

        // A second creation of SITE_A fails with the note below (with its double space), and the
        // view keeps a single SITE_A.
        saveSite(new JsonObject().put("site", "SITE_A"));
        awaitNote("Site [SITE_A] creation failed  Site already exists");
        assertEquals(1, view("/cmd/siteView", new JsonObject()).stream().filter(s -> "SITE_A".equals(((JsonObject) s).getString("name"))).count());
    }

    @Test
    @Order(3)
    void siteIsRenamedAndGivenOtherUsersButNotATakenName() throws Exception {
        long c = siteId("SITE_C");
        // The edit renames SITE_C to SITE_D and swaps the two users.
        JsonObject edit = new JsonObject().put("id", c).put("name", "SITE_D").put("dis_user_id", userId(SVC))
                .put("cyvivio_user_id", userId(DIS)).put("implementToAllHosts", false);
        post("PATCH", "/cmd/sites", edit);
        await(() -> site("SITE_D") != null);
        assertEquals(userId(SVC), site("SITE_D").getLong("dis_user_id"));
        assertNull(site("SITE_C"));

        // Reusing the edit with the name SITE_A fails, and SITE_D keeps id c.
        post("PATCH", "/cmd/sites", edit.put("name", "SITE_A"));
        awaitNote("Update of Site name [SITE_A] failed");
        assertEquals(c, siteId("SITE_D"));
    }

    @Test
    @Order(4)
    void hostsAreAddedUpdatedAndRemovedPendingApproval() throws Exception {
        long a = siteId("SITE_A");
        // dishost-3 joins SITE_A before the layout names it for SITE_B.
        addHosts(a, "dishost-3");
        // An imported layout gives a READY site; its one host is on SITE_A already, so SITE_B starts empty.
        importLayout("Site,Host,Tag\nSITE_B,dishost-3\n");
        // Either note ends the wait: one says SITE_B is not yet in the database, the other that
        // the host was refused on SITE_B.
        await(() -> site("SITE_B") != null && notes.stream().anyMatch(n -> n.contains("[SITE_B] is not in database")
                || n.contains("Cannot create Host[DISHOST-3.DIS.TEST] it the Site [SITE_B]")));
        assertEquals("READY", site("SITE_B").getString("status"));
        long b = siteId("SITE_B");
        addHosts(b, "dishost-1");
        addHosts(b, "dishost-2", "dishost-4");
        // A newly added host reads INSERTED.
        assertEquals("INSERTED", host(b, "DISHOST-2.DIS.TEST").getString("host_on_site_status"));
        // A host added to SITE_B carries DSN, Deployment and NameServer without the test setting
        // any tag. Strings sort by character code, so DSN precedes Deployment ('S' < 'e').
        assertEquals(List.of("DSN", "Deployment", "NameServer"), tags(b, "DISHOST-1.DIS.TEST"));

        // Adding DISHOST-1 again is refused, and the count stays 3.
        post("POST", "/cmd/hosts", hostsToAdd(b, "dishost-1"));
        awaitNote("Cannot create Host [DISHOST-1.DIS.TEST]. Host already exists in the Site [SITE_B]");
        assertEquals(3, view("/cmd/getHostsConfigView", hostsQuery(b)).size());

        long h2 = host(b, "DISHOST-2.DIS.TEST").getLong("id");
        // The PATCH sets both users to DIS; the wait checks the cyvivio user.
        post("PATCH", "/cmd/hosts", new JsonObject().put("host_id", h2).put("site_id", b).put("dis_user_id", userId(DIS))
                .put("cyvivio_user_id", userId(DIS)).put("installationDelayId", 0));
        await(() -> host(b, "DISHOST-2.DIS.TEST").getLong("cyvivio_user_id") == userId(DIS));
        // On SITE_B, which is READY, deletion marks the host DELETED and its row stays in the
        // view.
        post("POST", "/cmd/deleteHost", new JsonObject().put("site", "SITE_B").put("hostNames", new JsonArray().add("DISHOST-2.DIS.TEST")));
        await(() -> "DELETED".equals(host(b, "DISHOST-2.DIS.TEST").getString("host_on_site_status")));

        // On SITE_A, still CREATED, the deletion is canceled and the host stays INSERTED.
        post("POST", "/cmd/deleteHost", new JsonObject().put("site", "SITE_A").put("hostNames", new JsonArray().add("DISHOST-3.DIS.TEST")));
        awaitNote("from Site [SITE_A] was canceled because Site Status is [CREATED]");
        assertEquals("INSERTED", host(a, "DISHOST-3.DIS.TEST").getString("host_on_site_status"));
    }

    @Test
    @Order(5)
    void tagsAreCreatedPutOnHostsTakenOffAndDeleted() throws Exception {
        post("POST", "/cmd/tag", new JsonObject().put("text", "web"));
        post("POST", "/cmd/tag", new JsonObject().put("text", "db"));
        await(() -> tagId("web") > 0 && tagId("db") > 0);
        // Creating web a second time is refused with a note, and the view keeps one web tag.
        post("POST", "/cmd/tag", new JsonObject().put("text", "web"));
        awaitNote("Tag [web] creation failed  Tag already exists");
        assertEquals(1, view("/cmd/tagView", new JsonObject()).stream().filter(t -> "web".equals(((JsonObject) t).getString("text"))).count());
        // a filter's value is kept whole, "set " in it too
        post("POST", "/cmd/tag", new JsonObject().put("text", "Asset list"));
        await(() -> tagId("Asset list") > 0);
        // The filter must match exactly one tag, the one whose text is Asset list.
        assertEquals(1, view("/cmd/tagView", new JsonObject().put("filters", "text eq 'Asset list'")).size());

        long b = siteId("SITE_B");
        long h1 = host(b, "DISHOST-1.DIS.TEST").getLong("id");
        long h4 = host(b, "DISHOST-4.DIS.TEST").getLong("id");
        // Tagging goes by host ids and tag id: web goes on both hosts, then db on DISHOST-1 alone.
        post("PATCH", "/cmd/tag", new JsonObject().put("site", "SITE_B").put("hostIds", new JsonArray().add(h1).add(h4)).put("tagId", tagId("web")));
        await(() -> tags(b, "DISHOST-4.DIS.TEST").contains("web"));
        post("PATCH", "/cmd/tag", new JsonObject().put("site", "SITE_B").put("hostIds", new JsonArray().add(h1)).put("tagId", tagId("db")));
        await(() -> tags(b, "DISHOST-1.DIS.TEST").containsAll(List.of("web", "db")));
        // web is removed from DISHOST-4 only.
        post("POST", "/cmd/delTagOnHosts", new JsonObject().put("site", "SITE_B").put("tag", "web").put("tagId", tagId("web"))
                .put("hostIds", new JsonArray().add(h4)));
        await(() -> !tags(b, "DISHOST-4.DIS.TEST").contains("web"));

        // Removing NameServer from DISHOST-1 is refused with a note, and the tag stays on the
        // host.
        post("POST", "/cmd/delTagOnHosts", new JsonObject().put("site", "SITE_B").put("tag", "NameServer").put("tagId", tagId("NameServer"))
                .put("hostIds", new JsonArray().add(h1)));
        awaitNote("Tag [NameServer] is needed at one host at least");
        assertTrue(tags(b, "DISHOST-1.DIS.TEST").contains("NameServer"));

        // Deleting the db tag also takes it off DISHOST-1; web, being lower case, sorts after the
        // other three.
        post("POST", "/cmd/deleteTag", new JsonObject().put("id", tagId("db")).put("text", "db"));
        await(() -> tagId("db") == 0);
        assertEquals(List.of("DSN", "Deployment", "NameServer", "web"), tags(b, "DISHOST-1.DIS.TEST"));
    }

    @Test
    @Order(6)
    void guiSettingsAreSavedPerUserAndReadBack() throws Exception {
        // Settings are saved by user name. admin's second save replaces the first, while svc's
        // setting is left untouched.
        post("POST", "/cmd/guiConfig", new JsonObject().put("name", "admin").put("config", "{\"theme\":\"dark\"}"));
        post("POST", "/cmd/guiConfig", new JsonObject().put("name", "dom\\svc.user").put("config", "{\"columns\":3}"));
        await(() -> guiConfig("admin").containsKey("config") && guiConfig("dom\\svc.user").containsKey("config"));
        post("POST", "/cmd/guiConfig", new JsonObject().put("name", "admin").put("config", "{\"theme\":\"light\"}"));
        await(() -> "{\"theme\":\"light\"}".equals(guiConfig("admin").getString("config")));
        assertEquals("{\"columns\":3}", guiConfig("dom\\svc.user").getString("config"));
        // Login returns admin's saved settings in guiSettings.
        assertTrue(new JsonObject(DisServerRun.login("admin", "admin").body()).getString("guiSettings").contains("light"));
        // Settings never saved read back empty, so the client keeps its defaults.
        assertEquals(new JsonObject(), guiConfig("nobody"));
    }

    @Test
    @Order(7)
    void viewsShowTheSitesAndHostsMade() throws Exception {
        long b = siteId("SITE_B");
        // Only SITE_A to SITE_D are compared, which filters out sites made elsewhere such as
        // REPO_SITE. SITE_C is gone after its rename.
        assertEquals(List.of("SITE_A", "SITE_B", "SITE_D"), view("/cmd/siteView", new JsonObject()).stream()
                .map(s -> ((JsonObject) s).getString("name")).filter(n -> n.matches("SITE_[A-D]")).sorted().collect(Collectors.toList()));
        // getSitesList holds SITE_B but not SITE_A.
        JsonArray ready = new JsonObject(call("GET", "/cmd/getSitesList", null).body()).getJsonArray("dataSites");
        assertNotNull(find(ready, "name", "SITE_B"));
        assertNull(find(ready, "name", "SITE_A"));
        // No site has an active version, so this list is empty.
        assertEquals(new JsonArray(), new JsonArray(call("GET", "/cmd/siteListWithActiveVersion", null).body()));
        assertEquals("READY", post("POST", "/cmd/selectedSiteInfo", new JsonObject().put("site", "SITE_B")).getString("siteStatus"));
        assertEquals(0, post("POST", "/cmd/getVersions2Show", new JsonObject().put("siteId", b)).getJsonArray("value").size());
        // siteIsRunning answers with the bare text false.
        assertEquals("false", call("GET", "/cmd/siteIsRunning/" + b, null).body());
        // The dsn route returns SITE_NAME for a known id and 404 for an unknown one.
        assertEquals("SITE_B", new JsonObject(call("GET", "/cmd/dsn/" + b, null).body()).getString("SITE_NAME"));
        // Both host views count 3 for SITE_B: DISHOST-1, DISHOST-2 (DELETED but still listed) and
        // DISHOST-4.
        assertEquals(3, view("/cmd/getHostsConfigView", hostsQuery(b)).size());
        assertEquals(3, view("/cmd/getServiceOnHostsView", hostsQuery(b)).size());
        long h1 = host(b, "DISHOST-1.DIS.TEST").getLong("id");
        assertEquals(0, view("/cmd/getHostOperationsView", new JsonObject().put("hostId", h1)).size());
        assertEquals(404, call("GET", "/cmd/dsn/999999", null).statusCode());
    }

    @Test
    @Order(8)
    void aGuiClientIsToldOfEachChange() throws Exception {
        long b = siteId("SITE_B");
        // Notes take the form Kind:id for a user, the renamed site, a host and the web tag.
        assertTrue(notes.containsAll(List.of("User:" + userId(DIS), "Site:" + siteId("SITE_D"),
                "Host:" + host(b, "DISHOST-1.DIS.TEST").getLong("id"), "Tag:" + tagId("web"))));
        awaitNote("GuiConfig:");
        // The rename from test 3 produced an INFO balloon for admin with a numeric field.
        assertTrue(notes.stream().anyMatch(n -> n.matches("Balloon:INFO:\\d+:admin:\\[Server] - Site \\[SITE_D] updated")));
        assertFalse(notes.contains(""));
        // The broker refuses admin with a wrong password by throwing JMSException.
        assertThrows(JMSException.class, () -> new ActiveMQConnectionFactory("admin", "wrong", BROKER).createConnection().start());
    }

    @Test
    @Order(9)
    void anUnknownHostNameDoesNotStopTheDeletionOfTheHostsNamedAfterIt() throws Exception {
        long b = siteId("SITE_B");
        // The unknown name comes first; it gets a note, and DISHOST-4 after it is still marked
        // DELETED.
        post("POST", "/cmd/deleteHost", new JsonObject().put("site", "SITE_B")
                .put("hostNames", new JsonArray().add("NO-SUCH-HOST.DIS.TEST").add("DISHOST-4.DIS.TEST")));
        awaitNote("Cannot find Host [NO-SUCH-HOST.DIS.TEST] in database");
        await(() -> "DELETED".equals(host(b, "DISHOST-4.DIS.TEST").getString("host_on_site_status")));
    }

    private static JsonArray view(String path, JsonObject body) throws Exception {
        return post("POST", path, body).getJsonArray("value");
    }

    private static long userId(String name) throws Exception {
        JsonObject user = find(new JsonArray(call("GET", "/cmd/users", null).body()), "name", name);
        // 0 stands for a missing user, which the await conditions use to detect a deletion.
        return user == null ? 0 : user.getLong("id");
    }

    private static List<String> userLog() throws Exception {
        // Up to 1000 entries are read from offset 0 with no filter or ordering, keeping only the
        // messages.
        return view("/cmd/userlogs", new JsonObject().put("offset", 0).put("limit", 1000).put("filters", "").put("orderBy", ""))
                .stream().map(r -> ((JsonObject) r).getString("message")).collect(Collectors.toList());
    }

    private static void saveSite(JsonObject config) throws Exception {
        // System.nanoTime gives each save its own creation_request_id.
        post("POST", "/cmd/formation/saveSiteConfig", config.put("creation_request_id", "request-" + System.nanoTime())
                .put("dis_user_id", userId(DIS)).put("cyvivio_user_id", userId(SVC)));
    }

    private static JsonObject site(String name) throws Exception {
        return find(view("/cmd/siteView", new JsonObject()), "name", name);
    }

    private static long siteId(String name) throws Exception {
        // This throws NullPointerException when no site has the name.
        return site(name).getLong("id");
    }

    private static JsonObject selectedSiteConfig(long id) throws Exception {
        return post("POST", "/cmd/formation/selectedSiteConfig", new JsonObject().put("id", id));
    }

    private static void importLayout(String csv) throws Exception {
        String boundary = "layoutBoundary";
        // The multipart body holds one CSV file part named layout.csv.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"layout.csv\"\r\n"
                + "Content-Type: text/csv\r\n\r\n" + csv + "\r\n--" + boundary + "--\r\n";
        // The imported sites' users travel as query parameters, DIS as the dis user and SVC as the
        // cyvivio user.
        HttpRequest request = HttpRequest.newBuilder(URI.create(DisServerRun.REST + "/config/upload?disUserId=" + userId(DIS)
                        + "&cyvivioUserId=" + userId(SVC)))
                .header("Authorization", "Bearer " + DisServerRun.token())
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        assertEquals(200, DisServerRun.client().send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    private static JsonObject hostsToAdd(long siteId, String... names) throws Exception {
        return new JsonObject().put("site_id", siteId).put("hostNames", new JsonArray(List.of(names)))
                .put("dis_user_id", userId(DIS)).put("cyvivio_user_id", userId(SVC)).put("installationDelayId", 0);
    }

    /** Adds hosts and waits for the notification of each: hosts are made in the background, after the command. */
    private static void addHosts(long siteId, String... names) throws Exception {
        post("POST", "/cmd/hosts", hostsToAdd(siteId, names));
        for (String name : names) {
            // Hosts are stored upper-cased with the .DIS.TEST suffix: dishost-2 becomes
            // DISHOST-2.DIS.TEST.
            String canonical = name.toUpperCase() + ".DIS.TEST";
            // The wait needs both the host row and its Host:id note.
            await(() -> host(siteId, canonical) != null && notes.contains("Host:" + host(siteId, canonical).getLong("id")));
        }
    }

    private static JsonObject hostsQuery(long siteId) {
        return new JsonObject().put("siteId", siteId).put("offset", 0).put("limit", 100);
    }

    private static JsonObject host(long siteId, String name) throws Exception {
        return find(view("/cmd/getHostsConfigView", hostsQuery(siteId)), "name", name);
    }

    private static List<String> tags(long siteId, String host) throws Exception {
        // Returns the sorted tag texts of one host, and throws NullPointerException when the host
        // is absent.
        return host(siteId, host).getJsonArray("tags").stream().map(t -> ((JsonObject) t).getString("text")).sorted().collect(Collectors.toList());
    }

    private static long tagId(String text) throws Exception {
        JsonObject tag = find(view("/cmd/tagView", new JsonObject()), "text", text);
        // 0 stands for a missing tag, which the deletion wait relies on.
        return tag == null ? 0 : tag.getLong("id");
    }

    private static JsonObject guiConfig(String name) throws Exception {
        return post("POST", "/cmd/getGuiConfig", new JsonObject().put("name", name));
    }

    private static String awaitNote(String part) throws Exception {
        await(() -> notes.stream().anyMatch(n -> n.contains(part)));
        // The first matching note is returned so the caller can check its beginning, such as the
        // balloon level in test 1.
        return notes.stream().filter(n -> n.contains(part)).findFirst().orElseThrow();
    }
}
