/*
 * Runs the domain controller scenarios against a running server. A before-all step starts a
 * separate JVM that runs the domain source file, waits for it to log that it is ready, and then
 * starts the server. The ordered tests then add, edit and delete a controller, check domain
 * credentials and the domain list, look up the LDAP server of a domain, and finally switch the
 * server into domain mode and back. Later tests rely on state that earlier ones leave, such as a
 * registered controller or the saved configuration, so the order annotation matters. The after-all
 * step removes every controller for the domain before it stops the domain process.
 */
package com.cyvivio.it;

import static com.cyvivio.it.DisServerRun.LOG;
import static com.cyvivio.it.DisServerRun.WORK;
import static com.cyvivio.it.DisServerRun.await;
import static com.cyvivio.it.DisServerRun.call;
import static com.cyvivio.it.DisServerRun.log;
import static com.cyvivio.it.DisServerRun.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

/**
 * Jobs 10, the domain parts of 9, the LDAP path of 1 and the LDAP look-up of 4, against the test domain dis.test
 * of stubs/domain (an LDAP domain controller with two users and two computers, and the DNS record that names it).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DomainIT {
    /**
     * Used both as a controller address and as the LDAP domain component; test 4 expects it to
     * appear as DC=dis,DC=test in the written login config.
     */
    private static final String DOMAIN = "dis.test";
    /**
     * The domain process writes its output next to the server's work directory, not inside it. The
     * ready check reads this file, and on a failed start its content goes into the exception
     * message.
     */
    private static final Path DOMAIN_LOG = WORK.resolveSibling("it-domain.log");
    /**
     * Kept so the after-all step can destroy the process and wait for it to exit.
     */
    private static Process domain;

    @BeforeAll
    static void startDomainAndServer() throws Exception {
        // Deleted first because readiness is found by searching the whole file for "ready"; a log
        // left by an earlier run would pass the wait at once.
        Files.deleteIfExists(DOMAIN_LOG);
        // Uses the same java binary and class path as the test JVM and launches the source file
        // directly, so the domain needs no separate build; stderr is merged into stdout and both
        // go to the log.
        domain = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "stubs/domain/TestDomain.java")
                .redirectErrorStream(true).redirectOutput(DOMAIN_LOG.toFile()).start();
        // Polls until the log says ready. If the process has already exited, it throws with the
        // log content rather than going on polling a dead process.
        await(() -> {
            if (!domain.isAlive()) {
                throw new IllegalStateException("the test domain did not start: " + Files.readString(DOMAIN_LOG));
            }
            return Files.readString(DOMAIN_LOG).contains("ready");
        });
        // Started only after the domain is ready, so the tests' first calls find both running.
        DisServerRun.start();
    }

    @AfterAll
    static void stopDomain() throws Exception {
        // the controllers of this domain go with it, so the other tests' users of the domain DIS meet their own
        for (JsonObject dc = controller(DOMAIN); dc != null; dc = controller(DOMAIN)) {
            // Each pass removes one controller for the domain and waits until the listing no
            // longer returns that id first. The loop then asks again, so every controller with
            // this address is removed, however many tests added one.
            long id = dc.getLong("id");
            call("DELETE", "/cmd/domaincontroller/" + id, null);
            // Waiting keeps the next pass from sending a second DELETE for the same id before the
            // first has taken effect.
            await(() -> controller(DOMAIN) == null || controller(DOMAIN).getLong("id") != id);
        }
        // The process stops only after its controllers are gone; waitFor makes sure it has exited
        // before the method returns.
        domain.destroy();
        domain.waitFor();
    }

    /**
     * Fetches the full controller list on every call and returns the first entry whose address
     * equals the argument exactly, or null. The await conditions call it repeatedly, so each poll
     * sees current data.
     */
    private static JsonObject controller(String address) throws Exception {
        for (Object dc : new JsonArray(call("GET", "/cmd/domaincontroller/all", null).body())) {
            if (address.equals(((JsonObject) dc).getString("address"))) {
                return (JsonObject) dc;
            }
        }
        return null;
    }

    /**
     * Creation does not finish with the POST, so the reply is ignored. The helper polls until the
     * controller shows up and then reads it once more to return it with its id.
     */
    private static JsonObject addController(String address, String user, String password) throws Exception {
        call("POST", "/cmd/domaincontroller", new JsonObject().put("address", address).put("username", user).put("password", password).encode());
        await(() -> controller(address) != null);
        return controller(address);
    }

    /**
     * Searches only the server log written after the offset from, so messages from earlier steps
     * cannot satisfy the wait.
     */
    private static void awaitLog(long from, String text) throws Exception {
        await(() -> log(from).contains(text));
    }

    @Test
    @Order(1)
    void controllerIsAddedEditedAndDeletedAndListsTheDomainsComputers() throws Exception {
        // Adds the controller with a user@domain login. Its computers listing must then name
        // exactly the two hosts of the domain; the TreeSet ignores order.
        long id = addController(DOMAIN, "alice@dis.test", "Alice-pw1").getLong("id");
        Set<String> computers = new TreeSet<>();
        new JsonArray(call("GET", "/cmd/domaincontroller/" + id + "/computers", null).body())
                .forEach(c -> computers.add(((JsonObject) c).getString("hostName")));
        assertEquals(Set.of("dishost-1.dis.test", "dishost-2.dis.test"), computers);

        call("PUT", "/cmd/domaincontroller", new JsonObject().put("id", id).put("address", DOMAIN).put("username", "DIS\\bob")
                .put("password", "Bob-pw2").encode());
        await(() -> "DIS\\bob".equals(controller(DOMAIN).getString("userName")));

        // Log offset taken before the two refused requests, so both refusal messages below are
        // searched from here.
        long from = Files.size(LOG);
        String refused = "creation failed: Check credentials failed, please check user password and domain name.";
        // An edit with a wrong password is refused: the server logs the refusal and keeps the
        // previous login, which the next assertion checks.
        call("PUT", "/cmd/domaincontroller", new JsonObject().put("id", id).put("address", DOMAIN).put("username", "alice")
                .put("password", "wrong").encode());
        awaitLog(from, "Domain Controller [" + DOMAIN + "] " + refused);
        assertEquals("DIS\\bob", controller(DOMAIN).getString("userName"));
        // a controller that does not answer: this machine has no LDAP server of its own
        call("POST", "/cmd/domaincontroller", new JsonObject().put("address", "localhost").put("username", "alice@dis.test")
                .put("password", "Alice-pw1").encode());
        awaitLog(from, "Domain Controller [localhost] " + refused);
        // A controller refused on creation is never stored.
        assertEquals(null, controller("localhost"));

        // Deleting must both remove the controller from the listing and log the deletion with its
        // id.
        call("DELETE", "/cmd/domaincontroller/" + id, null);
        await(() -> controller(DOMAIN) == null);
        awaitLog(from, "Domain Controller with id [" + id + "] deleted");
    }

    @Test
    @Order(2)
    void domainUsersAreCheckedAgainstTheControllerAndTheDomainsAreListed() throws Exception {
        // Adds a controller again, because test 1 deleted its own or this test runs alone; the
        // second domain user's login is used this time.
        if (controller(DOMAIN) == null) {
            addController(DOMAIN, "bob@dis.test", "Bob-pw2");
        }
        String check = "/cmd/users/checkcredentials";
        // The endpoint answers a plain true or false. Both login forms are accepted, while a wrong
        // password or an unknown domain gives false.
        assertEquals("true", call("POST", check, new JsonObject().put("user", "alice@dis.test").put("password", "Alice-pw1").encode()).body());
        assertEquals("true", call("POST", check, new JsonObject().put("user", "DIS\\bob").put("password", "Bob-pw2").encode()).body());
        assertEquals("false", call("POST", check, new JsonObject().put("user", "alice@dis.test").put("password", "wrong").encode()).body());
        assertEquals("false", call("POST", check, new JsonObject().put("user", "alice@nosuch.test").put("password", "Alice-pw1").encode()).body());

        Set<String> domains = new TreeSet<>();
        // The domain list must contain the test domain, known through its controller, and also the
        // server's own domain.
        new JsonObject(call("POST", "/cmd/getUserDomains", "{}").body()).getJsonArray("value")
                .forEach(d -> domains.add(((JsonObject) d).getString("name")));
        assertTrue(domains.contains(DOMAIN), domains.toString());
        // the server's own domain, which the Secur32 stand-in reads from USERDNSDOMAIN or else this machine's name
        String own = System.getenv().getOrDefault("USERDNSDOMAIN", java.net.InetAddress.getLocalHost().getHostName()).toLowerCase();
        assertTrue(domains.contains(own), domains.toString());
    }

    @Test
    @Order(3)
    void ldapServerOfADomainIsLookedUpAndAnUnknownDomainIsRefused() throws Exception {
        // Looks up the domain's LDAP server through the DNS record the domain process serves; the
        // reply carries the address with its port and the common name.
        JsonObject found = new JsonObject(call("POST", "/config/ldapConfig", new JsonObject().put("ldapDomain", DOMAIN).encode()).body());
        assertEquals("127.0.0.50:389", found.getString("ldapAddress"));
        assertEquals("Users", found.getString("ldapCommonName"));
        // An unknown domain comes back as a text in the same address field, not as an error
        // status.
        JsonObject unknown = new JsonObject(call("POST", "/config/ldapConfig", new JsonObject().put("ldapDomain", "nosuch.test").encode()).body());
        assertEquals("Non-existent domain", unknown.getString("ldapAddress"));
    }

    @Test
    @Order(4)
    void savedLdapServerPutsTheServerInDomainModeAndDomainUsersLogIn() throws Exception {
        // Copies the looked-up address and common name into the full current config, so saving
        // changes only the three LDAP keys.
        JsonObject ldap = new JsonObject(call("POST", "/config/ldapConfig", new JsonObject().put("ldapDomain", DOMAIN).encode()).body());
        JsonObject config = new JsonObject(call("GET", "/config", null).body()).put("LDAP_SERVER_ADDRESS", ldap.getString("ldapAddress"))
                .put("LDAP_COMMON_NAME", ldap.getString("ldapCommonName")).put("LDAP_DOMAIN_COMPONENT", DOMAIN);
        // Offset taken before the save. The save restarts the server, and the wait for "has
        // started" must match only the new start.
        long from = Files.size(LOG);
        try {
            // The reply may be lost when the restart ends the process, so an IOException is
            // tolerated and the log decides the outcome.
            call("POST", "/config", new JsonObject().put("config", config).encode());
        } catch (IOException haltedBeforeTheReply) {
            // the restart may end the process before it answers
        }
        awaitLog(from, "has started");
        // After the restart the server must report domain mode and write a login config whose user
        // provider URL joins the address, CN=Users and one DC per label of the domain.
        assertTrue(log(from).contains("LDAP Server found! DIS Server will work in [DOMAIN] configuration"));
        assertTrue(Files.readString(WORK.resolve("dis-server-login.config"))
                .contains("userProvider=\"ldap://" + ldap.getString("ldapAddress") + "/CN=Users,DC=dis,DC=test\""));

        JsonObject saved = new JsonObject(call("GET", "/config", null).body());
        assertEquals(ldap.getString("ldapAddress"), saved.getString("LDAP_SERVER_ADDRESS"));
        assertEquals("Users", saved.getString("LDAP_COMMON_NAME"));
        assertEquals(DOMAIN, saved.getString("LDAP_DOMAIN_COMPONENT"));

        // Domain users log in with or without the domain suffix. A wrong password or an unknown
        // domain gets 401, and the built-in admin still logs in while the server is in domain
        // mode.
        assertEquals(200, login("alice@dis.test", "Alice-pw1").statusCode());
        assertEquals(200, login("bob", "Bob-pw2").statusCode());
        assertEquals(401, login("alice@dis.test", "wrong").statusCode());
        assertEquals(401, login("alice@nosuch.test", "Alice-pw1").statusCode());
        assertEquals(200, login(DisServerRun.ADMIN, DisServerRun.ADMIN_PASSWORD).statusCode());
        // A successful domain login returns a non-empty token.
        assertFalse(new JsonObject(login("bob", "Bob-pw2").body()).getString("token").isEmpty());

        // the other tests find the server in WORKGROUP mode again
        long again = Files.size(LOG);
        // Empty LDAP keys switch the server back. The test waits for the second restart and checks
        // the workgroup message, so later classes are not left in domain mode.
        config.put("LDAP_SERVER_ADDRESS", "").put("LDAP_COMMON_NAME", "").put("LDAP_DOMAIN_COMPONENT", "");
        try {
            call("POST", "/config", new JsonObject().put("config", config).encode());
        } catch (IOException haltedBeforeTheReply) {
            // as above
        }
        awaitLog(again, "has started");
        assertTrue(log(again).contains("DIS Server will work in [WORKGROUP] configuration"));
    }
}
