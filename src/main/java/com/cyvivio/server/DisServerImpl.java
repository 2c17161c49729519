/*
 * Runs the DIS server process. main starts a WMI helper process that is restarted whenever it
 * exits, sets JVM LDAP properties, then builds the single lazily created DisServerImpl.
 * Construction resolves the primary and secondary server names, resets host statuses, opens the MQ
 * manager, starts the REST server, sets up the setup repository and starts the watchdog observers.
 * Most mutating requests are wrapped in an AgentCommandMessageWrapper and put on the MQ command
 * queue, while read requests delegate to DatabaseManager and return its JSON as text. close,
 * reached from a shutdown hook or from main's try-with-resources, stops the watchdogs, then MQ,
 * then the database.
 */
package com.cyvivio.server;

import com.cyvivio.core.ConfigConfValidator;
import com.cyvivio.core.SqlExecutor;
import com.cyvivio.core.XATransactionManager;
import com.cyvivio.datamodel.Computer;
import com.cyvivio.datamodel.DisEntity;
import com.cyvivio.datamodel.DomainController;
import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.HostStatus;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.ManualFix;
import com.cyvivio.datamodel.MfInstallationFile;
import com.cyvivio.datamodel.NonUncStorage;
import com.cyvivio.datamodel.OtherMappingSrc;
import com.cyvivio.datamodel.Setting;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.TransferSession;
import com.cyvivio.datamodel.UncStorage;
import com.cyvivio.datamodel.User;
import com.cyvivio.datamodel.UserLog;
import com.cyvivio.datamodel.UserLogDetail;
import com.cyvivio.datamodel.VersionInfo;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.datamodel.VersionReport;
import com.cyvivio.datamodel.VersionStatus;
import com.cyvivio.exceptions.DuplicateName;
import com.cyvivio.processors.commands.DeploySiteProcessor;
import com.cyvivio.processors.commands.GenerateSiteDatabaseProcessor;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.ArtifactsReportMessage;
import com.cyvivio.protocol.CopyContinueMessage;
import com.cyvivio.protocol.EndDelayGroupWait;
import com.cyvivio.protocol.InstallMFMessage;
import com.cyvivio.protocol.ZetToolMessage;
import com.cyvivio.server.db.DatabaseManager;
import com.cyvivio.server.db.DisEntityNotFoundException;
import com.cyvivio.server.db.H2XaDatabaseManager;
import com.cyvivio.server.mq.ActiveMQXaManager;
import com.cyvivio.server.mq.LdapProvider;
import com.cyvivio.server.mq.MQManager;
import com.cyvivio.server.reports.ReportAccumulator;
import com.cyvivio.server.repository.RepositoryManager;
import com.cyvivio.server.repository.S3Util;
import com.cyvivio.server.rest.DisRestServerImpl;
import com.cyvivio.server.utils.ExcelReport;
import com.cyvivio.server.utils.SummarizRReportGenerator;
import com.cyvivio.server.utils.UserLogSaver;
import com.cyvivio.servercommands.AbortInstallationVersionOnSite;
import com.cyvivio.servercommands.ActivateVersionOnSite;
import com.cyvivio.servercommands.AddAliasesToHost;
import com.cyvivio.servercommands.AddTagForHost;
import com.cyvivio.servercommands.ApproveSiteConfiguration;
import com.cyvivio.servercommands.CheckHostDetails;
import com.cyvivio.servercommands.CopyVersionConfigurationOnSite;
import com.cyvivio.servercommands.CreateGuiConfig;
import com.cyvivio.servercommands.CreateHost;
import com.cyvivio.servercommands.CreateOrUpdateDomainController;
import com.cyvivio.servercommands.CreateSite;
import com.cyvivio.servercommands.CreateTag;
import com.cyvivio.servercommands.CreateUser;
import com.cyvivio.servercommands.DeleteDomainController;
import com.cyvivio.servercommands.DeleteHost;
import com.cyvivio.servercommands.DeleteSetupFileFromRepository;
import com.cyvivio.servercommands.DeleteSite;
import com.cyvivio.servercommands.DeleteTag;
import com.cyvivio.servercommands.DeleteTagOnHost;
import com.cyvivio.servercommands.DeleteUser;
import com.cyvivio.servercommands.DeleteVersionFromSite;
import com.cyvivio.servercommands.DeploySite;
import com.cyvivio.servercommands.GenerateConfigIniFiles;
import com.cyvivio.servercommands.GenerateDSN;
import com.cyvivio.servercommands.GenerateSiteDatabase;
import com.cyvivio.servercommands.GenerateTorrentFilesAndAnnonce;
import com.cyvivio.servercommands.IgnoreHostInVersionOperation;
import com.cyvivio.servercommands.IgnoreMapping;
import com.cyvivio.servercommands.ImportAliases;
import com.cyvivio.servercommands.ImportDisConfigurationCommand;
import com.cyvivio.servercommands.ImportNonUncStorages;
import com.cyvivio.servercommands.ImportOtherMappingSrc;
import com.cyvivio.servercommands.ImportTransferSessions;
import com.cyvivio.servercommands.ImportUncStorages;
import com.cyvivio.servercommands.InstallMFOnSite;
import com.cyvivio.servercommands.InstallVersionsOnSite;
import com.cyvivio.servercommands.InvalidateHostInVersionOperation;
import com.cyvivio.servercommands.RefreshSiteLicenses;
import com.cyvivio.servercommands.RemoveAliasesFromHost;
import com.cyvivio.servercommands.RepairSite;
import com.cyvivio.servercommands.RepairVersionOnSite;
import com.cyvivio.servercommands.RepeatVersionInstallationOnHosts;
import com.cyvivio.servercommands.ResetInstalledVersionsOnSite;
import com.cyvivio.servercommands.ResumeWizard;
import com.cyvivio.servercommands.SaveConfiguration;
import com.cyvivio.servercommands.ScanInstalledVersionsOnSite;
import com.cyvivio.servercommands.SetCyvivioLicenseOnSite;
import com.cyvivio.servercommands.SetSetupRepository;
import com.cyvivio.servercommands.StartDisconnectedHostsOnSite;
import com.cyvivio.servercommands.StartStopCyvivioService;
import com.cyvivio.servercommands.StartVersionOnSite;
import com.cyvivio.servercommands.StopVersionOnSite;
import com.cyvivio.servercommands.UnmapAliases;
import com.cyvivio.servercommands.UpdateDSCredentialsOnSite;
import com.cyvivio.servercommands.UpdateHost;
import com.cyvivio.servercommands.UpdateHostAliasesInCyvivioDb;
import com.cyvivio.servercommands.UpdateNonUncStorage;
import com.cyvivio.servercommands.UpdateOtherMappingSrc;
import com.cyvivio.servercommands.UpdateSite;
import com.cyvivio.servercommands.UpdateTransferSession;
import com.cyvivio.servercommands.UpdateUncStorage;
import com.cyvivio.servercommands.UpdateUser;
import com.cyvivio.servercommands.UpgradeCyvivioDatabase;
import com.cyvivio.servercommands.ValidateSiteMapping;
import com.cyvivio.servercommands.ValidateSiteOptions;
import com.cyvivio.utilities.HostDetailsChecker;
import com.cyvivio.utilities.NetworkInfo;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.importconfig.ImportedHost;
import com.cyvivio.utilities.logger.OperationIDStorage;
import com.cyvivio.watchdogs.DisDbBackupCreator;
import com.cyvivio.watchdogs.HostDetailsCheckingStuckObserver;
import com.cyvivio.watchdogs.HostOperationStuckObserver;
import com.cyvivio.watchdogs.SilentActiveVersionUpdateOnHostsInitiator;
import com.cyvivio.watchdogs.SiteOperationStuckObserver;
import com.cyvivio.watchdogs.UserLogSizeObserver;
import com.cyvivio.watchdogs.VersionOperationStuckObserver;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jna.platform.win32.Secur32Util;
import com.unboundid.ldap.sdk.LDAPException;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jms.JMSException;
import javax.transaction.SystemException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.ThreadContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance per process, reached through getInstance. Fields are set once in the constructor
 * and then shared by the REST server, the MQ manager and the watchdogs, which all receive this
 * object. Direct messages to hosts are sent inside an XA transaction begun and committed on
 * XATransactionManager's user transaction. GUI notifications are broadcast as plain strings of the
 * forms Balloon:..., DataMessage:... and SimpleClassName:id.
 */
public class DisServerImpl implements DisServer, AutoCloseable {

    private static final String USER_DIR_KEY = "user.dir";
    private static final String LDAP_COMMON_NAME_KEY = "ldapCommonName";
    private static final String VALUE_KEY = "value";
    private static final String FORMAT_KEY = "";
    /**
     * Both flags are passed unchanged to the mapping view queries in DatabaseManager;
     * getTransferSessionsMappingView reuses the non-UNC flag rather than having its own.
     */
    private static final boolean DEBUG_NON_UNC_MAPPING = false;
    private static final boolean DEBUG_OTHER_MAPPING = false;
    /**
     * Upper bound in characters on the text part of a balloon. Longer messages are cut at or
     * before this index and get "..." appended, so the text part can reach 243 characters.
     */
    private static final int MAX_BALLOON_LENGTH = 240;
    /**
     * startWmiWrapper uses this fixed install path when the file exists and only searches the
     * working directory's parents for a build output when it does not.
     */
    public static final String WMI_WRAPPER_LOCATION = "C:\\Program Files\\Cyvivio\\DisMQ\\wmiwrapper.exe";
    /**
     * Both are set once by checkPrimaryAndSecondaryDisServersConfigurations.
     * disServerCanonicalHostname holds the configured primary server name, or the upper-cased
     * local FQDN when none is configured, and it drives getName and otherServer.
     */
    private String disServerIp;
    private String disServerCanonicalHostname;
    /**
     * Shared by startWmiWrapper's restart loop and stopWMIWrapper. Once it is true the helper
     * process is not started again, and nothing here resets it to false.
     */
    private static AtomicBoolean closingApp = new AtomicBoolean(false);

    // per-host server log file, set up before the logger is created
    static {
        // Static initializers run in textual order, so this block runs before the static logger
        // field further down is initialized. The log file name carries the local host name, or
        // leaves it out when the name cannot be resolved. UserLogSaver.getInstance is called here
        // so that singleton is created during class initialization.
        String logFileName;
        try {
            InetAddress serverHost = InetAddress.getLocalHost();
            logFileName = "c:/ProgramData/Cyvivio.DIS/Logs/CyvivioInstallerServer@" + serverHost.getHostName() + ".log";
        } catch (UnknownHostException e) {
            logFileName = "c:/ProgramData/Cyvivio.DIS/Logs/CyvivioInstallerServer.log";
        }
        File logFile = new File(logFileName);
        ThreadContext.put("ServerLogFile.host", logFile.getAbsolutePath());
        UserLogSaver.getInstance();
    }

    /**
     * Version states in which a host is asked to build an artifacts report.
     * sendArtifactReportMessage skips a version in any other state, or a null version, and logs a
     * warning instead of sending.
     */
    private static final Set<VersionStatus> ARTIFACT_COMPATIBLE_STATE = Set.of(
            VersionStatus.ACTIVE,
            VersionStatus.INSTALLED,
            VersionStatus.STARTING,
            VersionStatus.STOPPING,
            VersionStatus.RUNNING,
            VersionStatus.CONFIGURING,
            VersionStatus.CYVIVIO_DB_UPGRADING
    );
    static private final Logger logger = LoggerFactory.getLogger(DisServerImpl.class);
    private RepositoryManager repositoryManager;
    private VersionOperationStuckObserver versionOperationStuckObserver;
    private UserLogSizeObserver userLogSizeObserver;
    private HostOperationStuckObserver hostOperationStuckObserver;
    private HostDetailsCheckingStuckObserver hostDetailsCheckingStuckObserver;
    private SiteOperationStuckObserver siteOperationStuckObserver;
    private ReportAccumulator reportAccumulator;
    private SilentActiveVersionUpdateOnHostsInitiator silentActiveVersionUpdateOnHostInitiator;
    private DisDbBackupCreator disDbBackupCreator;
    /**
     * This is started inside the constructor before repositoryManager, the watchdogs and
     * summarizRReportGenerator are assigned. Any request it serves during that window sees those
     * fields still null.
     */
    private final DisRestServerImpl disRestServer;
    private DatabaseManager dbManager;
    private MQManager mqManager;
    /**
     * Configuration singleton read once at class initialization. The constructor writes default
     * primary and secondary server names back into it when they are missing, and backupDisDb reads
     * the backup folder from it.
     */
    private static final DisServerMXBeanConfiguration config = DisServerMXBeanConfiguration.getInstance();
    /**
     * getProcessedHostWithOldAgentRevisions hands out this live set rather than a copy. The
     * concurrent sorted set lets several threads add and check host names without extra locking.
     */
    private final ConcurrentSkipListSet<String> processedHostWithOldAgentRevisions = new ConcurrentSkipListSet<>();
    /**
     * Built from all sites, sorted by name ignoring case. addSite2EmbeddedServer and
     * removeSiteFromEmbeddedServer keep it in step with later site changes.
     */
    private final SummarizRReportGenerator summarizRReportGenerator;

    @Override
    public ConcurrentSkipListSet<String> getProcessedHostWithOldAgentRevisions() {
        return processedHostWithOldAgentRevisions;
    }

    /**
     * Upserts the SETUP_PREFIXES setting. When the row is missing a new Setting is created with
     * the value as given. Otherwise the value goes through String.valueOf, which turns a null
     * argument into the text "null". A save failure is only logged, so the caller is not told.
     * getSetupPrefixes reads the value back as a comma-separated list.
     */
    public static void setSetupPrefixes(String cyvivioSetupPrefix) {
        Setting setupPrefixes = Setting.findByName("SETUP_PREFIXES");
        if (setupPrefixes == null) {
            setupPrefixes = new Setting("SETUP_PREFIXES",cyvivioSetupPrefix);
        } else {
            setupPrefixes.setValue(String.valueOf(cyvivioSetupPrefix));
        }
        try {
            setupPrefixes.save();
        } catch (Exception ex) {
            logger.error("Save Settings: setup prefixes failed!", ex);
        }
    }

    /**
     * Initialization-on-demand holder: the JVM runs this static block once, the first time
     * getInstance touches the class, and the class loader's lock keeps concurrent first callers
     * from building two servers.
     */
    private static class InstanceHolder {
        static DisServerImpl instance;

        static {
            try {
                logger.info("DIS Server starting...");
                // The configuration file is config.conf in the working directory. If it lacks
                // either the MQ user key or the MQ password key (checked ignoring case), the whole
                // file is overwritten with a default MQ credential pair before the server is
                // built.
                String configFileName = new File(System.getProperty(USER_DIR_KEY), "config.conf").getAbsolutePath();
                String fileContent = new String(Files.readAllBytes(Paths.get(configFileName)));
                if (!(fileContent.toLowerCase().contains("mq.user=") && fileContent.toLowerCase().contains("mq.password="))) {
                    FileUtils.writeStringToFile(new File(configFileName), "mq.password=admin\r\nmq.user=admin", StandardCharsets.UTF_8);
                }
                // commandLineArguments must already have been set by main. If getInstance runs
                // first, Arrays.stream throws on the null array, the exception is logged below and
                // instance stays null.
                boolean testMode = Arrays.stream(commandLineArguments).anyMatch(x -> x.equalsIgnoreCase("-testmode"));
                instance = new DisServerImpl(configFileName, testMode);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    static public DisServerImpl getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Startup order matters. Server names are resolved first so getName works. The database comes
     * before setAllHostsAsDisconnected and before every Setting lookup. mqManager must exist
     * before isConfigOnlyMode reads its LDAP provider. The shutdown hook is added last so close
     * sees every field it has to stop. A failure anywhere propagates to InstanceHolder, which logs
     * it.
     */
    private DisServerImpl(String configFileName, boolean testMode) throws IOException, DuplicateName, JMSException {
        checkPrimaryAndSecondaryDisServersConfigurations();
        dbManager = H2XaDatabaseManager.getInstance();
        // This runs after the database manager exists and before MQ starts. Hosts left in any
        // status by the previous run become NOT_CONNECTED before an agent can reconnect. Hosts
        // still in CREATED keep their status.
        setAllHostsAsDisconnected();
        mqManager = new ActiveMQXaManager(this, configFileName);
        // Broker network connections are opened asynchronously on the common pool. The constructor
        // does not wait for them, and an exception there never reaches this code.
        CompletableFuture.runAsync(mqManager::initBrokerNetworkConnections);
        disRestServer = new DisRestServerImpl(this,isConfigOnlyMode(), testMode);
        disRestServer.start();
        Setting setting = Setting.findByName("REPOSITORY_URL");
        // When the REPOSITORY_URL setting exists its value is the setup repository path. Otherwise
        // a resources folder under the working directory is used.
        File setupStorage = setting != null ? new File(setting.getValue()) : null;
        if(setupStorage != null) {
            repositoryManager = new RepositoryManager(this, setupStorage.toPath());
        } else {
            repositoryManager = new RepositoryManager(this, new File(System.getProperty(USER_DIR_KEY), "resources").toPath());
        }
        Setting accessKeyIdSetting = Setting.findByName("ACCESS_KEY_ID");
        Setting secretAccessKeySetting = Setting.findByName("SECRET_ACCESS_KEY");
        Setting bucketNameSetting = Setting.findByName("BUCKET_NAME");

        // S3 access is configured only when all three settings rows exist. A partial set leaves
        // the repository manager without an S3 connection until saveS3Settings is called.
        if ((accessKeyIdSetting != null) && (secretAccessKeySetting != null) && (bucketNameSetting != null)) {
            getRepositoryManager().setS3Connection(
                accessKeyIdSetting.getValue(),
                secretAccessKeySetting.getValue(),
                bucketNameSetting.getValue()
            );
        }

        versionOperationStuckObserver = new VersionOperationStuckObserver(this);
        userLogSizeObserver = new UserLogSizeObserver(this);
        hostOperationStuckObserver = new HostOperationStuckObserver(this);
        hostDetailsCheckingStuckObserver = new HostDetailsCheckingStuckObserver(this);
        siteOperationStuckObserver = new SiteOperationStuckObserver(this);
        reportAccumulator = new ReportAccumulator(this);
        silentActiveVersionUpdateOnHostInitiator = new SilentActiveVersionUpdateOnHostsInitiator(this);
        disDbBackupCreator = new DisDbBackupCreator(this);

        List<Site> siteList = Site.readAll();
        siteList.sort((site1, site2) -> site1.getName().compareToIgnoreCase(site2.getName()));
        summarizRReportGenerator = new SummarizRReportGenerator(siteList);

        addShutdownHook();

        SqlExecutor.isDriverLoaded();

        try {
            // Failure to read the local operating system is logged and does not stop startup.
            HostDetailsChecker.getOsLocally();
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Returns true when the database connection string is empty or dis-server-login.config is
     * missing from the working directory. With both present, it is true only if an LDAP provider
     * string exists, is non-empty, and lacks a dot, or lacks a colon, or contains cn=null,
     * ignoring case. For example, a provider string "ldaps:host.domain:636" with both a dot and a
     * colon gives false. A null provider object or a null or empty string also gives false.
     */
    private boolean isConfigOnlyMode() {
        if (!dbManager.getConnectionString().isEmpty()
                && new File(System.getProperty(USER_DIR_KEY), "dis-server-login.config").exists()) {
            LdapProvider ldap = mqManager.getLdapUserProvider();
            return ldap != null
                && ldap.getUserProvider() != null
                && !ldap.getUserProvider().isEmpty()
                &&
                    (!ldap.getUserProvider().contains(".")
                    || !ldap.getUserProvider().contains(":")
                    || ldap.getUserProvider().toLowerCase().contains("cn=null") );
        }
        return true;
    }

    /**
     * Runs close when the JVM shuts down normally. restartDisServer uses Runtime.halt, which skips
     * this hook. main's try-with-resources also calls close, so close can run twice in one
     * process.
     */
    private void addShutdownHook() {
        Thread shutdownHook = new Thread("DIS-2 Server ShutdownHook") {
            public void run() {
                close();
            }
        };
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    private void setAllHostsAsDisconnected() {
        // in one transaction: until the transaction manager runs, a statement outside one is not committed
        try {
            XATransactionManager.getInstance().getUtx().begin();
            List<Host> hosts = Host.readAll();
            for (Host host : hosts) {
                // CREATED hosts are skipped. initStatus sets the new status and updateStatus
                // writes it, each inside the transaction begun above. Any exception rolls back
                // every host's change, not only the one that failed.
                if (host.getStatus() != HostStatus.CREATED) {
                    host.initStatus(HostStatus.NOT_CONNECTED);
                    host.updateStatus();
                }
            }
            XATransactionManager.getInstance().getUtx().commit();
        } catch (Exception e) {
            logger.error("setAllHostsAsDisconnected", e);
            try {
                XATransactionManager.getInstance().getUtx().rollback();
            } catch (Exception ex) {
                logger.error("setAllHostsAsDisconnected", ex);
            }
        }
    }

    /**
     * Fills in missing names in the shared configuration. An empty or null primary becomes the
     * local FQDN in upper case. An empty or null secondary becomes the same name as the primary,
     * which is what makes otherServerPresent false. It then derives disServerIp from the primary
     * name.
     */
    private void checkPrimaryAndSecondaryDisServersConfigurations() {
        disServerCanonicalHostname = config.getDisPrimaryServer();
        if (disServerCanonicalHostname == null || disServerCanonicalHostname.isEmpty()) {
            disServerCanonicalHostname = NetworkInfo.getLocalHostFqdn().toUpperCase();
            config.setDisPrimaryServer(disServerCanonicalHostname);
        }
        String secondaryServer = config.getDisSecondaryServer();
        if (secondaryServer == null || secondaryServer.isEmpty()) {
            config.setDisSecondaryServer(disServerCanonicalHostname);
        }
        // Fallback chain for the server address: resolve the primary name, else the local host,
        // else the loopback address. disServerIp is therefore never left null.
        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress.getByName(disServerCanonicalHostname);
        } catch (UnknownHostException ignore) {
        }
        if (inetAddress == null) {
            try {
                inetAddress = InetAddress.getLocalHost();
            } catch (UnknownHostException e) {
                inetAddress = InetAddress.getLoopbackAddress();
            }
        }
        disServerIp = inetAddress.getHostAddress();
        // Equal primary and secondary names only produce an info log. Startup continues as a
        // single-server setup.
        if (config.getDisPrimaryServer().equalsIgnoreCase(config.getDisSecondaryServer())) {
            logger.info("Your Primary and Secondary Servers are the same!");
        }
    }

    /**
     * Resolves both configured names to lower-case canonical host names, keeping the raw name when
     * resolution fails, and a missing name becomes empty. This host's name is lower-cased but not
     * resolved. If it equals the primary, the secondary is returned, otherwise the primary.
     * Example: this host dis1.corp.local with primary dis1.corp.local and secondary
     * dis2.corp.local returns dis2.corp.local. Any other host name returns the primary.
     */
    @Override
    public String otherServer() {
        String cfPrimaryServer = config.getDisPrimaryServer();
        if (cfPrimaryServer == null) {
            cfPrimaryServer = "";
        } else {
            try {
                cfPrimaryServer = InetAddress.getByName(cfPrimaryServer).getCanonicalHostName().toLowerCase();
            } catch (UnknownHostException e) {
                // ok, stay with cfPrimaryServer
            }
        }
        String cfSecondaryServer = config.getDisSecondaryServer();
        if (cfSecondaryServer == null) {
            cfSecondaryServer = "";
        } else {
            try {
                cfSecondaryServer = InetAddress.getByName(cfSecondaryServer).getCanonicalHostName().toLowerCase();
            } catch (UnknownHostException e) {
                // ok, stay with cfSecondaryServer
            }
        }

        String thisHost = disServerCanonicalHostname.toLowerCase();

        return thisHost.equals(cfPrimaryServer) ? cfSecondaryServer : cfPrimaryServer;
    }

    /**
     * Compares the configured names ignoring case without resolving them. An alias and the
     * canonical name of the same machine therefore count as two servers.
     */
    @Override
    public boolean otherServerPresent() {
        return !config.getDisPrimaryServer().equalsIgnoreCase(config.getDisSecondaryServer());
    }

    @Override
    @NotNull
    public MQManager getMqManager() {
        return mqManager;
    }

    @Override
    @NotNull
    public DatabaseManager getDbManager() {
        return dbManager;
    }

    @Override
    public boolean isUsingTorrent() {
        return config.useTorrent();
    }

    /**
     * Reads SVN-Revision from the manifest of the jar this class was loaded from. If that path
     * cannot be turned into a file or read, it searches the working directory for the jar by name
     * instead. When both attempts fail it logs the first error and returns the fixed value 999999.
     * A manifest without the attribute yields null.
     */
    @Override
    public String getServerSvnRevision() {
        try {
            File jarFile = new File(DisServerImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
            return readSvnRevisionAttribute(jarFile);
        } catch (IOException | URISyntaxException e) {
            try {
                return readSvnRevisionAttribute(getPathToJar());
            } catch (IOException e1) {
                logger.error(e.getMessage(), e);
            }
        }
        return "999999";
    }

    @Override
    public String getName() {
        return disServerCanonicalHostname.toUpperCase();
    }

    @Override
    public String getSite() {
        return "";
    }

    @Override
    public String getIp() {
        return disServerIp;
    }

    /**
     * The JarFile is closed by try-with-resources. The result is null when the main attributes
     * have no SVN-Revision entry.
     */
    private String readSvnRevisionAttribute(File jarFile) throws IOException {
        try (JarFile jar = new JarFile(jarFile)) {
            Manifest manifest = jar.getManifest();
            Attributes mainAttributes = manifest.getMainAttributes();
            return mainAttributes.getValue("SVN-Revision");
        }
    }

    /**
     * Searches up to five directory levels below the working directory for DisServer-1.0.jar,
     * ignoring case. Any one match is returned. With no match it throws IOException so
     * getServerSvnRevision falls back to its default.
     */
    private File getPathToJar() throws IOException {
        try (Stream<Path> stream = Files.find(Paths.get(System.getProperty(USER_DIR_KEY)), 5, (path, attr) -> path.getFileName().toString().equalsIgnoreCase("DisServer-1.0.jar"))) {
            Path path = stream.findAny().orElse(null);
            if (path == null) {
                throw new IOException("Can not find path to JAR-file!");
            } else {
                return path.toFile();
            }
        }
    }

    /**
     * Lists computers known to the domain controller with this id and serializes them to JSON. The
     * assert is checked only when assertions are enabled. With noDisHosts, computers whose host
     * name matches an existing DIS host name, compared in lower case, are removed. For example,
     * DIS host PC01 removes computer pc01.
     */
    @Override
    public String getDomainControllerComputers(long id, boolean noDisHosts) throws LDAPException, JsonProcessingException, DisEntityNotFoundException {
        DomainController domainController = DomainController.fromId(id);
        assert domainController != null;
        List<Computer> result = Computer.getComputersListFromDomain(domainController);
        if (noDisHosts) {
            // keep only computers that are not DIS hosts yet
            Set<String> disHosts = Host.readAll().stream().map(item -> item.getName().toLowerCase()).collect(Collectors.toSet());
            result = result.stream().filter(item -> !disHosts.contains(item.getHostName().toLowerCase())).collect(Collectors.toList());
        }
        return new ObjectMapper().writeValueAsString(result);
    }

    /**
     * Returns false when DomainController.fromUser yields no controller. Otherwise the result of
     * checking the credentials against that controller is returned.
     */
    @Override
    public boolean checkUserCredentialsInDomain(String user, String password) {
        @Nullable("null if can parse") DomainController dc = DomainController.fromUser(user, password);
        if (dc != null) {
            return Computer.checkCredentials(dc);
        }
        return false;
    }

    /**
     * Many mutating methods below follow this shape. They build a server command, wrap it and put
     * it on the MQ command queue, and the work happens later in whatever consumes that queue.
     * JsonProcessingException and SystemException come from serializing and enqueuing. Commands
     * without a site use this server's getSite value.
     */
    @Override
    public void setSetupRepository(String repository, boolean force) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new SetSetupRepository(getSite(), repository, force)));
    }

    @Override
    public int checkCredentialsAndGetClientBrokerPort(String user, String password) {
        return mqManager.checkCredentialsAndGetClientBrokerPort(user, password);
    }

    /**
     * Returns the empty string when the REPOSITORY_URL setting has never been saved, otherwise the
     * stored path.
     */
    @Override
    public String getSetupRepository() {
        Setting setting = Setting.findByName("REPOSITORY_URL");
        if (setting == null) {
            return "";}
        return setting.getValue();
    }

    @Override
    public boolean isSetupRepositoryLocked() {
        return repositoryManager.isSetupRepositoryLocked();
    }

    @Override
    public void deleteDomainController(long id) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new DeleteDomainController(getSite(), id)));
    }

    /**
     * Edit and create share the CreateOrUpdateDomainController command. Passing the id selects the
     * update form, and leaving it out selects the create form.
     */
    @Override
    public void editDomainController(Long id, String address, String password, String username) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new CreateOrUpdateDomainController(id, getSite(), address, username, password)));
    }

    @Override
    public void createDomainController(String address, String password, String username) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new CreateOrUpdateDomainController(getSite(), address, username, password)));
    }

    @Override
    public void createUser(String name, String password, String ppk) throws SystemException, JsonProcessingException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new CreateUser(getSite(), name, password, ppk)));
    }

    @Override
    public void updateUser(long id, String name, String password, String ppk) throws SystemException, JsonProcessingException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new UpdateUser(getSite(), id, name, password, ppk)));
    }

    @Override
    public void deleteUser(long id) throws SystemException, JsonProcessingException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new DeleteUser(getSite(), id)));
    }

    /**
     * Passwords are cleared only on the objects loaded for this call, which are not saved. The
     * stored users are untouched and the JSON never carries their passwords.
     */
    @Override
    public String getAllUsersWithoutPsw() throws JsonProcessingException {
        List<User> userList = User.readAll();
        for ( User user:userList) {
            user.setPassword("");
        }
        return new ObjectMapper().writeValueAsString(userList);
    }

    /**
     * Site creation and the updates below go through the queue. saveWizardSiteConfig chooses
     * between createSite and updateSite from the wizard's arguments.
     */
    @Override
    public void createSite(String name, long disUserId, long cyvivioServiceUserId, Map<String, String> args) throws SystemException, JsonProcessingException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new CreateSite(getSite(), name, disUserId, cyvivioServiceUserId, args)));
    }

    @Override
    public void updateSite(long siteId, String name, long disUserId, long cyvivioServiceUserId, boolean implementToAllHosts, Map<String, String> args) throws SystemException, JsonProcessingException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new UpdateSite(getSite(), siteId, name, disUserId, cyvivioServiceUserId, implementToAllHosts, args)));
    }

    @Override
    public void deleteSite(long siteId, boolean deleteCyvivioDb) throws SystemException, JsonProcessingException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new DeleteSite(getSite(), siteId, deleteCyvivioDb)));
    }

    /**
     * Both paths are built from the working directory. Neither method checks that the file exists.
     */
    @Override
    public String getAgentSetupFile() {
        File setupFile = new File(System.getProperty(USER_DIR_KEY), "/DisAgent/DisAgentSetup.exe");
        return setupFile.getAbsolutePath();
    }

    @Override
    public String getAgentConfiConfFile() {
        File setupFile = new File(System.getProperty(USER_DIR_KEY), "/config.conf");
        return setupFile.getAbsolutePath();
    }

    /**
     * The site name comes from loading the site by id, so an unknown id throws before anything is
     * queued. This overload carries the installation delay group id into the command.
     */
    @Override
    public void createHost(long siteId, List<String> targetHosts, long disUserId, long cyvivioServiceUserId, long rdpUser, long installationDelayId) throws IOException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new CreateHost(Site.loadById(siteId).getName(), siteId, targetHosts, disUserId, cyvivioServiceUserId, installationDelayId)));
    }

    /**
     * Variant for hosts read from an imported configuration. Each map entry supplies that host's
     * imported details, and no delay group is set.
     */
    @Override
    public void createHost(long siteId, Map<String, ImportedHost> importedHostMap, long disUserId, long cyvivioServiceUserId, long rdpUser) throws IOException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new CreateHost(Site.loadById(siteId).getName(), siteId, importedHostMap, disUserId, cyvivioServiceUserId)));
    }

    /**
     * Unlike createHost, a missing site does not throw. The command then carries this server's
     * getSite value as its site name.
     */
    @Override
    public void updateHost(List<Long> hostIds, long siteId, long disUserId, long cyvivioServiceUserId, long installationDelayId) throws SystemException, JsonProcessingException {
        Site site = Site.loadById(siteId);
        String siteName = site == null ? getSite() : site.getName();
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new UpdateHost(siteName, hostIds, siteId, disUserId, cyvivioServiceUserId, installationDelayId)));
    }

    @Override
    public void deleteHost(String siteName, List<String> hosts) throws IOException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new DeleteHost(siteName, hosts)));
    }

    @Override
    public String getAllDomainControllers() throws JsonProcessingException {
        return new ObjectMapper().writeValueAsString(DomainController.loadAll());
    }

    /**
     * Stops components in dependency order: watchdogs first, then the MQ manager, then the
     * database they both use. Each step catches and logs its own exception so a failing step does
     * not prevent the next. Null checks cover a constructor that failed part way.
     */
    @Override
    public void close() {
        logger.info("shutdown WatchDogs...");
        try {
            shutdownWatchDogs();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        logger.info("shutdown mqManager...");
        if (mqManager != null) {
            try {
                mqManager.close();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        logger.info("shutdown dbManager...");
        if (dbManager != null) {
            try {
                dbManager.close();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        logger.info("Bye from DIS-2 Server...");
    }

    /**
     * Closes each watchdog that was created. The report accumulator is stopped by cancelling its
     * watchdog task rather than by a close method. An exception here skips the remaining
     * watchdogs, and close logs it before moving on to MQ.
     */
    private void shutdownWatchDogs() {
        if (versionOperationStuckObserver != null) {
            versionOperationStuckObserver.close();
        }
        if (userLogSizeObserver != null) {
            userLogSizeObserver.close();
        }
        if (hostOperationStuckObserver != null) {
            hostOperationStuckObserver.close();
        }
        if (hostDetailsCheckingStuckObserver != null) {
            hostDetailsCheckingStuckObserver.close();
        }
        if (siteOperationStuckObserver != null) {
            siteOperationStuckObserver.close();
        }
        if (silentActiveVersionUpdateOnHostInitiator != null) {
            silentActiveVersionUpdateOnHostInitiator.close();
        }
        if (disDbBackupCreator != null) {
            disDbBackupCreator.close();
        }
        if (reportAccumulator != null) {
            reportAccumulator.getWatchDog().cancel();
        }
    }

    @Override
    public RepositoryManager getRepositoryManager() {
        return repositoryManager;
    }

    @Override
    public void deleteSetupFileFromRepository(List<Long> fileIds) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new DeleteSetupFileFromRepository(getSite(), fileIds)));
    }

    /**
     * The manualFix flag is passed into the command as given. The overload above omits it.
     */
    @Override
    public void deleteSetupFileFromRepository(List<Long> fileIds, boolean manualFix) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new DeleteSetupFileFromRepository(getSite(), fileIds,manualFix)));
    }

    /**
     * Deletes named DB backup files from the database template folder in parallel. Each name is
     * resolved against the normalized folder, and the target must lie strictly inside it. Every
     * outcome is written to the user log and failures also raise a balloon. Exceptions are caught
     * per file so one failure does not stop the others.
     */
    @Override
    public void deleteDbBackupFileFromRepository(List<String> files) {
        logger.debug("deleting Cyvivio DB backup files count: {}", files.size());
        String bkPath = repositoryManager.getDatabaseTemplatePath().toString() + File.separator;
        Path bkBasePath = repositoryManager.getDatabaseTemplatePath().toAbsolutePath().normalize();
        files.parallelStream().forEach(fileName -> {
            String fullName = bkPath + fileName;
            try {
                // Example: with folder C:\repo\db, "a.zip" resolves to C:\repo\db\a.zip and is
                // deleted. "..\x.zip" normalizes to C:\repo\x.zip, which is outside, and "."
                // resolves to the folder itself. Both of those throw and take the failure branch.
                Path target = bkBasePath.resolve(fileName).normalize();
                if (!target.startsWith(bkBasePath) || target.equals(bkBasePath)) {
                    throw new IOException(String.format("Cyvivio DB backup file [%s] is outside of repository folder", fileName));
                }
                logger.debug("deleting Cyvivio DB backup file: {}", fullName);
                repositoryManager.deleteFile(fullName);
                String message = String.format("[Server] - Cyvivio DB backup file deleted from repository [%s]", fullName);
                UserLogDetail.createRecord(LogLevel.INFO, message, getSite(), getName(), null, null, null, null, 100);
            } catch (Exception e) {
                String message = String.format("[Server] - Deletion of Cyvivio DB backup file [%s] from repository failed ", fullName);
                UserLogDetail.createRecord(LogLevel.ERROR, message, getSite(), getName(), null, null, null, null, 100);
                sendBalloon(LogLevel.ERROR, message);
            }
            // Sent after success and after failure alike, so clients can refresh the row for this
            // file either way.
            sendDataMessageToClients(String.format("DB_BACKUP_FILE:%s", fileName));
        });
    }

    static public DisServerMXBeanConfiguration getConfig() {
        return config;
    }

    @Override
    public void sendBalloon(LogLevel type, String balloonMessage) {
        sendBalloon(type, balloonMessage, false);
    }

    /**
     * Logs the full message, shortens it to the balloon limit and broadcasts
     * Balloon:LEVEL:epochMillisUtc:recipients:text to all clients. In a watchdog context the
     * recipients are the dedicated users joined by commas. Otherwise the recipient is the current
     * operation's user id. useTransaction is accepted but not read by this method.
     */
    @Override
    public void sendBalloon(LogLevel type, String balloonMessage, boolean useTransaction) {
        logger.info(String.format("Notification to GUI: %s: %s", type, balloonMessage));

        String shortMessage = balloonMessage;
        // Cuts the first 240 characters at the earliest of the first newline, the first carriage
        // return and the last space. The newline and carriage-return searches start at index 2.
        // Example: 300 characters with no line breaks and the last space before index 240 at 231
        // gives 231 characters plus "...". A newline at index 50 would cut at 50 instead.
        if (balloonMessage.length() > MAX_BALLOON_LENGTH) {
            shortMessage = balloonMessage.substring(0, MAX_BALLOON_LENGTH);
            int brakeIndex;
            int index;

            if ((index = shortMessage.indexOf('\n', 2)) < 0) {
                brakeIndex = MAX_BALLOON_LENGTH;
            } else {
                brakeIndex = index;
            }

            if ((index = shortMessage.indexOf('\r', 2)) >= 0) {
                brakeIndex = Math.min(index, brakeIndex);
            }

            if ((index = shortMessage.lastIndexOf(' ')) >= 0) {
                brakeIndex = Math.min(index, brakeIndex);
            }
            shortMessage = shortMessage.substring(0, brakeIndex) + "...";
        }
        String balloon;
        if (OperationIDStorage.getIsWatchdog()) {
            balloon = String.format(
                    "Balloon:%s:%s:%s:%s",
                    type.toString(),
                    ZonedDateTime.now(ZoneOffset.UTC).toInstant().toEpochMilli(),
                    String.join(",", OperationIDStorage.getDedicatedUsers()),
                    shortMessage
            );
        } else {
            balloon = String.format(
                    "Balloon:%s:%s:%s:%s",
                    type.toString(),
                    ZonedDateTime.now(ZoneOffset.UTC).toInstant().toEpochMilli(),
                    OperationIDStorage.getUserId(),
                    shortMessage
            );
        }

        // Only CompletionException from the broadcast is caught and logged. Any other runtime
        // exception reaches the caller.
        try {
            getMqManager().broadcastChangeNotificationToClients(balloon);
        } catch (CompletionException e) {
            logger.error("send failed:", e);
        }
    }

    /**
     * Clients receive DataMessage:<message>. Callers such as deleteDbBackupFileFromRepository and
     * the S3 download listener use a TOPIC:fields layout inside the message.
     */
    @Override
    public void sendDataMessageToClients(String message) {
        String[] data = {String.format("DataMessage:%s", message)};
        getMqManager().broadcastChangeNotificationToClients(data);
    }

    /**
     * The whole import, a map of site name to hosts by name, is handed to one
     * ImportDisConfigurationCommand along with the user ids to assign.
     */
    @Override
    public void loadConfig(Map<String, Map<String, ImportedHost>> sites, long disUserId, long cyvivioUserId) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new ImportDisConfigurationCommand(getSite(), sites, disUserId, cyvivioUserId)));
    }

    @Override
    public String getLdapConfig(String ldapDomain) throws IOException {
        final String NON_EXISTENT_DOMAIN_KEY = "Non-existent domain";
        JsonObject result = new JsonObject();
        String output = NetworkInfo.getLdapServerForDomain(ldapDomain);
        if(output.contains(NON_EXISTENT_DOMAIN_KEY)) {
            result.put("ldapAddress", NON_EXISTENT_DOMAIN_KEY);
            result.put(LDAP_COMMON_NAME_KEY, NON_EXISTENT_DOMAIN_KEY);
            return result.toString();
        }
        // Removing spaces lets both the label and the value match without spaces. A label missing
        // from the output makes substringBetween return null, and the format then writes the text
        // null in its place.
        output = output.replace(" ", "");
        String ldapAddress = String.format("%s:%s",
            StringUtils.substringBetween(output,"internetaddress=","\r\n"),
            StringUtils.substringBetween(output,"port=","\r\n")
        );
        result.put("ldapAddress", ldapAddress);
        result.put(LDAP_COMMON_NAME_KEY, "Users");
        return result.toString();
    }

    /**
     * Queued only when the server configuration enables OS checks. Otherwise the call does
     * nothing, whatever the individual check flags say.
     */
    @Override
    public void checkHostDetails(String site, List<String> hosts, boolean isClientCall, boolean checkCredentials, boolean checkOs, boolean checkFreeSpace, boolean checkCyvivioService, boolean checkNameService) throws JsonProcessingException, SystemException {
        if(getConfig().isCheckOs()) {
            mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new CheckHostDetails(site, hosts, isClientCall, checkCredentials, checkOs, checkFreeSpace, checkCyvivioService, checkNameService)));
        }
    }

    /**
     * Start and stop share StartStopCyvivioService. The literal start or stop action string
     * chooses the direction.
     */
    @Override
    public void startCyvivioService(String site, long siteId, List<Long> hostIds) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new StartStopCyvivioService(site, siteId, hostIds,"start")));
    }

    @Override
    public void stopCyvivioService(String site, long siteId, List<Long> hostIds) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new StartStopCyvivioService(site, siteId, hostIds,"stop")));
    }

    @Override
    public void deleteTag(long tagId, String tagText) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new DeleteTag(getSite(), tagId, tagText)));
    }

    @Override
    public void deleteTagOnHost(String site, List<Long> hostIds, long tagId) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new DeleteTagOnHost(site, hostIds, tagId)));
    }

    @Override
    public void createTag(String text) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new CreateTag(getSite(), text)));
    }

    @Override
    public void addTagForHost(String siteName, List<Long> hostIds, long tagId) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new AddTagForHost(siteName, hostIds, tagId)));
    }

    /**
     * Writes the opening user log record for an operation and logs it. A missing site falls back
     * to this server's site. An empty host name falls back to this server's name, and any other
     * host name is upper-cased. Any exception, including the one a null targetHost causes, is
     * logged and swallowed, so the operation itself is not stopped.
     */
    @Override
    public void initUserLogOperationRecord(String operationName, String userName, String sourceIp, String targetSite, String targetHost, String tag, String version, String hotfix, String revision) {
        try {
            targetSite = targetSite == null || targetSite.length() == 0 ? getSite() : targetSite;
            targetHost = targetHost.length() == 0 ? getName() : targetHost.toUpperCase();
            UserLog.createRecord(LogLevel.INFO,String.format("[%s]...", operationName),
                    userName,
                    targetSite, targetHost, sourceIp,
                    tag, version, hotfix, revision);
            logger.info(String.format("New Operation. Name: [%s], user: [%s], targetSite: [%s], targetHost: [%s], sourceIp: [%s], tag: [%s], version: [%s}, hotfix: [%s], revision: [%s]",
                    operationName, userName, targetSite, targetHost, sourceIp, tag, version, hotfix, revision));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public String getUserLogView(int offset, int rowsOnPage, String filters, String orderBy, boolean isAdmin, String user) throws UnsupportedEncodingException {
        return UserLog.getUserLogView(offset, rowsOnPage, filters, orderBy, isAdmin, user).toString();
    }

    @Override
    public String getSitesList(boolean isAdmin, String user) {
        return dbManager.getSitesList(isAdmin, user).toString();
    }

    @Override
    public String getSelectedSiteInfo(String site) {
        return dbManager.getSelectedSiteInfo(site).toString();
    }

    @Override
    public void scanInstalledVersionsOnSiteHosts(String siteName) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new ScanInstalledVersionsOnSite(siteName)));
    }

    @Override
    public void resetVersionsOnSite(String siteName) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new ResetInstalledVersionsOnSite(siteName)));
    }

    /**
     * Adds setupRepositoryIsNotDefined as the text true or false. It is true when the repository
     * folder cannot be listed (list returns null, as for a missing folder) or is empty.
     */
    @Override
    public String getVersionsOnSiteView(long siteId, String filters, String orderBy) throws UnsupportedEncodingException {
        JsonObject json = dbManager.getVersionsOnSiteView(siteId, filters, orderBy);
        File setupRepository = repositoryManager.getPath().toFile();
        String[] setupFiles = setupRepository == null ? new String[0] : setupRepository.list();
        json.put("setupRepositoryIsNotDefined", setupFiles == null || setupFiles.length == 0 ? "true" : "false");
        return json.toString();
    }

    /**
     * Starts from the versions installable on the site. Sites created from a template also get
     * their database revision, with lower-revision versions hidden, plus collation and cleanup
     * details. Every existing site adds its connection mode and the wizard's install choices. For
     * an unknown site only the version list is returned.
     */
    @Override
    public String getAdditionalSiteOptions(String siteName, String filters) {
        JsonObject result = dbManager.getVersionsForInstallationOnSite(siteName, null, filters);
        String cyvivioDbRevision = FORMAT_KEY;
        Site site = Site.loadByName(siteName);
        if (site != null) {
            if (site.isCreateFromTemplate()) {
                try {
                    // A failed read is logged, recorded in the user log and raised as a balloon.
                    // The default revision stays in place so the JSON is still built.
                    cyvivioDbRevision = getCyvivioDbRevision(siteName);
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                    String errMsg = String.format("[Server] - Can not read Site [%s] Cyvivio database version. Check MSSQL Server", siteName);
                    UserLogDetail.createRecord(LogLevel.ERROR, errMsg, siteName, getName(), null, null, null, null, 0);
                    sendBalloon(LogLevel.ERROR, errMsg);
                }
                result.put("cyvivioDbRevision", cyvivioDbRevision);

                // Filtering runs only when a revision was read. The revision must be an integer
                // string, or parseInt throws.
                if (!cyvivioDbRevision.isEmpty()) {
                    hideVersionsWitLowerRevisionsFromList(result, cyvivioDbRevision);
                }

                result.put("disWizardTempDbCollation", site.getCyvivioTempDbCollation());
                result.put("siteSqlServerCollation", site.getSqlServerCollation());
                result.put("sqlServerAllCollations", site.getAllSqlServerCollations());
                result.put("convertSiteTempDbToSqlServerCollation", site.isConvertDbCollation());
                result.put("dbCleanupFlags", site.getCyvivioDbCleanupFlags());
            }

            result.put("connectionMode", site.getConnectionMode());

            VersionInfo vi = site.getWizardVersionForInstallation();
            if (vi != null) {
                result.put("installVersionId", vi.getId());
            }
            result.put("activate", site.getWizardIsActivate());
            result.put("unpackJava", site.getWizardUnpackJava());

        }
        return result.toString();
    }

    @Override
    public String getVersionsForInstallationOnSite(String siteName, List<Long> hostIds, String filters) {
        return dbManager.getVersionsForInstallationOnSite(siteName, hostIds, filters).toString();
    }

    @Override
    public String getMfSetupsView() throws UnsupportedEncodingException {
        return dbManager.getMfSetupsView().toString();
    }

    /**
     * Keeps only versions whose revision is at least the database revision. Example: database
     * revision 500 and versions with revisions 480, 500 and 510 leave 500 and 510 under the value
     * key. Every revision must parse as an integer, or NumberFormatException propagates.
     */
    private void hideVersionsWitLowerRevisionsFromList(JsonObject json, String cyvivioDbRevision) {
        int dbRevision = Integer.parseInt(cyvivioDbRevision);
        JsonArray versions = json.getJsonArray(VALUE_KEY);
        JsonArray filteredVersions = new JsonArray();
        for (int i = 0; i < versions.size(); i++) {
            JsonObject version = versions.getJsonObject(i);
            String revision = version.getString("revision");
            if (Integer.parseInt(revision) >= dbRevision) {
                filteredVersions.add(version);
            }
        }
        json.put(VALUE_KEY, filteredVersions);
    }

    /**
     * Loads the site again by name. An unknown site returns the default revision instead of
     * throwing.
     */
    private String getCyvivioDbRevision(String siteName) throws IOException {
        Site site = Site.loadByName(siteName);
        if (site == null) {
            return FORMAT_KEY;
        }
        return site.getCyvivioDbRevision();
    }

    @Override
    public String getHostsForInvalidationView(String operationId) {
        return dbManager.getHostsForInvalidationView(operationId).toString();
    }

    @Override
    public String getSourceConfigVersionsView(String site, long targetVersionId) {
        return dbManager.getSourceConfigVersionsView(site, targetVersionId).toString();
    }

    @Override
    public String getSourceConfigVersionsView(List<Long> hostIds, long targetVersionId) throws UnsupportedEncodingException {
        return dbManager.getSourceConfigVersionsView(hostIds, targetVersionId).toString();
    }

    /**
     * This overload sends no manual fix and an empty host id list. The overload below carries a
     * manual fix message and explicit host ids. Both set the upgrade-wizard flag after
     * construction, before the command is queued.
     */
    @Override
    public void installVersionsOnSite(String siteName, String version, String hotfix, String revision, long srcConfigVersionId, boolean unpackJava, VersionStatus targetStatus, boolean startUpgradeWizard) throws JsonProcessingException, SystemException {
        InstallVersionsOnSite installVersionMessage = new InstallVersionsOnSite(siteName, version, hotfix, revision, srcConfigVersionId, unpackJava, targetStatus, new ArrayList<>());
        installVersionMessage.setStartUpgradeWizard(startUpgradeWizard);
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(installVersionMessage));
    }

    @Override
    public void installVersionsOnSite(String siteName, String version, String hotfix, String revision, InstallMFMessage mfMessage, long srcConfigVersionId, boolean unpackJava, VersionStatus targetStatus, boolean startUpgradeWizard, List<Long> idsForInstall) throws JsonProcessingException, SystemException {
        InstallVersionsOnSite installVersionMessage = new InstallVersionsOnSite(siteName, version, hotfix, revision, mfMessage, srcConfigVersionId, unpackJava, targetStatus, idsForInstall);
        installVersionMessage.setStartUpgradeWizard(startUpgradeWizard);
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(installVersionMessage));
    }

    @Override
    public void abortInstallationVersionOnSite(String siteName, String version, String hotfix, String revision) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new AbortInstallationVersionOnSite(siteName, version, hotfix, revision)));
    }

    @Override
    public void updateDSCredentialsOnSite(String siteName, String version, String hotfix, String revision) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new UpdateDSCredentialsOnSite(siteName, version, hotfix, revision)));
    }

    @Override
    public void activateVersionOnSite(String siteName, String version, String hotfix, String revision, boolean deleteLogs, List<Long> ids) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new ActivateVersionOnSite(siteName, version, hotfix, revision, deleteLogs, ids)));
    }

    @Override
    public void stopCyvivioSite(String siteName, boolean stopAllCyvivioProcesses) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new StopVersionOnSite(siteName, stopAllCyvivioProcesses)));
    }

    @Override
    public void startCyvivioSite(String siteName, boolean runDataIntegrity) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new StartVersionOnSite(siteName, runDataIntegrity)));
    }

    @Override
    public void copyVersionConfigurationOnSite(String siteName, String version, String hotfix, String revision, String manualFix, String srcVersion, String srcHotfix, String srcRevision, String srcManualFix, List<Long> hostIds) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new CopyVersionConfigurationOnSite(siteName, version, hotfix, revision, manualFix, srcVersion, srcHotfix, srcRevision, srcManualFix, hostIds)));
    }

    @Override
    public void deleteVersionOnSite(String siteName, String version, String hotfix, String revision, List<Long> idsForDelete) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new DeleteVersionFromSite(siteName, version, hotfix, revision, idsForDelete)));
    }

    @Override
    public void invalidateHostForVersionOperationOnSite(String siteName, String operationId, String hostName, String version, String hotfix, String revision) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new InvalidateHostInVersionOperation(siteName, operationId, hostName, version, hotfix, revision)));
    }

    @Override
    public void ignoreHostInOperation(String siteName, String hostName, String version, String hotfix, String revision) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new IgnoreHostInVersionOperation(siteName, hostName, version, hotfix, revision)));
    }

    /**
     * Broadcasts SimpleClassName:id. Callers pass a freshly created empty entity, such as new
     * Site(), when clients only need to know which entity type changed.
     */
    @Override
    public void notifyClientsAboutChanges(DisEntity entity) {
        String notification = String.format("%s:%s", entity.getClass().getSimpleName(), entity.getId());
        mqManager.broadcastChangeNotificationToClients(notification);
    }

    @Override
    public void repeatVersionInstallationForHosts(String siteName, List<String> hosts, String version, String hotfix, String revision) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new RepeatVersionInstallationOnHosts(siteName, hosts, version, hotfix, revision)));
    }

    @Override
    public void repairVersionOnSite(String siteName, String operationId, String version, String hotfix, String revision) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new RepairVersionOnSite(siteName, operationId, version, hotfix, revision)));
    }

    /**
     * Does nothing for an unknown site. Otherwise it first records an add-version message for this
     * version, with the manual fix when one is given, in the site's version operation. Only then
     * does it queue the same RepairVersionOnSite command that repairVersionOnSite sends.
     */
    @Override
    public void fullRepairVersionOnSite(String siteName, String operationId, String version, String hotfix, String revision, String mf) throws IOException, SystemException, JMSException {
        Site site = Site.loadByName(siteName);
        if (site != null) {
            VersionInfo vi = new VersionInfo(version, hotfix, revision);
            if (mf != null && !mf.isEmpty()) {
                vi.setManualFix(mf);
            }

            site.createAddVersionMessageAndSaveIntoVersionOperation(this, vi);
            mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new RepairVersionOnSite(siteName, operationId, version, hotfix, revision)));
        }
    }

    @Override
    public void repairSite(String siteName, boolean fullRepairAll, List<String> hostNames) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new RepairSite(siteName, fullRepairAll, hostNames)));
    }

    @Override
    public void startDisconnectedHostsOnSite(String siteName, List<Long> hostIds) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper((new StartDisconnectedHostsOnSite(siteName, hostIds))));
    }

    @Override
    public void upgradeCyvivioDatabase(String siteName, String version, String hotfix, String revision, VersionStatus repairTargetVersionStatus, boolean startConfigIniGeneration, boolean startDPAutoConfig, boolean cleanCyvivioDatabase, boolean singleUpgrade) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new UpgradeCyvivioDatabase(siteName, version, hotfix, revision, repairTargetVersionStatus, startConfigIniGeneration, startDPAutoConfig, cleanCyvivioDatabase, singleUpgrade)));
    }

    /**
     * The view methods from here on pass paging, filter and ordering arguments straight to
     * DatabaseManager. They return the resulting JSON as text, and none of them queue commands.
     */
    @Override
    public String getProblemHostsOnSiteView(int offset, int rowsOnPage, String operationId, String version, String hotfix, String revision, String filters, String orderBy) throws UnsupportedEncodingException {
        return dbManager.getProblemHostsOnSiteView(offset, rowsOnPage, operationId, version, hotfix, revision, filters, orderBy).toString();
    }

    @Override
    public String getOperationProgressByHostView(int offset, int rowsOnPage, String operationId, String version, String hotfix, String revision, String filters, String orderBy) throws UnsupportedEncodingException {
        return dbManager.getOperationProgressByHostView(offset, rowsOnPage, operationId, version, hotfix, revision, filters, orderBy).toString();
    }

    @Override
    public String getRepairVersionStagesView(int offset, int rowsOnPage, String operationId, String filters, String orderBy) throws UnsupportedEncodingException {
        return dbManager.getRepairVersionStagesView(offset, rowsOnPage, operationId, filters, orderBy).toString();
    }

    @Override
    public String getSiteGenerationStagesView(String siteName) {
        return dbManager.getSiteGenerationStagesView(siteName).toString();
    }

    @Override
    public String getSiteValidationLogView(String creationRequestId, long id) {
        return dbManager.getSiteValidationLogView(creationRequestId, id).toString();
    }

    @Override
    public String getSiteDeployStagesView(String siteName) {
        return dbManager.getSiteDeployStagesView(siteName).toString();
    }

    @Override
    public String getProblemHostsReportView(int offset, int rowsOnPage, long siteId, long versionId, String filters, String orderBy) throws UnsupportedEncodingException {
        return dbManager.getProblemHostsReportView(offset, rowsOnPage, siteId, versionId, filters, orderBy).toString();
    }

    @Override
    public String getAuditView(int offset, int rowsOnPage, String filters, String orderBy, String version, String hotfix, String revision, String site) throws UnsupportedEncodingException {
        return dbManager.getAuditView(offset, rowsOnPage, filters, orderBy, version, hotfix, revision, site).toString();
    }

    @Override
    public String getRepositoryView(String filters, String orderBy) throws UnsupportedEncodingException {
        return dbManager.getRepositoryView(filters, orderBy).toString();
    }

    @Override
    public String getServiceOnHostsView(long siteId, String filters, String orderBy, int offset, int rowsOnPage) throws UnsupportedEncodingException {
        return dbManager.getServiceOnHostsView(siteId, filters, orderBy, offset, rowsOnPage).toString();
    }

    @Override
    public String getHostsConfigView(long siteId, String filters, String orderBy, int offset, int rowsOnPage, List<Long> versionIds) throws UnsupportedEncodingException {
        return dbManager.getHostsConfigView(siteId, filters, orderBy, offset, rowsOnPage, versionIds).toString();
    }

    @Override
    public String getHostOperationsView(long hostId, String filters, String orderBy) throws UnsupportedEncodingException {
        return dbManager.getHostOperationsView(hostId, filters, orderBy).toString();
    }

    @Override
    public String getVersions2Show(long siteId) throws UnsupportedEncodingException {
        return dbManager.getVersions2Show(siteId).toString();
    }

    @Override
    public String getTagView(String filters, String orderBy) throws UnsupportedEncodingException {
        return dbManager.getTagView(filters, orderBy).toString();
    }

    @Override
    public String getUserView(String filters, String orderBy) throws UnsupportedEncodingException {
        return dbManager.getUserView(filters, orderBy).toString();
    }

    /**
     * Adds the domain of the account this server runs under to the user domain list, unless an
     * entry with that exact name is already present. The comparison is case-sensitive, and the
     * added name is lower-cased.
     */
    @Override
    public String getUserDomainsView() throws UnsupportedEncodingException {
        JsonObject userDomains = dbManager.getUserDomainsView();
        JsonArray userDomainNames = userDomains.getJsonArray(VALUE_KEY);
        String disServerDomainName = getDisServerComputerDomain();
        // add the DIS Server domain unless the list already contains it
        boolean isDomainAlreadyInList = false;
        for (Object json : userDomainNames) {
            if (((JsonObject)json).getString("name").equals(disServerDomainName)) {
                isDomainAlreadyInList = true;
                break;
            }
        }
        if (!isDomainAlreadyInList) {
            JsonObject disComputerDomain = new JsonObject();
            disComputerDomain.put("name", disServerDomainName);
            userDomainNames.add(disComputerDomain);
        }
        return userDomains.toString();
    }

    /**
     * Takes the part of the extended user name before the first backslash and lower-cases it. A
     * name without a backslash is returned whole in lower case.
     */
    private String getDisServerComputerDomain() {
        String fullUserName = Secur32Util.getUserNameEx(12);
        return fullUserName.split("\\\\")[0].toLowerCase(); //get domain name
    }

    @Override
    public String getSiteView(String filters, String orderBy, boolean isAdmin, String user) throws UnsupportedEncodingException {
        return dbManager.getSiteView(filters, orderBy, isAdmin, user).toString();
    }

    @Override
    public String getSiteListWithActiveVersion(boolean isAdmin, String user) {
        return dbManager.getSiteListWithActiveVersion(isAdmin, user).toString();
    }

    @Override
    public String getApproveStatusButtonForSite(long siteId) {
        return dbManager.getApproveStatusButtonForSite(siteId).toString();
    }

    @Override
    public String checkDsnTagOnSite(long siteId) {
        return dbManager.checkDsnTagOnSite(siteId).toString();
    }

    @Override
    public String getLicensingView(long siteId, String filters, String orderBy, int offset, int rowsOnPage) throws UnsupportedEncodingException {
        return dbManager.getLicensingView(siteId, filters, orderBy, offset, rowsOnPage).toString();
    }

    @Override
    public void approveSiteConfiguration(String siteName) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new ApproveSiteConfiguration(siteName)));
    }

    /**
     * Discards the pending site configuration in the database. It then reopens network connections
     * for hosts of that site still in CONNECTING. Host and Site change notifications are sent even
     * when the site is not found.
     */
    @Override
    public void discardSiteConfiguration(String siteName) {
        dbManager.discardSiteConfiguration(siteName);
        Site site = Site.loadByName(siteName);
        if (site != null) {
            site.loadHosts();
            List<Host> hosts = site.getHosts().stream()
                    .filter(h -> h.getStatus() == HostStatus.CONNECTING)
                    .collect(Collectors.toList());
            mqManager.refreshNetworkConnectionToHost(hosts);
        }
        notifyClientsAboutChanges(new Host());
        notifyClientsAboutChanges(new Site());
    }

    /**
     * The operation-record methods below forward to DatabaseManager with the same arguments. They
     * neither queue commands nor notify clients.
     */
    @Override
    public void createOperationOnHostRecord(String operationId, String site, String host, long hostId, String version, String hotfix, String revision, VersionStatus versionStatus) {
        dbManager.createOperationOnHostRecord(operationId, site, host, hostId, version, hotfix, revision, versionStatus);
    }

    @Override
    public void closeOperationOnHostRecord(String operationId, String site, String host, String version, String hotfix, String revision, VersionStatus status, LogLevel level) {
        dbManager.closeOperationOnHostRecord(operationId, site, host, version, hotfix, revision, status, level);
    }

    @Override
    public void closeOperationOnHostRecord(String operationId, String site, String host, String version, String hotfix, String revision, VersionStatus status, LogLevel level, String stage) {
        dbManager.closeOperationOnHostRecord(operationId, site, host, version, hotfix, revision, status, level, stage);
    }

    @Override
    public void closeOperationOnHostRecord(String site, String host, LogLevel level) {
        dbManager.closeOperationOnHostRecord(site, host, level);
    }

    @Override
    public void setAllreadyScannedHostsAsFailedForNewVersion(String operationId, String currentHost) {
        dbManager.setAllreadyScannedHostsAsFailedForNewVersion(operationId, currentHost);
    }

    @Override
    public void setAllreadyScannedHostsAsFailedForNewMF(String operationId, String currentHost) {
        dbManager.setAllreadyScannedHostsAsFailedForNewMf(operationId, currentHost);
    }

    @Override
    public void setNotFoundVersionsAsFailedForHost(String operationId, String currentHost) {
        dbManager.setNotFoundVersionsAsFailedForHost(operationId, currentHost);
    }


    @Override
    public void setVersionOnSiteAfterScan(long siteId, VersionInfo versionInfo) throws SQLException {
        dbManager.setSiteVersionRelation(siteId, versionInfo);
    }

    @Override
    public void setActiveVersionOnSite(String operationId, long siteId, String version, String hotfix, String revision) {
        dbManager.setActiveVersionOnSite(operationId, siteId, version, hotfix, revision);
    }

    @Override
    public int getActiveVersionsQty(String operationId) {
        return dbManager.getActiveVersionsQty(operationId);
    }

    /**
     * Both overloads return DatabaseManager's boolean result unchanged. The second adds the
     * isServerOperation flag.
     */
    @Override
    public boolean setProgressAndStageNameForOperation(String siteName, String hostName, String version, String hotfix, String revision, int progress, String stageName) {
        return dbManager.setProgressAndStageNameForOperation(siteName, hostName, version, hotfix, revision, progress, stageName);
    }

    @Override
    public boolean setProgressAndStageNameForOperation(String siteName, String hostName, String version, String hotfix, String revision, int progress, String stageName, boolean isServerOperation) {
        return dbManager.setProgressAndStageNameForOperation(siteName, hostName, version, hotfix, revision, progress, stageName, isServerOperation);
    }

    /**
     * The admin credential, its plain and encrypted password and the LDAP provider are all held by
     * the MQ manager. These methods only forward to it.
     */
    @Override
    public String getAdminUser() {
        return mqManager.getAdminUser();
    }

    @Override
    public String getAdminUserPassword() {
        return mqManager.getAdminUserPassword();
    }

    @Override
    public String getEncryptedAdminUserPassword() {
        return mqManager.getEncryptedAdminUserPassword();
    }

    @Override
    public LdapProvider getLdapUserProvider() {
        return mqManager.getLdapUserProvider();
    }

    @Override
    public void setLdapUserProvider(String ldap, String cn, String dc, Boolean useSSL) {
        mqManager.setLdapUserProvider(ldap, cn, dc, useSSL);
    }

    /**
     * Upserts the ALLJAVA setting as the text true or false. A save failure is only logged.
     */
    @Override
    public void saveAllJava(boolean allJava) {
        Setting allJavaSetting = Setting.findByName("ALLJAVA");
        if (allJavaSetting == null) {
            allJavaSetting = new Setting("ALLJAVA", String.valueOf(allJava));
        } else {
            allJavaSetting.setValue(String.valueOf(allJava));
        }
        try {
            allJavaSetting.save();
        } catch (Exception ex) {
            logger.error("Save Settings: all Java modules (on Cyvivio installation) failed!", ex);
        }
    }

    /**
     * Upserts the three S3 settings and then points the repository manager at the new values. The
     * saves run in order inside one try, so a failure on one skips the later saves. The S3
     * connection is changed in every case.
     */
    @Override
    public void saveS3Settings(String accessKeyId, String secretAccessKey, String bucketName) {
        Setting accessKeyIdSetting = Setting.findByName("ACCESS_KEY_ID");
        if (accessKeyIdSetting == null) {
            accessKeyIdSetting = new Setting("ACCESS_KEY_ID",accessKeyId);
        } else {
            accessKeyIdSetting.setValue(accessKeyId);
        }

        Setting secretAccessKeySetting = Setting.findByName("SECRET_ACCESS_KEY");
        if (secretAccessKeySetting == null) {
            secretAccessKeySetting = new Setting("SECRET_ACCESS_KEY",secretAccessKey);
        } else {
            secretAccessKeySetting.setValue(secretAccessKey);
        }

        Setting bucketNameSetting = Setting.findByName("BUCKET_NAME");
        if (bucketNameSetting == null) {
            bucketNameSetting = new Setting("BUCKET_NAME",bucketName);
        } else {
            bucketNameSetting.setValue(bucketName);
        }

        try {
            accessKeyIdSetting.save();
            secretAccessKeySetting.save();
            bucketNameSetting.save();
        } catch (Exception ex) {
            logger.error("Save S3 Settings failed!", ex);
        }
        getRepositoryManager().setS3Connection(accessKeyId, secretAccessKey, bucketName);
    }

    /**
     * Upserts SUMMARIZR_PATH. A save failure is only logged.
     */
    @Override
    public void saveSummarizRPath(String summarizRPath) {
        Setting summarizRPathSetting = Setting.findByName("SUMMARIZR_PATH");
        if (summarizRPathSetting == null) {
            summarizRPathSetting = new Setting("SUMMARIZR_PATH",summarizRPath);
        } else {
            summarizRPathSetting.setValue(summarizRPath);
        }

        try {
            summarizRPathSetting.save();
        } catch (Exception ex) {
            logger.error("Save SummarizR Path failed!", ex);
        }
    }

    @Override
    public String getGuiConfig(String name) {
        return dbManager.getGuiConfig(name).toString();
    }

    /**
     * Writing GUI configuration goes through the command queue, while reading it above goes
     * straight to the database.
     */
    @Override
    public void setGuiConfig(String name, String config) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new CreateGuiConfig(getSite(), name, config)));
    }

    /**
     * Starts one repository download per requested S3 setup, in parallel. Each progress callback
     * is forwarded to clients as S3_DOWNLOAD_PROGRESS:setup:percent:totalSize:user, with the
     * percent rounded to a whole number. For example, 42.6 percent of a 1048576-byte file gives
     * S3_DOWNLOAD_PROGRESS:setup:43:1048576:user.
     */
    @Override
    public void downloadFromS3toLocalRepository(List<String> cyvivioSetupsFromS3, String user) {
        cyvivioSetupsFromS3.parallelStream().forEach(cyvivioSetupFromS3 ->
                getRepositoryManager().downloadFromS3toLocalRepository(cyvivioSetupFromS3, new S3Util.S3DownloadListener(user) {
                    public void percentUpdate(String fileName, double percent, long totalSize, String user) {
                        sendDataMessageToClients(String.format("S3_DOWNLOAD_PROGRESS:%s:%.0f:%d:%s", cyvivioSetupFromS3, percent, totalSize, user));
                    }
                })
        );
    }

    @Override
    public void refreshSiteLicenses(String site, String version, String hotfix, String revision) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new RefreshSiteLicenses(site, version, hotfix, revision)));
    }

    @Override
    public void setCyvivioLicensesOnSite(String site, String version, String hotfix, String revision, Map<String, Map<String, String>> licensesInfo) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new SetCyvivioLicenseOnSite(site, version, hotfix, revision, licensesInfo)));
    }

    @Override
    public void generateConfigIniOnSite(String site, String version, String hotfix, String revision, List<Long> hostIds) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new GenerateConfigIniFiles(site, version, hotfix, revision, hostIds)));
    }

    /**
     * Sends the DSN to no specific hosts, by passing an empty host id list, with the server,
     * database and authentication type given by the caller.
     */
    @Override
    public void generateDSN(String site, String dsnName, String sqlServer, String dbName, String type) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new GenerateDSN(site, dsnName, sqlServer, dbName, type, new ArrayList<>())));
    }

    /**
     * Derives the DSN parameters from the site. An instance name is appended to the server with a
     * backslash, so server SQL01 with instance INST gives SQL01\INST. Authentication 0 maps to SQL
     * and any other value maps to WIN. An unknown site queues nothing.
     */
    @Override
    public void generateDSN(String siteName, String dsnName, List<Long> hostIds) throws JsonProcessingException, SystemException {
        Site site = Site.loadByName(siteName);
        if(site != null) {
            String sqlServerInstance = site.getSqlInstance();
            String sqlServer = site.getSqlServer();
            if(sqlServerInstance!=null && !sqlServerInstance.isEmpty()) {
                sqlServer = String.format("%s\\%s", sqlServer, sqlServerInstance);
            }
            mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new GenerateDSN(siteName, dsnName, sqlServer, site.getSqlDatabase(), site.getSqlCyvivioAuthentication() == 0 ? "SQL" : "WIN", hostIds)));
        }
    }

    @Override
    public void regenerateTorrentFilesAndAnnonce() throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new GenerateTorrentFilesAndAnnonce(getSite())));
    }

    /**
     * Without a SETUP_PREFIXES row, three built-in prefixes are returned. Otherwise the stored
     * value is split on commas and each part trimmed, so "A_, B_" gives [A_, B_]. A trailing comma
     * adds no empty entry because split drops trailing empty strings.
     */
    public static List<String> getSetupPrefixes() {
        Setting setupPrefixes = Setting.findByName("SETUP_PREFIXES");
        if (setupPrefixes==null) {
            return Arrays.asList(
                "DALETGALAXY_",
                "DALETPLUS_",
                "MANUALFIX"
            );
        } else {
            return Arrays.stream(setupPrefixes.getValue().split(","))
                    .map(String::trim)
                    .collect(Collectors.toList());
        }
    }

    /**
     * In config-only mode, settings from the form are applied directly and the process is halted
     * for a restart. Otherwise a SaveConfiguration command is queued. The usingTorrent and
     * resetPass keys are dereferenced, so a form missing either one throws NullPointerException.
     * Because restartDisServer halts the JVM, nothing after it in this branch or in the caller
     * runs.
     */
    @Override
    public void saveConfiguration(boolean isConfigureOnlyMode, Map<String, String> args) throws SystemException, IOException {
        if (isConfigureOnlyMode) {
            setLdapUserProvider(
                args.get("ldapServerAddress"),
                args.get(LDAP_COMMON_NAME_KEY),
                args.get("ldapDomainComponent"),
                Boolean.valueOf(args.get("LDAP_USE_SSL"))
            );
            DisServer.getConfig().setH2DbConnectionStringHost(args.get("h2DbConnectionString"));
            DisServer.getConfig().setH2BackupFolder(args.get("h2BackupFolder"));
            DisServer.getConfig().setUseTorrent(args.get("usingTorrent").equals("true"));
            DisServer.getConfig().setMqDbStorage(args.get("mqDbStorage"));
            DisServer.getConfig().setDisPrimaryServer(args.get("disPrimaryServer"));
            DisServer.getConfig().setDisSecondaryServer(args.get("disSecondaryServer"));
            DisServer.getConfig().setUseTorrent(args.get("usingTorrent").equals("true"));
            changeAdminPassword(
                args.get("adminPass"),
                args.get("resetPass").equals("true")
            );
            setSetupPrefixes(args.get("cyvivioSetupPrefix"));
            restartDisServer();
        } else {
            mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new SaveConfiguration(getSite(), args)));
        }
    }

    /**
     * Returns without changes when no password is given and no reset is asked. Otherwise
     * config.conf is overwritten with just the MQ password and user lines, using the given
     * password, or the default one when resetting or when none is given. Every host of every site
     * the admin can see is then flagged disUserUpdated, and each site's configuration is approved
     * in its own transaction, so one failing site is rolled back alone.
     */
    @Override
    public void changeAdminPassword(String password, boolean resetPassword) throws IOException {
        if (password == null || password.isEmpty()) {
            if (!resetPassword) {
                return;
            }
        }
        String value = String.format("mq.password=%s\r\nmq.user=admin", password != null && !password.isEmpty() && !resetPassword ? password:"admin");
        Files.write(Path.of(System.getProperty(USER_DIR_KEY), "/config.conf"), value.getBytes());
        List<Long> ids = dbManager.getSitesIdsList(true, "admin" );
        for ( long id:ids) {
            Site site = Site.loadById(id);
            site.loadHosts();
            for (Host host : site.getHosts()) {
                host.setDisUserUpdated(true);
                try {
                    host.save();
                } catch (SQLException ex) {
                    logger.error("changeAdminPassword", ex);
                }
            }
            try {
                XATransactionManager.getInstance().getUtx().begin();
                approveSiteConfiguration(site.getName());
                XATransactionManager.getInstance().getUtx().commit();
            } catch (Exception ex) {
                logger.error("changeAdminPassword", ex);
                try {
                    XATransactionManager.getInstance().getUtx().rollback();
                } catch (Exception e) {
                    logger.error("changeAdminPassword", e);
                }
            }
        }
    }

    /**
     * A missing or zero id creates the site. An existing id updates it only when isChanged is
     * true, without applying the change to all hosts. Site:<id> is broadcast in every case, so a
     * new site is announced with id 0. Numeric fields must parse as longs or NumberFormatException
     * propagates.
     */
    @Override
    public void saveWizardSiteConfig(Map<String, String> args) throws JsonProcessingException, SystemException {
        final String ISCHANGED_KEY = "isChanged";

        long siteId = Long.parseLong(args.getOrDefault("id", "0"));
        String siteName = args.get("site");
        boolean isChanged = Boolean.parseBoolean(args.get(ISCHANGED_KEY));
        long disUserId = Long.parseLong(args.getOrDefault("dis_user_id", "0"));
        long cyvivioUserId = Long.parseLong(args.getOrDefault("cyvivio_user_id", "0"));
        if (siteId == 0) {
            createSite(siteName, disUserId, cyvivioUserId, args);
        } else if (isChanged) {
            updateSite(siteId, siteName, disUserId, cyvivioUserId, false, args);
        }
        String notification = String.format("%s:%s", "Site", siteId);
        mqManager.broadcastChangeNotificationToClients(notification);
    }

    @Override
    public void saveWizardSiteAdditionalOptions(long siteId, long installVersionId, boolean activate, boolean startCyvivioSiteOnDeployment, boolean unpackJava, boolean convertDbCollation, String targetDbCollation, String connectionMode, long dbCleanupFlags) {
        dbManager.saveWizardSiteAdditionalOptions(siteId, installVersionId, activate, startCyvivioSiteOnDeployment, unpackJava, convertDbCollation, targetDbCollation, connectionMode, dbCleanupFlags);
    }

    /**
     * The wizard arguments are saved first, then validation is queued for the same site and
     * creation request id.
     */
    @Override
    public void validateWizardSiteConfig(Map<String, String> args) throws JsonProcessingException, SystemException {
        saveWizardSiteConfig(args);
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new ValidateSiteOptions(args.get("site"), args.get("creation_request_id"), Long.parseLong(args.getOrDefault("id", "0")))));
    }

    @Override
    public void generateSiteDatabase(String siteName) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new GenerateSiteDatabase(siteName)));
    }

    @Override
    public void deploySite(String siteName) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new DeploySite(siteName)));
    }

    @Override
    public String getSitesConfigView(String filters, String orderBy, boolean isAdmin, String user) throws UnsupportedEncodingException {
        return dbManager.getSitesConfigView(filters, orderBy, isAdmin, user).toString();
    }

    @Override
    public String getSelectedSiteConfig(String creationRequestId, long id) {
        return dbManager.getSelectedSiteConfig(creationRequestId, id).toString();
    }

    @Override
    public String getHostsMappingView(long siteId, String filters, String orderBy, Integer offset,Integer rowsOnPage) throws UnsupportedEncodingException {
        return dbManager.getHostsMappingView(siteId, filters, orderBy,offset,rowsOnPage).toString();
    }

    @Override
    public String getAliasesForHostView(long siteId, long hostId, String filters, String orderBy, Integer offset,Integer rowsOnPage) throws UnsupportedEncodingException {
        return dbManager.getAliasesForHostView(siteId,hostId, filters, orderBy,offset,rowsOnPage).toString();
    }

    @Override
    public String getAliasesView(long siteId, String filters, String orderBy, Integer offset,Integer rowsOnPage) throws UnsupportedEncodingException {
        return dbManager.getAliasesView(siteId, filters, orderBy,offset,rowsOnPage).toString();
    }

    @Override
    public String getAliasesReportView(long siteId, String filters, String orderBy, Integer offset,Integer rowsOnPage) throws UnsupportedEncodingException {
        return dbManager.getAliasesReportView(siteId, filters, orderBy,offset,rowsOnPage).toString();
    }

    @Override
    public String getUncStorages(long siteId) throws UnsupportedEncodingException {
        return dbManager.getUncStorages(siteId).toString();
    }

    /**
     * Resets the site's generation status directly in the database and broadcasts Site:<id> so
     * clients reload that site.
     */
    @Override
    public void invalidateSiteGenerationStatus(long siteId) {
        Site.invalidateSiteGenerationStatus(siteId);
        String notification = String.format("%s:%s", "Site", siteId);
        mqManager.broadcastChangeNotificationToClients(notification);
    }

    /**
     * Site-scoped commands from here on look up the site name by id. An unknown id fails before
     * anything is queued.
     */
    @Override
    public void importAliases(long siteId) throws SystemException, JsonProcessingException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new ImportAliases(Site.loadById(siteId).getName(),siteId)));
    }

    /**
     * The import methods pass false as the last command argument. The matching reset methods below
     * send the same command types with true.
     */
    @Override
    public void importUncStorages(long siteId) throws SystemException, JsonProcessingException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new ImportUncStorages(Site.loadById(siteId).getName(),siteId,false)));
    }

    @Override
    public void importNonUncStorages(long siteId) throws SystemException, JsonProcessingException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new ImportNonUncStorages(Site.loadById(siteId).getName(),siteId,false)));
    }

    @Override
    public void importTransferSessions(long siteId) throws SystemException, JsonProcessingException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new ImportTransferSessions(Site.loadById(siteId).getName(),siteId,false)));
    }

    @Override
    public void updateHostAliasesInCyvivioDb(long siteId) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new UpdateHostAliasesInCyvivioDb(Site.loadById(siteId).getName(),siteId)));
    }

    @Override
    public void addAliasesToHost(long siteId, long hostId, List<Long> aliasIds) throws SystemException, JsonProcessingException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new AddAliasesToHost(Site.loadById(siteId).getName(), hostId,aliasIds)));
    }

    @Override
    public void removeAliasesFromHost(long siteId, long hostId, List<Long> aliasIds) throws SystemException, JsonProcessingException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new RemoveAliasesFromHost(Site.loadById(siteId).getName(), hostId,aliasIds)));
    }

    @Override
    public void unmapAliases(long siteId, List<Long> aliasIds) throws SystemException, JsonProcessingException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new UnmapAliases(Site.loadById(siteId).getName(), aliasIds)));
    }

    @Override
    public void updateUncStorage(long siteId, String oldPath, String newPath) throws SystemException, JsonProcessingException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new UpdateUncStorage(Site.loadById(siteId).getName(), siteId, oldPath,newPath)));
    }

    @Override
    public void updateNonUncStorage(long siteId, long id, String content, Long mcId, String s3StorageUnit, String mediaContainer, boolean isMapped) throws SystemException, JsonProcessingException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(
                new UpdateNonUncStorage(Site.loadById(siteId).getName(), siteId, id, content, mcId, s3StorageUnit, mediaContainer, isMapped)));
    }

    @Override
    public void updateTransferSession(long siteId, long id, String params, String name, boolean isMapped) throws SystemException, JsonProcessingException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(
                new UpdateTransferSession(Site.loadById(siteId).getName(), siteId, id, params, name, isMapped)));
    }

    /**
     * id is unboxed with longValue, so a null id throws before the command is built.
     */
    @Override
    public void updateOtherMapping(long siteId, Long id, Long appServerId, String pathType, String str0, String str1, Long num0, boolean isMapped) throws SystemException, JsonProcessingException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(
                new UpdateOtherMappingSrc(Site.loadById(siteId).getName(), siteId, id.longValue(), appServerId, pathType, str0, str1, num0, isMapped)));
    }

    @Override
    public void resetUncStorages(long siteId) throws SystemException, JsonProcessingException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new ImportUncStorages(Site.loadById(siteId).getName(),siteId,true)));
    }

    @Override
    public void resetNonUncStorages(long siteId) throws SystemException, JsonProcessingException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new ImportNonUncStorages(Site.loadById(siteId).getName(),siteId,true)));
    }

    @Override
    public void resetTransferSessions(long siteId) throws SystemException, JsonProcessingException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new ImportTransferSessions(Site.loadById(siteId).getName(),siteId,true)));
    }

    @Override
    public void importOtherMapping(long siteId, boolean resetOtherMapping) throws SystemException, JsonProcessingException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new ImportOtherMappingSrc(Site.loadById(siteId).getName(),siteId,resetOtherMapping)));
    }

    @Override
    public String getStoragesReportView(long siteId, String orderBy, boolean checkPath) throws UnsupportedEncodingException {
        return dbManager.getStoragesReportView(siteId,orderBy,checkPath).toString();
    }

    /**
     * This queues the change through MQ. setIgnoreMapping below applies the same change to the
     * database at once and notifies clients.
     */
    @Override
    public void ignoreMapping(long siteId, String mappingType, String itemType, Long itemId, Long appServerId, String path, boolean value) throws SystemException, JsonProcessingException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(
            new IgnoreMapping(Site.loadById(siteId).getName(), siteId, mappingType, itemType, itemId, appServerId, path, value)));
    }

    @Override
    public void setIgnoreMapping(long siteId, String mappingType, String itemType, Long itemId, Long appServerId, String path, boolean value) throws SQLException {
        DisEntity entity = entity2Ignoremapping(siteId, mappingType, itemType, itemId, appServerId, path, value);
        if (entity != null) {
            dbManager.updateIgnoreMapping(entity);
            notifyClientsAboutChanges(entity);
        }
    }
    
    @Override
    public void ignoreMapping(long siteId,List<Map<String, String>> items,boolean value) throws SystemException, JsonProcessingException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(
            new IgnoreMapping(Site.loadById(siteId).getName(), siteId, items, value)));
    }
    
    /**
     * Applies each map's item in turn. id and appserverid must parse as longs. Items whose type is
     * not recognized are skipped, and unlike the single-item form no client notification is sent.
     */
    @Override
    public void setIgnoreMapping(long siteId, List<Map<String, String>> items, boolean value) throws SQLException {
        for (Map<String, String> map : items) {
            DisEntity entity = entity2Ignoremapping(
                siteId,
                map.get("map_type"),
                map.get("item_type"),
                Long.parseLong(map.get("id")),
                Long.parseLong(map.get("appserverid")),
                map.get("path"),
                value);
            if (entity != null) {
                dbManager.updateIgnoreMapping(entity);
            }            
        }
    }

    /**
     * Builds the entity whose ignore flag is to be updated. Only the first character of
     * mappingType selects the kind. For transfer sessions the item type is translated: Impex to 1,
     * NetbackExport to 4, NetbackImport to 5. For example, mappingType 3x with NetbackImport gives
     * a TransferSession of type 5. Any other first character or transfer item type returns null,
     * which callers skip.
     */
    private DisEntity entity2Ignoremapping(long siteId, String mappingType, String itemType, Long itemId, Long appServerId, String path, boolean value) {
        switch (mappingType.substring(0, 1)) {
            case "1":
                return new UncStorage(siteId, path, null, value);
            case "2":
                return new NonUncStorage(siteId, itemId, null, null, null, null, null, null, false, value);
            case "3":
                    int type;
                    switch (itemType) {
                        case "Impex":
                            type = 1;
                            break;
                        case "NetbackExport":
                            type = 4;
                            break;
                        case "NetbackImport":
                            type = 5;
                            break;
                        default:
                            return null;
                    }
                    return new TransferSession(siteId, itemId, type, null, null, null, false, value);
            case "4":
                    return new OtherMappingSrc(siteId, itemId, appServerId, itemType, path, null, null, null, null, null, null, null, false, value);
        }
        return null;
    }
    
    @Override
    public String getNonUncMappingView(long siteId, String filters, String orderBy) throws UnsupportedEncodingException {
        return dbManager.getNonUncMappingView(siteId,filters,orderBy,DEBUG_NON_UNC_MAPPING).toString();
    }

    @Override
    public String getTransferSessionsMappingView(long siteId, String filters, String orderBy) throws UnsupportedEncodingException {
        return dbManager.getTransferSessionsMappingView(siteId,filters,orderBy,DEBUG_NON_UNC_MAPPING).toString();
    }
    
    @Override
    public String getOtherMappingView(long siteId, String filters, String orderBy) throws UnsupportedEncodingException {
        return dbManager.getOtherMappingView(siteId,filters,orderBy,DEBUG_OTHER_MAPPING).toString();
    }
    
    @Override
    public String getAliasesMappingInfo(long siteId) throws SQLException {
        return dbManager.getAliasesMappingInfo(siteId).toString();
    }
    
    @Override
    public String getHostsMappingInfo(long siteId) throws SQLException {
        return dbManager.getHostsMappingInfo(siteId).toString();
    }

    /**
     * Runtime.halt ends the JVM at once with status 1, running no shutdown hooks and no finally
     * blocks. A CHECKPOINT failure is logged and the halt still happens.
     */
    @Override
    public void restartDisServer() {
        // halt skips the shutdown hook that closes the database: write its last commits first
        try {
            dbManager.debugSql("CHECKPOINT");
        } catch (SQLException e) {
            logger.error("restartDisServer", e);
        }
        Runtime.getRuntime().halt(1);
    }

    @Override
    public void addSite2EmbeddedServer(Site site, boolean overWrite) {
        summarizRReportGenerator.addSite2EmbeddedServer(site,overWrite);
    }

    @Override
    public void removeSiteFromEmbeddedServer(long siteId) {
        summarizRReportGenerator.removeSiteFromEmbeddedServer(siteId);
    }

    /**
     * Name comparison with the built-in admin account, ignoring case. The password is not checked.
     */
    @Override
    public boolean isAdminUser(String name) {
        return "admin".equalsIgnoreCase(name);
    }

    @Override
    public boolean isSiteRunning(long id) {
        return dbManager.isSiteRunning(id);
    }
    
    @Override
    public String getInstallVersionDelayView(long siteId, String filters, String orderBy) throws UnsupportedEncodingException {
        return dbManager.getInstallVersionDelayView(siteId, filters, orderBy).toString();
    }

    /**
     * Creating, updating and deleting delay groups each broadcast a Site change so clients reload.
     * createOrGetInstallVersionDelayGroup returns the group id and sends no notification.
     */
    @Override
    public void createInstallVersionDelayGroup(long siteId, String name, long installationDelay) {
        dbManager.createInstallVersionDelayGroup(siteId, name, installationDelay);
        notifyClientsAboutChanges(new Site());
    }

    @Override
    public long createOrGetInstallVersionDelayGroup(long siteId, String name, long installationDelay) throws SQLException {
        return dbManager.createOrGetInstallVersionDelayGroup(siteId, name, installationDelay);
    }

    @Override
    public void updateInstallVersionDelayGroup(long siteId, long groupId, String name, long installationDelay) {
        dbManager.updateInstallVersionDelayGroup(siteId, groupId, name, installationDelay);
        notifyClientsAboutChanges(new Site());
    }

    @Override
    public void deleteInstallVersionDelayGroup(long siteId, long groupId) {
        dbManager.deleteInstallVersionDelayGroup(siteId, groupId);
        notifyClientsAboutChanges(new Site());
    }

    /**
     * Collects the site's SQL connection details into JSON, with authentication 0 shown as SQL and
     * any other value as WIN. An unknown id throws DisEntityNotFoundException.
     */
    @Override
    public String getDsnBySiteId(long id) throws DisEntityNotFoundException {
        Site site = Site.loadById(id);
        if(site == null)
            throw new DisEntityNotFoundException("Site not found by id: " + id);

        JsonObject result = new JsonObject();
        result.put("SITE_ID", id);
        result.put("SITE_NAME", site.getName());
        result.put("SERVER", site.getSqlServer());
        result.put("SERVER_INSTANCE", site.getSqlInstance());
        result.put("AUTHENTICATION", site.getSqlCyvivioAuthentication() == 0 ? "SQL" : "WIN");
        result.put("USER", site.getSqlCyvivioUser());
        result.put("DATABASE", site.getSqlDatabase());
        result.put("DSN_NAME", site.getDsnName());

        return result.toString();
    }

    @Override
    public File hostManagedByDisReport() throws IOException {
        return ExcelReport.hostMangedByDisReport(dbManager.hostMangedByDisReport());
    }

    @Override
    public void cancelFormationDeployment(String site) {
        DeploySiteProcessor.cancel(site);
    }

    @Override
    public void cancelDbGenerating(String site) {
        GenerateSiteDatabaseProcessor.cancel(site);
    }

    @Override
    public void validateSiteMapping(String siteName) throws SystemException, JsonProcessingException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new ValidateSiteMapping(siteName)));
    }

    @Override
    public void resumeWizard(String siteName, String action) throws SystemException, JsonProcessingException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new ResumeWizard(siteName, action)));
    }

    @Override
    public void debugSql(String sql) throws SQLException {
        dbManager.debugSql(sql);
    }

    /**
     * Writes a fresh backup to slot 0 after deleting the old slot 0, then shifts every existing
     * slot up by one, overwriting the highest. With MAX_DIS_BAKUPS 3 the moves are 2 to 3, 1 to 2
     * and 0 to 1, so the newest backup ends in slot 1. An unset folder cancels the backup with a
     * warning. A false result from the database backup skips the shift.
     */
    @Override
    public void backupDisDb() {
        logger.info("DIS Db backup starting...");
        String h2BackupFolder = config.getH2BackupFolder();
        if (h2BackupFolder == null) {
            logger.warn("DIS Db backup is canceled. Backup folder is not set.");
            return;
        }
        Path backupFilePath = Paths.get(h2BackupFolder, String.format("%s_disbackup.zip", 0)).toAbsolutePath();
        try {
            Files.deleteIfExists(backupFilePath);
            if (dbManager.backupDisDb(backupFilePath.toString())) {
                Path path;
                for (int i = DisServerMXBeanConfiguration.MAX_DIS_BAKUPS; i > 0; i--) {
                    path = Paths.get(h2BackupFolder, String.format("%s_disbackup.zip", i - 1));
                    if (Files.exists(path)) {
                        Files.move(path, Paths.get(h2BackupFolder, String.format("%s_disbackup.zip", i)), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                logger.info("DIS Db backup is completed");
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Refuses to run while the site's active version is RUNNING. Otherwise it sends one ZET tool
     * message per host, each inside its own transaction. A failure is recorded in the user log,
     * closes the host's operation record as FAILED and raises a balloon, and the loop goes on to
     * the next host. An unknown site does nothing.
     */
    @Override
    public void zetToolOperation(String siteName, List<String> hosts) {
        Site site = Site.loadByName(siteName);
        if (site != null) {
            if ((site.getActiveVersion() != null) && (site.getActiveVersion().getStatus() == VersionStatus.RUNNING)) {
                sendBalloon(LogLevel.ERROR, String.format("Active version is running on Site [%s]. ZET tool will not be launched", siteName));
                return;
            }
            for (String host : hosts) {
                boolean needRevert = true;
                try {
                    XATransactionManager.getInstance().getUtx().begin();
                    getMqManager().sendMessageToHost(new AgentCommandMessageWrapper(new ZetToolMessage(siteName, host)), host);
                    XATransactionManager.getInstance().getUtx().commit();
                    // Set right after commit, so a failure in the user log write that follows does
                    // not attempt a rollback on a transaction that has already completed.
                    needRevert = false;
                    String msg = String.format("[Server] Executing ZET tool for host: %s ", host);
                    UserLogDetail.createRecord(LogLevel.INFO, msg, siteName, host, null, FORMAT_KEY, FORMAT_KEY, FORMAT_KEY, 0);
                } catch (Exception e) {
                    try {
                        if (needRevert) {
                            XATransactionManager.getInstance().getUtx().rollback();
                        }
                    } catch (SystemException | IllegalStateException ex) {
                        logger.error("rollback failed", ex);
                    }
                    String msg = String.format("[Server] Executing ZET tool failed host: %s %s", host, e.getMessage());
                    String balloonMessage = msg;
                    UserLogDetail.createRecord(LogLevel.ERROR, msg, siteName, host, null, FORMAT_KEY, FORMAT_KEY, FORMAT_KEY, 100);
                    closeOperationOnHostRecord(OperationIDStorage.getId(), siteName, host, FORMAT_KEY, FORMAT_KEY, FORMAT_KEY, VersionStatus.FAILED, LogLevel.ERROR);
                    sendBalloon(LogLevel.ERROR, balloonMessage);
                }
            }
        }
    }

    /**
     * Both settings methods throw a plain Exception for an unknown site name. Otherwise the
     * copy-configuration rules are stored on or read from the site.
     */
    @Override
    public void setSiteSettings(String site, String rules) throws Exception {
        Site siteObj = Site.loadByName(site);
        if (siteObj == null) {
            throw new Exception("Site not found");
        } else {
            siteObj.saveCopyConfig(rules);
        }
    }

    @Override
    public String getSiteSettings(String site) throws Exception {
        Site siteObj = Site.loadByName(site);
        if (siteObj == null) {
            throw new Exception("Site not found");
        } else {
            return siteObj.loadCopyConfig();
        }
    }
    
    /**
     * Sends EndDelayGroupWait for the group to every host of the site, each in its own
     * transaction, so a failure is rolled back, logged and does not stop the other hosts. An
     * unknown site id is only logged.
     */
    @Override
    public void FinalyzeDelayGroup(long siteId, long groupId) {
        Site site = Site.loadById(siteId);
        if (site == null) {
            logger.error("wrong siteID {}", siteId);
            return;
        }
        site.loadHosts(true);

        for (Host host : site.getHosts()) {
            try {
                XATransactionManager.getInstance().getUtx().begin();
                getMqManager().sendMessageToHost(new AgentCommandMessageWrapper(new EndDelayGroupWait(groupId)),host.getName());
                XATransactionManager.getInstance().getUtx().commit();
            } catch (Exception ex) {
                try {
                    XATransactionManager.getInstance().getUtx().rollback();
                } catch (Exception e) {
                    logger.error("FinalyzeDelayGroup",e);
                }
                logger.error("FinalyzeDelayGroup",ex);
            }
        }
    }

    /**
     * The site is loaded only to check that it exists. The continue message goes to the given host
     * inside one transaction, and a failure is rolled back and logged.
     */
    @Override
    public void CopySetupContinueMessage(long id, Host h) {
        Site site = Site.loadById(id);
        if (site == null) {
            logger.error("wrong siteID {}", id);
            return;
        }

        try {
            XATransactionManager.getInstance().getUtx().begin();
                getMqManager().sendMessageToHost(new AgentCommandMessageWrapper(new CopyContinueMessage()),h.getName());
            XATransactionManager.getInstance().getUtx().commit();
        } catch (Exception ex) {
            try {
                XATransactionManager.getInstance().getUtx().rollback();
            } catch (Exception e) {
                logger.error("FinalyzeDelayGroup",e);
            }
            logger.error("FinalyzeDelayGroup",ex);
        }
    }

    @Override
    public void installManualFixOnSite(
        String siteName,
        String version,
        String hotfix,
        String revision,
        int mf_no,
        boolean ignoreJava,
        long mfSetupId,
        boolean uninstall,
        List<Long> hostIds
    ) throws JsonProcessingException, SystemException {
        mqManager.putCommandToQueue(new AgentCommandMessageWrapper(new InstallMFOnSite(siteName, version, hotfix, revision, mf_no,ignoreJava, mfSetupId, uninstall, hostIds)));
    }

    /**
     * Asks every host of the site for an artifacts report for each of its versions that has no
     * report still in progress. Hosts whose version state is not compatible are skipped. Each
     * host's sends run in one transaction. Clients are notified when at least one request went
     * out, and a balloon reports that none could.
     */
    @Override
    public void calculateArtifactsReport(String site) {
        Site siteObj = Site.loadByName(site);
        if (siteObj == null) {
            logger.error("calculateArtifactsReport failed, site not found");
            return;
        }

        // Versions whose report is not yet marked ready are excluded, so a second request while
        // one is running does not start a duplicate.
        Set<VersionInfoBase> reportInProgress =
            getReportAccumulator().getReportsIdsBySite(site).stream()
            .filter(x -> !x.ready)
            .map(x -> x.versionInfo)
            .collect(Collectors.toSet());

        siteObj.loadHosts(true);
        Map<VersionInfoBase, String> newOpIds = new HashMap<>();

        boolean sent = false;
        for (Host host : siteObj.getHosts()) {
            try {
                XATransactionManager.getInstance().getUtx().begin();
                for (VersionInfo versionInfo : host.getCyvivioVersions()) {
                    if(!reportInProgress.contains(versionInfo)) {
                        // All hosts reporting on the same version share one operation id. The
                        // first host clears the stored id and takes a new one, which is
                        // remembered. Later hosts restore it with setId. Example: hosts A and B
                        // both on version X produce two messages under the same id.
                        String operationId = newOpIds.get(versionInfo);
                        if(operationId == null) {
                            OperationIDStorage.clearOperationId();
                            operationId = OperationIDStorage.getId();
                            newOpIds.put(versionInfo, operationId);
                        } else {
                            OperationIDStorage.setId(operationId);
                        }
                        // The |= keeps sent true once any host received a request, even if later
                        // hosts are skipped.
                        sent |= sendArtifactReportMessage(site, host, versionInfo);
                    }
                }
                XATransactionManager.getInstance().getUtx().commit();
            } catch (Exception ex) {
                try {
                    XATransactionManager.getInstance().getUtx().rollback();
                } catch (Exception e) {
                    logger.error("calculateArtifactsReport",e);
                }
                logger.error("calculateArtifactsReport",ex);
            }
        }
        if(sent) {
            notifyClientsAboutChanges(new VersionReport(siteObj.getId()));
        } else {
            sendBalloon(LogLevel.ERROR, String.format("[Server] - Site [%s]. No host can generate artifacts report now", site));
        }
    }

    /**
     * Requests one version's report from every host of the site. Nothing is sent if a report for
     * that version is still in progress. A host that lacks the version, or has it in an
     * incompatible state, is skipped and only logged.
     */
    @Override
    public void calculateArtifactsReport(String site, String version, String hotfix, String revision) {
        Site siteObj = Site.loadByName(site);
        if (siteObj == null) {
            logger.error("calculateArtifactsReport failed, site not found");
            return;
        }

        VersionInfoBase check = new VersionInfoBase(version, hotfix, revision);
        boolean sent = false;
        if(
            getReportAccumulator()
            .getReportsIdsBySite(site).stream()
            .noneMatch(x -> check.equals(x.versionInfo) && !x.ready)
        ) {

            siteObj.loadHosts(true);

            for (Host host : siteObj.getHosts()) {
                try {
                    XATransactionManager.getInstance().getUtx().begin();

                    VersionInfo versionInfo = host.getCyvivioVersion(version, hotfix, revision);
                    sent |= sendArtifactReportMessage(site, host, versionInfo);

                    XATransactionManager.getInstance().getUtx().commit();
                } catch (Exception ex) {
                    try {
                        XATransactionManager.getInstance().getUtx().rollback();
                    } catch (Exception e) {
                        logger.error("calculateArtifactsReport",e);
                    }
                    logger.error("calculateArtifactsReport",ex);
                }
            }
        }
        if(sent) {
            notifyClientsAboutChanges(new VersionReport(siteObj.getId()));
        } else {
            sendBalloon(LogLevel.ERROR, String.format("[Server] - Site [%s] Version [%s]. No host can generate artifacts report now", site, Version.getPrintable(version, hotfix, revision)));
        }
    }

    /**
     * Sends the report command to the host and registers it with the report accumulator under the
     * message's operation id. Returns false without sending for a null version or a state outside
     * the compatible set, and the caller uses that result to decide on notification.
     */
    private boolean sendArtifactReportMessage(String site, Host host, VersionInfo versionInfo) throws JsonProcessingException, JMSException {
        boolean result = versionInfo != null && ARTIFACT_COMPATIBLE_STATE.contains(versionInfo.getStatus());
        if(result) {
            ArtifactsReportMessage ar = new ArtifactsReportMessage(
                new VersionInfoBase(versionInfo.getVersion(), versionInfo.getHotfix(), versionInfo.getRevision()),
                site
            );
            ar.setHostName(host.getName());
            getMqManager().sendMessageToHost(new AgentCommandMessageWrapper(ar), host.getName());
            reportAccumulator.addReportFromHost(ar.getOperationId(), site, ar);
        } else {
            logger.warn("Artifact Report generation command IS NOT send to host. Site: {}, Host: {}, Version: {}, Report ID: {}",
                site,
                host,
                versionInfo == null ? null : Version.getPrintable(versionInfo.getVersion(), versionInfo.getHotfix(), versionInfo.getRevision()),
                OperationIDStorage.getId());
        }
        return result;
    }

    /**
     * Deletes each report from the accumulator and then sends one VersionReport change for the
     * site.
     */
    @Override
    public void deleteArtifactReport(long siteId, List<String> reportIds) {
        reportIds.forEach(reportAccumulator::deleteReport);
        notifyClientsAboutChanges(new VersionReport(siteId));
    }


    /**
     * Returns null when the version has no manual fix. Otherwise the manual fix number must parse
     * as an integer. The fix is loaded by version, hotfix, revision and number. Its installation
     * file path is used as the setup location only when its file id is positive, otherwise the
     * location is null. The setup id passed on stays -1.
     */
    @Override
    public InstallMFMessage createMFMessage(String site, VersionInfo versionInfo) {
        InstallMFMessage mfMessage = null;
        if (versionInfo.getManualFix() != null) {
            int mfNo = Integer.parseInt(versionInfo.getManualFix());
            ManualFix manualFix = ManualFix.loadByName(
                versionInfo.getVersion(),
                versionInfo.getHotfix(),
                versionInfo.getRevision(),
                mfNo
            );

            int mfSetupId = -1;
            String mfSetup = null;
            if (manualFix.getIfId() > 0) {
                MfInstallationFile mfInstallationFile = MfInstallationFile.load(manualFix.getIfId());
                mfSetup = mfInstallationFile.getFullPath();
            }
            mfMessage = new InstallMFMessage(
                site,
                versionInfo.getVersion(),
                versionInfo.getHotfix(),
                versionInfo.getRevision(),
                mfNo,
                false,
                mfSetupId,
                false
            );
            mfMessage.setSetupLocation(mfSetup);
        }
        return mfMessage;
    }

    @Override
    public ReportAccumulator getReportAccumulator() {
        return reportAccumulator;
    }

    /**
     * Runs the WMI helper and starts it again each time it exits, until stopWMIWrapper sets the
     * closing flag. When the installed copy is missing, it walks up from the current directory
     * until a folder holds the build output. An interrupt ends the loop. A start failure is logged
     * and retried at once.
     */
    public static void startWmiWrapper() {
        String location = WMI_WRAPPER_LOCATION;
        if(!new File(WMI_WRAPPER_LOCATION).exists()) {
            File currDir = new File(".");
            while(!(new File(currDir,"wmiproxy\\build\\wmiwrapper.exe").exists())) {
                currDir = currDir.getParentFile();
            }
            location = new File(currDir,"wmiproxy\\build\\wmiwrapper.exe").getAbsolutePath();
        }

        while (!closingApp.get()) {
            try {
                logger.info("started ");
                ProcessBuilder p = new ProcessBuilder(location);
                wmiProcess = p.start();
                wmiProcess.waitFor();
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                logger.error("StartWmiWrapper", e);
            }
        }
    }

    private static Process wmiProcess = null;
    /**
     * The flag is set before the process is killed, so the restart loop sees it when waitFor
     * returns and does not start a new process.
     */
    public static void stopWMIWrapper() {
        closingApp.set(true);
        if(wmiProcess !=null) {
            wmiProcess.destroyForcibly();
        }
    }

    private static String[] commandLineArguments;
    /**
     * Order matters here. The WMI helper and its stop hook start first. An invalid config.conf is
     * recreated before the server reads it. The LDAP system properties are set before any LDAP
     * connection is made. The arguments are stored before getInstance, because the holder reads
     * them for -testmode.
     */
    public static void main(String[] args) {
        new Thread(DisServerImpl::startWmiWrapper).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stopWMIWrapper()));

        if (!ConfigConfValidator.isValid()) {
            ConfigConfValidator.recreate();
        }

        System.setProperty("com.sun.jndi.ldap.object.disableEndpointIdentification", "true");
        System.setProperty("java.naming.ldap.factory.socket", "com.cyvivio.server.utils.DisLdapSSLSocketFactory");
        commandLineArguments = args;
        try (DisServerImpl server = DisServerImpl.getInstance()) {
            logger.info("DIS Server build [{}] has started", server.getServerSvnRevision());
            // Keeps the main thread alive, waking every five seconds, until it is interrupted.
            // Leaving the block closes the server through try-with-resources. An interrupt
            // restores the interrupt flag, and any other exception is logged.
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(5 * 1000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
