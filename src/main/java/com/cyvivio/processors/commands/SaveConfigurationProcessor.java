/*
 * Saves DIS server configuration sent from a client and restarts the server when required. process
 * wraps processTargetCommand in a transaction with a 120-second timeout. On a successful commit,
 * if the command was flagged, it starts the restart on a separate thread. processTargetCommand
 * validates the DIS server hosts and refuses if any site is busy. It also validates a changed
 * repository path. It then decides whether a restart is needed, records that on the command, and
 * writes the settings to the server and its configuration. A changed repository is applied
 * asynchronously only when no restart follows. Without a repository manager the whole command is
 * re-queued after a delay instead.
 */
package com.cyvivio.processors.commands;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.Setting;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.SiteStatus;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.Message;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerImpl;
import com.cyvivio.server.mq.LdapProvider;
import com.cyvivio.server.repository.RepositoryManager;
import com.cyvivio.servercommands.SaveConfiguration;
import com.cyvivio.utilities.NetworkInfo;
import com.cyvivio.utilities.logger.LoggedRunnable;
import com.cyvivio.utilities.logger.OperationIDStorage;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.transaction.SystemException;

/**
 * Processor for SaveConfiguration command.
 */
public class SaveConfigurationProcessor extends ServerCommandProcessor {

    public SaveConfigurationProcessor(DisServer server) {
        super(server);
    }

    /**
     * Overrides the base flow to add the restart step, which depends on the flag
     * processTargetCommand sets on the same command object.
     */
    @Override
    public void process(Message command) throws SystemException {
        try {
            utx.begin();
            utx.setTransactionTimeout(120);
            OperationIDStorage.setUserId(command.getUserId());
            processTargetCommand(command);
            utx.commit();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            utx.rollback();
            return;
        }
        // Early returns inside processTargetCommand leave this flag as it arrived on the command,
        // since only a full run reaches setNeedRestart.
        if (((SaveConfiguration) command).isNeedRestart()) {
            logger.warn("Wait for restarting DIS Server with new configuration...");
            // Restart on a separate thread after a short delay.
            (new Thread(() -> {
                try {
                    // The 100 ms pause lets this method return before the server restarts.
                    TimeUnit.MILLISECONDS.sleep(100);
                    this.server.restartDisServer();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            })).start();
        }
    }
    @Override
    protected void processTargetCommand(Message command) throws SQLException, IOException {
        Path path; // this path can be null
        SaveConfiguration sc = (SaveConfiguration) command;
        String siteName = sc.getCyvivioSite();
        Map<String, String> args = sc.getArguments();
        // With no repository manager nothing is validated or saved; after one second the unchanged
        // command is put back on the MQ queue from a background thread, and send errors are only
        // logged.
        if (this.server.getRepositoryManager() == null) {
            (new Thread(new LoggedRunnable(() -> {
                try {
                    TimeUnit.MILLISECONDS.sleep(1000);
                    this.server.getMqManager().putCommandToQueue(new AgentCommandMessageWrapper(sc));
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                } catch (SystemException | JsonProcessingException e) {
                    this.logger.error(e.getMessage(), e);
                }
            }))).start();
            return;
        }
        String disPrimaryServer = args.get("disPrimaryServer");
        // Each DIS server name must resolve on the network before anything else is checked or
        // saved.
        if (isHostAbsent(disPrimaryServer)) {
            String message = String.format("[Server] - DIS Primary Server [%s] does not exist on the network", disPrimaryServer);
            entityProblemNotification(siteName, message, message, "ALL", null, null, null);
            return;
        }
        String disSecondaryServer = args.get("disSecondaryServer");
        if (isHostAbsent(disSecondaryServer)) {
            String message = String.format("[Server] - DIS Secondary Server [%s] does not exist on the network", disSecondaryServer);
            entityProblemNotification(siteName, message, message, "ALL", null, null, null);
            return;
        }
        path = this.server.getRepositoryManager().getPath();
        String newRepositoryPath = args.get("cyvivioSetupRepository");
        // The usingTorrent, allJava and resetPass values are compared with "true" directly, so a
        // missing key throws and the transaction rolls back; LDAP_USE_SSL goes through
        // parseBoolean and treats a missing key as false.
        boolean usingTorrent = args.get("usingTorrent").equals("true");
        String ldapServerAddress = args.get("ldapServerAddress");
        String ldapCommonName = args.get("ldapCommonName");
        String ldapDomainComponent = args.get("ldapDomainComponent");
        String h2DbConnectionString = args.get("h2DbConnectionString");
        String h2BackupFolder = args.get("h2BackupFolder");
        String mqDbStorage = args.get("mqDbStorage");
        String cyvivioSetupPrefix = args.get("cyvivioSetupPrefix");
        String s3SecretAccessKey = args.get("s3SecretAccessKey");
        String s3AccessKey = args.get("s3AccessKey");
        String s3BucketName = args.get("s3BucketName");
        String summarizrPath = args.get("summarizrPath");
        boolean allJava = args.get("allJava").equals("true");
        boolean ldapUseSsl = Boolean.parseBoolean(args.get("LDAP_USE_SSL"));
        String password = args.get("adminPass");
        boolean resetPassword = args.get("resetPass").equals("true");
        // A change needs a non-blank new path that differs from the current one; for example, a
        // current path of null with a new path "\\\\srv\\repo" counts as changed, while a blank
        // new path never does.
        boolean repositoryChanged = (newRepositoryPath != null && !newRepositoryPath.trim().isEmpty() && (path == null || !path.equals(Paths.get(newRepositoryPath))));

        // Any site in a status outside the accepted list blocks the whole save, and the first such
        // site found is named in the message.
        List<Site> sites = Site.readAll();
        for (Site site : sites) {
            SiteStatus siteStatus = site.getStatus();
            if (isSiteStatusNotAcceptable(siteStatus)) {
                String message = String.format("[Server] - You can not change DIS system configuration while there is a site with current activity. Site [%s] has status [%s]", site.getName(), siteStatus);
                entityProblemNotification(siteName, message, message, "ALL", null, null, null);
                return;
            }
        }

        // These checks apply only to a changed path: the current repository must not be locked, a
        // non-UNC path needs torrent mode, and the path must exist.
        if (repositoryChanged) {
            if (path != null && this.server.getRepositoryManager().isSetupRepositoryLocked()) {
                String message = String.format("[Server] - Currently, the setup repository [%s] is locked. Operation stopped. Maybe torrent indexing works now. Try to repeat your operation later", path);
                entityProblemNotification(siteName, message, message, "ALL", null, null, null);
                return;
            }
            // The Java literal "\\\\" is two backslashes, the UNC prefix; torrent mode is read
            // from the server's current setting, not from the usingTorrent argument being saved.
            if (!newRepositoryPath.contains("\\\\") && !this.server.isUsingTorrent()) {
                String message = String.format("[Server] - You can not use a non-UNC path [%s] if the torrent protocol is deactivated. Use [\\\\<host-name>\\<folder>]", newRepositoryPath);
                entityProblemNotification(this.server.getSite(), message, message, this.server.getName(), null, null, null);
                return;
            }
            if (!(new File(newRepositoryPath)).exists()) {
                String message = String.format("[Server] - Path [%s] does not exist", newRepositoryPath);
                entityProblemNotification(this.server.getSite(), message, null, this.server.getName(), null, null, null);
                return;
            }
        }
        String ldapStr = createLdapString(ldapDomainComponent, ldapServerAddress, ldapCommonName, ldapUseSsl);
        // The baseline is built from blank LDAP parts with the same SSL flag, so it stands in for
        // the current provider when none is configured.
        String emptyLdapStr = createLdapString("", "", "", ldapUseSsl);
        // A restart is needed when a new admin password is given, a password reset is requested,
        // or any database, MQ, DIS server or LDAP setting differs.
        sc.setNeedRestart(((!password.isEmpty() || resetPassword) || isNeedRestartDisServer(h2DbConnectionString, mqDbStorage, disPrimaryServer, disSecondaryServer, ldapStr, emptyLdapStr)));
        // The settings below are applied even when a restart will follow.
        this.server.setLdapUserProvider(ldapServerAddress, ldapCommonName, ldapDomainComponent, ldapUseSsl);
        this.server.saveAllJava(allJava);
        this.server.saveS3Settings(s3AccessKey, s3SecretAccessKey, s3BucketName);
        this.server.saveSummarizRPath(summarizrPath);
        DisServer.getConfig().setH2DbConnectionStringHost(h2DbConnectionString);
        DisServer.getConfig().setH2BackupFolder(h2BackupFolder);
        DisServer.getConfig().setMqDbStorage(mqDbStorage);
        DisServer.getConfig().setDisPrimaryServer(disPrimaryServer);
        DisServer.getConfig().setDisSecondaryServer(disSecondaryServer);
        DisServerImpl.setSetupPrefixes(cyvivioSetupPrefix);
        DisServer.getConfig().setUseTorrent(usingTorrent);
        this.server.changeAdminPassword(password, resetPassword);
        // The setting object is built on every save but written only when the repository changed;
        // it also serves as the subject of client notifications.
        Setting setting = new Setting("REPOSITORY_URL", newRepositoryPath);
        if (repositoryChanged) {
            setting.save();
            // When a restart is pending, the new path is only saved here and is not applied to the
            // running repository manager.
            if (!sc.isNeedRestart()) {
                // Runs in the background with the repository locked, so other save attempts stop
                // at the lock check above; the finally block always unlocks and notifies, which on
                // success sends the notification twice.
                CompletableFuture.runAsync(new LoggedRunnable(() -> {
                    RepositoryManager setupRepository = this.server.getRepositoryManager();
                    try {
                        setupRepository.lockSetupRepository();
                        Path p = (new File(newRepositoryPath)).toPath();
                        setupRepository.setPath(p, false);
                        notifyClientsAboutChanges(setting);
                    } catch (Exception e) {
                        this.logger.error(e.getMessage(), e);
                    } finally {
                        setupRepository.unlockSetupRepository();
                        notifyClientsAboutChanges(setting);
                    }
                }));
            }
        }
        UserLogDetail.createRecord(LogLevel.INFO, "[Server] - DIS server configuration updated", siteName, this.server
            .getName(), null, null, null, null, 100);
        notifyClientsAboutChanges(setting);
    }

    /**
     * Lists the 13 statuses that count as idle; any other status, or a status added to the enum
     * later, counts as busy.
     */
    private boolean isSiteStatusNotAcceptable(SiteStatus siteStatus) {
        return (siteStatus != SiteStatus.READY && siteStatus != SiteStatus.CREATED && siteStatus != SiteStatus.VALIDATING && siteStatus != SiteStatus.VALIDATED && siteStatus != SiteStatus.VALIDATION_FAILED && siteStatus != SiteStatus.GENERATING && siteStatus != SiteStatus.FROM_SCRATCH_VALIDATED && siteStatus != SiteStatus.GENERATION_FAILED && siteStatus != SiteStatus.READY_FOR_MAPPING && siteStatus != SiteStatus.MAPPED && siteStatus != SiteStatus.DEPLOYING && siteStatus != SiteStatus.DEPLOY_FAILED && siteStatus != SiteStatus.INCONSISTENT);
    }

    /**
     * A name is absent exactly when canonical-name lookup throws UnknownHostException, which is
     * logged and turned into true.
     */
    private boolean isHostAbsent(String hostName) {
        try {
            NetworkInfo.getCanonicalName(hostName);
            return false;
        } catch (UnknownHostException e) {
            this.logger.error(e.getMessage(), e);
            return true;
        }
    }

    /**
     * All comparisons ignore case, so "SERVER1" versus "server1" does not force a restart.
     */
    private boolean isNeedRestartDisServer(String h2DbConnectionString, String mqDbStorage, String disPrimaryServer, String disSecondaryServer, String ldapStr, String emptyLdapStr) {
        String userProvider;
        LdapProvider ldapProvider = this.server.getLdapUserProvider();
        if (ldapProvider != null && ldapProvider.getUserProvider() != null) {
            userProvider = ldapProvider.getUserProvider();
        } else {
            userProvider = emptyLdapStr;
        }
        return (!DisServer.getConfig().getH2DbConnectionString().equalsIgnoreCase(h2DbConnectionString) || !DisServer.getConfig().getMqDbStorage().equalsIgnoreCase(mqDbStorage) || !DisServer
            .getConfig().getDisPrimaryServer().equalsIgnoreCase(disPrimaryServer) || !DisServer.getConfig().getDisSecondaryServer().equalsIgnoreCase(disSecondaryServer) || !userProvider.equalsIgnoreCase(ldapStr));
    }

    private String createLdapString(String ldapDomainComponent, String ldapServerAddress, String ldapCommonName, boolean ldapUseSsl) {
        String[] parts = ldapDomainComponent.split("\\.");
        StringBuilder dcs = new StringBuilder();
        for (String domain : parts) dcs.append(String.format("DC=%s", new Object[]{domain})).append(",");
        String domainParts = dcs.toString();
        return String.format("\"ldap%s://%s/CN=%s,%s\"", new Object[]{ldapUseSsl ? "s" : "", ldapServerAddress, ldapCommonName, domainParts.substring(0, domainParts.length() - 1)});
    }
}
