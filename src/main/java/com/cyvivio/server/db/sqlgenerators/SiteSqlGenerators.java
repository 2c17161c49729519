/*
 * Builds the SQL text used to store, load and delete Site rows and to list the hosts attached to a
 * site. Values are written straight into the SQL strings with String.format, and string values go
 * through quotedStringOrNull. Several of the returned strings hold more than one statement
 * separated by semicolons. The host-listing methods get four SQL fragments from joinChildren and
 * place them in a fixed order: temporary-table setup, extra select columns, extra joins, and
 * finally the drops, which come after the SELECT's own semicolon. Timestamps come from the
 * inherited dateFormatter at the moment the SQL is generated.
 */
package com.cyvivio.server.db.sqlgenerators;

import com.cyvivio.datamodel.DisEntity;
import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.HostChild;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.Tag;
import com.cyvivio.datamodel.User;
import com.cyvivio.datamodel.VersionInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SiteSqlGenerators extends SqlGenerator<Site> {
    //keys for map in joinChildren method
    private static final String CREATE_TEMPORARY_TABLES = "CREATE_TEMPORARY_TABLES";
    private static final String CHILDREN_FIELDS = "CHILDREN_FIELDS";
    private static final String JOINED_TABLES = "JOINED_TABLES";
    /**
     * The drop fragment goes after the main query's terminating semicolon, so the temporary tables
     * still exist while the SELECT runs.
     */
    private static final String DROP_TEMPORARY_TABLES = "DROP_TEMPORARY_TABLES";

    /**
     * The first format argument adds ", WIZARD_UNPACK_JAVA" to the column list and the last adds
     * the matching value, both only when getUnpcakJava is non-null, so the column and value counts
     * always agree. For example, an unpack value of 1 ends the statement with "MAX_SPEED ,
     * WIZARD_UNPACK_JAVA) VALUES (..., 1)". STATUS and CONNECTION_MODE are wrapped in quotes by
     * the template, not by quotedStringOrNull, so their quotes are not doubled. Nullable numeric
     * fields become the keyword NULL, and booleans print as true or false.
     */
    @Override
    public String getInsertSql(DisEntity disEntity) {
        var site = (Site) disEntity;
        return String.format("""
                INSERT INTO SITE (NAME, DIS_USER_ID, CYVIVIO_USER_ID, STATUS, STATUS_LAST_MODIFIED, CREATE_FROM_TEMPLATE, SQL_SERVER, SQL_INSTANCE, SQL_PORT, SQL_DATABASE, SQL_DIS_AUTHENTICATION, SQL_DIS_USER, SQL_DIS_PASSWORD, SQL_CYVIVIO_AUTHENTICATION, SQL_CYVIVIO_USER, SQL_CYVIVIO_PASSWORD, SQL_TEMPLATE_FILE, SQL_DATA_FILE, SQL_LOG_FILE, SQL_OVERWRITE_EXISTING_DATABASE, FORCE_UPGRADE_WIZARD, HOSTS_DSN_NAME, USE_EXISTING_CYVIVIO_DB, CONNECTION_MODE, CLEAN_SITE_DB_FLAGS, AUTO_INSTALL_MODE, CREATION_REQUEST_ID, MAX_SPEED %s) VALUES (%s, %s, %s, '%s', '%s', %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, '%s', %s, %s, %s, %s %s);""",
                site.getUnpcakJava() == null ? "" : ", WIZARD_UNPACK_JAVA",
                quotedStringOrNull(site.getName()),
                site.getDisUserId(),
                site.getCyvivioUserId(),
                site.getStatus().toString(),
                dateFormatter.format(new java.util.Date()),
                site.isCreateFromTemplate(),
                quotedStringOrNull(site.getSqlServer()),
                quotedStringOrNull(site.getSqlInstance()),
                site.getSqlPort() == null ? "NULL" : site.getSqlPort(),
                quotedStringOrNull(site.getSqlDatabase()),
                site.getSqlDisAuthentication() == null ? "NULL" : site.getSqlDisAuthentication(),
                quotedStringOrNull(site.getSqlDisUser()),
                quotedStringOrNull(site.getSqlDisPsw()),
                site.getSqlCyvivioAuthentication() == null ? "NULL" : site.getSqlCyvivioAuthentication(),
                quotedStringOrNull(site.getSqlCyvivioUser()),
                quotedStringOrNull(site.getSqlCyvivioPsw()),
                quotedStringOrNull(site.getSqlTemplateFile()),
                quotedStringOrNull(site.getSqlDataFile()),
                quotedStringOrNull(site.getSqlLogFile()),
                site.isOverwriteExistingDatabase(),
                site.isForceUpgradeWizard(),
                quotedStringOrNull(site.getDsnName()),
                site.isUseExistingCyvivioDb(),
                site.getConnectionMode(),
                site.getCyvivioDbCleanupFlags(),
                site.getAutoInstallMode().getValue(),
                quotedStringOrNull(site.getCreationRequestId()),
                site.getMaxSpeenKb(),
                site.getUnpcakJava() == null ? "" : String.format(", %s", site.getUnpcakJava()));
    }

    /**
     * User ids are read from the linked User objects, and 0 is written when a link is absent.
     * CREATE_FROM_TEMPLATE, CREATION_REQUEST_ID and WIZARD_UNPACK_JAVA are not in the SET list, so
     * only the insert ever sets them. STATUS_LAST_MODIFIED is reset to the current time on every
     * update, even when the status is unchanged.
     */
    @Override
    public String getUpdateSql(DisEntity disEntity) {
        var site = (Site) disEntity;
        return String.format("UPDATE SITE SET NAME = %s, DIS_USER_ID = %s, CYVIVIO_USER_ID = %s, STATUS = '%s', STATUS_LAST_MODIFIED = '%s', SQL_SERVER = %s, SQL_INSTANCE = %s, SQL_PORT = %s, SQL_DATABASE = %s, SQL_DIS_AUTHENTICATION = %s, SQL_DIS_USER = %s, SQL_DIS_PASSWORD = %s, SQL_CYVIVIO_AUTHENTICATION = %s, SQL_CYVIVIO_USER = %s, SQL_CYVIVIO_PASSWORD = %s, SQL_TEMPLATE_FILE = %s, SQL_DATA_FILE = %s, SQL_LOG_FILE = %s, SQL_OVERWRITE_EXISTING_DATABASE = %s, FORCE_UPGRADE_WIZARD = %s, HOSTS_DSN_NAME = %s, USE_EXISTING_CYVIVIO_DB = %s, CONNECTION_MODE = '%s', CLEAN_SITE_DB_FLAGS = %s, AUTO_INSTALL_MODE = %s, MAX_SPEED = %s WHERE id = %s",
                quotedStringOrNull(site.getName()),
                site.getDisUser() == null ? 0 : site.getDisUser().getId(),
                site.getCyvivioServiceUser() == null ? 0 : site.getCyvivioServiceUser().getId(),
                site.getStatus().toString(),
                dateFormatter.format(new java.util.Date()),
                quotedStringOrNull(site.getSqlServer()),
                quotedStringOrNull(site.getSqlInstance()),
                site.getSqlPort() == null ? "NULL" : site.getSqlPort(),
                quotedStringOrNull(site.getSqlDatabase()),
                site.getSqlDisAuthentication() == null ? "NULL" : site.getSqlDisAuthentication(),
                quotedStringOrNull(site.getSqlDisUser()),
                quotedStringOrNull(site.getSqlDisPsw()),
                site.getSqlCyvivioAuthentication() == null ? "NULL" : site.getSqlCyvivioAuthentication(),
                quotedStringOrNull(site.getSqlCyvivioUser()),
                quotedStringOrNull(site.getSqlCyvivioPsw()),
                quotedStringOrNull(site.getSqlTemplateFile()),
                quotedStringOrNull(site.getSqlDataFile()),
                quotedStringOrNull(site.getSqlLogFile()),
                site.isOverwriteExistingDatabase(),
                site.isForceUpgradeWizard(),
                quotedStringOrNull(site.getDsnName()),
                site.isUseExistingCyvivioDb(),
                site.getConnectionMode(),
                site.getCyvivioDbCleanupFlags(),
                site.getAutoInstallMode().getValue(),
                site.getMaxSpeenKb(),
                site.getId());
    }

    /**
     * Returns a multi-statement script, so whatever runs it must accept several statements. HOST,
     * OPERATION_ON_HOST and VERSION_ON_HOST rows are removed only for hosts linked to this site
     * and to no other site. For example, a host linked to sites 5 and 7 survives when site 5 is
     * deleted and loses only its HOST_ON_SITE link. These three deletes read HOST_ON_SITE, so they
     * must run before the HOST_ON_SITE delete. If that order were reversed, their subqueries would
     * find no hosts.
     */
    @Override
    public String getDeleteSql(DisEntity disEntity) {
        var site = (Site) disEntity;
        long siteId = site.getId();
        return String.format("DELETE FROM HOST WHERE ID IN (SELECT DISTINCT HOST_ID FROM HOST_ON_SITE WHERE SITE_ID = %s) AND ID NOT IN (SELECT DISTINCT HOST_ID FROM HOST_ON_SITE WHERE SITE_ID <> %s); DELETE FROM OPERATION_ON_HOST WHERE HOST_ID IN (SELECT DISTINCT HOST_ID FROM HOST_ON_SITE WHERE SITE_ID = %s) AND HOST_ID NOT IN (SELECT DISTINCT HOST_ID FROM HOST_ON_SITE WHERE SITE_ID <> %s); DELETE FROM VERSION_ON_HOST WHERE HOST_ID IN (SELECT DISTINCT HOST_ID FROM HOST_ON_SITE WHERE SITE_ID = %s) AND HOST_ID NOT IN (SELECT DISTINCT HOST_ID FROM HOST_ON_SITE WHERE SITE_ID <> %s); DELETE FROM HOST_ON_SITE WHERE SITE_ID = %s; DELETE FROM VERSION_ON_SITE WHERE SITE_ID = %s; DELETE FROM TAG_ON_HOST WHERE SITE_ID = %s; DELETE FROM VERSION_CONSISTENCY_REPORT WHERE SITE_ID = %s; DELETE FROM SITE WHERE ID = %s; DELETE FROM SITE_USER WHERE SITE_NAME = %s; DELETE FROM ALIAS WHERE SITE_ID = %s; DELETE FROM ALIAS_TO_HOST_MAPPING WHERE SITE_ID = %s; DELETE FROM UNC_STORAGE_MAPPING WHERE SITE_ID = %s; DELETE FROM NON_UNC_STORAGE_MAPPING WHERE SITE_ID = %s; DELETE FROM TRANSFER_SESSIONS_MAPPING WHERE SITE_ID = %s; DELETE FROM OTHER_MAPPING WHERE SITE_ID = %s; DELETE FROM SITE_USER WHERE SITE_NAME = %s; DELETE FROM VERSION_INSTALL_DELAY WHERE SITE_ID = %s",
                siteId, siteId, siteId, siteId, siteId, siteId, siteId, siteId, siteId, siteId, siteId, quotedStringOrNull(site.getName()), siteId, siteId, siteId, siteId, siteId, siteId, quotedStringOrNull(site.getName()), siteId);
    }

    @Override
    public String getByIdSql(DisEntity disEntity) {
        var site = (Site) disEntity;
        return String.format("SELECT * FROM site WHERE id = %s", site.getId());
    }

    @Override
    public String getByNameSql(DisEntity disEntity) {
        var site = (Site) disEntity;
        // A null name renders as "name = NULL", which SQL treats as unknown, so no rows are
        // returned.
        return String.format("SELECT * FROM site WHERE name = %s", quotedStringOrNull(site.getName()));
    }

    /**
     * Lists the site's host links that are not yet APPROVED or whose host has DIS_USER_UPDATED
     * set, plus one extra column for each requested child type. The setup fragment ends with a
     * semicolon and each column fragment ends with a space, which is why the template has no
     * spaces before SELECT and FROM.
     */
    @SafeVarargs
    final public String getAllHostByNameWithoutApprove(DisEntity disParentEntity, Class<? extends HostChild>... childrenType) {
        var site = (Site) disParentEntity;
        Map<String, String> joinChildren = joinChildren(site.getId(), "h", "hos", childrenType);

        return String.format("""
                %sSELECT h.ID AS ID,hos.SITE_ID AS SITE_ID,h.NAME AS NAME,h.DIS_USER_ID AS DIS_USER_ID,h.CYVIVIO_USER_ID AS CYVIVIO_USER_ID,h.DIS_USER_UPDATED AS DIS_USER_UPDATED,h.NETWORK_STATUS AS NETWORK_STATUS,h.NETWORK_STATUS_LAST_MODIFIED AS NETWORK_STATUS_LAST_MODIFIED,h.LAST_KNOWN_VERSION_ID AS LAST_KNOWN_VERSION_ID,h.COMPATIBLE_MESSAGE AS COMPATIBLE_MESSAGE, IFNULL(vid.INSTALLATION_DELAY, 0) AS VERSION_INSTALLATION_DELAY, hos.INSTALLATION_DELAY_ID AS INSTALLATION_DELAY_ID %sFROM HOST_ON_SITE AS hos LEFT JOIN HOST AS h ON hos.HOST_ID = h.ID LEFT JOIN VERSION_INSTALL_DELAY AS vid ON hos.SITE_ID = vid.SITE_ID AND vid.ID = hos.INSTALLATION_DELAY_ID %sWHERE hos.SITE_ID = %s AND (hos.HOST_ON_SITE_STATUS <> 'APPROVED' OR h.DIS_USER_UPDATED); %s""",
                joinChildren.get(CREATE_TEMPORARY_TABLES),
                joinChildren.get(CHILDREN_FIELDS),
                joinChildren.get(JOINED_TABLES),
                site.getId(),
                joinChildren.get(DROP_TEMPORARY_TABLES));
    }

    /**
     * isAssignableFrom checks whether childClass is VersionInfo or one of its supertypes, so
     * passing Object.class takes the first branch. The version query returns every version
     * recorded for the site, along with the highest mf_no reported for that version by any host
     * linked to the site. That value is null when no host has a row. Any class that matches
     * neither branch yields null.
     */
    @Override
    public String getAllChildrenForParent(DisEntity disParentEntity, Class<?> childClass) {
        var site = (Site) disParentEntity;
        if (childClass.isAssignableFrom(VersionInfo.class)) {
            return String.format("SELECT vi.ID AS ID,vi.VERSION AS VERSION,vi.HOTFIX AS HOTFIX,vi.REVISION AS REVISION,vos.VERSION_STATUS AS VERSION_STATUS,vos.LAST_OPERATION_NAME, mf.max_mf_no FROM VERSION_ON_SITE AS vos LEFT JOIN VERSIONINFO AS vi ON vos.VERSION_ID = vi.ID LEFT JOIN (SELECT MAX(voh.mf_no) AS max_mf_no, voh.version_id FROM VERSION_ON_HOST voh INNER JOIN HOST_ON_SITE hos ON vOH.host_id = hos.host_id WHERE hos.site_id = %s GROUP BY voh.version_id) AS mf ON mf.version_id = vi.id WHERE vos.SITE_ID = %s",
                    site.getId(),
                    site.getId());
        } else if (childClass.isAssignableFrom(Host.class)) {
            // Host children get approved links only and no extra child columns.
            return getWorkingHosts(disParentEntity, false);
        }
        return null;
    }

    /**
     * Same column set as getAllHostByNameWithoutApprove. The link filter keeps APPROVED rows, and
     * also DELETED rows when includeDeleted is true.
     */
    @SafeVarargs
    final public String getWorkingHosts(DisEntity disParentEntity, boolean includeDeleted, Class<? extends HostChild>... childrenType) {
        var site = (Site) disParentEntity;
        Map<String, String> joinChildren = joinChildren(site.getId(), "h", "hos", childrenType);

        return String.format("%s SELECT h.ID AS ID,hos.SITE_ID AS SITE_ID,h.NAME AS NAME,h.DIS_USER_ID AS DIS_USER_ID,h.CYVIVIO_USER_ID AS CYVIVIO_USER_ID,h.DIS_USER_UPDATED AS DIS_USER_UPDATED,h.NETWORK_STATUS AS NETWORK_STATUS,h.NETWORK_STATUS_LAST_MODIFIED AS NETWORK_STATUS_LAST_MODIFIED,h.LAST_KNOWN_VERSION_ID AS LAST_KNOWN_VERSION_ID,h.COMPATIBLE_MESSAGE AS COMPATIBLE_MESSAGE, IFNULL(vid.INSTALLATION_DELAY, 0) AS VERSION_INSTALLATION_DELAY, hos.INSTALLATION_DELAY_ID AS INSTALLATION_DELAY_ID %sFROM HOST_ON_SITE AS hos LEFT JOIN HOST AS h ON hos.HOST_ID = h.ID LEFT JOIN VERSION_INSTALL_DELAY AS vid ON hos.SITE_ID = vid.SITE_ID AND vid.ID = hos.INSTALLATION_DELAY_ID %s WHERE hos.SITE_ID = %s AND %s; %s",
                joinChildren.get(CREATE_TEMPORARY_TABLES),
                joinChildren.get(CHILDREN_FIELDS),
                joinChildren.get(JOINED_TABLES),
                site.getId(),
                includeDeleted ? "(hos.HOST_ON_SITE_STATUS = 'APPROVED' OR hos.HOST_ON_SITE_STATUS = 'DELETED')" : "hos.HOST_ON_SITE_STATUS = 'APPROVED'",
                joinChildren.get(DROP_TEMPORARY_TABLES));
    }

    // Builds the SQL fragments that add the requested child data to a host query
    private Map<String, String> joinChildren(long siteId, String hostTableAlias, String hostOnSiteTableAlias, Class<? extends HostChild>[] childrenType) {
        // Every key starts as an empty string, so a child type that is not requested leaves
        // nothing in the SQL rather than the text "null" that String.format would print. The
        // Map.of result is copied into a HashMap because compute needs a mutable map.
        Map<String, String> result = new HashMap<>(Map.of(
                CREATE_TEMPORARY_TABLES, "",
                CHILDREN_FIELDS, "",
                JOINED_TABLES, "",
                DROP_TEMPORARY_TABLES, ""));
        // Each requested type appends to the existing fragments. The if-chain is checked in order
        // and a type matches at most one branch, so a broad type such as Object only adds the
        // USERS column. A type that matches no branch adds nothing.
        for (var type : childrenType) {
            if (type.isAssignableFrom(User.class)) {
                // USERS packs name, password and ppk for the DIS user (u0) and then the Cyvivio
                // user (u1) into one string. Missing values become empty strings and CHR(2)
                // follows each of the six fields. The joins use the host alias because the user
                // ids live on the HOST row.
                result.compute(CHILDREN_FIELDS, (k, v) -> String.format("%s, CONCAT(IFNULL(u0.name, ''), CHR(2), IFNULL(u0.password, ''), CHR(2), IFNULL(u0.ppk, ''), CHR(2), IFNULL(u1.name, ''), CHR(2), IFNULL(u1.password, ''), CHR(2), IFNULL(u1.ppk, ''), CHR(2), ' ') AS %s ", v, "USERS"));
                result.compute(JOINED_TABLES, (k, v) -> String.format(" %s LEFT JOIN USER u0 ON %s.dis_user_id = u0.id LEFT JOIN USER u1 ON %s.cyvivio_user_id = u1.id ", v, hostTableAlias, hostTableAlias));
            } else if (type.isAssignableFrom(Tag.class)) {
                // Each call gets a new random table name, so two queries built at the same time do
                // not share a temporary table. Hyphens are replaced because an unquoted SQL
                // identifier cannot contain them.
                String temporaryTable = String.format("GR_TAGS%s", UUID.randomUUID().toString().replace('-', '_'));
                // The temporary table holds one row per host with tags on this site. GROUP BY
                // host_id keeps the primary key unique. Within a tag, id, text and predefined are
                // joined by CHR(2), and tags are joined by CHR(1). Tags the same host has on other
                // sites are excluded by the site_id filter.
                result.compute(CREATE_TEMPORARY_TABLES, (k, v) -> String.format("%s CREATE LOCAL TEMPORARY TABLE %s (host_id BIGINT(19) PRIMARY KEY, tags VARCHAR) NOT PERSISTENT; INSERT INTO %s (host_id, tags) SELECT TAG_ON_HOST.host_id, GROUP_CONCAT(CONCAT_WS(CHR(2), TAG.id, TAG.text, TAG.predefined) SEPARATOR CHR(1)) FROM TAG_ON_HOST INNER JOIN TAG ON TAG_ON_HOST.tag_id = TAG.id WHERE TAG_ON_HOST.site_id = %s GROUP BY host_id;", v, temporaryTable, temporaryTable, siteId));
                result.compute(CHILDREN_FIELDS, (k, v) -> String.format("%s, gr_tags.tags AS %s ", v, "TAGS"));
                // The join uses the host-on-site alias, so links whose host has no tags still
                // appear, with a null TAGS value.
                result.compute(JOINED_TABLES, (k, v) -> String.format(" %s LEFT JOIN %s AS gr_tags ON %s.host_id = gr_tags.host_id ", v, temporaryTable, hostOnSiteTableAlias));
                result.compute(DROP_TEMPORARY_TABLES, (k, v) -> String.format("%s DROP TABLE IF EXISTS %s;", v, temporaryTable));
            } else if (type.isAssignableFrom(VersionInfo.class)) {
                // VERSIONS starts with the host's last known version, or a space when there is
                // none. Then comes CHR(1), then the list of the host's versions.
                result.compute(CHILDREN_FIELDS, (k, v) -> String.format("%s, CONCAT(IFNULL(lk_version.version, ' '), CHR(1), gr_versions.versions) AS %s ", v, "VERSIONS"));
                // Each version entry holds nine CHR(2)-separated fields: id, version, hotfix,
                // revision, status, and last operation name (the host's name, falling back to the
                // site's). The last three are the manual-fix id, mf_no and installation-file id,
                // with -1 when absent. Because of the inner joins, a host version is listed only
                // when it has a matching OPERATION_ON_HOST row and a VERSION_ON_SITE row whose
                // last operation is that same operation.
                result.compute(JOINED_TABLES, (k, v) -> String.format(" %s LEFT JOIN (SELECT CONCAT(id, CHR(2), version, CHR(2), hotfix, CHR(2), revision) AS version, id FROM VERSIONINFO) AS lk_version ON %s.last_known_version_id = lk_version.id LEFT JOIN (SELECT voh.host_id, GROUP_CONCAT(CONCAT(vi.id, CHR(2), vi.version, CHR(2), vi.hotfix, CHR(2), vi.revision, CHR(2), IFNULL(ooh.version_status, ''), CHR(2), IFNULL(ooh.last_operation_name, IFNULL(vos.last_operation_name, '')), CHR(2), IFNULL(mf.id, -1), CHR(2), IFNULL(voh.mf_no, -1), CHR(2), IFNULL(mfi.id, -1)) SEPARATOR CHR(1)) AS versions FROM VERSION_ON_HOST AS voh INNER JOIN VERSIONINFO AS vi ON voh.VERSION_ID = vi.ID INNER JOIN OPERATION_ON_HOST AS ooh ON ooh.host_id = voh.host_id AND ooh.version = vi.version AND ooh.hotfix = vi.hotfix and ooh.revision = vi.revision INNER JOIN VERSION_ON_SITE AS vos ON vos.last_operation_id = ooh.operation_id AND vos.version_id = vi.id LEFT JOIN MANUALFIX AS mf ON voh.version_id = mf.version_id AND voh.mf_no = mf.mf_no LEFT JOIN MFINSTALLATIONFILE AS mfi ON mf.id = mfi.mf_id GROUP BY voh.host_id ) AS gr_versions ON %s.host_id = gr_versions.host_id ", v, hostTableAlias, hostOnSiteTableAlias));
            }
        }
        return result;
    }

    /**
     * Selects hosts linked to this site and to no other site, whatever the link status. This is
     * the same exclusion getDeleteSql uses, so it lists the hosts a site delete would remove.
     */
    public String getUniqueHost(DisEntity disParentEntity) {
        var site = (Site) disParentEntity;
        return String.format("SELECT h.ID AS ID,hos.SITE_ID AS SITE_ID,h.NAME AS NAME,h.DIS_USER_ID AS DIS_USER_ID,h.CYVIVIO_USER_ID AS CYVIVIO_USER_ID,h.DIS_USER_UPDATED AS DIS_USER_UPDATED,h.NETWORK_STATUS AS NETWORK_STATUS,h.NETWORK_STATUS_LAST_MODIFIED AS NETWORK_STATUS_LAST_MODIFIED,h.LAST_KNOWN_VERSION_ID AS LAST_KNOWN_VERSION_ID,h.COMPATIBLE_MESSAGE AS COMPATIBLE_MESSAGE, IFNULL(vid.INSTALLATION_DELAY, 0) AS VERSION_INSTALLATION_DELAY, hos.INSTALLATION_DELAY_ID AS INSTALLATION_DELAY_ID FROM HOST_ON_SITE AS hos LEFT JOIN HOST AS h ON hos.HOST_ID = h.ID LEFT JOIN VERSION_INSTALL_DELAY AS vid ON hos.SITE_ID = vid.SITE_ID AND vid.ID = hos.INSTALLATION_DELAY_ID WHERE hos.SITE_ID = %s AND h.ID NOT IN (SELECT DISTINCT HOST_ID FROM HOST_ON_SITE WHERE SITE_ID <> %s)",
                site.getId(),
                site.getId());
    }
}
