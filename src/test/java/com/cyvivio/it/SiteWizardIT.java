/*
 * Drives the server's site formation wizard end to end over its HTTP command endpoints and checks
 * the outcome in the H2 database files that back the SQL Server. The tests run in a fixed order
 * and share state: sites W1, W2 and W3, their hosts, mappings and databases are created early and
 * used by every later test, so a single test run alone will fail. Commands are asynchronous, so
 * each check polls with await until the server's views, the database files or the collected
 * notifications show the expected change. Static helpers build request bodies, read the views, and
 * open the databases directly to seed changes or read back what deployment wrote.
 */
package com.cyvivio.it;

import static com.cyvivio.it.DisServerRun.await;
import static com.cyvivio.it.DisServerRun.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

/**
 * The site formation wizard against the site's SQL Server (the stand-in in stubs/, its folder mssql in the
 * server's working folder): validate, generate the Cyvivio database from a template backup, map aliases,
 * storages, transfer sessions and other sources, set the additional options, deploy the site to its hosts (the
 * agent stand-ins), delete the site (jobs 19, 30-39), and the SummarizR report page of each site (job 68). The
 * tests run in order on the sites W1 and W2; W2's host runs under a user of the domain DIS (a small directory).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SiteWizardIT {
    /**
     * Folder whose H2 files are the SQL Server's databases; a database's file is its lower-cased
     * name plus .mv.db, e.g. CyvW1 becomes cyvw1.mv.db, and cyvivioDb opens these files by that
     * name.
     */
    static final Path SQL = DisServerRun.WORK.resolve("mssql");
    /**
     * A plain SQL script with header comment lines for collation and files, written in setup and
     * passed as sql_template_file to every site unless a test overrides it.
     */
    static final Path TEMPLATE = DisServerRun.WORK.resolve("templates/cyvivio.bak");
    /** The same database with another collation than the server's: it is restored into a temporary database. */
    static final Path TEMPLATE2 = DisServerRun.WORK.resolve("templates/cyvivio2.bak");

    /**
     * Filled by the JMS subscriber on its own thread while awaitLog iterates it, hence the
     * copy-on-write list; it is never cleared, so awaitLog also matches messages sent during
     * earlier tests.
     */
    private static final List<String> notes = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Connection returned by subscribe; closing it after all tests stops the delivery into notes.
     */
    private static javax.jms.Connection client;
    /**
     * In-memory LDAP directory that answers for the domain; its port is chosen at runtime and
     * passed to the domain controller command.
     */
    private static com.unboundid.ldap.listener.InMemoryDirectoryServer directory;

    /**
     * Order matters here: the server must run before any call, and subscribing comes before the
     * first command so no notification is missed.
     */
    @BeforeAll
    static void startServerAndSqlServer() throws Exception {
        DisServerRun.start();
        client = DisServerRun.subscribe(notes);
        // the domain DIS, whose controller dis.test knows the user deployer: the hosts of W2 run under it
        directory = DisServerRun.directory("dis", "deployer");
        // The controller address is built from the directory's actual listen port, so it must
        // follow the directory start.
        call("POST", "/cmd/domaincontroller", new JsonObject().put("address", "dis.test:" + directory.getListenPort())
                .put("username", "DIS\\deployer").put("password", "secret").encode());
        call("POST", "/cmd/users", new JsonObject().put("name", "DIS\\deployer").put("password", "secret").encode());
        // Adding a user is asynchronous; waiting until the name is listed ensures the lookup of
        // its id in hostsAreMappedToAliasesAndWrittenBack finds it.
        await(() -> new JsonArray(call("GET", "/cmd/users", null).body()).stream()
                .anyMatch(u -> "DIS\\deployer".equals(((JsonObject) u).getString("name"))));
        Files.createDirectories(SQL);
        // Writes the settings with no extra lines; later tests rewrite this file to slow restores
        // and then call it again to undo that.
        sqlServer("");
        Files.createDirectories(TEMPLATE.getParent());
        // The seeded rows fix the expected values of later tests: two aliases on old host names,
        // four storage units (two UNC, one S3 with media container 1, one FS), two transfer
        // sessions and two path settings of application server 1, plus a revision, a title and H2
        // aliases with Java bodies that act as the stored procedures the server calls.
        Files.writeString(TEMPLATE, String.join("\n",
                "-- Collation: Latin1_General_CI_AS",
                "-- File: D Cyvivio C:\\Data\\Cyvivio.mdf",
                "-- File: L Cyvivio_log C:\\Data\\Cyvivio_log.ldf",
                "CREATE TABLE Hosts(Id INT IDENTITY PRIMARY KEY, Name NVARCHAR(100), Params NVARCHAR(100));",
                "CREATE TABLE HostAlias(Id INT PRIMARY KEY, Alias NVARCHAR(100), Description NVARCHAR(200), Host NVARCHAR(100));",
                "CREATE TABLE HostWorkspaces(HostId INT);",
                "CREATE TABLE HostsInHostGroups(hostId INT, GroupId INT);",
                "CREATE TABLE ApplicationServers(Id INT PRIMARY KEY, HostId INT);",
                "CREATE TABLE EnumTypes(EnumType NVARCHAR(50), EnumValue NVARCHAR(50));",
                "CREATE TABLE StorageUnits(Id INT PRIMARY KEY, Name NVARCHAR(100), StorageType NVARCHAR(20), Path NVARCHAR(260), "
                        + "Content NVARCHAR(2000), MediaContainerId INT);",
                "CREATE TABLE MediaContainers(Id INT PRIMARY KEY, Name NVARCHAR(100), Content NVARCHAR(2000));",
                "CREATE TABLE TransferSessions(Id INT PRIMARY KEY, Type INT, Name NVARCHAR(100), Params NVARCHAR(2000));",
                "CREATE TABLE AppServerPathSettings(Id INT PRIMARY KEY, AppServerId INT, PathType NVARCHAR(50), Identifier NVARCHAR(100), "
                        + "Str0 NVARCHAR(260), Str1 NVARCHAR(260), Str2 NVARCHAR(260), Num0 BIGINT);",
                "CREATE ALIAS pr_UpdateAlias AS $$ void update(java.sql.Connection c, String id, String alias, String host, String text) "
                        + "throws java.sql.SQLException { try (java.sql.PreparedStatement p = c.prepareStatement("
                        + "\"UPDATE HostAlias SET Alias = ?, Host = ?, Description = ? WHERE Id = ?\")) { p.setString(1, alias); "
                        + "p.setString(2, host); p.setString(3, text); p.setInt(4, Integer.parseInt(id)); p.executeUpdate(); } } $$;",
                // what the clean-up after the upgrade writes: a feature, the deleted hosts' ids, the titles
                "CREATE TABLE Features(Name NVARCHAR(100) PRIMARY KEY, Value NVARCHAR(2000));",
                "CREATE TABLE DeletedHosts(Ids NVARCHAR(200));",
                "CREATE TABLE Titles(Id INT);",
                "CREATE ALIAS pr_UpdateFeature AS $$ void update(java.sql.Connection c, String name, String value) throws java.sql.SQLException { "
                        + "try (java.sql.PreparedStatement p = c.prepareStatement(\"MERGE INTO Features KEY(Name) VALUES (?, ?)\")) { "
                        + "p.setString(1, name); p.setString(2, value); p.executeUpdate(); } } $$;",
                "CREATE ALIAS pr_DeleteHostsByIds AS $$ void delete(java.sql.Connection c, String ids) throws java.sql.SQLException { "
                        + "try (java.sql.PreparedStatement p = c.prepareStatement(\"INSERT INTO DeletedHosts VALUES (?)\")) { "
                        + "p.setString(1, ids); p.executeUpdate(); } } $$;",
                "INSERT INTO Hosts(Name) VALUES ('OLDHOST1'), ('OLDHOST2');",
                "INSERT INTO HostAlias VALUES (1, 'PLAYOUT1', 'Playout one', 'OLDHOST1'), (2, 'INGEST1', 'Ingest one', 'OLDHOST2');",
                "INSERT INTO ApplicationServers VALUES (1, 1);",
                "INSERT INTO EnumTypes VALUES ('Revision', '12345');",
                "INSERT INTO Titles VALUES (1);",
                "INSERT INTO MediaContainers VALUES (1, 'Bucket', 'bucket=media-a');",
                "INSERT INTO StorageUnits VALUES (1, 'Main', 'UNC', '\\\\old-nas\\main', '<p>a&amp;b</p>', NULL), "
                        + "(2, 'Archive', 'UNC', '\\\\old-nas\\archive', NULL, NULL), (3, 'Cloud', 'S3', NULL, 'region=eu', 1), "
                        + "(4, 'Local', 'FS', 'D:\\media', 'local', NULL);",
                "INSERT INTO TransferSessions VALUES (1, 1, 'Impex A', '\\\\old-nas\\impex'), (2, 4, 'Netback B', 'host=old-nb');",
                "INSERT INTO AppServerPathSettings VALUES (1, 1, 'UNC', 'ExportPath', '\\\\old-nas\\export', NULL, NULL, 5), "
                        + "(2, 1, 'UNC', 'ImportPath', '\\\\old-nas\\import', 'x', 'y', NULL);", ""));
        // Only the collation header differs, so W2, validated with this file, is restored into a
        // temporary database and keeps the other collation until deployment converts it.
        Files.writeString(TEMPLATE2, Files.readString(TEMPLATE).replace("Latin1_General_CI_AS", "SQL_Latin1_General_CP1_CI_AS"));
    }

    @org.junit.jupiter.api.AfterAll
    static void unsubscribe() throws Exception {
        // Closes the notification connection before stopping the directory; both were opened in
        // startServerAndSqlServer.
        client.close();
        directory.shutDown(true);
    }

    /** The stand-in's settings: the login sa and the server collation, plus extra lines. */
    static void sqlServer(String extra) throws Exception {
        // The file is overwritten on each call, so an extra setting lasts only until the next
        // call; the server offers just two of these three collations, as
        // additionalOptionsShowTheDatabaseAndAreSaved asserts.
        Files.writeString(SQL.resolve("server.properties"), "login.sa=Secret1\ncollation=Latin1_General_CI_AS\n"
                + "collations=Latin1_General_CI_AS, SQL_Latin1_General_CP1_CI_AS, Latin1_General_CS_AS\n" + extra);
    }

    @Test
    @Order(1)
    void optionsAreValidatedAndMistakesRefused() throws Exception {
        // W1 gets the server's collation and W2 the other one; passing both end statuses lets a
        // failed validation end the wait at once and show in the assertion instead of timing out.
        for (String site : new String[]{"W1", "W2"}) {
            validate(wizardSite(site, "Cyv" + site).put("sql_template_file", (site.equals("W1") ? TEMPLATE : TEMPLATE2).toString()));
            assertEquals("VALIDATED", awaitStatus(site, "VALIDATED", "VALIDATION_FAILED"));
        }
        // The log itself is the failure message, so a failed stage shows which one it was.
        assertTrue(validationLog("W1").stream().allMatch(r -> "OK".equals(r.getString("status"))), validationLog("W1").toString());

        // Only the password differs from a valid site, so the failure must come from the
        // connection stage; the expected text is matched literally as the server formats it.
        validate(wizardSite("BADPWD", "CyvBad").put("sql_dis_password", "wrong"));
        assertEquals("VALIDATION_FAILED", awaitStatus("BADPWD", "VALIDATED", "VALIDATION_FAILED"));
        assertTrue(failures("BADPWD").contains("Can not connect to SQL Server [localhost\\null], database [CyvBad]"), failures("BADPWD"));

        // A path that does not exist must fail validation with the path quoted in the message.
        validate(wizardSite("NOBAK", "CyvNoBak").put("sql_template_file", TEMPLATE + ".missing"));
        assertEquals("VALIDATION_FAILED", awaitStatus("NOBAK", "VALIDATED", "VALIDATION_FAILED"));
        assertTrue(failures("NOBAK").contains("Template DB file [" + TEMPLATE + ".missing] does not exist"), failures("NOBAK"));

        // The default data folder answers with the SQL folder plus a trailing slash, compared as a
        // string.
        JsonObject folders = post("/cmd/formation/getDefaultDataFolderLocation", new JsonObject().put("sqlServerName", "localhost")
                .put("userName", "sa").put("password", "Secret1").put("port", 1433).put("sqlDisAuthentication", 0));
        assertEquals(SQL + "/", folders.getString("DefaultFile"));
    }

    @Test
    @Order(2)
    void databasesAreGeneratedFromTheTemplate() throws Exception {
        // W3 is validated here and generated with the others, but only W1 and W2 are checked;
        // generationIsFollowedCanceledAndInvalidated waits for W3 to finish.
        validate(wizardSite("W3", "CyvW3"));
        awaitStatus("W3", "VALIDATED");
        for (String site : new String[]{"W1", "W2", "W3"}) {
            call("POST", "/cmd/formation/generateSite", new JsonObject().put("site", site).encode());
        }
        for (String site : new String[]{"W1", "W2"}) {
            assertEquals("READY_FOR_MAPPING", awaitStatus(site, "READY_FOR_MAPPING", "GENERATION_FAILED"));
            assertTrue(stages(site).stream().allMatch(r -> "OK".equals(r.getString("status"))), stages(site).toString());
            // The alias names come sorted by names, so the order the server returns does not
            // matter; both seeded aliases must be imported after generation.
            assertEquals(List.of("INGEST1", "PLAYOUT1"), names(view("/cmd/formation/getAliasesView", mapping(site)), "alias_name"));
        }
        // The database name CyvW1 becomes the lower-case file name, so generation created a new H2
        // file for W1.
        assertTrue(Files.exists(SQL.resolve("cyvw1.mv.db")));
        try (java.util.stream.Stream<Path> files = Files.list(SQL)) {
            // Any file with this prefix proves W2's collation mismatch led to a restore into a
            // temporary database.
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("diswizardtempdb_")), "W2 restores into a temporary database");
        }
        assertTrue(stages("W1").stream().anyMatch(r -> r.getString("stage_name").equals("Uploading of template DB file to SQL Server")));

        // W1AGAIN targets CyvW1, which now exists, without the overwrite option, so validation
        // must fail; generating it anyway is refused with a notification instead of a status
        // change.
        validate(wizardSite("W1AGAIN", "CyvW1"));
        assertEquals("VALIDATION_FAILED", awaitStatus("W1AGAIN", "VALIDATED", "VALIDATION_FAILED"));
        assertTrue(failures("W1AGAIN").contains("Cyvivio database [CyvW1] exists, but you can not overwrite it"), failures("W1AGAIN"));
        call("POST", "/cmd/formation/generateSite", new JsonObject().put("site", "W1AGAIN").encode());
        awaitLog("[Server] - Site [W1AGAIN] generation was canceled because Site Status [VALIDATION_FAILED] is incompatible with the operation");
    }

    @Test
    @Order(3)
    void generationIsFollowedCanceledAndInvalidated() throws Exception {
        // W3 was started in databasesAreGeneratedFromTheTemplate; waiting here ensures its
        // generation ended before it is invalidated.
        awaitStatus("W3", "READY_FOR_MAPPING");
        // Invalidation takes the site's id, not its name, and returns it to CREATED with its
        // generation stages cleared.
        call("POST", "/cmd/formation/invalidateSiteGeneration", new JsonObject().put("id", siteId("W3")).encode());
        assertEquals("CREATED", awaitStatus("W3", "CREATED"));
        assertTrue(stages("W3").isEmpty());

        // Slows the restore so the upload stage reports progress for a while, giving the cancel
        // below time to arrive mid-upload.
        sqlServer("restoreBytesPerSecond=400\n");
        // Revalidating an existing site needs its id and isChanged, and the overwrite option
        // because CyvW3 now exists, which otherwise fails as shown for W1AGAIN.
        validate(wizardSite("W3", "CyvW3").put("id", siteId("W3")).put("isChanged", "true").put("sql_overwrite_existing_database", "true"));
        awaitStatus("W3", "VALIDATED");
        call("POST", "/cmd/formation/generateSite", new JsonObject().put("site", "W3").encode());
        // Cancels only once the upload stage shows progress above zero, so the cancel interrupts a
        // running upload rather than a queued one.
        await(() -> stages("W3").stream().anyMatch(r -> r.getString("stage_name").startsWith("Uploading") && r.getInteger("progress") > 0));
        call("POST", "/cmd/formation/cancelDbGenerating", new JsonObject().put("site", "W3").encode());
        // READY_FOR_MAPPING is also accepted so that a generation finishing before the cancel
        // fails the assertion instead of hanging.
        assertEquals("GENERATION_FAILED", awaitStatus("W3", "GENERATION_FAILED", "READY_FOR_MAPPING"));
        // Restores the normal restore speed, since the settings file persists for later tests.
        sqlServer("");
    }

    @Test
    @Order(4)
    void hostsAreMappedToAliasesAndWrittenBack() throws Exception {
        long site = siteId("W1");
        // The host is sent as a short lower-case name; the server stores it upper-cased with the
        // domain suffix, which is why hostId looks it up in that form.
        call("POST", "/cmd/hosts", new JsonObject().put("site_id", site).put("hostNames", new JsonArray().add("dishost-5"))
                .put("dis_user_id", DisServerRun.siteUser()).put("cyvivio_user_id", DisServerRun.siteUser()).put("installationDelayId", 0).encode());
        await(() -> view("/cmd/formation/getHostsMappingView", mapping("W1")).size() == 1);
        long host = hostId("W1", "DISHOST-5.DIS.TEST");
        // The aliases helper always targets W1; ids 1 and 2 are the two seeded aliases.
        aliases("addAliasesToHost", host, 1, 2);
        await(() -> post("/cmd/formation/getAliasesMappingInfo", mapping("W1")).getInteger("mapped") == 2);
        assertEquals(List.of("INGEST1", "PLAYOUT1"), names(view("/cmd/formation/getAliasesForHostView", mapping("W1").put("hostId", host)), "alias_name"));
        // Removing one alias from the host drops the mapped count from 2 to 1.
        aliases("removeAliasesFromHost", host, 2);
        await(() -> post("/cmd/formation/getAliasesMappingInfo", mapping("W1")).getInteger("mapped") == 1);
        // A host of 0 makes the helper leave out hostId, so unmapAliases gets only alias ids.
        aliases("unmapAliases", 0, 1);
        await(() -> post("/cmd/formation/getAliasesMappingInfo", mapping("W1")).getInteger("mapped") == 0);
        // Both aliases are mapped again, because the write-back and the deployment later expect
        // both on this host.
        aliases("addAliasesToHost", host, 1, 2);
        await(() -> post("/cmd/formation/getAliasesMappingInfo", mapping("W1")).getInteger("mapped") == 2);

        // This endpoint takes the site id as a string; it writes each alias's host through
        // pr_UpdateAlias in CyvW1.
        call("POST", "/cmd/formation/updateHostAliaseInCyvivioDb", new JsonObject().put("siteId", String.valueOf(site)).encode());
        // Reads the database directly; both seeded rows must now name the mapped host instead of
        // the old host names.
        await(() -> List.of("DISHOST-5.DIS.TEST", "DISHOST-5.DIS.TEST").equals(cyvivioDb("cyvw1", "SELECT Host FROM HostAlias ORDER BY Id")));
        call("POST", "/cmd/formation/importAliasesFromCyvivioDb", mapping("W1").encode());
        // A second import must keep the total at 2, so importing does not duplicate existing
        // aliases.
        await(() -> post("/cmd/formation/getAliasesMappingInfo", mapping("W1")).getInteger("total") == 2);

        // The domain user's id is looked up from the user list, since its id is assigned by the
        // server.
        long deployer = new JsonArray(call("GET", "/cmd/users", null).body()).stream().map(u -> (JsonObject) u)
                .filter(u -> "DIS\\deployer".equals(u.getString("name"))).findFirst().orElseThrow().getLong("id");
        // W2's host runs under the domain user;
        // deploymentMovesTheDatabaseWritesTheAliasesAndIsCanceled deploys to this host.
        call("POST", "/cmd/hosts", new JsonObject().put("site_id", siteId("W2")).put("hostNames", new JsonArray().add("dishost-6"))
                .put("dis_user_id", deployer).put("cyvivio_user_id", deployer).put("installationDelayId", 0).encode());
        await(() -> view("/cmd/formation/getHostsMappingView", mapping("W2")).size() == 1);
        call("POST", "/cmd/formation/addAliasesToHost", mapping("W2").put("hostId", hostId("W2", "DISHOST-6.DIS.TEST"))
                .put("aliasIds", new JsonArray().add(1).add(2)).encode());
        await(() -> post("/cmd/formation/getAliasesMappingInfo", mapping("W2")).getInteger("mapped") == 2);
    }

    @Test
    @Order(5)
    void storagesSessionsAndOtherSourcesAreMapped() throws Exception {
        // This endpoint answers with a bare array; only the two UNC units are listed, not the FS
        // unit with a drive path.
        JsonArray unc = new JsonArray(call("POST", "/cmd/formation/getUncStorages", mapping("W1").encode()).body());
        assertEquals(List.of("\\\\old-nas\\archive", "\\\\old-nas\\main"), names(unc, "old_path"));
        for (String path : new String[]{"archive", "main"}) {
            // UNC storages are saved by their old path; the new paths go under another share name.
            call("POST", "/cmd/formation/saveUncStorage", mapping("W1").put("oldPath", "\\\\old-nas\\" + path).put("newPath", "\\\\nas\\" + path).encode());
        }
        await(() -> names(new JsonArray(call("POST", "/cmd/formation/getUncStorages", mapping("W1").encode()).body()), "path")
                .equals(List.of("\\\\nas\\archive", "\\\\nas\\main")));
        // The new path does not exist on disk, so the server sends this notification, but the save
        // still takes effect, as the await above shows.
        awaitLog("[Server] - Storage path [\\\\nas\\main] not found");
        // Reset restores every UNC path to its old value from the database.
        call("POST", "/cmd/formation/resetUncStorages", mapping("W1").encode());
        await(() -> names(new JsonArray(call("POST", "/cmd/formation/getUncStorages", mapping("W1").encode()).body()), "path")
                .equals(List.of("\\\\old-nas\\archive", "\\\\old-nas\\main")));

        // The non-UNC view lists the S3 and FS units and leaves out the UNC ones.
        assertEquals(List.of("Cloud", "Local"), names(view("/cmd/formation/getNonUncMappingView", mapping("W1")), "storage_unit_name"));
        for (long id : new long[]{3, 4}) {
            call("POST", "/cmd/formation/saveNonUncStorage", mapping("W1").put("id", id).put("content", "region=us").put("mcId", 1)
                    .put("s3StorageUnit", "Cloud").put("mediaContainer", "bucket=media-b").put("isMapped", true).encode());
        }
        // Waits on the last saved id, so both saves have been applied before the reset.
        await(() -> "region=us".equals(row(view("/cmd/formation/getNonUncMappingView", mapping("W1")), "id", 4).getString("content")));
        call("POST", "/cmd/formation/resetNonUncStorages", mapping("W1").encode());
        // After the reset id 3 shows its seeded content again, not the saved one.
        await(() -> "region=eu".equals(row(view("/cmd/formation/getNonUncMappingView", mapping("W1")), "id", 3).getString("content")));

        assertEquals(List.of("Impex A", "Netback B"), names(view("/cmd/formation/getTransferSessionsMappingView", mapping("W1")), "session_name"));
        for (long id : new long[]{1, 2}) {
            // Each session gets its own params, so id 2 ends with the path ending in impex2, which
            // the await checks.
            call("POST", "/cmd/formation/saveTransferSession", mapping("W1").put("id", id).put("params", "\\\\nas\\impex" + id).put("name", "S" + id)
                    .put("isMapped", true).encode());
        }
        await(() -> "\\\\nas\\impex2".equals(row(view("/cmd/formation/getTransferSessionsMappingView", mapping("W1")), "id", 2).getString("params")));
        call("POST", "/cmd/formation/resetTransferSessions", mapping("W1").encode());
        // Reset clears is_mapped; the check on id 1 shows the reset covers the first saved row
        // too.
        await(() -> !row(view("/cmd/formation/getTransferSessionsMappingView", mapping("W1")), "id", 1).getBoolean("is_mapped"));

        // Path settings are identified by their Identifier column, both of application server 1.
        assertEquals(List.of("ExportPath", "ImportPath"), names(view("/cmd/formation/getOtherMappingView", mapping("W1")), "identifier"));
        for (long id : new long[]{1, 2}) {
            call("POST", "/cmd/formation/saveOtherMapping", mapping("W1").put("id", id).put("appserverid", 1).put("path_type", "UNC")
                    .put("str0", "\\\\nas\\path" + id).put("isMapped", true).encode());
        }
        await(() -> "\\\\nas\\path2".equals(row(view("/cmd/formation/getOtherMappingView", mapping("W1")), "id", 2).getString("new_str0")));
        call("POST", "/cmd/formation/resetOtherMapping", mapping("W1").encode());
        await(() -> !row(view("/cmd/formation/getOtherMappingView", mapping("W1")), "id", 1).getBoolean("is_mapped"));

        // what the Cyvivio database gains is imported again
        cyvivioDb("cyvw1", "INSERT INTO StorageUnits VALUES (5, 'New', 'UNC', '\\\\old-nas\\new', NULL, NULL), (6, 'Blob', 'S3', NULL, 'region=ap', NULL);"
                + "INSERT INTO TransferSessions VALUES (3, 5, 'Netback C', 'host=nb-c');"
                + "INSERT INTO AppServerPathSettings VALUES (3, 1, 'UNC', 'TempPath', '\\\\old-nas\\temp', NULL, NULL, NULL)");
        // The import endpoint name is built from the kind; after the inserts above each list must
        // grow from 2 to 3 rows.
        for (String kind : new String[]{"UncStorages", "NonUncStorages", "TransferSessions", "OtherMapping"}) {
            call("POST", "/cmd/formation/import" + kind + "FromCyvivioDb", mapping("W1").encode());
        }
        // One await over all four lists keeps polling until every import has landed, not just the
        // first.
        await(() -> new JsonArray(call("POST", "/cmd/formation/getUncStorages", mapping("W1").encode()).body()).size() == 3
                && view("/cmd/formation/getNonUncMappingView", mapping("W1")).size() == 3
                && view("/cmd/formation/getTransferSessionsMappingView", mapping("W1")).size() == 3
                && view("/cmd/formation/getOtherMappingView", mapping("W1")).size() == 3);
    }

    /**
     * Shares order 5 with the previous test, whose relative order is not fixed; it touches only W2
     * and W2's temporary database, so neither depends on the other.
     */
    @Test
    @Order(5)
    void reimportsReadASiteGeneratedIntoATemporaryDatabase() throws Exception {
        String temp;
        // Finds the temporary database by its file prefix and strips the H2 suffix to get the name
        // cyvivioDb expects; orElseThrow fails the test if W2 was not restored into one.
        try (java.util.stream.Stream<Path> files = Files.list(SQL)) {
            temp = files.map(f -> f.getFileName().toString()).filter(f -> f.startsWith("diswizardtempdb_") && f.endsWith(".mv.db"))
                    .findFirst().orElseThrow().replace(".mv.db", "");
        }
        // Changes W2's temporary database directly: alias 2 is renamed and the same new storage,
        // session and path rows as for W1 are added.
        cyvivioDb(temp, "UPDATE HostAlias SET Alias = 'INGEST2' WHERE Id = 2;"
                + "INSERT INTO StorageUnits VALUES (5, 'New', 'UNC', '\\\\old-nas\\new', NULL, NULL), (6, 'Blob', 'S3', NULL, 'region=ap', NULL);"
                + "INSERT INTO TransferSessions VALUES (3, 5, 'Netback C', 'host=nb-c');"
                + "INSERT INTO AppServerPathSettings VALUES (3, 1, 'UNC', 'TempPath', '\\\\old-nas\\temp', NULL, NULL, NULL)");
        // Aliases are included here, so the rename must reach the wizard's alias view.
        for (String kind : new String[]{"Aliases", "UncStorages", "NonUncStorages", "TransferSessions", "OtherMapping"}) {
            call("POST", "/cmd/formation/import" + kind + "FromCyvivioDb", mapping("W2").encode());
        }
        // INGEST2 in place of INGEST1 shows that the import reads the temporary database and not
        // the template.
        await(() -> names(view("/cmd/formation/getAliasesView", mapping("W2")), "alias_name").equals(List.of("INGEST2", "PLAYOUT1"))
                && new JsonArray(call("POST", "/cmd/formation/getUncStorages", mapping("W2").encode()).body()).size() == 3
                && view("/cmd/formation/getNonUncMappingView", mapping("W2")).size() == 3
                && view("/cmd/formation/getTransferSessionsMappingView", mapping("W2")).size() == 3
                && view("/cmd/formation/getOtherMappingView", mapping("W2")).size() == 3);
    }

    @Test
    @Order(6)
    void mappingIsIgnoredValidatedAndReopened() throws Exception {
        // W1 still has unmapped storages, so mapping validation fails with this notification and
        // leaves the status unchanged.
        call("POST", "/cmd/formation/validateSiteMapping", new JsonObject().put("site", "W1").encode());
        awaitLog("[Server] - Site [W1] mapping validation failed: [Unmapped storages are present.]");
        assertEquals("READY_FOR_MAPPING", site("W1").getString("status"));

        // Both sites ignore every item before validation, which then succeeds for each.
        ignoreAll("W1");
        ignoreAll("W2");
        call("POST", "/cmd/formation/validateSiteMapping", new JsonObject().put("site", "W2").encode());
        assertEquals("MAPPED", awaitStatus("W2", "MAPPED"));
        call("POST", "/cmd/formation/validateSiteMapping", new JsonObject().put("site", "W1").encode());
        assertEquals("MAPPED", awaitStatus("W1", "MAPPED"));

        // Resuming takes a mapped site back to READY_FOR_MAPPING; a second resume is refused
        // because the site is already there.
        call("POST", "/cmd/formation/resumeWizard", new JsonObject().put("site", "W1").put("action", "RESUME_MAPPING").encode());
        assertEquals("READY_FOR_MAPPING", awaitStatus("W1", "READY_FOR_MAPPING"));
        call("POST", "/cmd/formation/resumeWizard", new JsonObject().put("site", "W1").put("action", "RESUME_MAPPING").encode());
        awaitLog("[Server] - Site [W1] resume mapping was canceled because Site Status is [READY_FOR_MAPPING]");
        call("POST", "/cmd/formation/validateSiteMapping", new JsonObject().put("site", "W1").encode());
        assertEquals("MAPPED", awaitStatus("W1", "MAPPED"));
        // While the site is MAPPED a mapping command is refused with a notification and changes
        // nothing.
        aliases("unmapAliases", 0, 1);
        awaitLog("[Server] - Mapping is forbidden for Site [W1] because Site Status is [MAPPED]");
    }

    @Test
    @Order(7)
    void additionalOptionsShowTheDatabaseAndAreSaved() throws Exception {
        // The revision is the seeded EnumTypes value, and W1's collation matches the server's
        // because it was not restored into a temporary database.
        JsonObject options = post("/cmd/formation/getAdditionalSiteOptions", new JsonObject().put("site", "W1"));
        assertEquals("12345", options.getString("cyvivioDbRevision"));
        assertEquals("Latin1_General_CI_AS", options.getString("disWizardTempDbCollation"));
        assertEquals("Latin1_General_CI_AS", options.getString("siteSqlServerCollation"));
        // Only two of the three collations set for the server are offered.
        assertEquals(List.of("Latin1_General_CI_AS", "SQL_Latin1_General_CP1_CI_AS"), options.getJsonArray("sqlServerAllCollations").getList());

        // Version id 0 selects no version, which is why W1's deployments later fail with the
        // version not selected.
        call("POST", "/cmd/formation/saveSiteAdditionalOptions", new JsonObject().put("siteId", siteId("W1")).put("versionId", 0)
                .put("activate", true).put("unpackJava", true).put("convertDbCollation", true).put("targetDbCollation", "Latin1_General_CI_AS")
                .put("connectionMode", "cu").put("dbCleanupFlags", 5).encode());
        options = post("/cmd/formation/getAdditionalSiteOptions", new JsonObject().put("site", "W1"));
        assertEquals("cu", options.getString("connectionMode"));
        assertEquals(5L, options.getLong("dbCleanupFlags"));
        // The saved convertDbCollation option is returned under another field name.
        assertTrue(options.getBoolean("convertSiteTempDbToSqlServerCollation"));
        assertTrue(options.getBoolean("activate"));

        // versions of the setup repository below the revision of the Cyvivio database are not offered
        for (String revision : new String[]{"12000", "345200"}) {
            // Each setup file name carries a revision; only 345200 is above the database's 12345,
            // so the await expects exactly one offered version.
            Files.writeString(DisServerRun.WORK.resolve("resources/DALETGALAXY_5.1_" + revision + "_x64_English.exe"), "setup");
        }
        await(() -> post("/cmd/formation/getAdditionalSiteOptions", new JsonObject().put("site", "W2")).getJsonArray("value").size() == 1);
        options = post("/cmd/formation/getAdditionalSiteOptions", new JsonObject().put("site", "W2"));
        // The offered version's id is saved for W2 together with cleanup flag 4, which the
        // deployment test then checks.
        assertEquals("345200", options.getJsonArray("value").getJsonObject(0).getString("revision"));
        assertEquals("SQL_Latin1_General_CP1_CI_AS", options.getString("disWizardTempDbCollation"));
        call("POST", "/cmd/formation/saveSiteAdditionalOptions", new JsonObject().put("siteId", siteId("W2"))
                .put("versionId", options.getJsonArray("value").getJsonObject(0).getLong("id")).put("activate", true)
                .put("convertDbCollation", true).put("targetDbCollation", "Latin1_General_CI_AS").put("connectionMode", "sql").put("dbCleanupFlags", 4).encode());
        assertTrue(post("/cmd/formation/getAdditionalSiteOptions", new JsonObject().put("site", "W2")).getBoolean("convertSiteTempDbToSqlServerCollation"));
    }

    @Test
    @Order(8)
    void reportServerServesEachSiteAndFollowsChanges() throws Exception {
        // Each site's report page starts with the site name on its own line and names its
        // database.
        for (String name : new String[]{"W1", "W2"}) {
            String page = report(siteId(name)).body();
            assertTrue(page.startsWith(name + "\n") && page.contains("Database name: Cyv" + name), page);
        }
        // Renames W2's database to CyvW2b; the report must follow, and deployment later creates
        // the database under this new name.
        call("POST", "/cmd/formation/saveSiteConfig", wizardSite("W2", "CyvW2b").put("id", siteId("W2")).put("isChanged", "true").encode());
        await(() -> report(siteId("W2")).body().contains("Database name: CyvW2b"));
    }

    @Test
    @Order(9)
    void aLocalStorageWithoutAContainerIsSaved() throws Exception {
        // W1 is MAPPED after mappingIsIgnoredValidatedAndReopened, where mapping was refused, so
        // it is reopened before saving.
        call("POST", "/cmd/formation/resumeWizard", new JsonObject().put("site", "W1").put("action", "RESUME_MAPPING").encode());
        assertEquals("READY_FOR_MAPPING", awaitStatus("W1", "READY_FOR_MAPPING"));
        // No mcId or mediaContainer is sent, so saving must work for an FS unit without a media
        // container.
        call("POST", "/cmd/formation/saveNonUncStorage", mapping("W1").put("id", 4).put("content", "D:\\scratch")
                .put("s3StorageUnit", "ScratchDisk").put("isMapped", true).encode());
        await(() -> "D:\\scratch".equals(row(view("/cmd/formation/getNonUncMappingView", mapping("W1")), "id", 4).getString("content")));
    }

    @Test
    @Order(10)
    void deploymentWritesTheMappingIntoTheCyvivioDatabase() throws Exception {
        // one item of each kind is mapped and no longer ignored; the others (and \\old-nas\archive, mapped) stay ignored
        for (String path : new String[]{"main", "archive"}) {
            // Both paths are saved, but only the main one is taken out of the ignored items below,
            // so the archive keeps its old path.
            call("POST", "/cmd/formation/saveUncStorage", mapping("W1").put("oldPath", "\\\\old-nas\\" + path).put("newPath", "\\\\nas\\" + path).encode());
        }
        call("POST", "/cmd/formation/saveNonUncStorage", mapping("W1").put("id", 3).put("content", "region=us").put("mcId", 1)
                .put("s3StorageUnit", "Cloud").put("mediaContainer", "bucket=media-b").put("isMapped", true).encode());
        call("POST", "/cmd/formation/saveTransferSession", mapping("W1").put("id", 1).put("params", "\\\\nas\\impex").put("name", "Impex A")
                .put("isMapped", true).encode());
        call("POST", "/cmd/formation/saveOtherMapping", mapping("W1").put("id", 1).put("appserverid", 1).put("path_type", "UNC")
                .put("str0", "\\\\nas\\export").put("num0", 7).put("isMapped", true).encode());
        // One item of each kind is no longer ignored: the main UNC path, storage 3, session 1 and
        // path setting 1.
        call("POST", "/cmd/formation/setIgnoreMapping", mapping("W1").put("ignore", false).put("items", new JsonArray()
                .add(item("1", "", 0, 0, "\\\\old-nas\\main")).add(item("2", "", 3, 0, null)).add(item("3", "Impex", 1, 0, null))
                .add(item("4", "UNC", 1, 1, null))).encode());
        assertEquals("MAPPED", awaitStatus("W1", "MAPPED"));
        // This deployment fails because W1 has no version selected, yet the mapping is already
        // written into CyvW1, as the asserts below show.
        call("POST", "/cmd/formation/deploySite", new JsonObject().put("site", "W1").encode());
        assertEquals("DEPLOY_FAILED", awaitStatus("W1", "DEPLOY_FAILED", "READY"));

        // Id 1 gets the new path and keeps its content, id 2 stays at its old path with null
        // content read as empty, id 3 has no path and the new content, and id 4 keeps its seeded
        // values because it is still ignored, despite the save in
        // aLocalStorageWithoutAContainerIsSaved.
        assertEquals(List.of("\\\\nas\\main|<p>a&amp;b</p>", "\\\\old-nas\\archive|", "|region=us", "D:\\media|local"),
                cyvivioDb("cyvw1", "SELECT CONCAT(Path, '|', Content) FROM StorageUnits WHERE Id < 5 ORDER BY Id"));
        // The saved media container content replaces the seeded one.
        assertEquals(List.of("bucket=media-b"), cyvivioDb("cyvw1", "SELECT Content FROM MediaContainers"));
        // Only session 1 is mapped; sessions 2 and 3 are still ignored and keep their params.
        assertEquals(List.of("\\\\nas\\impex", "host=old-nb", "host=nb-c"), cyvivioDb("cyvw1", "SELECT Params FROM TransferSessions ORDER BY Id"));
        // Path setting 1 gets the new Str0 and Num0 7 instead of the seeded 5, with Str1 null read
        // as empty; settings 2 and 3 stay as seeded.
        assertEquals(List.of("\\\\nas\\export||7", "\\\\old-nas\\import|x|", "\\\\old-nas\\temp||"),
                cyvivioDb("cyvw1", "SELECT CONCAT(Str0, '|', Str1, '|', Num0) FROM AppServerPathSettings ORDER BY Id"));
    }

    @Test
    @Order(11)
    void deploymentMovesTheDatabaseWritesTheAliasesAndIsCanceled() throws Exception {
        call("POST", "/cmd/formation/deploySite", new JsonObject().put("site", "W1").encode());
        assertEquals("DEPLOY_FAILED", awaitStatus("W1", "DEPLOY_FAILED", "READY"));
        awaitLog("[Server] - Site [W1] deployment failed: Version for installation is not selected");
        // Points the server's repository setting at the folder where the setup files were written,
        // so W2's selected version can be found and installed.
        String repository = "INSERT INTO SETTINGS (NAME, VALUE) VALUES ('REPOSITORY_URL', '" + DisServerRun.WORK.resolve("resources") + "')";
        call("POST", "/cmd/debugdis", new JsonObject().put("sql", repository).encode());
        call("POST", "/cmd/formation/deploySite", new JsonObject().put("site", "W2").encode());
        // W2 has a version selected and a domain host, so its deployment is expected to succeed.
        assertEquals("READY", awaitStatus("W2", "DEPLOY_FAILED", "READY"));
        // the agent of the wizard's host is installed, then the version, which is activated (saved option activate)
        await(() -> deployStages("W2").size() == 8 && deployStages("W2").stream().allMatch(r -> "OK".equals(r.getString("status"))));
        // The host's machine.properties records installed versions; the saved option activate must
        // mark 345200 as active.
        Path machine = DisServerRun.WORK.resolve("hosts/DISHOST-6.DIS.TEST/machine.properties");
        await(() -> Files.exists(machine) && Files.readString(machine).contains("version.5.1//345200=ACTIVE"));
        await(() -> "READY".equals(site("W2").getString("status")));
        // The database now exists under the renamed CyvW2b and no temporary database file is left.
        assertTrue(Files.exists(SQL.resolve("cyvw2b.mv.db")));
        try (java.util.stream.Stream<Path> files = Files.list(SQL)) {
            assertTrue(files.noneMatch(f -> f.getFileName().toString().startsWith("diswizardtempdb_")));
        }
        // After deployment the database's collation reports the server's collation, converted from
        // W2's template collation.
        assertEquals("Latin1_General_CI_AS", post("/cmd/formation/getAdditionalSiteOptions", new JsonObject().put("site", "W2"))
                .getString("disWizardTempDbCollation"));
        // Deployment writes W2's alias mapping into the renamed database, as the write-back did
        // for W1.
        await(() -> List.of("DISHOST-6.DIS.TEST", "DISHOST-6.DIS.TEST").equals(cyvivioDb("cyvw2b", "SELECT Host FROM HostAlias ORDER BY Id")));
        // the activation upgrades the database through the deployment host, which is then cleaned up (saved flag 4: the titles)
        await(() -> List.of("345200").equals(cyvivioDb("cyvw2b", "SELECT EnumValue FROM EnumTypes WHERE EnumType = 'Revision'")));
        // The database stores the host id as a string, so it is compared in that form.
        String host = String.valueOf(hostId("W2", "DISHOST-6.DIS.TEST"));
        await(() -> List.of(host).equals(cyvivioDb("cyvw2b", "SELECT Ids FROM DeletedHosts")));
        // Features are written through pr_UpdateFeature and read sorted by name.
        assertEquals(List.of("NameServerListStr=DISHOST-6.DIS.TEST", "UserAuthenicationMode=0"),
                cyvivioDb("cyvw2b", "SELECT CONCAT(Name, '=', Value) FROM Features ORDER BY Name"));
        // COUNT is read as a string through getString; the seeded title is gone after the cleanup.
        assertEquals(List.of("0"), cyvivioDb("cyvw2b", "SELECT COUNT(*) FROM Titles"));

        // the Cyvivio database of W1 takes 3 s per alias: the deployment is canceled while it writes them
        cyvivioDb("cyvw1", "DROP ALIAS pr_UpdateAlias; CREATE ALIAS pr_UpdateAlias AS $$ void update(java.sql.Connection c, String id, "
                + "String alias, String host, String text) throws Exception { Thread.sleep(3000); } $$");
        // The slowed alias procedure keeps the alias stage running, giving time to cancel while it
        // is open.
        call("POST", "/cmd/formation/deploySite", new JsonObject().put("site", "W1").encode());
        // An empty end date marks the alias stage as started but not finished.
        await(() -> deployStages("W1").stream().anyMatch(r -> r.getString("stage_name").startsWith("Updating Host aliases")
                && r.getString("end_date").isEmpty()));
        call("POST", "/cmd/formation/cancelFormationDeployment", new JsonObject().put("site", "W1").encode());
        awaitLog("[Server] - Site [W1] deployment failed: Operation is canceled by user");
        // The status is read once, after the cancel notification has arrived.
        assertEquals("DEPLOY_FAILED", site("W1").getString("status"));
    }

    @Test
    @Order(12)
    void sitesAreDeletedWithTheirDatabases() throws Exception {
        long w2 = siteId("W2");
        // Deleting with deleteCyvivioDb removes the site, its database files and its report page,
        // each awaited separately.
        call("POST", "/cmd/deleteSite", new JsonObject().put("siteId", w2).put("deleteCyvivioDb", true).encode());
        await(() -> site("W2") == null);
        await(() -> {
            // The directory stream is opened and closed on each poll.
            try (java.util.stream.Stream<Path> files = Files.list(SQL)) {
                return files.noneMatch(f -> f.getFileName().toString().startsWith("cyvw2b"));
            }
        });
        await(() -> report(w2).statusCode() == 404);

        long w3 = siteId("W3");
        // A wrong password is saved for W3 and awaited, so the delete uses it and cannot open its
        // database.
        call("POST", "/cmd/formation/saveSiteConfig", wizardSite("W3", "CyvW3").put("id", w3).put("isChanged", "true")
                .put("sql_dis_password", "wrong").encode());
        await(() -> "wrong".equals(post("/cmd/formation/selectedSiteConfig", new JsonObject().put("id", w3)).getString("sql_dis_password")));
        call("POST", "/cmd/deleteSite", new JsonObject().put("siteId", w3).put("deleteCyvivioDb", true).encode());
        // The failed database delete is reported by notification, and W3's database file stays on
        // disk.
        awaitLog("[Server] - Site [W3] MSSQL database delete failed: Open SQL connection failed");
        assertTrue(Files.exists(SQL.resolve("cyvw3.mv.db")));
    }

    /**
     * Builds a complete site configuration with a database name and file paths derived from it;
     * callers override single fields with put, which replaces the value.
     */
    static JsonObject wizardSite(String name, String database) throws Exception {
        return new JsonObject().put("site", name).put("creation_request_id", "request-" + name)
                .put("dis_user_id", DisServerRun.siteUser()).put("cyvivio_user_id", DisServerRun.siteUser())
                .put("sql_template_file", TEMPLATE.toString()).put("sql_server", "localhost").put("sql_database", database)
                .put("sql_data_file", "C:\\Data\\" + database + ".mdf").put("sql_log_file", "C:\\Data\\" + database + "_log.ldf")
                .put("sql_dis_authentication", "0").put("sql_dis_user", "sa").put("sql_dis_password", "Secret1")
                .put("sql_cyvivio_authentication", "0").put("sql_cyvivio_user", "sa").put("sql_cyvivio_password", "Secret1")
                .put("create_from_template", "true");
    }

    static void validate(JsonObject site) throws Exception {
        // Validation runs asynchronously; its result is read through awaitStatus and
        // validationLog.
        call("POST", "/cmd/formation/validateSiteConfig", site.encode());
    }

    static JsonObject site(String name) throws Exception {
        // Scans the site list on each call; returns null when the site is absent, which the delete
        // test waits for.
        for (Object s : view("/cmd/formation/getSitesConfigView", new JsonObject())) {
            if (name.equals(((JsonObject) s).getString("name"))) {
                return (JsonObject) s;
            }
        }
        return null;
    }

    static long siteId(String name) throws Exception {
        // Waits until the site exists and then reads it again, so the id comes from a second
        // request.
        await(() -> site(name) != null);
        return site(name).getLong("id");
    }

    /** Waits until the site reaches one of the statuses and returns it. */
    static String awaitStatus(String name, String... statuses) throws Exception {
        // A one-element array lets the lambda pass back the last status seen.
        String[] status = new String[1];
        await(() -> {
            JsonObject site = site(name);
            // A missing site gives a null status, which is not in the list, so waiting continues.
            status[0] = site == null ? null : site.getString("status");
            return java.util.Arrays.asList(statuses).contains(status[0]);
        });
        return status[0];
    }

    static List<JsonObject> validationLog(String name) throws Exception {
        return view("/cmd/formation/getSiteValidationLogView", new JsonObject().put("id", siteId(name)))
                .stream().map(r -> (JsonObject) r).collect(Collectors.toList());
    }

    static String failures(String name) throws Exception {
        // Joins the comments of failed stages with a semicolon; with no failures the result is
        // empty and the contains asserts fail with it as message.
        return validationLog(name).stream().filter(r -> "FAILED".equals(r.getString("status")))
                .map(r -> r.getString("stage_comment")).collect(Collectors.joining("; "));
    }

    static JsonObject post(String path, JsonObject body) throws Exception {
        // Parses the reply as one JSON object; used for endpoints that do not answer with a list.
        return new JsonObject(call("POST", path, body.encode()).body());
    }

    static JsonArray view(String path, JsonObject body) throws Exception {
        String reply = call("POST", path, body.encode()).body();
        // Views answer either with a bare array or with an object holding the rows under value;
        // both shapes yield the array.
        return reply.startsWith("[") ? new JsonArray(reply) : new JsonObject(reply).getJsonArray("value");
    }

    static List<JsonObject> deployStages(String site) throws Exception {
        return view("/cmd/formation/getSiteDeployStagesView", new JsonObject().put("site", site))
                .stream().map(r -> (JsonObject) r).collect(Collectors.toList());
    }

    static List<JsonObject> stages(String site) throws Exception {
        return view("/cmd/formation/getSiteGenerationStagesView", new JsonObject().put("site", site))
                .stream().map(r -> (JsonObject) r).collect(Collectors.toList());
    }

    static JsonObject mapping(String site) throws Exception {
        // Looks up the site id on every call and returns a new object, so callers can add fields
        // without affecting other requests.
        return new JsonObject().put("siteId", siteId(site)).put("site", site).put("offset", 0).put("limit", 100);
    }

    static List<String> names(JsonArray rows, String field) {
        // Sorting makes list comparisons independent of the order the server returns.
        return rows.stream().map(r -> ((JsonObject) r).getString(field)).sorted().collect(Collectors.toList());
    }

    static JsonObject row(JsonArray rows, String field, long value) {
        // Matches the field as a number and throws when no row has it.
        return rows.stream().map(r -> (JsonObject) r).filter(r -> r.getLong(field) == value).findFirst().orElseThrow();
    }

    static long hostId(String site, String host) throws Exception {
        // Hosts are matched by their stored name, upper-cased with the domain suffix.
        return view("/cmd/formation/getHostsMappingView", mapping(site)).stream().map(r -> (JsonObject) r)
                .filter(r -> host.equals(r.getString("name"))).findFirst().orElseThrow().getLong("id");
    }

    static void aliases(String command, long host, long... ids) throws Exception {
        JsonArray list = new JsonArray();
        for (long id : ids) {
            list.add(id);
        }
        JsonObject body = mapping("W1").put("aliasIds", list);
        // A host above 0 is added as hostId; 0 sends only the alias ids, which unmapAliases needs.
        call("POST", "/cmd/formation/" + command, (host > 0 ? body.put("hostId", host) : body).encode());
    }

    /** Runs SQL on a database of the SQL Server stand-in (as its admin would) and gives the values of the first column. */
    static List<String> cyvivioDb(String db, String sql) {
        // Opens the H2 file directly; IFEXISTS makes a missing database fail instead of being
        // created, and AUTO_SERVER lets this process share the file the server process has open.
        try (java.sql.Connection c = new org.h2.Driver().connect("jdbc:h2:" + SQL.resolve(db)
                + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;IFEXISTS=TRUE;AUTO_SERVER=TRUE;DB_CLOSE_DELAY=-1", new java.util.Properties());
             java.sql.Statement s = c.createStatement()) {
            List<String> values = new java.util.ArrayList<>();
            // Several statements separated by semicolons run in one call; only a statement that
            // returns rows yields values, and only from its first column.
            if (s.execute(sql)) {
                try (java.sql.ResultSet rs = s.getResultSet()) {
                    while (rs.next()) {
                        values.add(rs.getString(1));
                    }
                }
            }
            return values;
        } catch (java.sql.SQLException e) {
            // Any SQL error yields an empty list, so awaits keep polling while a database is
            // absent and asserts compare against an empty list.
            return List.of();
        }
    }

    static void ignoreAll(String site) throws Exception {
        // Covers every item of each kind, seeded and imported: both UNC paths and the new one, the
        // three non-UNC storages, the three sessions and the three path settings.
        JsonArray items = new JsonArray()
                .add(item("1", "", 0, 0, "\\\\old-nas\\main")).add(item("1", "", 0, 0, "\\\\old-nas\\archive"))
                .add(item("2", "", 3, 0, null)).add(item("2", "", 4, 0, null))
                .add(item("3", "Impex", 1, 0, null)).add(item("3", "NetbackExport", 2, 0, null))
                .add(item("4", "UNC", 1, 1, null)).add(item("4", "UNC", 2, 1, null))
                .add(item("1", "", 0, 0, "\\\\old-nas\\new")).add(item("2", "", 6, 0, null))
                .add(item("3", "NetbackImport", 3, 0, null)).add(item("4", "UNC", 3, 1, null));
        call("POST", "/cmd/formation/setIgnoreMapping", mapping(site).put("ignore", true).put("items", items).encode());
        // Ignoring is applied asynchronously; the ignore flag of path setting 2 serves as the sign
        // that it has been applied.
        await(() -> row(view("/cmd/formation/getOtherMappingView", mapping(site)), "id", 2).getBoolean("ignore"));
    }

    static JsonObject item(String mapType, String itemType, long id, long appServer, String path) {
        // The path is only given for UNC storage items, which are named by path rather than by id.
        return new JsonObject().put("map_type", mapType).put("item_type", itemType).put("id", id).put("appserverid", appServer).put("path", path);
    }

    /** Waits for a balloon or notification with this text on the GUI clients' topic. */
    static void awaitLog(String message) throws Exception {
        // Matches a substring of any notification received since setup, not only those after the
        // call.
        await(() -> notes.stream().anyMatch(n -> n.contains(message)));
    }

    static java.net.http.HttpResponse<String> report(long siteId) throws Exception {
        // Requests the report page of the given site id from the report server's local HTTPS port.
        return DisServerRun.send("GET", "https://localhost:8409/" + siteId + "/", null, null);
    }
}
