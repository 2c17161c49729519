package dis.standin;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Windows programs C:\Windows\system32\wbem\wmic.exe and C:\Windows\system32\sc.exe, as the
 * server runs them (Runtime.exec) to stop or start a service: "wmic /NODE:"host" /USER:"u" /PASSWORD:"p"
 * process call create "cmd /c net stop|start &lt;service&gt;"" on a host, and "sc stop|start &lt;service&gt;" on
 * this machine. The scripts stubs/win32/wmic.sh and sc.sh (laid out by dis-server.sh under those names on
 * the server's PATH) run it. It sets the service's state in the host's machine.properties ({@link WindowsHost});
 * the agent stand-in follows the state of CyvivioInstallerService. A logon the domain refuses fails.
 */
public final class WindowsCommand {
    private WindowsCommand() {
    }

    public static void main(String[] args) throws Exception {
        String all = String.join(" ", Arrays.asList(args).subList(1, args.length));
        String hostName;
        List<String> command;
        if (args[0].equals("wmic")) {
            hostName = option(all, "NODE");
            if (!WindowsHost.logon(option(all, "USER"), option(all, "PASSWORD"))) {
                System.out.println("ERROR:\r\nDescription = Access is denied.");
                System.exit(1);
            }
            Matcher create = Pattern.compile("process call create \"?(?:cmd /c )?([^\"]*)\"?", Pattern.CASE_INSENSITIVE).matcher(all);
            if (!create.find()) {
                throw new IllegalArgumentException("unknown wmic call: " + all);
            }
            command = Arrays.asList(create.group(1).trim().split("\\s+"));
        } else {
            hostName = InetAddress.getLocalHost().getCanonicalHostName();
            command = Arrays.asList(args).subList(1, args.length);
        }
        String verb = command.get(command.size() - 2).toLowerCase(Locale.ROOT);
        String service = command.get(command.size() - 1);
        WindowsHost host = WindowsHost.of(hostName);
        // Any verb other than start or delete, such as query, marks the service STOPPED in this
        // stub, whereas sc query only reports the state and changes nothing.
        host.update(m -> {
            if (verb.equals("delete")) {
                m.remove("service." + service);
            } else {
                m.setProperty("service." + service, verb.equals("start") ? "RUNNING" : "STOPPED");
            }
        });
        // Real wmic also prints the ProcessId and ReturnValue of the new process, and sc also
        // prints the service's type and state.
        System.out.println(args[0].equals("wmic") ? "Executing (Win32_Process)->Create()\r\nMethod execution successful."
                : "SERVICE_NAME: " + service);
    }

    private static String option(String all, String name) {
        Matcher m = Pattern.compile("/" + name + ":\"([^\"]*)\"").matcher(all);
        return m.find() ? m.group(1) : "";
    }
}
