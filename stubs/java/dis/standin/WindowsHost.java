package dis.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * Stand-in for one Windows host of a site (shared by the stand-ins of wmiwrapper.exe, wmic/sc and the DIS agent).
 * A host is the folder hosts/&lt;HOST&gt;/ under the server's working folder (HOST is the upper-case canonical
 * name, e.g. DISHOST-1.DIS.TEST):
 * <ul>
 * <li>machine.properties: the host's state, which the stand-ins read on each use and a test may edit (see
 * {@link #update}): os, osVersion, diskSize, freeSpace, service.&lt;name&gt;=RUNNING|STOPPED (the agent's own
 * service is CyvivioInstallerService), agentRevision (the revision of the installed agent; absent = this
 * build's), and fail.&lt;MessageType&gt;=&lt;error text&gt; for handlers that fail on request;</li>
 * <li>../domain.properties: the domain accounts "upn=password" that all hosts check logons against; a user
 * seen for the first time is added with the password given (the domain administrator made it so);</li>
 * <li>agent/config.conf: what InstallAgent passed (servers, download port, broker user and password);
 * agent/pid and agent/agent.log: the running agent process.</li>
 * </ul>
 */
public final class WindowsHost {
    public static final String AGENT_SERVICE = "CyvivioInstallerService";
    static final Path HOSTS = Paths.get(System.getProperty("dis.standin.hosts", "hosts")).toAbsolutePath();

    final String name;
    final Path dir;

    private WindowsHost(String name) {
        this.name = name.toUpperCase(Locale.ROOT);
        this.dir = HOSTS.resolve(this.name);
    }

    /** The host of that name; it exists when the name resolves, as a host on the network does. */
    public static WindowsHost of(String name) throws UnknownHostException {
        InetAddress.getByName(name);
        WindowsHost host = new WindowsHost(name);
        try {
            Files.createDirectories(host.dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        host.update(m -> {
            if (m.isEmpty()) {
                m.setProperty("os", "Microsoft Windows Server 2019 Standard");
                m.setProperty("osVersion", "10.0.17763");
                m.setProperty("diskSize", String.valueOf(host.dir.toFile().getTotalSpace()));
                m.setProperty("freeSpace", String.valueOf(host.dir.toFile().getUsableSpace()));
                m.setProperty("service." + AGENT_SERVICE, "STOPPED");
            }
        });
        return host;
    }

    public String name() {
        return name;
    }

    /** The machine state as it is now. */
    public Properties machine() {
        return read(dir.resolve("machine.properties"));
    }

    /** Changes the machine state under a lock, so the stand-ins and a test may change it at once. */
    public void update(Consumer<Properties> change) {
        locked(HOSTS.resolve(name + ".lock"), () -> {
            Path file = dir.resolve("machine.properties");
            Properties m = read(file);
            change.accept(m);
            write(file, m);
        });
    }

    /** A logon as the user (user@domain or DOMAIN\\user): true if the domain knows the user with that password (or did not know the user). */
    public static boolean logon(String upn, String password) {
        boolean[] ok = new boolean[1];
        locked(HOSTS.resolve("domain.lock"), () -> {
            Path file = HOSTS.resolve("domain.properties");
            Properties accounts = read(file);
            int slash = upn.indexOf('\\');
            String key = (slash < 0 ? upn : upn.substring(slash + 1) + "@" + upn.substring(0, slash)).toLowerCase(Locale.ROOT);
            // A Windows domain refuses a logon for an account it does not have, but this stub
            // accepts an unknown user and stores the password given.
            ok[0] = password.equals(accounts.getProperty(key, password));
            if (!accounts.containsKey(key)) {
                accounts.setProperty(key, password);
                write(file, accounts);
            }
        });
        return ok[0];
    }

    Path agentDir() {
        return dir.resolve("agent");
    }

    /** The agent process of this host, if one runs. */
    public ProcessHandle agentProcess() {
        try {
            long pid = Long.parseLong(Files.readString(agentDir().resolve("pid")).trim());
            return ProcessHandle.of(pid).filter(ProcessHandle::isAlive).orElse(null);
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    /** True when the host's agent broker accepts connections on HOST:8406. */
    public boolean agentListening() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(name, Agent.PORT), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Ends the agent process (the service and all it runs) and waits for it. */
    public void killAgent() {
        ProcessHandle p = agentProcess();
        if (p != null) {
            p.destroy();
            try {
                p.onExit().get(java.time.Duration.ofSeconds(10).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                p.destroyForcibly();
            }
        }
    }

    static Properties read(Path file) {
        Properties p = new Properties();
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                p.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return p;
    }

    static void write(Path file, Map<?, ?> values) {
        try {
            Files.createDirectories(file.getParent());
            Properties p = new Properties();
            p.putAll(values);
            Path tmp = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".tmp");
            try (OutputStream out = Files.newOutputStream(tmp)) {
                p.store(out, null);
            }
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static synchronized void locked(Path lockFile, Runnable action) {
        try {
            Files.createDirectories(lockFile.getParent());
            try (FileChannel ch = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock ignored = ch.lock()) {
                action.run();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
