/*
 * Message holding the parameters for a DSN: name, SQL server, database, authentication type and
 * the host filter ids. The site is stored twice, once passed to Message and once in the site
 * field. Only idsForFilter has a setter, so the other fields are fixed by the six-argument
 * constructor.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.List;

/**
 * Command to generate a DSN on the DSN-tagged hosts of a site.
 */
public class GenerateDSN extends Message {
    /** site name */
    private String site;
    private String dsnName;
    private String sqlServer;
    private String dbName;
    /** "SQL" or "WIN" authentication */
    private String type;
    /** id for filter values; empty means all hosts of the site */
    private List<Long> idsForFilter;

    public GenerateDSN(final String site, final String dsnName, final String sqlServer, final String dbName, final String type, final List<Long> idsForFilter) {
        // All values are stored as given, with no checks. A null idsForFilter stays null, which
        // differs from the empty list that the field comment describes.
        super(site, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.site = site;
        this.dsnName = dsnName;
        this.sqlServer = sqlServer;
        this.dbName = dbName;
        this.type = type;
        this.idsForFilter = idsForFilter;
    }

    /** Empty constructor */
    public GenerateDSN() {
        // Every field stays null, and only idsForFilter can be set afterwards.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public String getSite() {
        return site;
    }

    public String getDsnName() {
        return dsnName;
    }

    public String getSqlServer() {
        return sqlServer;
    }

    public String getDbName() {
        return dbName;
    }

    public String getType() {
        return type;
    }

    public List<Long> getIdsForFilter() {
        return idsForFilter;
    }

    /**
     * Stores the caller's list reference itself, so later changes by the caller show in the
     * message.
     */
    public void setIdsForFilter(final List<Long> idsForFilter) {
        this.idsForFilter = idsForFilter;
    }
}
