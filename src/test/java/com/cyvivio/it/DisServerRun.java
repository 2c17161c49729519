/*
 * Runs the server script once per JVM in target/it-work and offers the HTTP, JMS and LDAP helpers
 * the tests share. start wipes WORK and calls launch, which waits for "has started" in the shared
 * log. stop ends the script, leftover server JVMs and the agents started by it. Calls go through
 * one cached HttpClient, and call and post add an admin token that is obtained on first use and
 * dropped by stop. Because the server acts on most commands after replying, tests read state
 * through await loops, and log(from) searches only output written after a recorded byte offset.
 */
package com.cyvivio.it;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Comparator;
import java.util.stream.Stream;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

/**
 * The real server, started once per test run with the README's start command in target/it-work,
 * and the calls its users make (REST over HTTPS with the self-signed certificate of the working folder).
 */
final class DisServerRun {
    static final String ADMIN = "admin";
    static final String ADMIN_PASSWORD = "admin";
    static final String REST = "https://localhost:8407";
    static final Path WORK = Paths.get("target/it-work").toAbsolutePath();
    static final Path LOG = WORK.resolveSibling("it-server.log");
    /**
     * Null while no server runs. start and launch use it to tell whether a server is already up.
     */
    private static Process process;
    private static String token;
    /**
     * 0 until siteUser has created and found its user. It is then reused for the rest of the run.
     */
    private static long siteUser;
    private static HttpClient client;

    private DisServerRun() {
    }

    static synchronized void start() throws Exception {
        // A second start in the same JVM reuses the running server. After stop, the next start
        // wipes WORK again.
        if (process != null) {
            return;
        }
        if (Files.exists(WORK)) {
            try (Stream<Path> paths = Files.walk(WORK)) {
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        launch();
        // The shutdown hook stops the server when the test JVM exits, even if no test calls stop.
        Runtime.getRuntime().addShutdownHook(new Thread(DisServerRun::stop));
    }

    static synchronized void launch() throws Exception {
        // The log is appended across launches, so only text past its current size counts as this
        // start.
        long logStart = Files.exists(LOG) ? Files.size(LOG) : 0;
        ProcessBuilder pb = new ProcessBuilder(Paths.get("dis-server.sh").toAbsolutePath().toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(LOG.toFile()));
        pb.environment().put("DIS_WORK", WORK.toString());
        process = pb.start();
        long deadline = System.currentTimeMillis() + 300_000;
        while (!log(logStart).contains("has started")) {
            // Fails early if the script exits, or if 300 s pass without the start message; the log
            // is polled every 500 ms.
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("server did not start, see " + LOG);
            }
            Thread.sleep(500);
        }
    }

    static synchronized void stop() {
        if (process != null) {
            // The descendants are collected before destroy, while they are still children of the
            // script.
            java.util.List<ProcessHandle> server = process.descendants().collect(java.util.stream.Collectors.toList());
            process.destroy();
            try {
                // Waits 25 s for a normal exit before forcing it.
                if (!process.waitFor(25, java.util.concurrent.TimeUnit.SECONDS)) {
                    process.destroyForcibly().waitFor();
                }
                // a server JVM still hanging in its shutdown hooks would keep the fixed ports
                for (ProcessHandle p : server) {
                    // Agent processes are skipped here; they are waited for below instead of
                    // killed.
                    if (p.isAlive() && !p.info().commandLine().orElse("").contains("dis.standin.Agent")) {
                        p.destroyForcibly();
                        p.onExit().join();
                    }
                }
                // the agents end with the script (dis.standin.Agent <host> <its pid>), their brokers last: a start
                // before that would bridge to them
                String agentOfScript = "dis.standin.Agent \\S+ " + process.pid();
                ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").matches(".*" + agentOfScript))
                        .forEach(p -> p.onExit().completeOnTimeout(p, 30, java.util.concurrent.TimeUnit.SECONDS).join());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Clearing the token makes the next call log in again against the newly launched
            // server.
            process = null;
            token = null;
        }
    }

    static String log(long from) throws IOException {
        byte[] all = Files.readAllBytes(LOG);
        // from is clamped to the file length. For example, a 100-byte log with from 120 gives
        // offset 100 and length 0, that is "". The bytes are decoded with the platform default
        // charset.
        return new String(all, (int) Math.min(from, all.length), (int) Math.max(0, all.length - from));
    }

    static synchronized HttpClient client() throws Exception {
        // Built once and shared by every request, with a 10 s connect timeout.
        if (client == null) {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[]{new X509ExtendedTrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
                }

                public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            client = HttpClient.newBuilder().sslContext(ssl).connectTimeout(Duration.ofSeconds(10)).build();
        }
        return client;
    }

    static HttpResponse<String> send(String method, String url, String body, String bearer) throws Exception {
        // A url starting with "http" (which includes https) is used as given. Anything else is a
        // path under REST. Each request has a 60 s timeout.
        HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url : REST + url))
                .timeout(Duration.ofSeconds(60))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (bearer != null) {
            rb.header("Authorization", "Bearer " + bearer);
        }
        return client().send(rb.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> login(String user, String password) throws Exception {
        return send("POST", "/auth", new JsonObject().put("user", user).put("password", password).encode(), null);
    }

    static synchronized String token() throws Exception {
        // The admin token is fetched once and kept until stop clears it.
        if (token == null) {
            token = new JsonObject(login(ADMIN, ADMIN_PASSWORD).body()).getString("token");
        }
        return token;
    }

    /** Polls until the condition holds: most commands are queued and processed after the HTTP reply. */
    static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Polls every 300 ms for up to 30 s. An exception thrown by the condition ends the wait at
        // once.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in 30 s");
            }
            Thread.sleep(300);
        }
    }

    /** A call as the logged-in admin. */
    static HttpResponse<String> call(String method, String path, String body) throws Exception {
        return send(method, path, body, token());
    }

    /** A call as the logged-in admin that must succeed; its JSON object, or an empty one for an empty body or an array. */
    static JsonObject post(String method, String path, JsonObject body) throws Exception {
        HttpResponse<String> reply = call(method, path, body.encode());
        org.junit.jupiter.api.Assertions.assertEquals(200, reply.statusCode(), path);
        return new JsonObject(reply.body().isEmpty() || reply.body().startsWith("[") ? "{}" : reply.body());
    }

    /** The first row whose key holds the value, or null. */
    static JsonObject find(JsonArray rows, String key, Object value) {
        // value.equals is called on the argument, so a null value throws NullPointerException.
        return rows.stream().map(JsonObject.class::cast).filter(r -> value.equals(r.getValue(key))).findFirst().orElse(null);
    }

    /** Changes the host's state (machine.properties of the agent stand-in); null removes the key. */
    static void machine(String host, String key, String value) throws Exception {
        dis.standin.WindowsHost.of(host).update(m -> {
            if (value == null) {
                m.remove(key);
            } else {
                m.setProperty(key, value);
            }
        });
    }

    /** Subscribes as a GUI client to the server's notifications (job 69); each one lands in notes. */
    static javax.jms.Connection subscribe(java.util.List<String> notes) throws javax.jms.JMSException {
        // Connects with admin credentials to the broker on port 8405. The caller must close the
        // returned connection.
        javax.jms.Connection client = new org.apache.activemq.ActiveMQConnectionFactory("admin", "admin", "tcp://localhost:8405").createConnection();
        javax.jms.Session session = client.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
        session.createConsumer(session.createTopic("VirtualTopic/clients")).setMessageListener(m -> {
            try {
                // Each message is a JSON array, and each element is appended to notes as a string
                // from the JMS delivery thread.
                new JsonArray(((javax.jms.TextMessage) m).getText()).forEach(n -> notes.add(String.valueOf(n)));
            } catch (javax.jms.JMSException e) {
                throw new IllegalStateException(e);
            }
        });
        client.start();
        return client;
    }

    /** The id of a credential user that sites made by the tests run under, as the web client always gives one. */
    static synchronized long siteUser() throws Exception {
        String name = "DOM\\site.owner";
        if (siteUser > 0) {
            return siteUser;
        }
        // The user is created once per run; later calls return the cached id.
        call("POST", "/cmd/users", new JsonObject().put("name", name).put("password", "secret").encode());
        // A one-element array lets the await lambda write the id, since a captured local must be
        // effectively final.
        long[] id = new long[1];
        await(() -> {
            for (Object u : new JsonArray(call("GET", "/cmd/users", null).body())) {
                if (name.equals(((JsonObject) u).getString("name"))) {
                    id[0] = ((JsonObject) u).getLong("id");
                }
            }
            return id[0] > 0;
        });
        siteUser = id[0];
        return siteUser;
    }

    /**
     * A small directory of the domain dc=&lt;dc&gt; on a free port of this machine, whose users (password "secret") a
     * domain controller of the server binds as DOMAIN\\user, as Active Directory takes them.
     */
    static com.unboundid.ldap.listener.InMemoryDirectoryServer directory(String dc, String... users) throws Exception {
        com.unboundid.ldap.listener.InMemoryDirectoryServerConfig config = new com.unboundid.ldap.listener.InMemoryDirectoryServerConfig("dc=" + dc);
        // Port 0 makes the listener take a free port, which callers read through getListenPort.
        config.setListenerConfigs(com.unboundid.ldap.listener.InMemoryListenerConfig.createLDAPConfig("ldap", null, 0, null));
        config.addInMemoryOperationInterceptor(new com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest bind) {
                String name = bind.getRequest().getBindDN();
                bind.setRequest(new com.unboundid.ldap.sdk.SimpleBindRequest("cn=" + name.substring(name.indexOf('\\') + 1) + ",dc=" + dc,
                        bind.getRequest().getPassword().getValue()));
            }
        });
        com.unboundid.ldap.listener.InMemoryDirectoryServer directory = new com.unboundid.ldap.listener.InMemoryDirectoryServer(config);
        // The domain entry must exist before the user entries beneath it are added.
        directory.add("dn: dc=" + dc, "objectClass: domain", "dc: " + dc);
        for (String user : users) {
            directory.add("dn: cn=" + user + ",dc=" + dc, "objectClass: person", "cn: " + user, "sn: " + user, "userPassword: secret");
        }
        directory.startListening();
        return directory;
    }
}
