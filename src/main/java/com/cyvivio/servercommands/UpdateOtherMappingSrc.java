/*
 * Command message that carries a site name plus eight values: two primitive ids, a boxed app
 * server id, a path type, two strings, a boxed number and a mapped flag. Each field has a getter
 * and a setter, so any value can be changed after construction.
 */
package com.cyvivio.servercommands;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.logger.OperationIDStorage;

public class UpdateOtherMappingSrc extends Message {

    private long siteId;
    private long id;
    /**
     * This is a boxed Long, unlike siteId and id, so it can hold null.
     */
    private Long appServerId;
    private String pathType;
    private String str0;
    private String str1;
    /**
     * Also boxed, so null is a possible value here.
     */
    private Long num0;
    private boolean ismapped;
    
    public UpdateOtherMappingSrc() {
        // The primitive fields start at 0 and false, while appServerId, num0 and the three strings
        // start null.
        super("", OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
    }
    
    /**
     * pathType, str0 and str1 are adjacent String parameters, so passing them in the wrong order
     * still compiles.
     */
    public UpdateOtherMappingSrc(String cyvivioSite, long siteId, long id, Long appServerId, String pathType, String str0,
            String str1, Long num0, boolean ismapped) {
        super(cyvivioSite, OperationIDStorage.getId(), OperationIDStorage.getUserId(), -1);
        this.siteId = siteId;
        this.id = id;
        this.appServerId = appServerId;
        this.pathType = pathType;
        this.str0 = str0;
        this.str1 = str1;
        this.num0 = num0;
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

    public Long getAppServerId() {
        return appServerId;
    }

    public void setAppServerId(Long appServerId) {
        this.appServerId = appServerId;
    }

    public String getStr0() {
        return str0;
    }

    public void setStr0(String str0) {
        this.str0 = str0;
    }

    public String getPathType() {
        return pathType;
    }

    public void setPathType(String pathType) {
        this.pathType = pathType;
    }

    public String getStr1() {
        return str1;
    }

    public void setStr1(String str1) {
        this.str1 = str1;
    }

    public Long getNum0() {
        return num0;
    }

    public void setNum0(Long num0) {
        this.num0 = num0;
    }

    /**
     * The getter and the setter keep the field's spelling, which gives isIsmapped and setIsmapped.
     */
    public boolean isIsmapped() {
        return ismapped;
    }

    public void setIsmapped(boolean ismapped) {
        this.ismapped = ismapped;
    }
}
