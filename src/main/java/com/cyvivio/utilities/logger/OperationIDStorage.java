/*
 * Keeps per-thread logging context: an operation ID, a user ID, a watchdog flag and a set of
 * dedicated user names. Each is held in an InheritableThreadLocal, so threads started later begin
 * with the starting thread's values. Getters that find nothing store a default first.
 */
package com.cyvivio.utilities.logger;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class OperationIDStorage {
    private static ThreadLocal<String> operationID = new InheritableThreadLocal<>();
    private static ThreadLocal<String> userID = new InheritableThreadLocal<>();
    private static ThreadLocal<Boolean> isWatchdog = new InheritableThreadLocal<>();
    /**
     * Child threads inherit the same Set object rather than a copy, so adds from either thread are
     * visible to both until one calls clearDedicatedUsers.
     */
    private static ThreadLocal<Set<String>> dedicatedUsers = new InheritableThreadLocal<>();

    /*
     disable instantiation
    */
    private OperationIDStorage() {
    }

    public static String getId() {
        String id = operationID.get();
        // An empty ID counts as missing. A random UUID is then generated and stored, so later
        // calls on this thread return the same value.
        if (id == null || id.isEmpty()) {
            id = String.valueOf(UUID.randomUUID());
            operationID.set(id);
        }
        return id;
    }

    public static void setId(String id) {
        operationID.set(id);
    }

    public static void clearOperationId(){
        // Setting null makes the next getId generate a new UUID.
        setId(null);
    }

    public static String getUserId() {
        return userID.get();
    }

    public static void setUserId(String id) {
        userID.set(id);
    }

    public static Boolean getIsWatchdog() {
        Boolean result = isWatchdog.get();
        if(result == null) {
            isWatchdog.set(false);
        }
        return isWatchdog.get();
    }

    public static void setIsWatchdog(Boolean isWatchdog) {
        OperationIDStorage.isWatchdog.set(isWatchdog);
    }

    public static Set<String> getDedicatedUsers() {
        Set<String> users = dedicatedUsers.get();
        if(users == null){
            dedicatedUsers.set(new HashSet<>());
        }
        return dedicatedUsers.get();
    }

    public static void setDedicatedUsers(String user) {
        Set<String> users = dedicatedUsers.get();
        if(users == null){
            dedicatedUsers.set(new HashSet<>());
        }
        users = dedicatedUsers.get();
        users.add(user);;
    }

    public static void clearDedicatedUsers() {
        dedicatedUsers.set(new HashSet<>());
    }
}
