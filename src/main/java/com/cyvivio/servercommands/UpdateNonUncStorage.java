/*
 * Message carrying the new values for one storage row, addressed by site id and row id. The
 * eight-argument constructor stores its values as given, and its s3StorageUnit parameter lands in
 * the name field, so getName returns it. The operation and user ids come from OperationIDStorage
 * at construction.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

/**
 * Request to update one Non-UNC Storage row of a site.
 */
public class UpdateNonUncStorage extends Message {

    private long siteId;
    /**
     * Both ids are primitives, so a message built with the no-arg constructor addresses site 0,
     * row 0 until the setters run.
     */
    private long id;
    private String content;
    /**
     * A boxed Long, so unlike the ids above it can be null.
     */
    private Long mcId;
    /**
     * Written to NonUncStorage.name; callers pass the S3 storage unit here.
     */
    private String name;
    private String mediaContainer;
    /**
     * The bean accessors for this field are isIsmapped and setIsmapped. Renaming the field means
     * renaming them too.
     */
    private boolean ismapped;

    public UpdateNonUncStorage() {
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    /**
     * Argument order follows field order, with s3StorageUnit in the place of name.
     */
    public UpdateNonUncStorage(String cyvivioSite, long siteId, long id, String content, Long mcId, String s3StorageUnit,
            String mediaContainer, boolean ismapped) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.siteId = siteId;
        this.id = id;
        this.content = content;
        this.mcId = mcId;
        this.name = s3StorageUnit;
        this.mediaContainer = mediaContainer;
        this.ismapped = ismapped;
    }

    public long getSiteId() {
        return siteId;
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getMcId() {
        return mcId;
    }

    public void setMcId(Long mcId) {
        this.mcId = mcId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMediaContainer() {
        return mediaContainer;
    }

    public void setMediaContainer(String mediaContainer) {
        this.mediaContainer = mediaContainer;
    }

    public boolean isIsmapped() {
        return ismapped;
    }

    public void setIsmapped(boolean ismapped) {
        this.ismapped = ismapped;
    }
}
