/*
 * Builds SQL for host records. Writes go to the HOST table, while reads start from HOST_ON_SITE so
 * that each row also carries the host's site and its version installation delay. Deletion is soft:
 * it only sets RECORD_STATUS to DELETED. Inserts merge on NAME plus RECORD_STATUS with status
 * INSERTED, so a deleted row and a live row of the same name can coexist, and getByNameSql lists
 * the live one first. getAllChildrenForParent builds version, tag or manual fix queries for a host
 * and needs the host's site to be set.
 */
package com.cyvivio.server.db.sqlgenerators;

import com.cyvivio.datamodel.DisEntity;
import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.ManualFix;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.Tag;
import com.cyvivio.datamodel.VersionInfo;

import java.util.Date;

public class HostSqlGenerators extends SqlGenerator<Host> {

    @Override public String getInsertSql(DisEntity disEntity) {
        Host host = (Host) disEntity;
        // A missing DIS user, service user or last known version is written as id 0 rather than
        // NULL. NETWORK_STATUS_LAST_MODIFIED is always stamped with the current time through the
        // inherited dateFormatter. RECORD_STATUS is always INSERTED, so the MERGE key (NAME,
        // INSERTED) updates the live row of that name if one exists. getStatus() must be non-null,
        // and the name is stored as given, not uppercased.
        return String.format("MERGE INTO HOST " +
                        "(NAME, DIS_USER_ID, CYVIVIO_USER_ID, DIS_USER_UPDATED, NETWORK_STATUS, " +
                        "NETWORK_STATUS_LAST_MODIFIED, LAST_KNOWN_VERSION_ID, COMPATIBLE_MESSAGE, RECORD_STATUS) KEY(NAME, RECORD_STATUS) " +
                        "VALUES ('%s', %s, %s, %s, '%s', '%s', %s, '%s', '%s')",
                escapeQuotes(host.getName()), ((host.getDisUser() == null) ? 0L : host.getDisUser().getId()),
                ((host.getCyvivioServiceUser() == null) ? 0L : host.getCyvivioServiceUser().getId()), host.getDisUserUpdated(),
                host.getStatus().toString(),
                dateFormatter.format(new Date()),
                ((host.getLastKnownVersion() == null) ? 0L : host.getLastKnownVersion().getId()),
                getNullable(host.getCompatibleMessage()),
                "INSERTED");
    }

    /**
     * This leaves NAME and RECORD_STATUS untouched and substitutes 0 for missing references. It
     * stamps the status time with now again, so every update refreshes
     * NETWORK_STATUS_LAST_MODIFIED even when the status is unchanged.
     */
    @Override public String getUpdateSql(DisEntity disEntity) {
        Host host = (Host) disEntity;
        return String.format("UPDATE HOST SET " +
                        "DIS_USER_ID = %s, CYVIVIO_USER_ID = %s, " +
                        "DIS_USER_UPDATED = %s, NETWORK_STATUS = '%s', " +
                        "NETWORK_STATUS_LAST_MODIFIED = '%s', LAST_KNOWN_VERSION_ID = %s, " +
                        "COMPATIBLE_MESSAGE = '%s' WHERE ID = %s",
                (host.getDisUser() == null) ? 0L : host.getDisUser().getId(), ((host.getCyvivioServiceUser() == null) ? 0L : host.getCyvivioServiceUser().getId()),
                host.getDisUserUpdated(), host.getStatus().toString(),
                dateFormatter.format(new Date()),
                ((host.getLastKnownVersion() == null) ? 0L : host.getLastKnownVersion().getId()),
                getNullable(host.getCompatibleMessage()), host.getId());
    }

    @Override public String getDeleteSql(DisEntity disEntity) {
        Host host = (Host) disEntity;
        // This is a soft delete: the row stays and only RECORD_STATUS becomes DELETED. A later
        // insert of the same name then creates a fresh INSERTED row through the MERGE key.
        return String.format("UPDATE HOST SET RECORD_STATUS = '%s' WHERE ID = %s", "DELETED", host.getId());
    }

    @Override public String getByIdSql(DisEntity disEntity) {
        Host host = (Host) disEntity;
        // The query reads through HOST_ON_SITE, so a host not linked to the given site returns no
        // row. The host's site must be set, or getSite().getId() throws. IFNULL reports a delay of
        // 0 when the host has no matching VERSION_INSTALL_DELAY entry for this site.
        return String.format("SELECT " +
                        "hos.HOST_ID AS ID," +
                        "hos.SITE_ID AS SITE_ID," +
                        "h.NAME AS NAME," +
                        "h.DIS_USER_ID AS DIS_USER_ID," +
                        "h.CYVIVIO_USER_ID AS CYVIVIO_USER_ID," +
                        "h.DIS_USER_UPDATED AS DIS_USER_UPDATED," +
                        "h.NETWORK_STATUS AS NETWORK_STATUS," +
                        "h.NETWORK_STATUS_LAST_MODIFIED AS NETWORK_STATUS_LAST_MODIFIED," +
                        "h.LAST_KNOWN_VERSION_ID AS LAST_KNOWN_VERSION_ID," +
                        "h.COMPATIBLE_MESSAGE AS COMPATIBLE_MESSAGE," +
                        " IFNULL(vid.INSTALLATION_DELAY, 0) AS VERSION_INSTALLATION_DELAY," +
                        " hos.INSTALLATION_DELAY_ID AS INSTALLATION_DELAY_ID " +
                        "FROM HOST_ON_SITE AS hos " +
                        "LEFT JOIN HOST AS h ON hos.HOST_ID = h.ID " +
                        "LEFT JOIN VERSION_INSTALL_DELAY AS vid ON hos.SITE_ID = vid.SITE_ID AND vid.ID = hos.INSTALLATION_DELAY_ID " +
                        "WHERE hos.SITE_ID = %s AND hos.HOST_ID = %s",
                host.getSite().getId(), host.getId());
    }

    @Override public String getByNameSql(DisEntity disEntity) {
        Host host = (Host) disEntity;
        // This lookup is not limited to one site or record status: a host on several sites gives
        // one row per site. The ORDER BY puts DELETED rows after all others, so a deleted and a
        // re-added host named PC1 return the live row first. The search name is uppercased before
        // escaping.
        return String.format("SELECT " +
                        "h.ID AS ID," +
                        "hos.SITE_ID AS SITE_ID," +
                        "h.NAME AS NAME," +
                        "h.DIS_USER_ID AS DIS_USER_ID," +
                        "h.CYVIVIO_USER_ID AS CYVIVIO_USER_ID," +
                        "h.DIS_USER_UPDATED AS DIS_USER_UPDATED," +
                        "h.NETWORK_STATUS AS NETWORK_STATUS," +
                        "h.NETWORK_STATUS_LAST_MODIFIED AS NETWORK_STATUS_LAST_MODIFIED," +
                        "h.LAST_KNOWN_VERSION_ID AS LAST_KNOWN_VERSION_ID," +
                        "h.COMPATIBLE_MESSAGE AS COMPATIBLE_MESSAGE," +
                        " IFNULL(vid.INSTALLATION_DELAY, 0) AS VERSION_INSTALLATION_DELAY," +
                        " hos.INSTALLATION_DELAY_ID AS INSTALLATION_DELAY_ID " +
                        "FROM HOST_ON_SITE AS hos " +
                        "LEFT JOIN HOST AS h ON hos.HOST_ID = h.ID " +
                        "LEFT JOIN VERSION_INSTALL_DELAY AS vid ON hos.SITE_ID = vid.SITE_ID AND vid.ID = hos.INSTALLATION_DELAY_ID " +
                        "WHERE h.NAME = '%s' ORDER BY CASE h.RECORD_STATUS WHEN 'DELETED' THEN 1 ELSE 0 END",
                escapeQuotes(host.getName().toUpperCase()));
    }

    @Override public String getAllChildrenForParent(DisEntity disParentEntity, Class<?> childClass) {
        Host host = (Host) disParentEntity;
        Site site = host.getSite();
        // Without a site, null is returned for every child class, including ManualFix, whose query
        // does not use the site.
        if (site == null) {
            return null;
        }

        // isAssignableFrom is true when childClass is VersionInfo or one of its supertypes, so the
        // branches are tried in order and a broad class takes the first one. The WHERE filter on
        // ooh.HOST drops versions that have no matching operation row for this host. The host is
        // matched by name here, not by id.
        if (childClass.isAssignableFrom(VersionInfo.class) && host.getSite() != null) {
            return String.format("SELECT vi.ID, vi.VERSION, vi.HOTFIX, vi.REVISION, ooh.VERSION_STATUS, vos.LAST_OPERATION_NAME " +
                    "FROM VERSION_ON_SITE AS vos " +
                    "LEFT JOIN VERSIONINFO AS vi ON vos.VERSION_ID = vi.ID " +
                    "LEFT JOIN OPERATION_ON_HOST AS ooh ON vos.LAST_OPERATION_ID = ooh.OPERATION_ID AND ooh.VERSION = vi.VERSION AND ooh.HOTFIX = vi.HOTFIX AND ooh.REVISION = vi.REVISION " +
                    "WHERE vos.SITE_ID = %s AND ooh.HOST = '%s'", site.getId(), escapeQuotes(host.getName()));
        } else if (childClass.isAssignableFrom(Tag.class) && host.getSite() != null) {
            // Tags come from TAG_ON_HOST for this site and host id, one row per tag link.
            return String.format("SELECT t.TEXT AS TEXT, t.PREDEFINED AS PREDEFINED, t.ID as ID " +
                    "FROM TAG_ON_HOST AS toh LEFT " +
                    "JOIN TAG AS t ON t.ID = toh.TAG_ID " +
                    "WHERE toh.SITE_ID = %s AND toh.HOST_ID = %s", site.getId(), host.getId());
        } else if (childClass.isAssignableFrom(ManualFix.class) && host.getSite() != null) {
            // VERSION_ON_HOST ties the host to fixes through version_id and mf_no. The query
            // yields one row per fix file, with if_id null for a fix that has no file, in the same
            // column shape as ManualFixSqlGenerators.getByIdSql.
            return String.format("SELECT mf.id as mf_id, mf.mf_no, mfi.id AS if_id, v.* " +
                    "FROM VERSION_ON_HOST voh " +
                    "INNER JOIN MANUALFIX mf ON voh.version_id = mf.version_id AND voh.mf_no = mf.mf_no " +
                    "INNER JOIN VERSIONINFO v ON mf.version_id = v.id " +
                    "LEFT JOIN MFINSTALLATIONFILE mfi ON mf.id = mfi.mf_id " +
                    "WHERE voh.host_id = %s", host.getId());
        } else {
            return null;
        }
    }

    private static String escapeQuotes(Object value) {
        return value == null ? null : value.toString().replace("'", "''");
    }
}
