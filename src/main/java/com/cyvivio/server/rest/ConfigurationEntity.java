/*
 * Immutable snapshot of the server settings, which Jackson writes from the private final fields
 * under their @JsonProperty names. There are no getters, so the annotations alone expose the
 * fields. The constructor takes all seventeen values in field order and stores them without any
 * checks.
 */
package com.cyvivio.server.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The DIS server configuration as GET /config returns it. The JSON names are the keys that POST /config reads back.
 */
public class ConfigurationEntity {
    /**
     * Credentials and S3 keys are written to JSON exactly as held; this class applies no masking
     * or formatting.
     */
    @JsonProperty("ADMIN_USER") private final String adminUser;
    @JsonProperty("ADMIN_PASS") private final String adminPass;
    @JsonProperty("LDAP_SERVER_ADDRESS") private final String ldapServerAddress;
    @JsonProperty("LDAP_COMMON_NAME") private final String ldapCommonName;
    @JsonProperty("LDAP_DOMAIN_COMPONENT") private final String ldapDomainComponent;
    @JsonProperty("DIS_DBSTORAGE") private final String disDbStorage;
    @JsonProperty("DIS_DB_BACKUP_FOLDER") private final String disDbBackupFolder;
    @JsonProperty("DIS_PRIMARY_SERVER") private final String disPrimaryServer;
    @JsonProperty("DIS_SECONDARY_SERVER") private final String disSecondaryServer;
    @JsonProperty("CYVIVIO_SETUP_PREFIX") private final String cyvivioSetupPrefix;
    /**
     * The three flags are primitives, so they always serialise as true or false, never as null.
     */
    @JsonProperty("USING_TORRENT") private final boolean usingTorrent;
    @JsonProperty("ALLJAVA") private final boolean allJava;
    @JsonProperty("S3_ACCESS_KEY") private final String s3AccessKey;
    @JsonProperty("S3_SECRET_ACCESS_KEY") private final String s3SecretAccessKey;
    @JsonProperty("S3_BUCKET_NAME") private final String s3BucketName;
    @JsonProperty("SUMMARIZR_PATH") private final String summarizrPath;
    @JsonProperty("LDAP_USE_SSL") private final boolean ldapUseSsl;

    /**
     * Seventeen positional arguments, many of them adjacent Strings: a swapped pair still
     * compiles, so callers must keep the field order.
     */
    public ConfigurationEntity(String adminUser, String adminPass, String ldapServerAddress, String ldapCommonName,
                               String ldapDomainComponent, String disDbStorage, String disDbBackupFolder,
                               String disPrimaryServer, String disSecondaryServer, String cyvivioSetupPrefix,
                               boolean usingTorrent, boolean allJava, String s3AccessKey, String s3SecretAccessKey,
                               String s3BucketName, String summarizrPath, boolean ldapUseSsl) {
        this.adminUser = adminUser;
        this.adminPass = adminPass;
        this.ldapServerAddress = ldapServerAddress;
        this.ldapCommonName = ldapCommonName;
        this.ldapDomainComponent = ldapDomainComponent;
        this.disDbStorage = disDbStorage;
        this.disDbBackupFolder = disDbBackupFolder;
        this.disPrimaryServer = disPrimaryServer;
        this.disSecondaryServer = disSecondaryServer;
        this.cyvivioSetupPrefix = cyvivioSetupPrefix;
        this.usingTorrent = usingTorrent;
        this.allJava = allJava;
        this.s3AccessKey = s3AccessKey;
        this.s3SecretAccessKey = s3SecretAccessKey;
        this.s3BucketName = s3BucketName;
        this.summarizrPath = summarizrPath;
        this.ldapUseSsl = ldapUseSsl;
    }
}
