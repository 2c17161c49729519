package com.cyvivio.datamodel;

import com.cyvivio.server.db.DatabaseManager;
import com.cyvivio.server.db.H2XaDatabaseManager;
import com.cyvivio.server.utils.HostCheckSaver;
import com.cyvivio.utilities.NetworkInfo;
import com.cyvivio.utilities.WMIWrapper;
import com.cyvivio.utilities.WinLoginUtil;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.beans.Transient;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Host implements DisEntity, Comparable {
    private final static Logger logger = LoggerFactory.getLogger(Host.class);
    private final static DatabaseManager db = H2XaDatabaseManager.getInstance();
    private static final String FIELD_ID = "ID";
    private static final String FIELD_SITE_ID = "SITE_ID";
    private static final String FIELD_NAME = "NAME";
    private static final String FIELD_DIS_USER_ID = "DIS_USER_ID";
    private static final String FIELD_CYVIVIO_USER_ID = "CYVIVIO_USER_ID";
    private static final String FIELD_DIS_USER_UPDATED = "DIS_USER_UPDATED";
    private static final String FIELD_NETWORK_STATUS = "NETWORK_STATUS";
    private static final String FIELD_NETWORK_STATUS_LAST_MODIFIED = "NETWORK_STATUS_LAST_MODIFIED";
    private static final String FIELD_LAST_KNOWN_VERSION_ID = "LAST_KNOWN_VERSION_ID";
    private static final String FIELD_COMPATIBLE_MESSAGE = "COMPATIBLE_MESSAGE";
    private static final String FIELD_VERSION_INSTALLATION_DELAY = "VERSION_INSTALLATION_DELAY";
    private final static String FIELD_INSTALLATION_DELAY_ID = "INSTALLATION_DELAY_ID";
    private final static Set<VersionStatus> ACTIVE_STATUSES = Set.of(
            VersionStatus.ACTIVE,
            VersionStatus.RUNNING,
            VersionStatus.STARTING,
            VersionStatus.STOPPING
    );

    public static final String GROUPED_FIELD_USERS = "USERS";
    public static final String GROUPED_FIELD_TAGS = "TAGS";
    public static final String GROUPED_FIELD_VERSIONS = "VERSIONS";

    @SafeVarargs
    private static Class<? extends HostChild>[] getAllChildTypes(Class<? extends HostChild>... childTypes) {
        return childTypes;
    }

    static final Class<? extends HostChild>[] ALL_CHILD_TYPES = getAllChildTypes(
            User.class,
            Tag.class,
            VersionInfo.class
    );
    private boolean created = false;
    private boolean changed = false;
    private boolean tagsChanged = false;
    private boolean versionsChanged = false;
    private boolean mfChanged = false;
    private long id;
    private String name;
    private Site site;
    private User disUser;
    private User cyvivioServiceUser;
    private User rdpUser;
    private HostStatus status;
    private Date statusLastModified;
    private List<VersionInfo> cyvivioVersions;
    private List<Tag> tags;

    private VersionInfo lastKnownVersion;

    private String compatibleMessage;

    private long siteId;
    private long disUserId;
    private long cyvivioUserId;
    private boolean disUserUpdated = false;
    private long lastKnownVersionId;
    private long versionInstallationDelay = 0L;
    private long installationDelayId = 0L;
    private String osdiskstatus;
    private Long freeSpace;
    private Long diskSize;
    private boolean osUpdate = false;
    private boolean diskUpdate = false;
    private String osnamestatus;
    private String os;
    private Set<ManualFix> manualFixes = new HashSet<>();

    // used when reading from database
    public Host(ResultSet rs) throws SQLException {
        this(
                rs.getLong(FIELD_ID),
                rs.getLong(FIELD_SITE_ID),
                rs.getString(FIELD_NAME),
                rs.getLong(FIELD_DIS_USER_ID),
                rs.getLong(FIELD_CYVIVIO_USER_ID),
                rs.getBoolean(FIELD_DIS_USER_UPDATED),
                rs.getString(FIELD_NETWORK_STATUS),
                rs.getTimestamp(FIELD_NETWORK_STATUS_LAST_MODIFIED),
                rs.getLong(FIELD_LAST_KNOWN_VERSION_ID),
                rs.getString(FIELD_COMPATIBLE_MESSAGE),
                rs.getLong(FIELD_VERSION_INSTALLATION_DELAY),
                rs.getLong(FIELD_INSTALLATION_DELAY_ID)
        );

        ResultSetMetaData metaData = rs.getMetaData();
        int columnCnt = metaData.getColumnCount();
        for (int i = 1; i <= columnCnt; i++) {
            switch (metaData.getColumnName(i).toUpperCase()) {
                case Host.GROUPED_FIELD_USERS: {
                    String rawStr = rs.getString(i);
                    if (rawStr != null && !rawStr.isEmpty()) {
                        String[] rawData = rawStr.split("\u0002", -1);
                        if (!rawData[0].isEmpty()) {
                            this.setDisUser(new User(disUserId, rawData[0], rawData[1], rawData[2]));
                        }
                        if (!rawData[3].isEmpty()) {
                            this.setCyvivioServiceUser(new User(cyvivioUserId, rawData[3], rawData[4], rawData[5]));
                        }
                        changed = false; // set users manually and restore changed flag
                    }
                    break;
                }

                case Host.GROUPED_FIELD_TAGS: {
                    String rawStr = rs.getString(i);
                    if (rawStr != null && !rawStr.isEmpty()) {
                        List<Tag> tagList = Stream.of(rawStr.split("\u0001"))
                                .map(str -> {
                                    String[] tagStr = str.split("\u0002");
                                    return new Tag(
                                            Long.parseLong(tagStr[0]),
                                            tagStr[1],
                                            Boolean.parseBoolean(tagStr[2]));
                                })
                                .collect(Collectors.toList());
                        this.tags = tagList;
                    }
                    break;
                }

                case Host.GROUPED_FIELD_VERSIONS: {
                    String rawStr = rs.getString(i);
                    if (rawStr != null && !rawStr.isEmpty()) {
                        String[] versionStr = rawStr.split("\u0001");

                        String[] lastKnownVersionStr = versionStr[0].split("\u0002");
                        if (lastKnownVersionStr.length == 4) {
                            this.setLastKnownVersion(
                                    new VersionInfo(
                                            Long.parseLong(lastKnownVersionStr[0]),
                                            lastKnownVersionStr[1],
                                            lastKnownVersionStr[2],
                                            lastKnownVersionStr[3]
                                    )
                            );
                        }

                        List<VersionInfo> vList = new ArrayList<>();
                        Set<ManualFix> mfSet = new HashSet<>();
                        Stream.of(versionStr)
                                .skip(1)
                                .forEach(
                                        str -> {
                                            String[] vStr = str.split("\u0002");

                                            VersionInfo versionInfo = new VersionInfo(
                                                    Long.parseLong(vStr[0]),
                                                    vStr[1],
                                                    vStr[2],
                                                    vStr[3],
                                                    vStr[4],
                                                    vStr[5]);

                                            vList.add(versionInfo);

                                            int mfNo = Integer.parseInt(vStr[7]);
                                            if (mfNo > 0) {
                                                mfSet.add(new ManualFix(
                                                        Long.parseLong(vStr[6]),
                                                        mfNo,
                                                        vStr[8],
                                                        versionInfo
                                                ));
                                            }
                                        }
                                );
                        this.cyvivioVersions = vList;
                        this.manualFixes = mfSet;
                    }
                    break;
                }
                default:
            }
        }
    }

    // constructor for creating new host;
    public Host() {
        id = 0;
    }

    public Host(Site site, String hostName, boolean ignoreResolving) throws UnknownHostException {
        id = 0;
        this.site = site;
        this.name = ignoreResolving ? hostName : NetworkInfo.getCanonicalName(hostName).toUpperCase();
        this.disUser = site.getDisUser();
        this.cyvivioServiceUser = site.getCyvivioServiceUser();
        this.cyvivioVersions = new ArrayList<>();
        this.tags = new ArrayList<>();
        this.status = HostStatus.CREATED;
        this.statusLastModified = new Date();
        this.created = true;
    }

    public Host(Site site, String hostName) throws UnknownHostException {
        id = 0;
        this.site = site;
        this.name = NetworkInfo.getCanonicalName(hostName).toUpperCase();
        this.disUser = site.getDisUser();
        this.cyvivioServiceUser = site.getCyvivioServiceUser();
        this.cyvivioVersions = new ArrayList<>();
        this.tags = new ArrayList<>();
        this.status = HostStatus.CREATED;
        this.statusLastModified = new Date();
        this.created = true;
    }

    // constructor for loading host from db
    // NOT loading users, !!! loading only IDs
    public Host(long id, long siteId, String hostName, long disUserId, long cyvivioUserId,
                boolean disUserUpdated, String status, Date lastModified, long lastKnownVersionId,
                String compatibleMessage, long versionInstallationDelay, long installationDelayId) {

        this.id = id;
        this.name = hostName.toUpperCase();

        this.siteId = siteId;
        this.disUserId = disUserId;
        this.cyvivioUserId = cyvivioUserId;
        this.disUserUpdated = disUserUpdated;
        this.status = status == null ? null : HostStatus.valueOf(status);
        this.statusLastModified = lastModified;
        this.lastKnownVersionId = lastKnownVersionId;
        this.compatibleMessage = compatibleMessage;
        this.versionInstallationDelay = versionInstallationDelay;
        this.installationDelayId = installationDelayId;
    }

    private Host(long siteId, long id, Statement s) throws SQLException, ParseException {
        this.site = Site.loadById(siteId, s);
        this.id = id;
    }

    private Host(String site, String name, Statement s) throws SQLException, ParseException {
        this.site = Site.loadByName(site, s);
        this.name = name;
    }

    public static Host loadByName(String site, String name) {
        try (Connection conn = db.getConnection();
             Statement s = conn.createStatement()) {
            return loadByName(site, name, s);
        } catch (ParseException | SQLException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    public static Host loadByName(String site, String name, Statement s) throws SQLException, ParseException {
        Host host = (Host) db.getByName(new Host(site, name.toUpperCase(), s), s);
        if (host == null) return null;

        return getHostProperties(host, s);
    }

    @NotNull
    private static Host getHostProperties(Host host, Statement s) throws SQLException, ParseException {
        host.setSite(Site.loadById(host.getSiteId(), s));
        host.setDisUser(User.load(host.getDisUserId(), s));
        host.setCyvivioServiceUser(User.load(host.getCyvivioUserId(), s));
        List<VersionInfo> versionList = new ArrayList<>();
        List<Tag> tagList = new ArrayList<>();
        host.setCyvivioVersions(db.getAllChildrenForParent(host, VersionInfo.class, s, versionList));
        host.setTags(db.getAllChildrenForParent(host, Tag.class, s, tagList));
        host.setLastKnownVersion(VersionInfo.load(host.getLastKnownVersionId(), s));
        return host;
    }

    // loads associated objects: site, users, tags and versions (if it is needed)
    void setProperties(boolean usersLoaded, boolean tagsLoaded, boolean versionsLoaded, Site site) {
        this.setSite(site);

        if (!usersLoaded) { // if users are loaded in host constructor -> do not load them again here ;
            this.setDisUser(User.load(this.getDisUserId()));
            this.setCyvivioServiceUser(User.load(this.getCyvivioUserId()));
        }

        if (!tagsLoaded) { // tags are not loaded in host constructor.
            this.setTags(db.getAllChildrenForParent(this, Tag.class));
        }

        if (!versionsLoaded) { // versions are not loaded in host constructor.
            this.setCyvivioVersions(db.getAllChildrenForParent(this, VersionInfo.class));
            this.setLastKnownVersion(VersionInfo.load(this.getLastKnownVersionId()));
        }
    }

    public static Host loadById(long siteId, long id) {
        try (Connection conn = db.getConnection();
             Statement s = conn.createStatement()) {
            return loadById(siteId, id, s);
        } catch (ParseException | SQLException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    public static Host loadById(long siteId, long id, Statement s) throws SQLException, ParseException {
        Host host = (Host) db.getById(new Host(siteId, id, s), s);
        if (host == null) return null;

        return getHostProperties(host, s);
    }

    public static Host loadHostByNameWithoutSite(String agentHostCanonicalName) {
        try (Connection conn = db.getConnection();
             Statement s = conn.createStatement()) {
            Host host = db.loadHostByNameWithoutSite(agentHostCanonicalName, s);
            if (host != null) {
                host.setDisUser(User.load(host.getDisUserId(), s));
            }
            return host;
        } catch (ParseException | SQLException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    public static List<String> checkStuckOperationsOnHosts(long checkDateForHostOp, long checkDateForServerOp) {
        return db.checkStuckOperationsOnHosts(checkDateForHostOp, checkDateForServerOp);
    }

    public static List<Host> readAll() {
        return db.getAll(Host.class);
    }

    public static List<Host> readAllWorkingHosts() {
        return db.readAllWorkingHosts();
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        tagsChanged = true;
        this.tags = tags;
    }

    public boolean addTag(Tag tag2Add) {
        try {
            if (tags.stream()
                    .noneMatch(tag -> tag.getId() == tag2Add.getId())) {
                tags.add(tag2Add);
                return true;
            }
            return false;
        } catch (Exception ex) {
            logger.error("npe", ex);
            return false;
        }
    }

    public boolean deleteTag(long tagId) {
        boolean result = tags.removeIf(tag -> tag.getId() == tagId);
        tagsChanged |= result;
        return result;
    }

    public Date getLastModifiedDate() {
        return db.getLastModifiedDate(OperationIDStorage.getId(), site.getName(), name);
    }

    public boolean isChanged() {
        for (VersionInfo versionInfo : cyvivioVersions) {
            if (versionInfo.isChanged())
                return true;
        }
        return changed;
    }

    public void save() throws SQLException {
        if (disUser != null) {
            disUser.save();
            if (cyvivioServiceUser != null && !disUser.equals(cyvivioServiceUser))
                cyvivioServiceUser.save();
        }

        if (rdpUser != null) {
            rdpUser.save();
        }

        if (created) {
            insert();
            created = false;
            changed = false;
        }

        if (changed) {
            update();
            changed = false;
        }

        if (site != null) {
            for (VersionInfo versionInfo : cyvivioVersions) {
                versionInfo.save(site.getId(), id);
            }
            if (tagsChanged) {
                db.removeHostTagRelation(site.getId(), id, 0);
                tagsChanged = false;
            }
            for (Tag tag : tags) {
                try {
                    db.createHostTagRelation(site.getId(), id, tag);
                } catch (Exception ignored) {
                }
            }
        }

        if (versionsChanged) {
            db.createVersionHostRelation(this.id, cyvivioVersions);
            versionsChanged = false;
        }

        if (mfChanged) {
            db.saveMFsonHost(this.id, manualFixes);
            mfChanged = false;
        }
    }

    public void updateStatus() throws SQLException {
        db.updateHostStatus(this);
    }

    private void insert() throws SQLException {
        id = db.insert(this);
        if (id == 0) {
            id = db.getHostIdByName(name);
        }
        db.insertSiteHostRelation(site.getId(), id, installationDelayId);
    }

    private void update() throws SQLException {
        db.update(this);
        db.updateSiteHostRelation(site.getId(), id, installationDelayId);
    }

    public void delete() {
        db.deleteHostFromSite(site.getId(), id);
    }

    public void deleteInstantly() {
        db.deleteHostFromSiteInstantly(site.getId(), id);
    }

    public void deleteVersion(String version, String hotfix, String revision) {
        VersionInfo dv = getCyvivioVersion(version, hotfix, revision);
        if (dv != null) {
            try {
                dv.delete(site.getId());
            } catch (SQLException e) {
                logger.error(e.getMessage(), e);
            }
        }
        cyvivioVersions.remove(dv);
        versionsChanged = true;
        changed = true;
    }

    @Override
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        try {
            this.name = NetworkInfo.getCanonicalName(name).toUpperCase();
        } catch (UnknownHostException e) {
            this.name = name.toUpperCase();
        }
        changed = true;
    }

    public Site getSite() {
        return site;
    }

    public void setSite(Site site) {
        this.site = site;
        changed = true;
    }

    public List<VersionInfo> getCyvivioVersions() {
        return this.cyvivioVersions == null ? new ArrayList<>() : this.cyvivioVersions;
    }

    public VersionInfo getCyvivioVersion(String version, String hotfix, String revision) {
        for (VersionInfo v : cyvivioVersions)
            if (v.getVersion().equals(version) && (hotfix == null || hotfix.equals("") || v.getHotfix().equals(hotfix)) && v.getRevision().equals(revision))
                return v;
        return null;
    }

    public void loadCyvivioVersions() {
        this.cyvivioVersions = db.getAllChildrenForParent(this, VersionInfo.class);
    }

    public VersionInfo getActiveCyvivioVersion() {
        return cyvivioVersions.stream()
                .filter(v -> ACTIVE_STATUSES.contains(v.getStatus()))
                .findAny()
                .orElse(null);
    }

    public VersionInfo getLastKnownVersion() {
        return lastKnownVersion;
    }

    public void setLastKnownVersion(VersionInfo lastKnownVersion) {
        this.lastKnownVersion = lastKnownVersion;
        changed = true;
    }

    public void setCyvivioVersions(List<VersionInfo> cyvivioVersions) {
        changed = true;
        versionsChanged = true;
        this.cyvivioVersions = cyvivioVersions;
    }

    public void addCyvivioVersion(VersionInfo version) {
        addCyvivioVersion(version, true);
    }

    public void addCyvivioVersion(VersionInfo version, boolean newVerisonOp) {
        if (!cyvivioVersions.contains(version)) {
            if (newVerisonOp)
                version.setNewOperation(true);
            cyvivioVersions.add(version);
            changed = true;
            versionsChanged = true;
        }
    }

    public User getRdpUser() {
        return rdpUser;
    }

    public void setRdpUser(User rdpUser) {
        this.rdpUser = rdpUser;
        changed = true;
    }

    public User getDisUser() {
        return disUser;
    }

    public User getCyvivioServiceUser() {
        return cyvivioServiceUser;
    }

    public HostStatus getStatus() {
        return status;
    }

    public Map<String, VersionStatus> getVersionOperationStatus(String operationId) {
        return db.getVersionOperationStatus(name, operationId);
    }

    public void setDisUser(User disUser) {
        this.disUser = disUser;
        disUserId = (disUser == null) ? 0 : disUser.getId();
        changed = true;
    }

    public void setCyvivioServiceUser(User cyvivioServiceUser) {
        this.cyvivioServiceUser = cyvivioServiceUser;
        cyvivioUserId = (cyvivioServiceUser == null) ? 0 : cyvivioServiceUser.getId();
        changed = true;
    }

    public void setStatus(HostStatus.ChangeCommand statusChangeCommand) {
        status = status.changeState(statusChangeCommand);
        changed = true;
    }

    public void initStatus(HostStatus status) {
        if (this.status != HostStatus.DELETED) {
            this.changed = true;
            this.status = status;
        }
    }

    @Transient
    public AgentServiceStatus getAgentServiceStatus(){
        try (WinLoginUtil ignored = new WinLoginUtil().impersonateUser(disUser.parseUserName(), disUser.getPassword())){
            FQDN fqdn = disUser.parseUserName();
            WMIWrapper wmiWrapper = new WMIWrapper(fqdn.getUserName(), disUser.getPassword(), fqdn.getDomainName(), getName());
            Map<String, String> map = wmiWrapper.execute("select * from Win32_Service WHERE Name=\\\"DIS_AGENT\\\"");
            if(map != null && map.containsKey("State")){
                switch (map.get("State")){
                    case "Stopped":{
                        return AgentServiceStatus.SERVICE_STOPPED;
                    }
                    case "Start Pending":{
                        return AgentServiceStatus.SERVICE_START_PENDING;
                    }
                    case "Stop Pending":{
                        return AgentServiceStatus.SERVICE_STOP_PENDING;
                    }
                    case "Running":{
                        return AgentServiceStatus.SERVICE_RUNNING;
                    }
                    case "Continue Pending":{
                        return AgentServiceStatus.SERVICE_CONTINUE_PENDING;
                    }
                    case "Pause Pending":{
                        return AgentServiceStatus.SERVICE_PAUSE_PENDING;
                    }
                    case "Paused":{
                        return AgentServiceStatus.SERVICE_PAUSED;
                    }
                    default:{
                        return AgentServiceStatus.UNKNOWN;
                    }
                }
            }
        }catch (Exception e){
            if (e.getMessage() != null && e.getMessage().contains("(Exit value: 1060")) {
                logger.info("DIS Agent did not exist on host [{}] before!", name);
            } else {
                logger.error("getAgentServiceStatus: {}", e.getMessage(), e);
            }
        }
        return AgentServiceStatus.UNKNOWN;
    }

    public String getCompatibleMessage() {
        return compatibleMessage;
    }

    public void setCompatibleMessage(String compatibleMessage) {
        this.compatibleMessage = compatibleMessage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Host host = (Host) o;
        return id == host.id &&
                Objects.equals(name, host.name) &&
                Objects.equals(site, host.site);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, site);
    }

    public long getSiteId() {
        return siteId;
    }

    public long getDisUserId() {
        return disUserId;
    }

    public long getCyvivioUserId() {
        return cyvivioUserId;
    }

    public long getLastKnownVersionId() {
        return lastKnownVersionId;
    }

    public Date getStatusLastModified() {
        return statusLastModified;
    }

    public boolean getDisUserUpdated() {
        return disUserUpdated;
    }

    public void setDisUserUpdated(boolean disUserUpdated) {
        this.disUserUpdated = disUserUpdated;
        changed = true;
    }

    public void updateHardwareKey(String hostHardwareKey) {
        db.updateHardwareKey(name, hostHardwareKey);
    }

    public void updateCyvivioServiceStatus(String status) {
        db.updateCyvivioServiceStatus(site.getId(), id, status);
    }

    public void updateNameServiceStatus(String status) {
        db.updateNameServiceStatus(site.getId(), id, status);
    }

    public void updateCredentialStatus(String status) {
        db.updateCredentialStatus(site.getId(), id, status);
    }

    public void updateOsStatus(String os, String status) {
        db.updateOsStatus(site.getId(), this.getId(), os, status);
        this.osnamestatus = status;
        this.os = os;

        this.osUpdate = true;
        HostCheckSaver.getInstance().addEntity(this);
    }

    public void updateDiskStatus(Long freeSpace, Long diskSize, String status){
        this.osdiskstatus = status;
        this.freeSpace = freeSpace;
        this.diskSize = diskSize;
        this.diskUpdate = true;
        HostCheckSaver.getInstance().addEntity(this);
    }

    public void saveDWmiCheck() {
        if(this.diskUpdate) {
            this.diskUpdate = false;
            db.updateDiskStatus(site.getId(), this.getId(), freeSpace, diskSize, osdiskstatus);
        }
        if(this.osUpdate) {
            this.osUpdate = false;
            db.updateOsStatus(site.getId(), this.getId(), os, osnamestatus);
        }
    }

    public void setCheckingStatuses(boolean credentials, boolean os, boolean diskSize, boolean cyvivioService, boolean nameService) {
        db.setCheckingStatuses(site.getId(), id, credentials, os, diskSize, cyvivioService, nameService);
    }

    public void createCyvivioServicesStatusRecord() {
        db.createHostCyvivioServicesStatusRecord(site.getId(), id);
    }

    public HostDetails getDetails() {
        return db.getHostDetails(site.getId(), id);
    }

    public static List<Long> checkHostDetailStuckIds(long checkDate) {
        return db.checkHostDetailStuckIds(checkDate);
    }

    public static void clearHostDetailStuckChecking(long checkDate) {
        db.clearHostDetailStuckChecking(checkDate);
    }

    public static boolean setDisUserChangedStatus(long changedUserId) {
        return db.setDisUserChangedStatus(changedUserId);
    }

    public long getVersionInstallationDelay() {
        return versionInstallationDelay;
    }

    public void setVersionInstallationDelay(long versionInstallationDelay) {
        this.versionInstallationDelay = versionInstallationDelay;
    }

    public long getInstallationDelayId() {
        return installationDelayId;
    }

    public void setInstallationDelayId(long installationDelayId) {
        this.installationDelayId = installationDelayId;
    }

    public String getInstallationDelayGroup() {
        return db.getInstallationDelayGroup(this.installationDelayId);
    }

    @Override
    public int compareTo(@NotNull Object o) {
        if (o != null && o instanceof Host) {
            return this.getName().compareTo(((Host) o).getName());
        }
        else return 1;
    }

    public void addManualFix(ManualFix manualFix) throws VersionNotFoundException {
        changed = true;
        mfChanged = true;

        if (manualFix == null)
            return;

        VersionInfo versionInfo = VersionInfo.load(manualFix.getVersionInfo().getId());
        if (versionInfo != null && cyvivioVersions.contains(versionInfo)) {
            List<ManualFix> forRemove = manualFixes.stream()
                    .filter(item -> item.getVersionInfo().equals(manualFix.getVersionInfo()))
                    .collect(Collectors.toList());
            manualFixes.removeAll(forRemove);
            manualFixes.add(manualFix);
        } else {
            throw new VersionNotFoundException(versionInfo, manualFix.getId());
        }
    }

    public void removeManualFix(ManualFix manualFix) {
        changed = true;
        mfChanged = true;
        manualFixes.remove(manualFix);
    }

    public void loadMFsForHost() {
        manualFixes = new HashSet<>(db.loadMFsForHost(this));
    }

    public Set<ManualFix> getManualFixes() {
        return manualFixes;
    }

    public void setManualFixes(Set<ManualFix> manualFixes) {
        changed = true;
        mfChanged = true;
        this.manualFixes = manualFixes;
    }

}
