/*
 * Represents one site as a database row plus the users, versions and hosts linked to it, and
 * passes most site-scoped queries and updates to a shared DatabaseManager. The load methods build
 * a Site from its row through the ResultSet constructor, then fill in its two users, its version
 * list and its active version with the same Statement. Edits are tracked by the created and
 * changed flags, and save() turns them into one insert or update before it saves the users.
 * Version-operation helpers read the agent message stored for a version's last operation, change
 * it, and store it again. The copy-configuration rules are a semicolon-separated string, cached
 * per instance after the first load.
 */
package com.cyvivio.datamodel;

import com.cyvivio.core.SqlExecutor;
import com.cyvivio.protocol.ActivateVersionMessage;
import com.cyvivio.protocol.AddVersionMessage;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.StartVersionMessage;
import com.cyvivio.protocol.StopVersionMessage;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerImpl;
import com.cyvivio.server.db.DatabaseManager;
import com.cyvivio.server.db.H2XaDatabaseManager;
import com.cyvivio.server.utils.CyvivioDbCleanupFlags;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.jms.JMSException;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every database call goes through the static db field, so each instance method that takes no
 * Statement uses whatever connection handling that manager does. Nearly all of them key their work
 * on this site's id or name.
 */
public class Site implements DisEntity {
    private final static Logger logger = LoggerFactory.getLogger(Site.class);

    /**
     * Shared by all Site instances and by the static helpers; it is fetched once when the class is
     * initialised.
     */
    private static final DatabaseManager db = H2XaDatabaseManager.getInstance();

    private static final String FIELD_ID = "ID";
    private static final String FIELD_NAME = "NAME";
    private static final String FIELD_DIS_USER_ID = "DIS_USER_ID";
    private static final String FIELD_CYVIVIO_USER_ID = "CYVIVIO_USER_ID";
    private static final String FIELD_STATUS = "STATUS";
    private static final String FILED_STATUS_LAST_MODIFIED = "STATUS_LAST_MODIFIED";

    private static final String FIELD_CREATE_FROM_TEMPLATE = "CREATE_FROM_TEMPLATE";
    private static final String FIELD_SQL_SERVER = "SQL_SERVER";
    private static final String FIELD_SQL_INSTANCE = "SQL_INSTANCE";
    private static final String FIELD_SQL_PORT = "SQL_PORT";
    private static final String FIELD_SQL_DATABASE = "SQL_DATABASE";
    private static final String FIELD_SQL_DIS_AUTHENTICATION = "SQL_DIS_AUTHENTICATION";
    private static final String FIELD_SQL_DIS_USER = "SQL_DIS_USER";
    private static final String FIELD_SQL_DIS_PSW = "SQL_DIS_PASSWORD";
    private static final String FIELD_SQL_CYVIVIO_AUTHENTICATION = "SQL_CYVIVIO_AUTHENTICATION";
    private static final String FIELD_SQL_CYVIVIO_USER = "SQL_CYVIVIO_USER";
    private static final String FIELD_SQL_CYVIVIO_PSW = "SQL_CYVIVIO_PASSWORD";
    private static final String FIELD_SQL_TEMPLATE_FILE = "SQL_TEMPLATE_FILE";
    private static final String FIELD_SQL_DATA_FILE = "SQL_DATA_FILE";
    private static final String FIELD_SQL_LOG_FILE = "SQL_LOG_FILE";
    private static final String FIELD_SQL_OVERWRITE_EXISTING_DATABASE = "SQL_OVERWRITE_EXISTING_DATABASE";
    private static final String FIELD_FORCE_UPGRADE_WIZARD = "FORCE_UPGRADE_WIZARD";
    private static final String FIELD_HOSTS_DSN_NAME = "HOSTS_DSN_NAME";
    private static final String FIELD_DIS_WIZARD_TEMP_DB_NAME = "DIS_WIZARD_TEMP_DB_NAME";
    private static final String FILED_CONVERT_COLLATION = "CONVERT_COLLATION";
    private static final String FIELD_TARGET_DB_COLLATION = "TARGET_DB_COLLATION";
    private static final String FIELD_USE_EXISTING_CYVIVIO_DB = "USE_EXISTING_CYVIVIO_DB";
    private static final String FIELD_CONNECTION_MODE = "CONNECTION_MODE";
    private static final String FIELD_CLEAN_SITE_DB_FLAGS = "CLEAN_SITE_DB_FLAGS";
    private static final String FIELD_AUTO_INSTALL_MODE = "AUTO_INSTALL_MODE";
    private static final String FIELD_CREATION_REQUEST_ID   = "CREATION_REQUEST_ID"  ;
    private static final String FIELD_MAX_SPEED   = "MAX_SPEED"  ;
    /**
     * Eight cleanup flags as a ready-made array; this class only declares them and never applies
     * them to the flags field.
     */
    public static final CyvivioDbCleanupFlags.Flag[] DEFAULT_CYVIVIO_DB_CLEANUP_FLAGS = new CyvivioDbCleanupFlags.Flag[] {
            CyvivioDbCleanupFlags.Flag.DELETE_ALL_MEDIA_INFOS,
            CyvivioDbCleanupFlags.Flag.DELETE_ALL_TITLES,
            CyvivioDbCleanupFlags.Flag.DELETE_ALL_RUNDOWNS,
            CyvivioDbCleanupFlags.Flag.DELETE_ALL_SOCIAL_ACCOUNT,
            CyvivioDbCleanupFlags.Flag.RESET_ALL_MTA_AFFINITIES,
            CyvivioDbCleanupFlags.Flag.DELETE_ALL_JOBS_FROM_BROKER_JOBS,
            CyvivioDbCleanupFlags.Flag.DELETE_ALL_TASKS_FOR_HEAVY_TASK_SERVER,
            CyvivioDbCleanupFlags.Flag.DELETE_ALL_BPM_DATA
    };

    /**
     * Null means the rules have not been read yet. loadCopyConfig fills it once, and
     * saveCopyConfig replaces it, so later reads skip the database.
     */
    private final AtomicReference<String> copyConfigRules = new AtomicReference<>(null);
    /**
     * The same semicolon-separated format as stored rules, so copyConfigRulesSet can split it like
     * any value read from the database.
     */
    public static final String DEFAULT_COPY_CONFIG_RULES =
            "displaytemplates.xml;!\\data\\dpshare;!daletregsrvconfig_release;!comlist.ini;!dmc;" +
            "!daletsoftware.xml;!webservice.war;*.ini;*.xml;*.cfg;*.plt;config.json;\\data\\certs;!AssetManager";

    /**
     * Zero marks a site with no row yet; insert() replaces it with the id the database returns.
     */
    private long id = 0;
    private long maxSpeenKb;
    private String name;
    private SiteStatus status;
    private Date statusLastModified;
    private User disUser;
    private long disUserId;
    private User cyvivioServiceUser;
    private long cyvivioUserId;
    /**
     * Null until loadHosts runs or the name constructor sets an empty list; getHosts hides the
     * null from callers.
     */
    private List<Host> hosts;
    /**
     * Filled only by loadSiteContent or updateSiteNameForEntities; a site built by a constructor
     * alone keeps it null.
     */
    private List<VersionInfo> versions;
    private VersionInfo activeVersion;
    /**
     * True only for a site built with the name constructor, so save() inserts it once and then
     * clears the flag.
     */
    private boolean created = false;
    /**
     * Only setters that set this flag make save() write the row. setSqlCyvivioAuthentication,
     * setSqlCyvivioUser, setSqlCyvivioPsw, setConnectionMode, setOverwriteExistingDatabase,
     * setForceUpgradeWizard, setDsnName, setUseExistingCyvivioDb, setCreationRequestId and
     * setMaxSpeenKb do not set it.
     */
    private boolean changed = false;

    /**
     * Starts empty and is replaced as a whole by loadHostsWithoutApprove, never merged.
     */
    private List<Host> hostsWithoutApprove = new ArrayList<>();
    private List<Host> uniqueHosts = new ArrayList<>();

    private boolean createFromTemplate = false;
    private String sqlServer;
    private String sqlInstance;
    private Integer sqlPort;
    private String sqlDatabase;
    private Integer sqlDisAuthentication;
    private String sqlDisUser;
    private String sqlDisPsw;
    private Integer sqlCyvivioAuthentication;
    private String sqlCyvivioUser;
    private String sqlCyvivioPsw;
    private String sqlTemplateFile;
    private String sqlDataFile;
    private String sqlLogFile;
    private boolean overwriteExistingDatabase;
    private boolean forceUpgradeWizard;
    private boolean useExistingCyvivioDb;
    private String dsnName;
    private String disWizardTempDbName;
    private boolean convertDbCollation;
    private String targetDbCollation;
    private String connectionMode;
    /**
     * Holds the flags as a set; it is rebuilt from the stored long in the full constructor and
     * turned back into a long by getCyvivioDbCleanupFlags.
     */
    private CyvivioDbCleanupFlags flags = new CyvivioDbCleanupFlags(0L);
    private AutoInstallMode autoInstallMode = AutoInstallMode.DISABLED;
    private String creationRequestId;
    /**
     * Kept only in memory through its getter and setter; it is not among the columns the ResultSet
     * constructor reads.
     */
    private Boolean unpcakJava;

    /**
     * Reads each column by name. JDBC getInt, getLong and getBoolean give 0 or false for SQL NULL,
     * so the Integer fields such as sqlPort are never null on a site loaded this way.
     */
    public Site(ResultSet rs) throws SQLException {
        this(
            rs.getLong(FIELD_ID),
            rs.getString(FIELD_NAME),
            rs.getLong(FIELD_DIS_USER_ID),
            rs.getLong(FIELD_CYVIVIO_USER_ID),
            rs.getString(FIELD_STATUS),
            rs.getTimestamp(FILED_STATUS_LAST_MODIFIED),
            rs.getBoolean(FIELD_CREATE_FROM_TEMPLATE),
            rs.getString(FIELD_SQL_SERVER),
            rs.getString(FIELD_SQL_INSTANCE),
            rs.getInt(FIELD_SQL_PORT),
            rs.getString(FIELD_SQL_DATABASE),
            rs.getInt(FIELD_SQL_DIS_AUTHENTICATION),
            rs.getString(FIELD_SQL_DIS_USER),
            rs.getString(FIELD_SQL_DIS_PSW),
            rs.getInt(FIELD_SQL_CYVIVIO_AUTHENTICATION),
            rs.getString(FIELD_SQL_CYVIVIO_USER),
            rs.getString(FIELD_SQL_CYVIVIO_PSW),
            rs.getString(FIELD_SQL_TEMPLATE_FILE),
            rs.getString(FIELD_SQL_DATA_FILE),
            rs.getString(FIELD_SQL_LOG_FILE),
            rs.getBoolean(FIELD_SQL_OVERWRITE_EXISTING_DATABASE),
            rs.getBoolean(FIELD_FORCE_UPGRADE_WIZARD),
            rs.getString(FIELD_HOSTS_DSN_NAME),
            rs.getString(FIELD_DIS_WIZARD_TEMP_DB_NAME),
            rs.getBoolean(FILED_CONVERT_COLLATION),
            rs.getString(FIELD_TARGET_DB_COLLATION),
            rs.getBoolean(FIELD_USE_EXISTING_CYVIVIO_DB),
            rs.getString(FIELD_CONNECTION_MODE),
            rs.getLong(FIELD_CLEAN_SITE_DB_FLAGS),
            rs.getInt(FIELD_AUTO_INSTALL_MODE),
            rs.getString(FIELD_CREATION_REQUEST_ID),
            rs.getLong(FIELD_MAX_SPEED)
        );
    }

    /**
     * Leaves every flag false, so save() writes nothing for this site until a setter marks it
     * changed.
     */
    public Site() {
        this.id = 0;
    }

    /**
     * Builds a site that is not yet stored: created is true, so the next save() inserts it.
     */
    public Site(String name) {
        this.id = 0;
        this.name = name;
        this.hosts = new ArrayList<>();
        this.status = SiteStatus.READY;
        // Set only here as the starting mode for new sites; loaded sites take the value from the
        // CONNECTION_MODE column.
        this.connectionMode = "do_not_change";
        this.created = true;
    }

    /**
     * Copies each argument to its field with no checks, except that status and autoInstallMode are
     * converted to enums.
     */
    public Site(
            long id,
            String name,
            long disUserId,
            long cyvivioUserId,
            String status,
            Timestamp statusLastModified,
            boolean createFromTemplate,
            String sqlServer,
            String sqlInstance,
            Integer sqlPort,
            String sqlDatabase,
            Integer sqlDisAuthentication,
            String sqlDisUser,
            String sqlDisPsw,
            Integer sqlCyvivioAuthentication,
            String sqlCyvivioUser,
            String sqlCyvivioPsw,
            String sqlTemplateFile,
            String sqlDataFile,
            String sqlLogFile,
            boolean sqlOverwriteExistingDatabase,
            boolean forceUpgradeWizard,
            String dsnName,
            String disWizardTempDbName,
            boolean convertDbCollation,
            String targetDbCollation,
            boolean useExistingCyvivioDb,
            String connectionMode,
            long dbCleanupFlags,
            int autoInstallMode,
            String creationRequestId,
            long maxSpeed
    ) {
        this.id = id;
        this.name = name;
        // A null status string stays null; any other value must match a SiteStatus constant, or
        // valueOf throws IllegalArgumentException.
        this.status = status == null ? null : SiteStatus.valueOf(status);
        this.statusLastModified = statusLastModified;
        this.disUserId = disUserId;
        this.cyvivioUserId = cyvivioUserId;
        this.createFromTemplate = createFromTemplate;
        this.sqlServer = sqlServer;
        this.sqlInstance = sqlInstance;
        this.sqlPort = sqlPort;
        this.sqlDatabase = sqlDatabase;
        this.sqlDisAuthentication = sqlDisAuthentication;
        this.sqlDisUser = sqlDisUser;
        this.sqlDisPsw = sqlDisPsw;
        this.sqlCyvivioAuthentication = sqlCyvivioAuthentication;
        this.sqlCyvivioUser = sqlCyvivioUser;
        this.sqlCyvivioPsw = sqlCyvivioPsw;
        this.sqlTemplateFile = sqlTemplateFile;
        this.sqlDataFile = sqlDataFile;
        this.sqlLogFile = sqlLogFile;
        this.overwriteExistingDatabase = sqlOverwriteExistingDatabase;
        this.forceUpgradeWizard = forceUpgradeWizard;
        this.dsnName = dsnName;
        this.disWizardTempDbName = disWizardTempDbName;
        this.convertDbCollation = convertDbCollation;
        this.targetDbCollation = targetDbCollation;
        this.useExistingCyvivioDb = useExistingCyvivioDb;
        this.connectionMode = connectionMode;
        // The stored long is kept as a flag set; getCyvivioDbCleanupFlags turns it back into the
        // same long.
        this.flags = new CyvivioDbCleanupFlags(dbCleanupFlags);
        // The stored integer goes through AutoInstallMode.valueOf(int); the enum default DISABLED
        // is used only by the other constructors.
        this.autoInstallMode = AutoInstallMode.valueOf(autoInstallMode);
        this.creationRequestId = creationRequestId;
        this.maxSpeenKb = maxSpeed;
    }

    /**
     * A probe that carries only the id; db.getById uses it to find the row.
     */
    private Site(long id) {
        this.id = id;
    }

    /**
     * Opens and closes its own connection. A ParseException or SQLException is logged and gives
     * null, so null here means either no such site or a failed load.
     */
    public static Site loadById(long id) {
        try (Connection conn = db.getConnection(); Statement s = conn.createStatement()) {
            return loadById(id, s);
        } catch (ParseException | SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * The site's row, its users, versions and active version are all read through the one
     * Statement that is passed in. Exceptions reach the caller instead of being logged.
     */
    public static Site loadById(long id, Statement s) throws SQLException, ParseException {
        Site site = (Site) db.getById(new Site(id), s);
        if (site != null) {
            loadSiteContent(site, s);
        }
        return site;
    }

    /**
     * Used by readAll, which still holds its own connection open, so each site here is filled
     * through a second connection. Errors are logged, and the site stays partly loaded.
     */
    private static void loadSiteContent(Site site) {
        try (Connection conn = db.getConnection(); Statement s = conn.createStatement()) {
            loadSiteContent(site, s);
        } catch (ParseException | SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * setDisUser and setCyvivioServiceUser mark the site changed. A site returned by any load method
     * is therefore updated on its next save() even if nothing was edited. If User.load returns
     * null, the matching user id is reset to 0.
     */
    private static void loadSiteContent(Site site, Statement s) throws SQLException, ParseException {
        site.setDisUser(User.load(site.getDisUserId(), s));
        site.setCyvivioServiceUser(User.load(site.getCyvivioUserId(), s));
        List<VersionInfo> versionsList = new ArrayList<>();
        db.getAllChildrenForParent(site, VersionInfo.class, s, versionsList);
        site.setVersions(versionsList);
        site.setActiveVersion(loadActiveVersion(site, s));
    }

    public void setDisUserId(long disUserId) {
        this.disUserId = disUserId;
    }

    public long getDisUserId() {
        return disUserId;
    }

    public void setCyvivioUserId(long cyvivioUserId) {
        this.cyvivioUserId = cyvivioUserId;
    }

    public long getCyvivioUserId() {
        return cyvivioUserId;
    }

    public static Site loadByName(String name) {
        try (Connection conn = db.getConnection(); Statement s = conn.createStatement()) {
            return loadByName(name, s);
        } catch (ParseException | SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Same steps as loadById(long, Statement), but the probe is a name-constructed site, so it
     * also carries created=true and READY status.
     */
    public static Site loadByName(String name, Statement s) throws SQLException, ParseException {
        Site site = (Site) db.getByName(new Site(name), s);
        if (site != null) {
            loadSiteContent(site, s);
            return site;
        }
        return null;
    }

    /**
     * Reads the active version separately from the version list, so it may be absent from
     * getVersions.
     */
    private static VersionInfo loadActiveVersion(Site site, Statement s) throws SQLException {
        return db.loadSiteActiveVersion(site.getId(), s);
    }

    public static void invalidateHostForVersionOperation(
            String operationId,
            String hostName,
            String version,
            String hotfix,
            String revision
    ) {
        db.invalidateHostForVersionOperation(operationId, hostName, version, hotfix, revision);
    }

    public static void failHostInOperation(String operationId, String hostName) {
        db.failHostInOperation(operationId, hostName);
    }

    @SafeVarargs
    public final void loadHosts(Class<? extends HostChild>... childrenType) {
        loadHosts(false, childrenType);
    }

    /**
     * With includeDeleted false this is the plain varargs loadHosts. The result replaces hosts
     * completely, and each host then gets properties based on which child types were asked for.
     */
    public final void loadHosts(boolean includeDeleted, Class<? extends HostChild>... childrenType) {
        // Null or empty varargs mean "all child types", so loadHosts() with no arguments loads
        // everything.
        if (childrenType == null || childrenType.length == 0) {
            childrenType = Host.ALL_CHILD_TYPES;
        }
        hosts = db.getSiteHosts(this, includeDeleted, childrenType);
        setHostsProperties(hosts, childrenType);
    }

    /**
     * Same default for child types as loadHosts, but the result goes into hostsWithoutApprove and
     * hosts is left alone.
     */
    public final void loadHostsWithoutApprove(Class<? extends HostChild>... childrenType) {
        if (childrenType == null || childrenType.length == 0) {
            childrenType = Host.ALL_CHILD_TYPES;
        }
        hostsWithoutApprove = db.getHostsWithoutApprove(this, childrenType);
        setHostsProperties(hostsWithoutApprove, childrenType);
    }

    /**
     * Works out from the requested child types whether users, tags and versions were loaded, then
     * passes those three answers and this site to every host.
     */
    private void setHostsProperties(List<Host> list, Class<? extends HostChild>[] childrenType) {
        boolean usersLoaded = false;
        boolean tagsLoaded = false;
        boolean versionsLoaded = false;
        // A type counts for users, tags or versions when that class can be assigned to it. The
        // checks are an else-if chain, so each type sets at most one of the three.
        for (Class<? extends HostChild> type : childrenType) {
            if (type.isAssignableFrom(User.class)) {
                usersLoaded = true;
            }
            else if (type.isAssignableFrom(Tag.class)) {
                tagsLoaded = true;
            }
            else if (type.isAssignableFrom(VersionInfo.class)) {
                versionsLoaded = true;
            }
        }

        final boolean finalUsersLoaded = usersLoaded;
        final boolean finalTagsLoaded = tagsLoaded;
        final boolean finalVersionsLoaded = versionsLoaded;
        // Runs on a parallel stream, so hosts are handled in no set order, and every host gets the
        // same three flags and this same Site.
        list.stream().parallel().forEach(host -> host.setProperties(finalUsersLoaded, finalTagsLoaded, finalVersionsLoaded, this));
    }

    /**
     * Replaces uniqueHosts with the manager's result; until this runs the list is the empty one
     * from field setup.
     */
    public void loadUniqueHosts() {
        uniqueHosts = db.getUniqueHost(this);
    }

    public List<Host> getHostsWithoutApprove() {
        return hostsWithoutApprove;
    }

    public List<Host> getUniqueHosts() {
        return uniqueHosts;
    }

    /**
     * Asks the manager for the host ids of the operation, then loads each host with a separate
     * Host.loadById call, keeping the manager's order.
     */
    public List<Host> loadHostsForOperation(String operationId) {
        List<Host> result = new ArrayList<>();
        List<Long> hostIds = db.getHostsForOperation(operationId);
        for (Long l : hostIds) {
            long hostId = l;
            // Passes this site's id along with the host id, so each host is looked up within this
            // site.
            result.add(Host.loadById(id, hostId));
        }
        return result;
    }

    /**
     * Reads the stored wrapper text for the operation and unwraps its content. The content is
     * stamped with the current OperationIDStorage id rather than with the operation id passed in.
     */
    public AgentCommandMessageWrapper getVersionRepairAgentMessage(String operationId) throws IOException, JMSException {
        String wrappedMessageContent = db.getVersionRepairAgentMessage(operationId);
        Message wrappedMessage = AgentCommandMessageWrapper.fromString(wrappedMessageContent).getContent();
        // Callers that need another id overwrite it afterwards, as updateActiveVersionOperationId
        // does.
        wrappedMessage.setOperationId(OperationIDStorage.getId());
        return new AgentCommandMessageWrapper(wrappedMessage);
    }

    public void saveVersionRepairAgentMessage(String wrappedMessage) {
        db.saveVersionRepairAgentMessage(wrappedMessage);
    }

    private void saveVersionAgentMessage(String wrappedMessage, String version, String hotfix, String revision) {
        db.saveVersionAgentMessage(this.id, wrappedMessage, version, hotfix, revision);
    }

    public String getLastOperationIdForVersion(String version, String hotfix, String revision) {
        return db.getLastOperationIdForVersion(this.id, version, hotfix, revision);
    }

    public boolean checkIfScanningIsHanging(long checkDate) {
        return db.checkIfScanningIsHanging(this.id, checkDate);
    }

    /**
     * Sets the status directly and skips the state transition that setStatus applies.
     */
    public void initStatus(SiteStatus status) {
        changed = true;
        this.status = status;
    }

    /**
     * Order matters: created leads to an insert and clears changed, so a new site that was also
     * edited is inserted once and never updated in the same call. The users are then saved whether
     * or not the row was written.
     */
    public void save() throws SQLException {
        if (created) {
            insert();
            created = false;
            changed = false;
        }
        // Reached with changed still true only for a site that was not just inserted, for example
        // a loaded site after setName.
        if (changed) {
            update();
            changed = false;
            created = false;
        }
        // The service user is saved only when a DIS user exists and the two differ by equals, so a
        // site whose two users are equal saves that user once.
        if (disUser != null) {
            disUser.save();
            if (cyvivioServiceUser != null && !disUser.equals(cyvivioServiceUser)) {
                cyvivioServiceUser.save();
            }
        }
    }

    /**
     * Loads every site row, then fills each one. A failure is logged, and the list collected so
     * far is returned, possibly empty or with sites only partly filled.
     */
    public static List<Site> readAll() {
        List<Site> sites = new ArrayList<>();
        try (Connection conn = db.getConnection(); Statement s = conn.createStatement();) {
            db.getAll(Site.class, sites, s);
            for (Site site : sites) {
                loadSiteContent(site);
            }
        } catch (ParseException | SQLException e) {
            logger.error(e.getMessage(), e);
        }
        return sites;
    }

    /**
     * The id from db.insert must be assigned first, because the delay-group step below uses it;
     * the user relationship is keyed by name instead.
     */
    private void insert() throws SQLException {
        id = db.insert(this);
        db.insertSiteUserRelationship(name);
        db.insertSiteVersionDefaultInstallDelayGroup(id);
    }

    /**
     * Removes the row only through the manager; this object keeps its id and flags.
     */
    public void delete() throws SQLException {
        db.delete(this);
    }

    private void update() throws SQLException {
        db.update(this);
    }

    @Override
    public long getId() {
        return id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        changed = true;
    }

    /**
     * When hosts were never loaded, a new empty list is returned each time, so anything added to
     * it is not kept on the site.
     */
    public List<Host> getHosts() {
        return hosts == null ? new ArrayList<>() : hosts;
    }

    public void setHosts(List<Host> hosts) {
        this.hosts = hosts;
    }

    public User getDisUser() {
        return disUser;
    }

    /**
     * Keeps disUserId in step with the object, using 0 for null, and marks the site changed, so
     * loading a site counts as a change.
     */
    public void setDisUser(User disUser) {
        this.disUser = disUser;
        this.disUserId = disUser == null ? 0 : disUser.getId();
        changed = true;
    }

    public User getCyvivioServiceUser() {
        return cyvivioServiceUser;
    }

    public void setCyvivioServiceUser(User cyvivioServiceUser) {
        this.cyvivioServiceUser = cyvivioServiceUser;
        this.cyvivioUserId = cyvivioServiceUser == null ? 0 : cyvivioServiceUser.getId();
        changed = true;
    }

    public SiteStatus getStatus() {
        return status;
    }

    /**
     * Moves from the current status through SiteStatus.changeState, so a status must already be
     * present; to set one outright use initStatus.
     */
    public void setStatus(SiteStatus.ChangeCommand statusChangeCommand) {
        this.status = status.changeState(statusChangeCommand);
        changed = true;
    }

    public Date getStatusLastModified() {
        return statusLastModified;
    }

    /**
     * Two sites are equal when both id and name match, so two unsaved sites with id 0 and the same
     * name are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Site site = (Site) o;
        return id == site.id && Objects.equals(name, site.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    private void setVersions(List<VersionInfo> versions) {
        this.versions = versions;
    }

    public List<VersionInfo> getVersions() {
        return versions;
    }

    /**
     * Needs versions to be loaded. Version and revision must match exactly, while a null or empty
     * hotfix matches any hotfix.
     */
    public VersionInfo getCyvivioVersion(String version, String hotfix, String revision) {
        for (VersionInfo v : versions) {
            // For example, with versions 5.1/hf2/r7 and 5.1/hf3/r7, the call ("5.1", "", "r7")
            // returns the first one in list order, while ("5.1", "hf3", "r7") returns the second.
            if (v.getVersion().equals(version) && (hotfix == null || hotfix.equals("") || v.getHotfix().equals(hotfix)) && v.getRevision().equals(revision)) {
                return v;
            }
        }
        return null;
    }

    public VersionInfo getActiveVersion() {
        return activeVersion;
    }

    public boolean areThereOperationsInProgress() {
        return db.areThereOperationsInProgress(name);
    }

    public boolean versionOperationsInProgress(String version, String hotfix, String revision) {
        return db.versionOperationsInProgress(name, version, hotfix, revision);
    }

    public String serverWorkInProgressForHost(String version, String hotfix, String revision) {
        return db.serverWorkInProgressForHost(name, version, hotfix, revision);
    }

    public boolean abortServerWork(String version, String hotfix, String revision) {
        return db.abortServerWork(name, version, hotfix, revision);
    }

    public boolean isVersionOperationCompletedSuccessfully(String operationId) {
        return db.isVersionOperationCompletedSuccessfully(operationId);
    }

    public boolean isThereOtherActivateVersionOperation() {
        return db.areThereOtherActivateVersionOperations(this.id);
    }

    private void setActiveVersion(VersionInfo activeVersion) {
        this.activeVersion = activeVersion;
    }

    public boolean approveSiteConfiguration() {
        return db.approveSiteConfiguration(this.id);
    }

    public void updateAllHostsInProgressAsFailed() {
        db.updateAllHostsInProgressAsFailed(this.id);
    }

    public void resetInstalledVersions() {
        db.resetInstalledVersions(this.id);
    }

    public void repairInstalledVersion(VersionInfo version, List<String> hostNames) {
        db.repairInstalledVersions(this.id, version, hostNames);
    }

    /**
     * Moves the version's stored repair message from its last operation id to a new random one,
     * and then makes the database follow the same change.
     */
    public void updateActiveVersionOperationId(VersionInfo activeVersion) throws IOException {
        String oldOperationId = this.getLastOperationIdForVersion(
                activeVersion.getVersion(),
                activeVersion.getHotfix(),
                activeVersion.getRevision()
        );
        String newOperationId = String.valueOf(UUID.randomUUID());
        Message msg;
        // If the old message cannot be read or parsed, the error is logged and the method returns
        // before any id is changed, so nothing is half done.
        try {
            AgentCommandMessageWrapper am = this.getVersionRepairAgentMessage(oldOperationId);
            msg = am.getContent();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return;
        }
        // Replaces the id that getVersionRepairAgentMessage stamped from the current
        // OperationIDStorage value.
        msg.setOperationId(newOperationId);
        String currentOperationId = OperationIDStorage.getId();
        // The save runs while OperationIDStorage holds the old id, and the caller's id is put back
        // afterwards. An exception from the save would skip that restore.
        OperationIDStorage.setId(oldOperationId);
        this.saveVersionRepairAgentMessage(new AgentCommandMessageWrapper(msg).getContentAsString());
        OperationIDStorage.setId(currentOperationId);

        // Runs only after the message is saved, and hands both ids to the manager so it can switch
        // the version's records from old to new.
        db.updateActiveVersionOperationId(this, activeVersion, oldOperationId, newOperationId);
    }

    public static String findSiteForHost(String hostName) {
        return db.findSiteForHost(hostName);
    }

    /**
     * The scanning counter is keyed by site id, while the licensing counter below is keyed by site
     * name.
     */
    public void setCounterForScanningHosts(int hostQty) {
        db.setCounterForScanningHosts(id, hostQty);
    }

    public int decreaseScanningHostCounter() {
        return db.decreaseScanningHostCounter(id);
    }

    /**
     * Keyed by name, so renaming a site while a licensing count is open leaves that count under
     * the old name.
     */
    public void setCounterForLicensingHosts(int hostQty) {
        db.setCounterForLicensingHosts(name, hostQty);
    }

    public int decreaseLicensingHostCounter() {
        return db.decreaseLicensingHostCounter(name);
    }

    public Map<String, Set<String>> setScanningHostsAsFailed() {
        return db.setScanningHostsAsFailed(id);
    }

    public void ignoreHostInOperation(String siteName, String hostName, String version, String hotfix, String revision) {
        db.ignoreHostInOperation(siteName, hostName, version, hotfix, revision);
    }

    /**
     * Stores an AddVersionMessage for this version as its latest agent message. Requires a
     * non-null Cyvivio service user, whose name and password go into the message.
     */
    public void createAddVersionMessageAndSaveIntoVersionOperation(DisServer server, VersionInfo vi) throws IOException,
                                                                                                            JMSException {
        String version = vi.getVersion();
        String hotfix = vi.getHotfix();
        String revision = vi.getRevision();
        // Built from the three parts of vi, so the message points at the setup for exactly this
        // version, hotfix and revision.
        VersionInfoBase setupFile = new VersionInfoBase(version, hotfix, revision);
        boolean needAllJava = this.getWizardUnpackJava();
        AddVersionMessage addVersionMessage = new AddVersionMessage(
                name,
                server.getSetupRepository(),
                setupFile,
                server.isUsingTorrent(),
                null,
                DisServerImpl.getSetupPrefixes(),
                -1,
                needAllJava,
                getCyvivioServiceUser().getName(),
                getCyvivioServiceUser().getPassword(),
                this.loadCopyConfig(),
                null
        );

        // The speed limit is always -1 here, whatever maxSpeenKb holds.
        addVersionMessage.setMaxSpeenKb(-1);

        String operationId = getLastOperationIdForVersion(version, hotfix, revision);
        // The stored target status for the last operation wins; only when it is null is one worked
        // out from the type of the last repair message below.
        VersionStatus targetVersionStatus = getCyvivioTargetVersionStatus(operationId);

        AgentCommandMessageWrapper rm = getVersionRepairAgentMessage(operationId);
        Message m = rm.getContent();
        // For example, a last message that was a StopVersionMessage gives ACTIVE, and a
        // StartVersionMessage gives RUNNING. Any other type leaves the status null.
        if (targetVersionStatus == null) {
            if (m instanceof AddVersionMessage) {
                targetVersionStatus = VersionStatus.INSTALLED;
            } else if (m instanceof ActivateVersionMessage || m instanceof StopVersionMessage) {
                targetVersionStatus = VersionStatus.ACTIVE;
            } else if (m instanceof StartVersionMessage) {
                targetVersionStatus = VersionStatus.RUNNING;
            }
        }
        addVersionMessage.setTargetRepairVersionStatus(targetVersionStatus);

        // Carries over the source version for configuration copying from an earlier add message,
        // so a repeated add copies from the same place.
        if (m instanceof AddVersionMessage) {
            addVersionMessage.setCopyConfigurationFromVersion(((AddVersionMessage) m).getCopyConfigurationFromVersion());
        }

        AgentCommandMessageWrapper wrappedMessage = new AgentCommandMessageWrapper(addVersionMessage);
        saveVersionAgentMessage(wrappedMessage.getContentAsString(), version, hotfix, revision);
    }

    private VersionStatus getCyvivioTargetVersionStatus(String operationId) {
        return db.getCyvivioTargetVersionStatus(operationId);
    }

    public boolean isHostWithNameServerTagAbsent() {
        return db.isHostWithNameServerTagAbsent(this.id);
    }

    public String getInitialOperationName(VersionInfo vi) {
        return db.getInitialOperationName(this.id, vi);
    }

    public void saveHostLicenseKeys(
            String hostName,
            String hwKey,
            String serverLicenseKey,
            String oneCutLicenseKey,
            String webServiceLicenseKey,
            String dispatchLicenseKey,
            String clientLicenseKey,
            boolean isValid
    ) {
        db.saveHostLicenseKeys(
                hostName,
                hwKey,
                serverLicenseKey,
                oneCutLicenseKey,
                webServiceLicenseKey,
                dispatchLicenseKey,
                clientLicenseKey,
                isValid
        );
    }

    public void setRefreshLicenseInProgress(boolean isProgress) {
        db.setRefreshLicenseInProgress(name, isProgress);
    }

    public boolean getRefreshLicenseInProgress() {
        return db.getRefreshLicenseInProgress(name);
    }

    public long getRefreshLicenseLastModified() {
        return db.getRefreshLicenseLastModified(name);
    }

    public static String getCreator(long hostId) {
        return db.getCreator(hostId);
    }

    public String getOwner() {
        return db.getOwner(id);
    }

    /**
     * Rewrites the site name inside each version's last repair message, then renames the site in
     * host operations and logs.
     */
    public void updateSiteNameForEntities(String oldSiteName, String newSiteName) throws IOException, JMSException {
        // An empty list is reloaded straight from the manager without a Statement, so versions
        // saved after the site was loaded are included too.
        if (versions.isEmpty()) {
            versions = db.getAllChildrenForParent(this, VersionInfo.class);
        }
        for (VersionInfo v : versions) {
            String versionLastOperationId = getLastOperationIdForVersion(v.getVersion(), v.getHotfix(), v.getRevision());
            Message rm = getVersionRepairAgentMessage(versionLastOperationId).getContent();
            // Only messages that still carry the old name are rewritten, so running this twice
            // with the same names changes nothing the second time.
            if (rm != null && rm.getCyvivioSite().equals(oldSiteName)) {
                rm.setCyvivioSite(newSiteName);
                String currentOperationId = OperationIDStorage.getId();
                // Same swap as in updateActiveVersionOperationId: the save runs under the
                // version's last operation id, and the caller's id is restored afterwards.
                OperationIDStorage.setId(versionLastOperationId);
                saveVersionRepairAgentMessage(new AgentCommandMessageWrapper(rm).getContentAsString());
                OperationIDStorage.setId(currentOperationId);
            }
        }
        db.updateHostOperationsAndLogs(oldSiteName, newSiteName);
    }

    public boolean isCreateFromTemplate() {
        return createFromTemplate;
    }

    public void setCreateFromTemplate(boolean createFromTemplate) {
        this.createFromTemplate = createFromTemplate;
        this.changed = true;
    }

    public String getSqlServer() {
        return sqlServer;
    }

    public void setSqlServer(String sqlServer) {
        this.sqlServer = sqlServer;
        this.changed = true;
    }

    public String getSqlInstance() {
        return sqlInstance;
    }

    public void setSqlInstance(String sqlInstance) {
        this.sqlInstance = sqlInstance;
        this.changed = true;
    }

    public Integer getSqlPort() {
        return sqlPort;
    }

    public void setSqlPort(Integer sqlPort) {
        this.sqlPort = sqlPort;
        this.changed = true;
    }

    public String getSqlDatabase() {
        return sqlDatabase;
    }

    public void setSqlDatabase(String sqlDatabase) {
        this.sqlDatabase = sqlDatabase;
        this.changed = true;
    }

    public Integer getSqlDisAuthentication() {
        return sqlDisAuthentication;
    }

    public void setSqlDisAuthentication(Integer sqlDisAuthentication) {
        this.sqlDisAuthentication = sqlDisAuthentication;
        this.changed = true;
    }

    /**
     * True only when the value is exactly 1. The Integer is unboxed, so it must not be null, which
     * holds for sites loaded from a row.
     */
    public boolean isSqlDisTrustedConnection() {
        return this.sqlDisAuthentication == 1;
    }

    public String getSqlDisUser() {
        return sqlDisUser;
    }

    public void setSqlDisUser(String sqlDisUser) {
        this.sqlDisUser = sqlDisUser;
        this.changed = true;
    }

    public String getSqlDisPsw() {
        return sqlDisPsw;
    }

    public void setSqlDisPsw(String sqlDisPsw) {
        this.sqlDisPsw = sqlDisPsw;
        this.changed = true;
    }

    public Integer getSqlCyvivioAuthentication() {
        return sqlCyvivioAuthentication;
    }

    public void setSqlCyvivioAuthentication(Integer sqlCyvivioAuthentication) {
        this.sqlCyvivioAuthentication = sqlCyvivioAuthentication;
    }

    public String getSqlCyvivioUser() {
        return sqlCyvivioUser;
    }

    public void setSqlCyvivioUser(String sqlCyvivioUser) {
        this.sqlCyvivioUser = sqlCyvivioUser;
    }

    public String getSqlCyvivioPsw() {
        return sqlCyvivioPsw;
    }

    public void setSqlCyvivioPsw(String sqlCyvivioPsw) {
        this.sqlCyvivioPsw = sqlCyvivioPsw;
    }

    public String getSqlTemplateFile() {
        return sqlTemplateFile;
    }

    public void setSqlTemplateFile(String sqlTemplateFile) {
        this.sqlTemplateFile = sqlTemplateFile;
        this.changed = true;
    }

    public String getSqlDataFile() {
        return sqlDataFile;
    }

    public void setSqlDataFile(String sqlDataFile) {
        this.sqlDataFile = sqlDataFile;
        this.changed = true;
    }

    public String getConnectionMode() {
        return connectionMode;
    }

    public void setConnectionMode(String connectionMode) {
        this.connectionMode = connectionMode;
    }

    /**
     * Gives back the same long the constructor received, plus any flags set since then with
     * setDbCleanupFlagValue.
     */
    public long getCyvivioDbCleanupFlags() {
        return this.flags.toLong();
    }

    public boolean getDbCleanupFlagValue(CyvivioDbCleanupFlags.Flag flag) {
        return flags.getValue(flag);
    }

    /**
     * Only sets a flag; no method here clears one. It marks the site changed so save() writes the
     * new mask.
     */
    public void setDbCleanupFlagValue(CyvivioDbCleanupFlags.Flag flag) {
        flags.setValue(flag);
        this.changed = true;
    }

    public AutoInstallMode getAutoInstallMode() {
        return autoInstallMode;
    }

    public void setAutoInstallMode(AutoInstallMode autoInstallMode) {
        this.autoInstallMode = autoInstallMode;
        this.changed = true;
    }

    public String getSqlLogFile() {
        return sqlLogFile;
    }

    public void setSqlLogFile(String sqlLogFile) {
        this.sqlLogFile = sqlLogFile;
        this.changed = true;
    }

    public void cleanGenerationLog() {
        db.cleanGenerationLog(this.id);
    }

    /**
     * The returned record id is what updateGenerationLogRecordProgress and
     * closeGenerationLogRecord expect, so one stage's log is opened, updated and closed in that
     * order.
     */
    public long openGenerationLogRecord(String stageName) {
        return db.openGenerationLogRecord(this.id, stageName);
    }

    public void updateGenerationLogRecordProgress(long recordId, int progress) {
        db.updateGenerationLogRecordProgress(recordId, progress);
    }

    public void closeGenerationLogRecord(long recordId, String status, String comment) {
        db.closeGenerationLogRecord(recordId, status, comment);
    }

    public Set<Alias> getAllAliases() throws SQLException {
        return db.getAllAliases(this.id);
    }

    public Set<UncStorage> getAllUncStorages() throws SQLException {
        return db.getAllUncStorages(this.id);
    }

    public void saveAliases(Set<Alias> aliases) throws SQLException {
        db.saveAliases(this.id, aliases);
    }

    public void removeAllAliases() throws SQLException {
        db.removeAllAliases(this.id);
    }

    public List<NonUncStorage> getAllNonUncStorages() throws SQLException {
        return db.getAllNonUncStorages(this.id);
    }

    public void saveUncStorages(List<Map<String, Object>> uncStorages) throws SQLException {
        db.saveUncStorages(this.id, uncStorages);
    }

    public void resetUncStorages() throws SQLException {
        db.resetUncStorages(this.id);
    }

    public List<Map<String, String>> getChangedUncStorages() throws SQLException {
        return db.getChangedUncStorages(this.id);
    }

    public void saveNonUncStorages(List<NonUncStorage> nonUncStorages) throws SQLException {
        db.saveNonUncStorages(this.id, nonUncStorages);
    }

    public void resetNonUncStorages() throws SQLException {
        db.resetNonUncStorages(this.id);
    }

    public List<TransferSession> getAllTransferSessions() throws SQLException {
        return db.getAllTransferSessions(this.id);
    }

    public void saveTransferSessions(List<TransferSession> transferSessions) throws SQLException {
        db.saveTransferSessions(this.id, transferSessions);
    }

    public void resetTransferSessions() {
        db.resetTransferSessions(this.id);
    }

    public List<OtherMappingSrc> getAllOtherMappingSrcs() throws SQLException {
        return db.getAllOtherMappingSrcs(this.id);
    }

    public void saveOtherMappingSrcs(List<OtherMappingSrc> otherMappingSrcs) throws SQLException {
        db.saveOtherMappingSrcs(this.id, otherMappingSrcs);
    }

    public void resetOtherMappingSrcs() throws SQLException {
        db.resetOtherMappingSrcs(this.id);
    }

    public void cleanValidationLog() {
        db.cleanValidationLog(this.id);
    }

    public long openValidationLogRecord(String stageName) {
        return db.openValidationLogRecord(this.id, stageName);
    }

    public void closeValidationLogRecord(long recordId, String status, String comment) {
        db.closeValidationLogRecord(recordId, status, comment);
    }

    public static void invalidateSiteGenerationStatus(long siteId) {
        db.invalidateSiteGenerationStatus(siteId);
    }

    public void cleanDeployLog() {
        db.cleanDeployLog(this.id);
    }

    public long openDeployLogRecord(String stageName) {
        return db.openDeployLogRecord(this.id, stageName);
    }

    public void closeDeployLogRecord(long recordId, String status, String comment) {
        db.closeDeployLogRecord(recordId, status, comment);
    }

    public boolean isOverwriteExistingDatabase() {
        return overwriteExistingDatabase;
    }

    public void setOverwriteExistingDatabase(boolean overwriteExistingDatabase) {
        this.overwriteExistingDatabase = overwriteExistingDatabase;
    }

    /**
     * Reads the stored revision from the site's database, or from the wizard temp database when
     * its name is non-empty. A failed connection and an empty result both end at the same
     * IOException.
     */
    public String getCyvivioDbRevision() throws IOException {
        try (SqlExecutor executor = new SqlExecutor()) {
            // Login uses the DIS credentials, or a trusted connection when sqlDisAuthentication is
            // 1.
            if (executor.connect(
                    sqlServer,
                    disWizardTempDbName != null && !disWizardTempDbName.isEmpty() ? disWizardTempDbName : sqlDatabase,
                    sqlInstance,
                    sqlDisUser,
                    sqlDisPsw,
                    sqlPort,
                    isSqlDisTrustedConnection()
            )) {
                List<Map<String, Object>> rs = executor.executeSql(
                        "SELECT EnumValue FROM EnumTypes WHERE EnumType = N'Revision'"
                );
                // Only the first row is used if several come back.
                if (!rs.isEmpty()) {
                    return rs.get(0).get("EnumValue").toString();
                }
            }
        }
        throw new IOException(
                String.format("[Server] - Can not connect to MS SQL Server [%s], User [%s]", sqlServer, sqlDisUser)
        );
    }

    /**
     * Returns "" when the connection fails, when no row comes back, or after a logged IOException.
     * It uses the same database choice as getCyvivioDbRevision.
     */
    public String getCyvivioTempDbCollation() {
        try {
            try (SqlExecutor executor = new SqlExecutor()) {
                String dbName = disWizardTempDbName != null && !disWizardTempDbName.isEmpty()
                        ? disWizardTempDbName
                        : sqlDatabase;
                if (executor.connect(
                        sqlServer,
                        dbName,
                        sqlInstance,
                        sqlDisUser,
                        sqlDisPsw,
                        sqlPort,
                        isSqlDisTrustedConnection()
                )) {
                    // quotes in the name are doubled so it stays a single SQL literal
                    List<Map<String, Object>> rs = executor.executeSql(
                            String.format("SELECT DATABASEPROPERTYEX(N'%s', 'Collation') AS DbCollation",
                                    String.valueOf(dbName).replace("'", "''"))
                    );
                    if (!rs.isEmpty()) {
                        return rs.get(0).get("DbCollation").toString();
                    }
                }
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        return "";
    }

    /**
     * A non-empty targetDbCollation is returned as is and no connection is made. Otherwise the
     * server collation is queried, and "" is returned on failure.
     */
    public String getSqlServerCollation() {
        if (targetDbCollation != null && !targetDbCollation.isEmpty()) {
            return targetDbCollation;
        }
        try {
            try (SqlExecutor executor = new SqlExecutor()) {
                // The temp database name is used whenever it is non-null.
                if (executor.connect(
                        sqlServer,
                        disWizardTempDbName == null ? sqlDatabase : disWizardTempDbName,
                        sqlInstance,
                        sqlDisUser,
                        sqlDisPsw,
                        sqlPort,
                        isSqlDisTrustedConnection()
                )) {
                    List<Map<String, Object>> rs = executor.executeSql(
                            "select serverproperty ('collation') as SqlServerCollation"
                    );
                    if (!rs.isEmpty()) {
                        return rs.get(0).get("SqlServerCollation").toString();
                    }
                }
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        return "";
    }

    /**
     * Returns an empty list when the connection or query fails, after logging any IOException, so
     * an empty result does not tell the reason.
     */
    public List<String> getAllSqlServerCollations() {
        final List<String> result = new ArrayList<>();
        try (SqlExecutor executor = new SqlExecutor()) {
            if (executor.connect(
                    sqlServer,
                    disWizardTempDbName == null ? sqlDatabase : disWizardTempDbName,
                    sqlInstance,
                    sqlDisUser,
                    sqlDisPsw,
                    sqlPort,
                    isSqlDisTrustedConnection()
            )) {
                // Drops every collation whose name contains CS, SC or BIN anywhere, not only as a
                // suffix.
                List<Map<String, Object>> rs = executor.executeSql(
                        "SELECT name FROM sys.fn_helpcollations() where name not like '%CS%' and name not like '%SC%' and name not like '%BIN%';"
                );
                if (!rs.isEmpty()) {
                    rs.forEach(r -> result.add(r.get("name").toString()));
                }
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    public VersionInfo getWizardVersionForInstallation() {
        return db.getWizardVersionForInstallation(id);
    }

    public boolean getWizardUnpackJava() {
        return db.getWizardUnpackJava(id);
    }

    /**
     * This in-memory value is separate from getWizardUnpackJava, which reads from the database
     * each call.
     */
    public Boolean getUnpcakJava() {
        return unpcakJava;
    }

    public void setUnpcakJava(Boolean unpcakJava) {
        this.unpcakJava = unpcakJava;
    }

    public boolean getWizardIsActivate() {
        return db.getWizardIsActivate(id);
    }

    public boolean getStartCyvivioSiteOnDeployment() {
        return db.getIsStartCyvivioSiteOnDeployment(id);
    }

    public boolean isForceUpgradeWizard() {
        return forceUpgradeWizard;
    }

    public void setForceUpgradeWizard(boolean forceUpgradeWizard) {
        this.forceUpgradeWizard = forceUpgradeWizard;
    }

    public String getDsnName() {
        return dsnName;
    }

    /**
     * Changes the field and writes the value at once through the manager; setDsnName only changes
     * the field and does not mark the site changed.
     */
    public void saveDsnName(String dsnName) {
        this.dsnName = dsnName;
        db.saveDsnName(id, dsnName);
    }

    /**
     * Memory only: changed stays false, so save() will not store this value.
     */
    public void setDsnName(String dsnName) {
        this.dsnName = dsnName;
    }

    /**
     * Null and "" look the same to callers.
     */
    public String getDisWizardTempDbName() {
        return disWizardTempDbName == null ? "" : disWizardTempDbName;
    }

    public void saveDisWizardTempDbName(String tempDbName) {
        disWizardTempDbName = tempDbName;
        db.saveDisWizardTempDbName(id, tempDbName);
    }

    /**
     * Clears to "" rather than null, which getCyvivioDbRevision and getCyvivioTempDbCollation
     * treat like no temp database and fall back to sqlDatabase.
     */
    public void cleanDisWizardTempDbName() {
        disWizardTempDbName = "";
        db.cleanDisWizardTempDbName(id);
    }

    public boolean isConvertDbCollation() {
        return convertDbCollation;
    }

    public String getTargetDbCollation() {
        return targetDbCollation;
    }

    public boolean isUseExistingCyvivioDb() {
        return useExistingCyvivioDb;
    }

    public void setUseExistingCyvivioDb(boolean useExistingCyvivioDb) {
        this.useExistingCyvivioDb = useExistingCyvivioDb;
    }

    public void updateRestartedVersionInstallationHostsStatus(
            List<String> hosts,
            String version,
            String hotfix,
            String revision
    ) {
        db.updateRestartedVersionInstallationHostsStatus(name, hosts, version, hotfix, revision);
    }

    public long getDefaultVersionInstallationDelayId() {
        return db.getDefaultVersionInstallationDelayId(id);
    }

    public void clearUserUpdatedStatus() {
        db.clearUserUpdatedStatus(id);
    }

    public long getCleanupSiteDbFlags() {
        return db.getCleanupSiteDbFlags(id);
    }

    public String validateMapping() {
        return db.validateMapping(id);
    }

    public String getCreationRequestId() {
        return creationRequestId;
    }

    public void setCreationRequestId(String creationRequestId) {
        this.creationRequestId = creationRequestId;
    }

    /**
     * Updates the cache before the database, so this instance sees the new rules even if the write
     * to the database fails.
     */
    public void saveCopyConfig(String rules) {
        copyConfigRules.set(rules);
        db.saveCopyConfig(id, rules);
    }

    /**
     * Null or empty rules are ignored. A rule already present keeps its place, so adding "a" to
     * "a;b" saves "a;b" again.
     */
    public void addCopyConfig(String rule) {
        if (rule == null || rule.isEmpty()) {
            return;
        }
        LinkedHashSet<String> ruleSet = copyConfigRulesSet();
        ruleSet.add(rule);
        saveCopyConfig(String.join(";", ruleSet));
    }

    /**
     * Removing a rule that is not there still saves the unchanged string.
     */
    public void deleteCopyConfig(String rule) {
        LinkedHashSet<String> ruleSet = copyConfigRulesSet();
        ruleSet.remove(rule);
        saveCopyConfig(String.join(";", ruleSet));
    }

    /**
     * Replaces oldRule in place, or appends newRule if oldRule is missing. The set built below
     * then drops repeats: with "a;b;c", replacing "b" by "a" gives [a, a, c] and saves "a;c".
     */
    public void updateCopyConfig(String oldRule, String newRule) {
        if (newRule == null || newRule.isEmpty()) {
            return;
        }
        List<String> rules = new ArrayList<>(List.of(loadCopyConfig().split(";")));
        int idx = rules.indexOf(oldRule);
        if (idx >= 0) {
            rules.set(idx, newRule);
        } else {
            rules.add(newRule);
        }
        // LinkedHashSet keeps the first position of each rule, so order is kept while repeats are
        // dropped.
        saveCopyConfig(String.join(";", new LinkedHashSet<>(rules)));
    }

    /**
     * Double-checked loading: the lock on copyConfigRules is taken only while the value is null,
     * so concurrent first calls read the database once and get the same rules.
     */
    public String loadCopyConfig() {
        if (copyConfigRules.get() == null) {
            synchronized (copyConfigRules) {
                if (copyConfigRules.get() == null) {
                    String rules = db.loadCopyConfig(id);
                    // A null from the database means no stored rules, so the default is cached in
                    // their place; it is not written back.
                    if (rules == null) {
                        rules = DEFAULT_COPY_CONFIG_RULES;
                    }
                    copyConfigRules.set(rules);
                }
            }
        }
        return copyConfigRules.get();
    }

    /**
     * Returns a new set each time, so changing it has no effect until it is joined and passed to
     * saveCopyConfig.
     */
    private LinkedHashSet<String> copyConfigRulesSet() {
        return new LinkedHashSet<>(List.of(loadCopyConfig().split(";")));
    }

    public List<DelayGroup> loadSiteDelayGroup() {
        return db.loadSiteDelayGroup(getId());
    }

    /**
     * Read from the MAX_SPEED column, while setMaxSpeenKb does not mark the site changed, so
     * save() will not write a new value.
     */
    public long getMaxSpeenKb() {
        return maxSpeenKb;
    }

    public void setMaxSpeenKb(long maxSpeenKb) {
        this.maxSpeenKb = maxSpeenKb;
    }
}
