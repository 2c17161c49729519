package com.cyvivio.server.rest.auth;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.auth.jwt.JWTAuth;
import io.vertx.ext.auth.jwt.JWTAuthOptions;
import io.vertx.ext.auth.jwt.JWTOptions;
import io.vertx.ext.web.handler.JWTAuthHandler;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Singleton that issues JWTs and keeps server-side sessions keyed by a random UUID. Sessions
 * expire by UTC epoch milliseconds.
 */
public class JwtAuthImpl {    
    private JWTAuth jwt;
    private Map<String, SessionIdentity> sessionMap = Collections.synchronizedMap(new LinkedHashMap<>());

    private JwtAuthImpl() {
        JsonObject jsonKeyStoreOptions = new JsonObject();
        jsonKeyStoreOptions.put("type", "jceks");
        jsonKeyStoreOptions.put("path", "keystore.jceks");
        jsonKeyStoreOptions.put("password", System.getProperty("dis.jwt.keystore.password", "secret"));

        JsonObject jsonKeyStore = new JsonObject();
        jsonKeyStore.put("keyStore", jsonKeyStoreOptions);

        jwt = JWTAuth.create(Vertx.vertx(), new JWTAuthOptions(jsonKeyStore));
    }

    /**
     * Use the "Initialize On Demand Holder" Pattern
     */
    private static class InstanceHolder {
        static JwtAuthImpl instance = new JwtAuthImpl();
    }

    public static JwtAuthImpl getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * @param authorities - Its a list of strings for example like : ["CAMERA_A", "MTA_B"]
     * @param seconds - Token expiration.
     * @param user - For save user name in session.
     * @param host - For save host name in session.
     * @param data - For save additional info in session.
     * @return String[] : {JwtToken, sessionId} 
     */
    public String[] generateToken(List<String> authorities, long seconds, String user, String host, String data) {        
        JWTOptions jwtOptions = new JWTOptions();
        if (authorities != null) {
            jwtOptions.setPermissions(authorities);
        }
        jwtOptions.setExpiresInSeconds((int) seconds);
        // A null user becomes "" so the token subject is never null. Such a session fails valid(),
        // so it gets no id.
        if (user == null) {
            user = "";
        }
        // Expired sessions are purged only here, each time a token is issued.
        cleenSessionMap();
        String id = "";
        // Session expiry uses the same seconds as the token, e.g. 3600 gives now + 3,600,000 ms.
        SessionIdentity sessionIdentity = new SessionIdentity(nowUTC() + seconds * 1000, user, host, data);
        // A session is stored only when user, host and data are all non-empty. Otherwise the
        // returned id is "" and getData can never find it.
        if (sessionIdentity.valid(user, host)) {
            id = UUID.randomUUID().toString();
            sessionMap.put(id, sessionIdentity);
        }
        // Index 0 is the token and index 1 is the session id, which may be empty.
        return new String[] {jwt.generateToken(new JsonObject().put("sub", user), jwtOptions), id};
    }

    /**
     * @param authority - Its must be for example like : "CAMERA_A"
     * @return The JWTAuthHandler for use in Router.
     */
    public JWTAuthHandler authZHandler(String authority) {
        JWTAuthHandler jwtAuthHandler = JWTAuthHandler.create(jwt);
        // With a null or empty authority the handler only checks the token, not a permission.
        if (authority != null && !"".equals(authority)) {
            jwtAuthHandler.addAuthority(authority);
        }
        return jwtAuthHandler;
    }

    /**
     * Get any data save in session, under given user, host and id - or Empty string if none.
     */
    public String getData(String user, String host, String id) {
        if (id != null && !id.isEmpty()) {
            SessionIdentity sessionIdentity = sessionMap.get(id);
            // The user must match exactly and the host case-insensitively. An expired entry
            // returns "" even before cleanup removes it.
            if (sessionIdentity != null && sessionIdentity.valid(user, host)) {
                return sessionIdentity.data;
            }
        }
        return "";
    }

    private void cleenSessionMap() {
        long nowUTC = nowUTC();
        try {
            // Removes entries where expiration <= now, the exact complement of the expiration >
            // now test in valid().
            sessionMap.entrySet().removeIf(entry -> entry.getValue().expiration <= nowUTC);
        } catch (ConcurrentModificationException e) {
            // In case of two threads enter to this method simultaneously...
        }
    }

    private long nowUTC() {
        return ZonedDateTime.now(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    private class SessionIdentity {
        long expiration;
        String user;
        String host;
        String data;
        
        SessionIdentity(long expiration, String user, String host, String data) {
            this.expiration = expiration;
            this.user = user;
            this.host = host;
            this.data = data;
        }
        
        boolean valid(String user, String host) {
            return expiration > nowUTC() && 
                    data != null && !data.isEmpty() &&
                    this.user != null && !this.user.isEmpty() &&
                    this.host != null && !this.host.isEmpty() &&
                    this.user.equals(user) &&
                    this.host.equalsIgnoreCase(host);
        }
    }
}
