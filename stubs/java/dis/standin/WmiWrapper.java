package dis.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.ThreadContext;

/**
 * Stand-in for wmiwrapper.exe, the local service through which the DIS server reaches Windows hosts over
 * WMI. The server starts it itself (DisServerImpl.startWmiWrapper runs the file "wmiproxy\build\wmiwrapper.exe"
 * of its working folder, which dis-server.sh lays out from stubs/win32/wmiwrapper.sh) and ends it with
 * itself; this one also ends when the server's process does (after Runtime.halt too). It answers on
 * localhost:3333, each path segment URL-encoded, from the state of the named host ({@link WindowsHost}):
 * <ul>
 * <li>InstallAgent/host/upn/password/downloadServer/encodedPassword/primary/secondary/downloadPort/mqUser/mqPassword:
 * downloads the agent setup from http://downloadServer:downloadPort/disagent/DisAgentSetup.exe, installs the
 * agent with those values (agent/config.conf), starts the agent process of the host ({@link Agent}) and
 * answers "OK" once its broker listens;</li>
 * <li>UninstallAgent/host/upn/password: ends and removes the host's agent, "OK";</li>
 * <li>CheckCredentials, GetOs, GetOsVersion, GetFreeSpace ("free size"), GetServiceStatus/.../service:
 * the host's state.</li>
 * </ul>
 * A logon that the domain refuses gets "Access is denied." (HTTP 403 for the queries that return data); a
 * host whose name does not resolve gets "The RPC server is unavailable." (HTTP 503).
 */
public final class WmiWrapper {
    private WmiWrapper() {
    }

    public static void main(String[] args) throws Exception {
        ThreadContext.put("ServerLogFile.host", "/dev/null"); // the server's log4j2.xml: the console is the log
        ProcessHandle.current().parent().ifPresent(p -> p.onExit().thenRun(() -> System.exit(0)));
        HttpServer http = null;
        while (http == null) {
            try {
                http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 3333), 50);
            } catch (BindException e) {
                Thread.sleep(1000); // an earlier one still ends
            }
        }
        http.createContext("/", WmiWrapper::serve);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        Agent.log("wmiwrapper stand-in on localhost:3333");
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String[] p = Arrays.stream(exchange.getRequestURI().getRawPath().substring(1).split("/"))
                .map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8)).toArray(String[]::new);
        int code = 200;
        String answer;
        try {
            WindowsHost host = WindowsHost.of(p[1]);
            if (!WindowsHost.logon(p[2], p[3])) {
                code = p[0].equals("CheckCredentials") || p[0].endsWith("Agent") ? 200 : 403;
                answer = "Access is denied.";
            } else {
                answer = act(p, host);
            }
        } catch (UnknownHostException e) {
            code = 503;
            answer = "The RPC server is unavailable.";
        } catch (Exception e) {
            code = 500;
            answer = "ERROR: " + e;
        }
        Agent.log(p[0] + " " + (p.length > 1 ? p[1] : "") + ": " + code + " " + answer);
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String act(String[] p, WindowsHost host) throws Exception {
        Properties m = host.machine();
        switch (p[0]) {
            case "CheckCredentials":
                return "OK";
            case "GetOs":
                return m.getProperty("os");
            case "GetOsVersion":
                return m.getProperty("osVersion");
            case "GetFreeSpace":
                return m.getProperty("freeSpace") + " " + m.getProperty("diskSize");
            case "GetServiceStatus":
                return m.getProperty("service." + p[4], "NOT_INSTALLED");
            case "InstallAgent":
                return install(host, p);
            case "UninstallAgent":
                host.killAgent();
                deleteTree(host.agentDir());
                host.update(s -> s.remove("service." + WindowsHost.AGENT_SERVICE));
                return "OK";
            default:
                throw new IllegalArgumentException("unknown action " + p[0]);
        }
    }

    private static String install(WindowsHost host, String[] p) throws Exception {
        host.killAgent();
        Path dir = host.agentDir();
        deleteTree(dir);
        Files.createDirectories(dir);
        try (var in = URI.create(String.format("http://%s:%s/disagent/DisAgentSetup.exe", p[4], p[8])).toURL().openStream()) {
            Files.copy(in, dir.resolve("DisAgentSetup.exe"));
        }
        Properties config = new Properties();
        config.setProperty("dis.user", p[2]);
        config.setProperty("primary.server", p[6]);
        config.setProperty("secondary.server", p[7]);
        config.setProperty("download.server", p[4]);
        config.setProperty("download.port", p[8]);
        config.setProperty("mq.user", p[9]);
        config.setProperty("mq.password", "ENC(" + p[10].replace('_', '=').replace('}', '/') + ")");
        WindowsHost.write(dir.resolve("config.conf"), config);
        // the new setup's agent replaces any other revision and runs as a service
        host.update(s -> {
            s.remove("agentRevision");
            s.setProperty("service." + WindowsHost.AGENT_SERVICE, "RUNNING");
        });
        ProcessHandle self = ProcessHandle.current();
        long machine = self.parent().flatMap(ProcessHandle::parent).orElse(self).pid();
        Process agent = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Xmx96m", "-XX:+UseSerialGC", "-Ddis.standin.hosts=" + WindowsHost.HOSTS, "-cp", System.getProperty("java.class.path"),
                Agent.class.getName(), host.name(), String.valueOf(machine))
                .directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("agent.log").toFile())).start();
        Files.writeString(dir.resolve("pid"), String.valueOf(agent.pid()));
        long deadline = System.currentTimeMillis() + 30_000;
        while (!host.agentListening()) {
            if (!agent.isAlive() || System.currentTimeMillis() > deadline) {
                return "ERROR: the agent did not start, see " + dir.resolve("agent.log");
            }
            Thread.sleep(200);
        }
        return "OK";
    }

    static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (var paths = Files.walk(dir)) {
                paths.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }
}
