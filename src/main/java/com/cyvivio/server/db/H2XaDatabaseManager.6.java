package com.cyvivio.server.db;
import com.cyvivio.datamodel.Setting;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class H2XaDatabaseManager implements DatabaseManager {
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private final long getChekHostDeatilsIntervalMsec;


    /**
     * Returns view for UserLog table according to specified filters
     * @param offset: offset from top of the view
     * @param rowsOnPage: count rows to get
     * @param filters: filters in sql odata format
     * @param orderBy: order by clause
     * @param version: version of dis
     * @param hotfix: hotfix of dis
     * @param revision: revision of dis
     * @param site: site
     * @return JsonObject for view
     * @throws UnsupportedEncodingException if cannot create url odata filter
     */
    @Override
    public JsonObject getAuditView(int offset, int rowsOnPage, String filters, String orderBy, String version, String hotfix, String revision, String site) throws UnsupportedEncodingException {

        if(version == null && revision == null ) {
//            we need any selection parameters to show version specific audit events
            JsonObject result = new JsonObject();
            result.put("value", "[]");
            result.put("@odata.count", 0);
            return result;
        }

        // single quotes are doubled so the values stay inside their SQL literals
        String versionFilter = String.format("%s%s%s%sis_start IS TRUE",
                version!= null && !version.isEmpty() ? String.format("version='%s' AND ", version.replace("'", "''")) : "", hotfix!= null && !hotfix.isEmpty() ? String.format("hotfix='%s' AND ", hotfix.replace("'", "''")) : "",
                revision!= null && !revision.isEmpty() ? String.format("revision='%s' AND ", revision.replace("'", "''")) : "", site!= null && !site.isEmpty() ? String.format("(target_site='%s' OR target_site = 'DIS Core') AND ", site.replace("'", "''")) : "");

        JsonObject result = getView(String.format("SELECT * FROM (SELECT operation_id, server_logdatetime, user_name, source_ip, message FROM USERLOG WHERE %s)", versionFilter), filters, (orderBy != null && !orderBy.isEmpty() ? orderBy : "server_logdatetime DESC"), offset, rowsOnPage);
        JsonArray value = result.getJsonArray("value");
        String message;
        if(value!= null) {
            for (Object raw : value) {
                JsonObject jsonObject = (JsonObject) raw;
                message = jsonObject.getString("message");
                if(message.startsWith("["))
                    message = message.substring(1);
                if(message.endsWith("]..."))
                    message = message.substring(0, message.length()-4);
                jsonObject.put("message", message);
            }
        }
        return result;
    }

    /**
     * Returns view for Repository web page
     * @param filters: filters in sql odata format
     * @param orderBy: order by clause
     * @return JsonObject for view
     * @throws UnsupportedEncodingException if cannot create url odata filter
     */
    @Override
    public JsonObject getRepositoryView(String filters, String orderBy) throws UnsupportedEncodingException {
        JsonObject result = getView("SELECT id, version_id, version, file, mf, NULL AS mf_cnt, NULL AS last_mf FROM (SELECT RIGHT(i.\"PATH\", LENGTH(i.\"PATH\") - LOCATE('\\', i.\"PATH\", -1)) AS file, i.id, i.version_id, CASE WHEN v.hotfix IS NULL OR v.hotfix = '' THEN CONCAT(v.version, '.', v.revision) ELSE concat(v.version, '.', v.hotfix, '.', v.revision) END AS version, m_f.mf FROM INSTALLATIONFILE i INNER JOIN VERSIONINFO v ON i.version_id = v.id LEFT JOIN(SELECT GROUP_CONCAT(CONCAT(RIGHT(mfi.\"PATH\", LENGTH(mfi.\"PATH\") - LOCATE('\\', mfi.\"PATH\", -1)), CHR(2), mfi.id, CHR(2), m.mf_no) ORDER BY m.mf_no SEPARATOR CHR(1)) AS mf, m.version_id FROM MANUALFIX m INNER JOIN MFINSTALLATIONFILE mfi ON m.id = mfi.mf_id GROUP BY version_id) AS m_f ON v.id = m_f.version_id) ", filters, (orderBy != null && !orderBy.isEmpty() ? orderBy : "version"), "SELECT COUNT(*) FROM INSTALLATIONFILE");
        JsonArray jsonArray = result.getJsonArray("value");
        List<JsonObject> mfList;
        String groupedMF;
        JsonObject jsonObject, mf;
        int mfNo;
        if(jsonArray != null) {
            for (Object raw : jsonArray) {
                jsonObject = (JsonObject) raw;
                mfList = new ArrayList<>();
                groupedMF = jsonObject.getString("mf");
                if (groupedMF != null) {
                    mfNo = 0;
                    for (String oneMfStr : groupedMF.split("\u0001")) {
                        String[] oneMf = oneMfStr.split("\u0002");
                        mf = new JsonObject();
                        mf.put("file", oneMf[0]);
                        mf.put("id", Long.parseLong(oneMf[1]));
                        mfNo = Integer.parseInt(oneMf[2]);
                        mf.put("mf_no", mfNo);
                        mfList.add(mf);
                    }
                    jsonObject.put("mf_cnt", mfList.size());
                    jsonObject.put("last_mf", mfNo);
                }
                jsonObject.put("mf", mfList);
            }
        }

        return result;
    }

    /**
     * Returns view of statuses of Cyvivio service on hosts for site
     * @param siteId: id of site
     * @param filters: filters in sql odata format
     * @param orderBy: order by clause
     * @param offset: offset from top of the view
     * @param rowsOnPage: count rows to get.
     * @return JsonObject for view
     * @throws UnsupportedEncodingException if cannot create url odata filter
     */
    @Override
    public JsonObject getServiceOnHostsView(long siteId, String filters, String orderBy, int offset, int rowsOnPage) throws UnsupportedEncodingException {
        return getView(String.format("SELECT id, name, host_on_site_status, network_status, DALETSERVICE_STATUS FROM (SELECT h.id, h.name, hos.host_on_site_status, h.network_status, CASEWHEN(hd.DALETSERVICE_STATUS = '', '%s', hd.DALETSERVICE_STATUS) AS DALETSERVICE_STATUS FROM HOST_ON_SITE AS hos INNER JOIN HOST AS h ON hos.host_id = h.ID INNER JOIN HOST_SERVICES AS hd ON hos.host_id = hd.host_id AND hos.site_id = hd.site_id WHERE hos.site_id=%d) ", "NOT STARTED", siteId)
                , filters, (orderBy != null && !orderBy.isEmpty() ? orderBy : "name"), offset, rowsOnPage);
    }

    /**
     * Returns host configuration view for site according to specified filters
     * @param siteId: id of site
     * @param filters: filters in sql odata format
     * @param orderBy: order by clause
     * @param offset: offset from top of the view
     * @param rowsOnPage: count rows to get.
     * @param versionIds: ids from VERSIONINFO table for version columns
     * @return JsonObject for view
     * @throws UnsupportedEncodingException if cannot create url odata filter
     */
    @Override
    public JsonObject getHostsConfigView(long siteId, String filters, String orderBy, int offset, int rowsOnPage, List<Long> versionIds) throws UnsupportedEncodingException {
        String timeout = dateFormatter.format(new Date(new Date().getTime() - getChekHostDeatilsIntervalMsec));
        String unpackJava = Boolean.toString(Setting.findBooleanByName("ALLJAVA", false));
        String versionsSelectOuter = "";
        String versionsSelectInner = "";
        String versionsFrom = "";
        if(versionIds != null && !versionIds.isEmpty()) {
            versionsSelectOuter = versionIds.stream().map((Long x) -> String.format("mf_no_%s, version_status_%s, version_%s, active_%s, progress_%s, progress_stage_name_%s, is_completed_%s, is_failed_%s", x, x, x, x, x, x, x, x)).collect(Collectors.joining(", ", ", ", " "));
            versionsSelectInner = versionIds.stream().map((Long x) -> String.format("v_%s.mf_no AS mf_no_%s, v_%s.version_status AS version_status_%s, v_%s.version AS version_%s, v_%s.active AS active_%s, v_%s.progress AS progress_%s, v_%s.progress_stage_name AS progress_stage_name_%s, v_%s.is_completed AS is_completed_%s, v_%s.is_failed AS is_failed_%s", x, x, x, x, x, x, x, x, x, x, x, x, x, x, x, x)).collect(Collectors.joining(", ", ", ", " "));
            versionsFrom = versionIds.stream().map((Long x) -> String.format("LEFT JOIN (SELECT ooh.host_id, voh.mf_no, ooh.version_status, CONCAT(v.version, CASEWHEN(v.hotfix IS NULL OR v.hotfix = '', '', CONCAT('.', v.hotfix)), '.', v.revision) AS version, ooh.version_status IN ('ACTIVE', 'RUNNING', 'STARTING', 'STOPPING') AS active, ooh.progress, ooh.progress_stage_name, ooh.is_completed, ooh.is_failed FROM OPERATION_ON_HOST ooh INNER JOIN VERSIONINFO AS v ON v.version=ooh.version AND v.hotfix=ooh.hotfix AND v.revision=ooh.revision INNER JOIN VERSION_ON_SITE vos ON ooh.operation_id = vos.LAST_OPERATION_ID AND vos.version_id = v.id LEFT JOIN VERSION_ON_HOST voh ON voh.version_id = v.id AND voh.host_id = ooh.host_id WHERE vos.SITE_ID = %s AND v.id = %s) AS v_%s ON hos.host_id = v_%s.host_id ", siteId, x, x, x)).collect(Collectors.joining());
        }
        JsonObject result = getView(String.format("SELECT id, name, network_status, host_on_site_status, dis_user_id, cyvivio_user_id, default_credentials, tags, compatible_message, IP, PING, CREDENTIAL_STATUS, OS, OS_STATUS, OS_OR_STATUS, FREE_SPACE, DISK_STATUS, FREE_SPACE_OR_STATUS, installation_delay_id, time_and_group, daletservice_status, %s AS unpack_java, has_active %sFROM (SELECT '' AS IP, '' AS PING, hos.site_id, CASE WHEN h.network_status = 'ACTIVE' THEN 'RUNNING' WHEN h.network_status = 'CHECKING_SW_COMPATIBILITY' THEN 'CHECKING COMPATIBILITY' ELSE h.network_status END AS network_status, hos.host_on_site_status, CASEWHEN(hd.daletservice_status = '', '%s', hd.daletservice_status) AS daletservice_status, h.id, h.name, h.dis_user_id, h.cyvivio_user_id, h.compatible_message, grouped_tag.tags, hd.OS, hd.FREE_SPACE / 1073741824 AS FREE_SPACE, CASE WHEN hd.CREDENTIAL_STATUS IS NULL OR hd.CREDENTIAL_STATUS = '' THEN 'UNKNOWN' WHEN hd.CREDENTIAL_STATUS = '%s' AND '%s' > CREDENTIAL_STATUS_LAST_MODIFIED THEN 'INVALID' ELSE hd.CREDENTIAL_STATUS END AS CREDENTIAL_STATUS, CASE WHEN hd.OS_STATUS IS NULL OR hd.OS_STATUS = '' THEN 'UNKNOWN' WHEN hd.OS_STATUS = '%s' AND '%s' > OS_STATUS_LAST_MODIFIED THEN 'ERROR' ELSE hd.OS_STATUS END AS OS_STATUS, CASE WHEN hd.DISK_STATUS IS NULL OR hd.DISK_STATUS = '' THEN 'UNKNOWN' WHEN hd.DISK_STATUS = '%s' AND '%s' > DISK_STATUS_LAST_MODIFIED THEN 'ERROR' ELSE hd.DISK_STATUS END AS DISK_STATUS, CASE WHEN hd.OS_STATUS IS NULL THEN 'UNKNOWN' WHEN hd.OS_STATUS = '' OR hd.OS_STATUS = 'OK' THEN hd.OS WHEN hd.OS_STATUS = '%s' AND '%s' > OS_STATUS_LAST_MODIFIED THEN 'ERROR' ELSE hd.OS_STATUS END AS OS_OR_STATUS, CASE WHEN hd.DISK_STATUS IS NULL THEN 0 WHEN hd.DISK_STATUS = 'ERROR' OR hd.DISK_STATUS = '%s' AND '%s' > DISK_STATUS_LAST_MODIFIED THEN -2 WHEN hd.DISK_STATUS = '%s' AND '%s' <= DISK_STATUS_LAST_MODIFIED THEN -1 ELSE FREE_SPACE / 1073741824 END AS FREE_SPACE_OR_STATUS, (SITE.dis_user_id = h.dis_user_id AND SITE.cyvivio_user_id = h.cyvivio_user_id) as default_credentials, hos.installation_delay_id, CONCAT (TRIM(TO_CHAR(vid.INSTALLATION_DELAY / 3600000, '00')), ':', TRIM(TO_CHAR((vid.INSTALLATION_DELAY %% 3600000) / 60000, '00')), ' ', vid.HOST_GROUP) AS time_and_group, hav.cnt IS NOT NULL AND hav.cnt > 0 AS has_active %sFROM HOST_ON_SITE AS hos INNER JOIN HOST AS h ON hos.host_id = h.ID INNER JOIN SITE ON SITE.id = hos.site_id LEFT JOIN HOST_SERVICES AS hd ON hos.host_id = hd.host_id AND hos.site_id = hd.site_id LEFT JOIN VERSION_INSTALL_DELAY as vid ON hos.site_id = vid.site_id AND hos.installation_delay_id = vid.id LEFT JOIN (SELECT TAG_ON_HOST.host_id, GROUP_CONCAT(CONCAT_WS(CHR(2), TAG.predefined, TAG.id, TAG.text) SEPARATOR CHR(1)) AS tags FROM TAG_ON_HOST INNER JOIN TAG ON TAG_ON_HOST.tag_id = TAG.id WHERE TAG_ON_HOST.site_id = %s GROUP BY host_id) AS grouped_tag ON h.ID = grouped_tag.host_id LEFT JOIN (SELECT count(ooh.*) AS cnt, ooh.host_id FROM OPERATION_ON_HOST ooh INNER JOIN VERSION_ON_SITE vos ON ooh.operation_id = vos.last_operation_id WHERE vos.site_id = %s AND ooh.version_status IN ('ACTIVE', 'RUNNING', 'STARTING', 'STOPPING') GROUP BY host_id) AS hav ON hos.host_id = hav.host_id %sWHERE SITE.id=%s)",
                unpackJava, versionsSelectOuter, "NOT STARTED", "CHECKING", timeout, "CHECKING", timeout, "CHECKING", timeout, "CHECKING", timeout, "CHECKING", timeout, "CHECKING", timeout, versionsSelectInner, siteId, siteId, versionsFrom, siteId)
                , filters, (orderBy != null && !orderBy.isEmpty() ? orderBy : "name"), offset, rowsOnPage);
        splitHostTags(result.getJsonArray("value"));
        return result;
    }

    /**
     * Returns view for specified host with all active and pending operations
     * @param hostId ID of desired host from HOST table
     * @param filters filters in sql odata format
     * @param orderBy order by clause, active operations always come first
     * @return JsonObject for view
     * @throws UnsupportedEncodingException if cannot create url odata filter
     */
    @Override
    public JsonObject getHostOperationsView(long hostId, String filters, String orderBy) throws UnsupportedEncodingException {
        String unpackJava = Boolean.toString(Setting.findBooleanByName("ALLJAVA", false));
        return getView(
                String.format("SELECT * FROM (SELECT a.*, CASEWHEN(a.main_order = 0, hd.daletservice_status, '') AS cyvivio_service_status FROM (SELECT ooh0.host_id, voh.mf_no, voh.version_id, ooh0.operation_id, ooh0.version, ooh0.hotfix, ooh0.revision, ooh0.version_status, CASEWHEN(ooh0.version_status IN ('ACTIVE', 'RUNNING', 'STARTING', 'STOPPING'), 0, 1) AS main_order, ooh0.progress, ooh0.progress_stage_name, ooh0.is_completed, ooh0.is_failed, %s AS unpack_java FROM VERSION_ON_HOST AS voh INNER JOIN VERSIONINFO AS v ON voh.version_id=v.id INNER JOIN OPERATION_ON_HOST ooh0 ON v.version=ooh0.version AND v.hotfix=ooh0.hotfix AND v.revision=ooh0.revision INNER JOIN (SELECT version, hotfix, revision, MAX(id) AS id FROM OPERATION_ON_HOST WHERE host_id=%s AND operation_id IN (SELECT last_operation_id FROM VERSION_ON_SITE) GROUP BY version, hotfix, revision) AS ooh1 ON ooh0.id=ooh1.id WHERE ooh0.host_id=%s AND voh.host_id=%s) AS a LEFT JOIN HOST_SERVICES AS hd ON a.host_id = hd.host_id)", unpackJava, hostId, hostId, hostId), filters, (orderBy != null && !orderBy.isEmpty() ? "main_order ASC, " + orderBy : "main_order, version, hotfix, revision"));
    }

    /**
     * Returns DIS versions should be shown on monitoring page for specified site
     * @param siteId: site id
     * @return JsonObject for view
     * @throws UnsupportedEncodingException never throws
     */
    @Override
    public JsonObject getVersions2Show(long siteId) throws UnsupportedEncodingException {
        JsonObject result = getView(String.format("SELECT id, active, version_status, CONCAT(version, CASEWHEN(hotfix IS NULL OR hotfix = '', '', CONCAT('.', hotfix)), '.', revision) AS version FROM (SELECT DISTINCT v.id, v.version, v.hotfix, v.revision, vos.version_status, TRUE AS active FROM VERSIONINFO AS v INNER JOIN OPERATION_ON_HOST AS ooh ON v.version=ooh.version AND v.hotfix=ooh.hotfix AND v.revision=ooh.revision INNER JOIN VERSION_ON_SITE AS vos ON ooh.operation_id = vos.last_operation_id AND vos.version_id = v.id WHERE vos.site_id = %s AND ooh.version_status IN ('ACTIVE', 'RUNNING', 'STARTING', 'STOPPING') UNION SELECT DISTINCT v.id, v.version, v.hotfix, v.revision, vos.version_status, FALSE AS active FROM VERSIONINFO AS v INNER JOIN OPERATION_ON_HOST AS ooh ON v.version=ooh.version AND v.hotfix=ooh.hotfix AND v.revision=ooh.revision INNER JOIN VERSION_ON_SITE AS vos ON ooh.operation_id = vos.last_operation_id AND vos.version_id = v.id WHERE vos.site_id = %s EXCEPT SELECT v.id, v.version, v.hotfix, v.revision, vos.version_status, FALSE AS active FROM VERSIONINFO AS v INNER JOIN OPERATION_ON_HOST AS ooh ON v.version=ooh.version AND v.hotfix=ooh.hotfix AND v.revision=ooh.revision INNER JOIN VERSION_ON_SITE AS vos ON ooh.operation_id = vos.last_operation_id AND vos.version_id = v.id WHERE vos.site_id = %s AND ooh.version_status IN ('ACTIVE', 'RUNNING', 'STARTING', 'STOPPING'))", siteId, siteId, siteId), null, "active DESC, version DESC");
        result.put("siteId", siteId);
        return result;
    }

    private void splitHostTags(JsonArray hostsArray) {
        if(hostsArray != null) {
            JsonObject jsonObject;
            String groupedTags;
            List<JsonObject> tags;
            JsonObject tag;
            for (Object raw : hostsArray) {
                jsonObject = (JsonObject) raw;
                groupedTags = jsonObject.getString("tags");
                tags = new ArrayList<>();
                if (groupedTags != null) {
                    for (String unGroupedTags : groupedTags.split("\u0001")) {
                        String[] strTags = unGroupedTags.split("\u0002");
                        tag = new JsonObject();
                        tag.put("predefined", strTags[0].equalsIgnoreCase("true"));
                        tag.put("id", Long.parseLong(strTags[1]));
                        tag.put("text", strTags[2]);
                        tags.add(tag);
                    }
                    tags.sort((t1, t2) -> {
                        boolean t1Predefined = t1.getBoolean("predefined");
                        if (t1Predefined != t2.getBoolean("predefined")) {
                            return t1Predefined ? -1 : 1;
                        }
                        return t1.getString("text").compareToIgnoreCase(t2.getString("text"));
                    });
                }
                jsonObject.put("tags", tags);
            }
        }
    }

    /**
     * Returns tag view for Tags web page
     * @param filters: filters in sql odata format
     * @param orderBy: order by clause
     * @return JsonObject for view
     * @throws UnsupportedEncodingException if cannot create url odata filter
     */
    @Override
    public JsonObject getTagView(String filters, String orderBy) throws UnsupportedEncodingException {
        return getView("SELECT * FROM TAG", filters, (orderBy != null && !orderBy.isEmpty() ? orderBy : "predefined DESC, LOWER(text), id"), (filters != null && !filters.isEmpty()) ? "SELECT COUNT(*) FROM TAG" : null);
    }

    /**
     * Returns user view for Users web page
     * @param filters: filters in sql odata format
     * @param orderBy: order by clause
     * @return JsonObject for view
     * @throws UnsupportedEncodingException if cannot create url odata filter
     */
    @Override
    public JsonObject getUserView(String filters, String orderBy) throws UnsupportedEncodingException {
        return getView("SELECT id, name, ppk FROM USER", filters, (orderBy != null && !orderBy.isEmpty() ? orderBy : "LOWER(name), id"), (filters != null && !filters.isEmpty()) ? "SELECT COUNT(*) FROM USER" : null);
    }

    /**
     * Returns view of domains from Users and Domains tables
     * @return JsonObject for view
     * @throws UnsupportedEncodingException never throws
     */
    @Override
    public JsonObject getUserDomainsView() throws UnsupportedEncodingException {
        return getView("SELECT DISTINCT name FROM (SELECT address AS name FROM DOMAINCONTROLLER UNION SELECT SUBSTRING(name, POSITION('@', name) + 1) FROM USER)", null, null);
    }

    /**
     * Returns site view for Sites and Hosts web page
     * @param filters: filters in sql odata format
     * @param orderBy: order by clause
     * @param isAdmin true if user has admin rights
     * @param user   name of user, compared case-insensitively
     * @return JsonObject for view
     * @throws UnsupportedEncodingException if cannot create url odata filter
     */
    @Override
    public JsonObject getSiteView(String filters, String orderBy, boolean isAdmin, String user) throws UnsupportedEncodingException {
        String sites4User = isAdmin ? "" : String.format("WHERE s.NAME IN (SELECT SITE_NAME FROM SITE_USER WHERE LOWER(USER)='%s')", user.toLowerCase().replace("'", "''"));

        return getView(String.format("SELECT * FROM (SELECT s.id, s.name, s.dis_user_id, dis_user.name as dis_user_name, s.cyvivio_user_id, cyvivio_user.name as cyvivio_user_name, status, status_last_modified FROM SITE s LEFT JOIN USER dis_user on s.dis_user_id = dis_user.id LEFT JOIN USER cyvivio_user on s.cyvivio_user_id = cyvivio_user.id %s)", sites4User), filters, (orderBy != null && !orderBy.isEmpty() ? orderBy : "LOWER(name), id"), (filters != null && !filters.isEmpty()) ?  "SELECT COUNT(*) FROM SITE" : null);
    }
}
