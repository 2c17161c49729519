/*
 * Base for every protocol message, holding the operation id, user id, site name and execution time
 * limit shared by all subclasses. Jackson writes a type name with each message so the subclass can
 * be restored, and skips unknown JSON properties when reading.
 */
package com.cyvivio.protocol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class Message implements Serializable {
    private String operationId;
    private String userId;
    protected String cyvivioSite;
    /**
     * Has a getter but no setter, so the value passed to the constructor stays for the object's
     * life.
     */
    private long maxTimeExecutionSec;

    public Message(String cyvivioSite, String operationId, String userId, long maxTimeExecutionSec){
        this.cyvivioSite = cyvivioSite;
        this.operationId = operationId;
        this.userId = userId;
        this.maxTimeExecutionSec = maxTimeExecutionSec;
    }

    public String getCyvivioSite() { return cyvivioSite; }
    public void setCyvivioSite(String siteName) { this.cyvivioSite = siteName; }

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getMaxTimeExecutionSec() {
        return maxTimeExecutionSec;
    }

}
