/*
 * Holds one alias of a site, built either from values or from a joined result row, and routes
 * lookups and host-mapping changes to the shared DatabaseManager. The static methods only
 * delegate: loadById passes a probe that carries just the two ids, and the mapping calls change an
 * alias's host in the database without touching any Alias already loaded. Instances cannot change
 * after construction and compare by every field.
 */
package com.cyvivio.datamodel;

import com.cyvivio.server.db.DatabaseManager;
import com.cyvivio.server.db.H2XaDatabaseManager;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

@JsonSerialize
public class Alias implements DisEntity {
    /**
     * Every instance shares the one DatabaseManager returned by H2XaDatabaseManager.getInstance().
     */
    private static final DatabaseManager db = H2XaDatabaseManager.getInstance();

    /**
     * These column labels must match the labels in the SELECT, so HOST_NAME depends on the query
     * renaming h.NAME.
     */
    private static final String FIELD_SITE_ID = "SITE_ID";
    private static final String FIELD_ALIAS_ID = "ALIAS_ID";
    private static final String FIELD_ALIAS_NAME = "ALIAS_NAME";
    private static final String FIELD_DESCRIPTION = "DESCRIPTION";
    private static final String FIELD_HOST_NAME = "HOST_NAME";

    private long siteId;
    private long aliasId;
    private String name;
    private String description;
    /**
     * Name of the host the alias is mapped to, null when it is not mapped.
     */
    private String host;

    public Alias(long siteId, long aliasId, String name, String description, String host) {
        this.siteId = siteId;
        this.aliasId = aliasId;
        this.name = name;
        this.description = description;
        this.host = host;
    }

    /**
     * Reads the columns selected by AliasSqlGenerator (a.*, am.HOST_ID, h.NAME AS HOST_NAME).
     */
    public Alias(ResultSet rs) throws SQLException {
        // rs must already be positioned on a row. A SQL NULL in an id column reads as 0, and a
        // missing host name reads as null.
        this(rs.getLong(FIELD_SITE_ID),
                rs.getLong(FIELD_ALIAS_ID),
                rs.getString(FIELD_ALIAS_NAME),
                rs.getString(FIELD_DESCRIPTION),
                rs.getString(FIELD_HOST_NAME));
    }

    /**
     * @return the alias, or null when the site has no alias with this id
     */
    public static Alias loadById(long siteId, long aliasId) {
        // The probe carries only the two ids as the key; its null fields make it unequal to the
        // Alias returned.
        return db.getById(new Alias(siteId, aliasId, null, null, null));
    }

    /**
     * These three calls only forward to the shared DatabaseManager and pass its SQLException on;
     * none of them updates Alias objects already in memory, so call loadById again to see the new
     * host.
     */
    public static void addAliasesToHost(long siteId, long hostId, List<Long> aliasIds) throws SQLException {
        db.addAliasesToHost(siteId, hostId, aliasIds);
    }

    public static void removeAliasesFromHost(long siteId, long hostId, List<Long> aliasIds) throws SQLException {
        db.removeAliasesFromHost(siteId, hostId, aliasIds);
    }

    public static void unmapAliases(long siteId, List<Long> aliasIds) throws SQLException {
        db.unmapAliases(siteId, aliasIds);
    }

    /**
     * The entity id is the alias id alone, so the same alias id in two sites gives the same getId
     * and only siteId tells them apart.
     */
    @Override
    public long getId() {
        return aliasId;
    }

    public long getSiteId() {
        return siteId;
    }

    public long getAliasId() {
        return aliasId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getHost() {
        return host;
    }

    /**
     * Compares all five fields, and hashCode hashes the same five, so equal aliases hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Alias alias = (Alias) o;
        return siteId == alias.siteId &&
                aliasId == alias.aliasId &&
                Objects.equals(name, alias.name) &&
                Objects.equals(description, alias.description) &&
                Objects.equals(host, alias.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(siteId, aliasId, name, description, host);
    }
}
