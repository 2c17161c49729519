package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.List;

/**
 * Command to generate config ini files for a site.
 */
public class GenerateConfigIniFiles extends Message {
    /** version of software for which config files will be generated */
    private String version;
    /** hotfix of software for which config files will be generated */
    private String hotfix;
    /** revision of software for which config files will be generated */
    private String revision;
    /** site name */
    private String site;
    /** id for filter values */
    private List<Long> idsForFilter;

    /**
     * Basic constructor
     * @param site site name
     * @param version version of software
     * @param hotfix hotfix of software
     * @param revision revision of software
     * @param idsForFilter id to filter list
     */
    public GenerateConfigIniFiles(final String site, final String version, final String hotfix, final String revision, final List<Long> idsForFilter) {
        // Operation and user ids are read from OperationIDStorage when the command is built. The
        // site name goes to the Message base and is also kept in the site field.
        super(site, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.site = site;
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
        // The caller's list is stored as given, not copied, so later changes to it show through
        // getIdsForFilter. A null list is kept as null.
        this.idsForFilter = idsForFilter;
    }

    /** Empty constructor */
    public GenerateConfigIniFiles() {
        // Every field stays null; only setIdsForFilter can fill one afterwards.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    /**
     * get site name
     * @return site name
     */
    public String getSite() {
        return site;
    }

    /**
     * get version
     * @return version
     */
    public String getVersion() {
        return version;
    }

    /**
     * get revision
     * @return revision
     */
    public String getRevision() {
        return revision;
    }

    /**
     * get hotfix
     * @return hotfix
     */
    public String getHotfix() {
        return hotfix;
    }
    
    /**
     * get ids for filter
     * @return ids to be filtered
     */
    public List<Long> getIdsForFilter() {
        return idsForFilter;
    }

    /**
     * Sets ids to filter
     * @param idsForFilter id to set
     */
    public void setIdsForFilter(final List<Long> idsForFilter) {
        this.idsForFilter = idsForFilter;
    }
}
