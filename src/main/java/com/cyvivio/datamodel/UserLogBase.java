/*
 * Holds the fields every user log entry shares: message, level, operation id and server timestamp,
 * set together by the four-argument constructor. Level and date have no setters and are
 * package-visible, so UserLog reads them directly. The operation id is private, so subclasses go
 * through its accessors.
 */
package com.cyvivio.datamodel;

import java.util.Date;

public class UserLogBase {
    private String operationID;
    protected String message;
    LogLevel logLevel;
    Date serverDate;

    UserLogBase(){}

    UserLogBase(String message, LogLevel logLevel, String operationID, Date serverDate) {
        this.message = message;
        this.logLevel = logLevel;
        this.serverDate = serverDate;
        this.operationID = operationID;
    }

    public Date getServerDate() {
        return serverDate;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public String getOperationID() {
        return operationID;
    }

    public void setOperationID(String operationID){
        this.operationID=operationID;
    }
}
