/*
 * Installs or updates the agent on a host in response to a server command. processTargetCommand
 * loads the host by site and name and stops, after logging, if the host is missing or is in
 * CHECKING_SW_COMPATIBILITY. Otherwise it saves the INSTALL_AGENT status, notifies clients and
 * queues a task on a shared thread pool. The task stops the installer service and runs the setup,
 * either through the local setup executable or through an HTTP request to a service on localhost.
 * It then creates the MQ broker network connection. Errors go to the user log and to balloons, and
 * a failed setup saves the AGENT_INSTALLATION_FAILED status in its own transaction.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.FQDN;
import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.HostStatus;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerImpl;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.servercommands.InstallOrUpdateAgentOnHost;
import com.cyvivio.tools.IpHelper;
import com.cyvivio.utilities.HostDetailsChecker;
import com.cyvivio.utilities.NetworkInfo;
import com.cyvivio.utilities.NslookupUtil;
import com.cyvivio.utilities.URLUtils;
import com.cyvivio.utilities.WindowsUtils;
import com.cyvivio.utilities.logger.LoggedRunnable;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.transaction.SystemException;

import org.apache.commons.exec.ExecuteException;

public class InstallOrUpdateAgentOnHostProcessor extends ServerCommandProcessor {

    /**
     * Format that puts double quotes around a command-line option value; values passed through
     * requireNoQuote cannot hold a quote that would end the wrapped argument early.
     */
    private static final String WRAPPED_CMD_OPTION_KEY = "\"%s\"";
    /**
     * Static, so every processor instance shares it: at most 16 threads, fewer on smaller machines
     * (8 processors give 8 threads), and further installs wait in the pool's queue.
     */
    private static final ExecutorService InstallExecutor = Executors.newFixedThreadPool(
            Math.min(16, Runtime.getRuntime().availableProcessors()));

    public InstallOrUpdateAgentOnHostProcessor(DisServer server) {
        super(server);
    }

    /**
     * The command must be an InstallOrUpdateAgentOnHost, or the cast throws ClassCastException.
     * The method returns once the task is queued, and the install result is reported later through
     * the user log and client notifications.
     */
    @Override
    public void processTargetCommand(Message command) throws SQLException {
        final InstallOrUpdateAgentOnHost installCommand = (InstallOrUpdateAgentOnHost) command;
        final String siteName = installCommand.getCyvivioSite();
        final String hostName = installCommand.getHost();
        // The host is looked up by site and name; null means no such host, and processing ends
        // after the error is logged.
        final Host host = Host.loadByName(siteName, hostName);
        if (host == null) {
            String message = String.format("[Server] - Cannot find Host [%s] in database",
                    installCommand.getHost());
            sendBalloon(LogLevel.ERROR, message);
            UserLogDetail.createRecord(
                    LogLevel.ERROR,
                    message,
                    siteName,
                    hostName,
                    null, null, null, null, 100);
            return;
        }
        HostStatus status = host.getStatus();
        // A host still being checked for software compatibility is left alone, and its status is
        // not changed.
        if (status == HostStatus.CHECKING_SW_COMPATIBILITY) {
            String message = String.format("[Server] - Install/update Agent on Host [%s] was canceled because Agent Status is [%s]",
                    hostName,
                    status);
            UserLogDetail.createRecord(
                    LogLevel.ERROR,
                    message,
                    siteName,
                    hostName,
                    null, null, null, null, 100);
            sendBalloon(LogLevel.ERROR, message);
            return;
        }
        // The status is saved and sent to clients before the task is queued, so clients see the
        // install start even while the pool is busy.
        host.setStatus(HostStatus.ChangeCommand.INSTALL_AGENT);
        try {
            host.updateStatus();
            notifyClientsAboutChanges(host);
        } catch (SQLException e) {
            // Only the in-memory status is set to failed here and it is not saved, because the
            // save just failed; clients are still notified with it.
            host.setStatus(HostStatus.ChangeCommand.AGENT_INSTALLATION_FAILED);
            String message = String.format("[Server] - Cannot save Host [%s] status in the database. Error: [%s]",
                    hostName,
                    e.getMessage());
            // The balloon shows only the exception's class name, while the stored log entry gets
            // the full exception message.
            String balloonMessage = String.format("[Server] - Cannot save Host [%s] status in the database. Error: [%s]",
                    hostName,
                    e.getClass().getSimpleName());
            UserLogDetail.createRecord(
                    LogLevel.ERROR,
                    message,
                    siteName,
                    hostName,
                    null, null, null, null, 100);
            sendBalloon(LogLevel.ERROR, balloonMessage);
            notifyClientsAboutChanges(host);
            return;
        }
        // install/update agent on remote host in separate thread
        InstallExecutor.submit(new LoggedRunnable(() -> {
            // The steps run in this order. stopAgentAsService and
            // createBrokerNetworkConnectionToAgent report their own errors and return normally, so
            // only a failed setup reaches the catch below, which also skips the broker connection.
            try {
                stopAgentAsService(host, siteName);
                wmiSetupAndStartAgentOnRemoteHost(host, siteName);
                createBrokerNetworkConnectionToAgent(siteName, host);
                // This message says only that setup has started; the host becoming ACTIVE is not
                // checked here.
                String msg = String.format("[Server] - Agent setup initialized on Host [%s]. In 10-15 seconds Host should become ACTIVE...",
                        hostName);
                UserLogDetail.createRecord(
                        LogLevel.INFO,
                        msg,
                        siteName,
                        hostName,
                        null, null, null, null, 100);
            } catch (Exception ex) {
                String msg = String.format("[Server] - Install or update Agent on Host [%s] failed. Error: %s",
                        hostName,
                        ex.getMessage());
                String balloonMessage = String.format("[Server] - Install or update Agent on Host [%s] failed",
                        hostName);
                // writeFailOperationLog saves the failed status together with the log entry.
                writeFailOperationLog(msg, balloonMessage, host);
                logger.error("processTargetCommand", ex);
            } finally {
                // Runs after both success and failure, so clients receive the host state held in
                // memory once the task ends.
                notifyClientsAboutChanges(host);
            }
        }));
    }

    /**
     * Throws for any value that contains a double quote, because each value is placed inside
     * quotes on a command line. null is returned unchanged.
     */
    private static String requireNoQuote(String value) {
        if (value != null && value.indexOf('"') >= 0) {
            throw new IllegalArgumentException("Command line value must not contain a double quote character");
        }
        return value;
    }

    private void stopAgentAsService(Host host, String siteName) {
        String cmd;
        try {
            // A local host is stopped directly with sc.exe; any other host gets a wmic remote
            // process call that uses the host's stored user and password.
            if (IpHelper.isLocalAddress(host.getName())) {
                cmd = "C:\\Windows\\system32\\sc.exe stop CyvivioInstallerService";
            } else {
                cmd = String.format("C:\\Windows\\system32\\wbem\\wmic.exe /NODE:\"%s\" /USER:\"%s\" /PASSWORD:\"%s\" process call create \"cmd /c net stop CyvivioInstallerService\""
                        , requireNoQuote(host.getName()), requireNoQuote(host.getDisUser().getName()), requireNoQuote(host.getDisUser().getPassword()));
            }

            // waitFor blocks the pool thread until the command ends. The exit code is not read, so
            // only an exception from starting or waiting counts as a failure.
            final Process process = Runtime.getRuntime().exec(cmd);
            process.waitFor();
        } catch (Exception e) {
            // the command line may hold the user's password, so only the host is logged
            logger.error("Stop agent service command on Host [{}] is failed: {}", host.getName(), e.getMessage(), e);
            // The error is reported but not rethrown, so the queued task goes on to the setup
            // step.
            String msg = String.format("[Server] - Install or update Agent on Host [%s] failed. Error: %s",
                    host.getName(),
                    e.getMessage());
            String balloonMessage = String.format("[Server] - Install or update Agent on Host [%s] failed",
                    host.getName());
            UserLogDetail.createRecord(
                    LogLevel.ERROR,
                    msg,
                    siteName,
                    host.getName(),
                    null, null, null, null, 100);
            sendBalloon(LogLevel.ERROR, balloonMessage);
        }
    }

    /**
     * Returns true when the name cannot be resolved, or when the resolved canonical name differs
     * from the stored name ignoring case. For example, "host1" resolving to "host1.example.com"
     * counts as wrong.
     */
    private static boolean isDNSConfigurationWrong(Host host) {
        String hostCanonicalName = host.getName();
        try {
            String message = String.format("[Server] - Checking DNS configuration for Host Canonical Name [%s]...",
                    hostCanonicalName);
            UserLogDetail.createRecord(
                    LogLevel.WARNING,
                    message,
                    host.getSite().getName(),
                    host.getName(),
                    null, null, null, null, 0);

            // getCanonicalHostName returns the address text when reverse lookup gives no name, and
            // that text also counts as a mismatch.
            String checkedHostName = InetAddress.getByName(hostCanonicalName).getCanonicalHostName();
            return !hostCanonicalName.equalsIgnoreCase(checkedHostName);
        } catch (UnknownHostException e) {
            logger.error(e.getMessage(), e);
            String message = String.format("DNS configuration problem: Host Canonical Name [%s] cannot " +
                            "be used to communicate with Host: %s",
                    hostCanonicalName,
                    e.getMessage());
            UserLogDetail.createRecord(
                    LogLevel.ERROR,
                    message,
                    host.getSite().getName(),
                    host.getName(),
                    null, null, null, null, 0);
            sendBalloon(LogLevel.ERROR, message);
            return true;
        }
    }
    /**
     * The log entry, the balloon and the status save run inside one user transaction with a
     * 120-second timeout. Any exception is logged and rolls the transaction back, and nothing is
     * rethrown to the caller.
     */
    private void writeFailOperationLog(String message, String balloonMessage, Host host) {
        try {
            utx.begin();
            utx.setTransactionTimeout(120);

            UserLogDetail.createRecord(
                    LogLevel.ERROR,
                    message,
                    host.getSite().getName(),
                    host.getName(),
                    null, null, null, null, 100);
            sendBalloon(LogLevel.ERROR, balloonMessage);
            host.setStatus(HostStatus.ChangeCommand.AGENT_INSTALLATION_FAILED);
            host.updateStatus();

            utx.commit();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            try {
                utx.rollback();
            } catch (SystemException se) {
                logger.error(se.getMessage(), se);
            }
        }
    }
    /**
     * Returns normally when setup succeeds. On failure it throws IOException with a message chosen
     * by the kind of error caught.
     */
    public static void wmiSetupAndStartAgentOnRemoteHost(Host host, String site) throws IOException {
        StringBuilder output = new StringBuilder();
        String msg;
        try {
            String hostName = host.getName();
            String user = host.getDisUser().getName();
            // When a domain is found, the user becomes "domain\name", so domain "CORP" with user
            // "admin" gives "CORP\admin". With an empty domain the stored name is kept.
            FQDN userAndDomain = NslookupUtil.parseUserName(user);
            String username = userAndDomain.getUserName();
            String domain = userAndDomain.getDomainName();
            if (!domain.isEmpty()) {
                user = domain + "\\" + username;
            }
            String password = host.getDisUser().getPassword();
            // The password is Base64-encoded from its default-charset bytes, with '=' changed to
            // '_' and '/' to '}'. For example, an encoding ending "ab==" becomes "ab__".
            String encryptedPsw = Base64.getEncoder().encodeToString(password.getBytes())
                    .replace("=", "_")
                    .replace("/", "}");
            String serverForSetupFileDownload = DisServerImpl.getInstance().getName();
            String primaryDisServer = NetworkInfo.getCanonicalName(DisServerMXBeanConfiguration.getInstance().getDisPrimaryServer());
            String secondaryDisServer = NetworkInfo.getCanonicalName(DisServerMXBeanConfiguration.getInstance().getDisSecondaryServer());
            // The broker admin password gets the same character replacements as the user password.
            String mqPsw = DisServerImpl.getInstance().getEncryptedAdminUserPassword()
                .replace("=", "_")
                .replace("/", "}");
            if (IpHelper.isLocalAddress(hostName)) {
                // The setup executable is expected at DisAgent/DisAgentSetup.exe under the working
                // directory given by user.dir.
                File setupFile = new File(new File(new File(System.getProperty("user.dir")), "DisAgent"), "DisAgentSetup.exe");
                // The /mqPsw and /hostname values are passed without the added quotes.
                List<String> cmd = Arrays.asList(setupFile.getAbsolutePath(),
                        "/S",
                        "/userName", String.format(WRAPPED_CMD_OPTION_KEY, requireNoQuote(user)),
                        "/password", String.format(WRAPPED_CMD_OPTION_KEY, encryptedPsw),
                        "/primaryServer", String.format(WRAPPED_CMD_OPTION_KEY, primaryDisServer),
                        "/secondaryServer", String.format(WRAPPED_CMD_OPTION_KEY, secondaryDisServer),
                        "/mqUser", String.format(WRAPPED_CMD_OPTION_KEY, DisServerImpl.getInstance().getAdminUser()),
                        "/mqPsw", mqPsw,
                        "/hostname", hostName
                );
                // output collects the process output so that the IOException handler can include
                // it in its message.
                WindowsUtils.runProcessAndGetOutput(cmd, 0L, output);
            } else {
                // A remote host is installed through an HTTP service on localhost port 3333. The
                // ten path segments are each encoded: host, user in UPN form, plain password,
                // download server, encoded password, primary server, secondary server, REST port
                // plus one, broker admin in UPN form, and broker password.
                String urlTemplate = "http://localhost:3333/InstallAgent/%s/%s/%s/%s/%s/%s/%s/%s/%s/%s";
                String url = String.format(urlTemplate, HostDetailsChecker.encodeValue(hostName),
                        HostDetailsChecker.encodeValue(NslookupUtil.parseUserName(user).toUPNName()), HostDetailsChecker.encodeValue(password),
                        HostDetailsChecker.encodeValue(serverForSetupFileDownload),
                        HostDetailsChecker.encodeValue(encryptedPsw),
                        HostDetailsChecker.encodeValue(primaryDisServer),
                        HostDetailsChecker.encodeValue(secondaryDisServer),
                        HostDetailsChecker.encodeValue(String.valueOf(DisServer.getConfig().getRestPort() + 1)),
                        HostDetailsChecker.encodeValue(NslookupUtil.parseUserName(DisServerImpl.getInstance().getAdminUser()).toUPNName()),
                        HostDetailsChecker.encodeValue(mqPsw));
                // the url carries passwords, so it is not logged
                logger.info("install url for {}", hostName);
                URLConnection httpURLConnection = new URL(url).openConnection();
                String res = URLUtils.readUrlResult(httpURLConnection);
                logger.info("install result for {} {}", hostName, res);
                // Any response without "OK" becomes an ExecuteException with exit value -1, which
                // the ExecuteException handler below reports.
                if (!res.contains("OK")) {
                    throw new ExecuteException("see error in windows evets", -1);
                }
            }
            return;
        } catch (UnknownHostException e) {
            logger.error("wmiSetupAndStartAgentOnRemoteHost", e);
            msg = e.getMessage();
        } catch (ExecuteException e) {
            String messageTemplate =
                    "Remote Agent setup failed . %s. Error: %s";
            msg = String.format(messageTemplate,
                    "Please verify that Anti Virus and firewall policies exclude the DIS 2 application and that the WMI Service is running.",
                    e.getMessage());
        } catch (IOException e) {
            // For other I/O errors, a DNS check chooses between two messages. The captured output
            // is empty on the remote path, and the exception message is appended with no
            // separator.
            if (isDNSConfigurationWrong(host)) {
                msg = String.format("Cannot start Agent setup on Host. DNS configuration is wrong: %s",
                        output);
            } else {
                msg = String.format("Cannot start Agent setup on Host. %s Perhaps the Host is not running: %s",
                        "Please verify that Anti Virus and firewall policies exclude the DIS 2 application and that the WMI Service is running.",
                        output);
            }
            msg += e.getMessage();
        }
        // Reached only after one of the handlers above, because success returns inside the try.
        throw new IOException(msg);
    }

    /**
     * A failure here is logged and shown in a balloon but not thrown, so the queued task still
     * writes its success message.
     */
    private void createBrokerNetworkConnectionToAgent(String cyvivioSite, Host host) {
        try {
            String message = String.format("[Server] - MQ Broker Network Connection to Host [%s] created",
                    host.getName());
            server.getMqManager().createServerToAgentBrokerNetworkConnection(host.getName());
            UserLogDetail.createRecord(
                    LogLevel.INFO,
                    message,
                    cyvivioSite,
                    host.getName(),
                    null, null, null, null, 0);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            String message = String.format("[Server] - Could not create MQ Broker Network Connection to Host [%s]",
                    host.getName());
            UserLogDetail.createRecord(
                    LogLevel.ERROR,
                    message,
                    cyvivioSite,
                    host.getName(),
                    null, null, null, null, 0);
            sendBalloon(LogLevel.ERROR, message);
        }
    }
}
