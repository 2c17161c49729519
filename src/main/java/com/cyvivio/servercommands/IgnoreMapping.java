/*
 * Carries a site id and a boolean value for either one item or a batch of items. A single item is
 * given by mapping type, item type, item id, app server id and path; a batch is a list of string
 * maps. The singleChange flag tells the reader which of the two field sets is filled.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.util.List;
import java.util.Map;

public class IgnoreMapping extends Message {

    private long siteId;
    /**
     * Starts true, so the single-item and empty constructors both report a single change; only the
     * batch constructor clears it.
     */
    private boolean singleChange = true;
    private String mappingType;
    private String itemType; 
    private Long itemId;
    private Long appServerId;
    private String path;
    private List<Map<String, String>> items;
    private boolean value;

    public IgnoreMapping(String site, long siteId, String mappingType, String itemType, Long itemId, Long appServerId, String path, boolean value) {
        super(site, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.siteId = siteId;
        this.mappingType = mappingType;
        this.itemType = itemType;
        this.itemId = itemId;
        this.appServerId = appServerId;
        this.path = path;
        this.value = value; 
    }
    
    public IgnoreMapping(String site, long siteId, List<Map<String, String>> items, boolean value) {
        super(site, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.singleChange = false;
        this.siteId = siteId;
        // The list is stored as passed, not copied, and the single-item fields stay null in this
        // form.
        this.items = items;
        this.value = value; 
    }
    
    /**
     * Empty constructor
     */
    public IgnoreMapping() {
        // Leaves siteId 0, value false, singleChange true and every object field null.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    public long getSiteId() {
        return siteId;
    }

    public boolean isValue() {
        return value;
    }

    public boolean isSingleChange() {
        return singleChange;
    }

    public String getMappingType() {
        return mappingType;
    }

    public String getItemType() {
        return itemType;
    }

    public Long getItemId() {
        return itemId;
    }

    public Long getAppServerId() {
        return appServerId;
    }

    public String getPath() {
        return path;
    }

    public List<Map<String, String>> getItems() {
        return items;
    }

}
