/*
 * Exercises a setup repository on disk through the server's REST routes. It covers setting the
 * path, the watcher that indexes setups and manual fixes dropped into the folder, the delete and
 * upload routes, torrent regeneration, and downloads from an S3 store served by a separate S3Proxy
 * process. The tests run in @Order sequence and share state: each one starts from the files and
 * database rows the earlier ones left. Setup restarts the server with torrents on, collects JMS
 * messages into notes, reads the setup-name prefix from /config and launches S3Proxy. Most checks
 * poll the views, or the server log after an offset taken before the action, because the server
 * acts in the background.
 */
package com.cyvivio.it;

import static com.cyvivio.it.DisServerRun.LOG;
import static com.cyvivio.it.DisServerRun.WORK;
import static com.cyvivio.it.DisServerRun.await;
import static com.cyvivio.it.DisServerRun.call;
import static com.cyvivio.it.DisServerRun.log;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jms.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

/**
 * The setup repository (jobs 11-16): path, watcher, views, deletes, uploads, torrent and S3 (S3Proxy, started here;
 * the server reaches it through -Ddis.s3.endpoint, which DisServerRun passes). The server stores repository paths
 * upper-cased, as Windows compares them, and deletes files by that path: so the repository here is a folder whose
 * whole path is upper case, and the setup names are upper case too. The server runs with USING_TORRENT on, as it
 * must for a path that is not UNC; the end takes the repository setting away and the switch off for the other tests.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RepositoryIT {
    /**
     * The process id keeps runs on one machine from sharing a folder, and the name still has no
     * lower-case letters.
     */
    private static final Path REPO = Paths.get("/DIS-IT-REPOSITORY-" + ProcessHandle.current().pid());
    /**
     * Backups are listed from this subfolder of the repository, so every listDatabase comparison
     * uses paths built from it.
     */
    private static final Path BACKUPS = REPO.resolve("database_template");
    /**
     * S3Proxy's filesystem provider serves each directory under this folder as a bucket, which is
     * how test 5 creates the dis-setups bucket simply by making a directory.
     */
    private static final Path S3_DATA = WORK.resolveSibling("s3-data");
    /**
     * A copy-on-write list lets the tests stream over the notes while new messages are appended.
     */
    private static final List<String> notes = new CopyOnWriteArrayList<>();
    private static Connection client;
    private static Process s3;
    /**
     * Every setup and manual-fix name written by these tests begins with this prefix.
     */
    private static String prefix;

    @BeforeAll
    static void startServerAndS3() throws Exception {
        // The first start is followed by a restart so the server comes up with USING_TORRENT true
        // before any test runs.
        DisServerRun.start();
        restart(true);
        client = DisServerRun.subscribe(notes);
        // Only the first entry of the comma-separated setting is kept: for "A, B" the split and
        // trim give "A".
        prefix = new JsonObject(call("GET", "/config", null).body()).getString("CYVIVIO_SETUP_PREFIX").split(",")[0].trim();
        Files.createDirectories(REPO);

        // The store is wiped first so the bucket listing in test 5 counts only the objects made
        // there.
        deleteTree(S3_DATA);
        Files.createDirectories(S3_DATA);
        Path properties = S3_DATA.resolveSibling("s3proxy.properties");
        // S3Proxy listens on port 9000 and accepts the same identity and credential that
        // configureS3 later sends to the server.
        Files.writeString(properties, "s3proxy.endpoint=http://localhost:9000\ns3proxy.authorization=aws-v2-or-v4\n"
                + "s3proxy.identity=dis-access\ns3proxy.credential=dis-secret\njclouds.provider=filesystem\n"
                + "jclouds.filesystem.basedir=" + S3_DATA + "\n");
        // The S3Proxy jar runs on the same JVM as the tests, with its console output written to
        // s3proxy.log beside the store.
        s3 = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
                Paths.get("target/s3proxy/s3proxy.jar").toAbsolutePath().toString(), "--properties", properties.toString())
                .redirectErrorStream(true).redirectOutput(S3_DATA.resolveSibling("s3proxy.log").toFile()).start();
        // S3Proxy counts as ready once a TCP connection to port 9000 succeeds; a refused
        // connection makes the probe return false.
        await(() -> {
            try (Socket ignored = new Socket("localhost", 9000)) {
                return true;
            } catch (java.io.IOException notYet) {
                return false;
            }
        });
    }

    @AfterAll
    static void putBackAndStop() throws Exception {
        // The finally block still closes the JMS connection, restarts with torrents off, stops
        // S3Proxy and removes the folder if the SQL call fails its assertion.
        try {
            debug("DELETE FROM SETTINGS WHERE NAME = 'REPOSITORY_URL'"); // the other tests find no repository set, as before
        } finally {
            client.close();
            restart(false);
            // s3 is null when setup failed before launching the process.
            if (s3 != null) {
                // waitFor after destroy lets the process end before its files are removed.
                s3.destroy();
                s3.waitFor();
            }
            deleteTree(REPO);
        }
    }

    @Test
    @Order(1)
    void pathIsSetAndReadBackAndTheWatcherIndexesSetupsAndManualFixes() throws Exception {
        write(REPO.resolve(prefix + "2.1_456_X64_ENGLISH.EXE"));
        write(REPO.resolve(prefix + "2.1.3_457_X64_ENGLISH_MSI.EXE"));
        write(REPO.resolve("README.TXT"));
        // The log offset is taken before the call, so only messages written afterwards are
        // searched.
        long from = Files.size(LOG);
        String missing = REPO.resolve("MISSING").toString();
        // A path that does not exist still gets a 200 from the route, but it is logged as missing
        // and not stored.
        setRepository(missing);
        await(() -> log(from).contains("Path [" + missing + "] does not exist"));
        assertFalse(missing.equals(repository().getString("path")));

        setRepository(REPO.toString());
        // The version checks start only once the path reads back and the repository no longer
        // reports itself locked.
        await(() -> REPO.toString().equals(repository().getString("path")) && !locked());
        await(() -> versions().equals(List.of("2.1.3.457", "2.1.456")));
        // the watcher: files put into the repository later are indexed, and removed ones dropped
        write(REPO.resolve(prefix + "2.2_470_X64_ENGLISH.EXE"));
        // Manual-fix names are the prefix, a dot, the version, then MF_ and the fix number. Here
        // fix 1 belongs to 2.1.456 and fix 2 to 2.1.3.457.
        write(REPO.resolve(prefix + ".2.1.456_MF_1.MSI"));
        write(REPO.resolve(prefix + ".2.1.3.457_MF_2.ZIP"));
        // 2.2.470 sorts last, and mfNumbers must read [1, 2] once both fixes are indexed.
        await(() -> versions().equals(List.of("2.1.3.457", "2.1.456", "2.2.470")) && mfNumbers().equals(List.of(1, 2)));
        JsonArray mfs = new JsonArray(call("POST", "/cmd/repository/mf/list", "{}").body());
        assertEquals(2, mfs.size());
        assertTrue(mfs.encode().contains(REPO.resolve(prefix + ".2.1.456_MF_1.MSI").toString()));
        // The repository view nests each setup's manual fixes under mf, each with its number and
        // full file path.
        JsonObject mf = find(repositoryView(), "version", "2.1.456").getJsonArray("mf").getJsonObject(0);
        assertEquals(1, mf.getInteger("mf_no"));
        assertTrue(mf.getString("file").endsWith(prefix + ".2.1.456_MF_1.MSI"));
        long from2 = Files.size(LOG);
        // Deleting a setup file on disk makes the watcher drop its version from the view.
        Files.delete(REPO.resolve(prefix + "2.2_470_X64_ENGLISH.EXE"));
        await(() -> versions().equals(List.of("2.1.3.457", "2.1.456")));
        // Removing the file also shuts down the torrent client that seeded it, and the log must
        // show no torrent delete error.
        await(() -> log(from2).contains("BitTorrent client signing off")); // its seeding ends
        assertFalse(log(from2).contains("torrent delete error"));
    }

    @Test
    @Order(2)
    void setupsManualFixesAndBackupsAreDeletedThroughTheirRoutes() throws Exception {
        // Both a .BAK and a .BKP file dropped into the backups folder are listed as backups.
        write(BACKUPS.resolve("SITE_A.BAK"));
        write(BACKUPS.resolve("SITE_B.BKP"));
        await(() -> listDatabase().equals(List.of(BACKUPS.resolve("SITE_A.BAK").toString(), BACKUPS.resolve("SITE_B.BKP").toString())));
        // Each new backup is also announced on the topic as a DB_BACKUP_FILE message carrying its
        // full path.
        awaitNote("DataMessage:DB_BACKUP_FILE:" + BACKUPS.resolve("SITE_B.BKP"));

        // a setup takes its manual fixes with it
        long hotfix = find(repositoryView(), "version", "2.1.3.457").getLong("id");
        assertEquals(200, call("POST", "/cmd/repository/deleteSetupFiles", new JsonArray().add(hotfix).encode()).statusCode());
        await(() -> versions().equals(List.of("2.1.456")) && mfNumbers().equals(List.of(1)));
        assertFalse(Files.exists(REPO.resolve(prefix + "2.1.3_457_X64_ENGLISH_MSI.EXE")));
        assertFalse(Files.exists(REPO.resolve(prefix + ".2.1.3.457_MF_2.ZIP")));
        // Only fix 1 is left at this point, so the first row of the view is that fix.
        long mf = new JsonObject(call("GET", "/cmd/getMfSetupsView", null).body()).getJsonArray("value").getJsonObject(0).getLong("id");
        call("POST", "/cmd/repository/mf/delete", new JsonObject().put("mfIds", new JsonArray().add(mf)).encode());
        await(() -> mfNumbers().isEmpty() && !Files.exists(REPO.resolve(prefix + ".2.1.456_MF_1.MSI")));
        assertEquals(List.of("2.1.456"), versions());

        long from = Files.size(LOG);
        // Names are joined onto the backups folder. SITE_A.BAK is removed, while the second name,
        // which climbs out of the folder, fails with a log line giving the joined path and leaves
        // /etc/hosts in place.
        call("POST", "/cmd/repository/deletebackups", new JsonArray().add("SITE_A.BAK").add("../../etc/hosts").encode());
        await(() -> listDatabase().equals(List.of(BACKUPS.resolve("SITE_B.BKP").toString())));
        await(() -> log(from).contains("Deletion of Cyvivio DB backup file [" + BACKUPS + "/../../etc/hosts] from repository failed"));
        assertTrue(Files.exists(Paths.get("/etc/hosts")));
    }

    @Test
    @Order(3)
    void uploadedSetupsAndBackupsLandInTheRepositoryAndOtherFilesAreRefused() throws Exception {
        long from = Files.size(LOG);
        // One multipart request carries three files. The two setups are saved; NOTES.TXT is
        // refused with a log line, yet the response is still 200.
        assertEquals(200, upload("/cmd/repository/upload", prefix + "3.0_500_X64_ENGLISH.EXE", prefix + "3.0.1_501_X64_ENGLISH.EXE", "NOTES.TXT").statusCode());
        await(() -> versions().equals(List.of("2.1.456", "3.0.1.501", "3.0.500")));
        assertTrue(Files.exists(REPO.resolve(prefix + "3.0_500_X64_ENGLISH.EXE")));
        await(() -> log(from).contains("File 'NOTES.TXT' is not a Cyvivio setup or not compatible with current DIS server version"));
        assertFalse(Files.exists(REPO.resolve("NOTES.TXT")));

        // containsAll is used here because SITE_B.BKP from test 2 is still listed; UPLOADED.SQL is
        // refused as not a backup.
        assertEquals(200, upload("/cmd/repository/uploaddatabase", "UPLOADED_1.BAK", "UPLOADED_2.BAK", "UPLOADED.SQL").statusCode());
        await(() -> listDatabase().containsAll(List.of(BACKUPS.resolve("UPLOADED_1.BAK").toString(), BACKUPS.resolve("UPLOADED_2.BAK").toString())));
        await(() -> log(from).contains("File 'UPLOADED.SQL' is not a Cyvivio Database backup"));
        assertFalse(Files.exists(BACKUPS.resolve("UPLOADED.SQL")));
    }

    @Test
    @Order(4)
    void torrentFilesAreRebuiltAndAnnouncedOnlyWhileEverySiteIsReady() throws Exception {
        // the tracker of the repository's torrent server runs on this machine; the uploads of test 3 restart it
        await(() -> Files.exists(REPO.resolve(prefix + "3.0_500_X64_ENGLISH.EXE.torrent")));
        // The tracker is reached on port 6969 under the local host name. A refused connection
        // counts as not ready.
        String host = java.net.InetAddress.getLocalHost().getHostName();
        // A one-element array lets the lambda hand the response body out.
        String[] announce = new String[1];
        await(() -> {
            try {
                announce[0] = DisServerRun.send("GET", "http://" + host + ":6969/announce", null, null).body();
                return true;
            } catch (java.net.ConnectException e) {
                return false;
            }
        });
        // An announce without parameters is answered with a BitTorrent failure reason, which is
        // enough to show the tracker is up.
        assertTrue(announce[0].contains("failure reason"), announce[0]);

        long siteUser = DisServerRun.siteUser();
        // A site made with the test's site user stays CREATED, which must block regeneration.
        call("POST", "/cmd/formation/saveSiteConfig", new JsonObject().put("site", "REPO_SITE").put("creation_request_id", "repo")
                .put("dis_user_id", siteUser).put("cyvivio_user_id", siteUser).encode());
        await(() -> new JsonObject(call("POST", "/cmd/siteView", "{}").body()).encode().contains("\"REPO_SITE\""));
        long from = Files.size(LOG);
        call("POST", "/cmd/regenerateTorrentFilesAndAnnonce", "{}");
        await(() -> log(from).contains("there is a site with current activity. Site [REPO_SITE] has status [CREATED]"));

        // no agent or SQL Server here brings a site to READY: the debug console stands in, and the statuses are put back
        Map<Long, String> statuses = new HashMap<>();
        // The status of each site is recorded first, so the finally block can restore it after the
        // blanket update to READY.
        for (Object s : new JsonObject(call("POST", "/cmd/siteView", "{}").body()).getJsonArray("value")) {
            statuses.put(((JsonObject) s).getLong("id"), ((JsonObject) s).getString("status"));
        }
        List<Path> torrents;
        // Three setups are on disk now: 2.1.456 and the two uploaded in test 3. Their .torrent
        // files are deleted, so regeneration has to write each one again.
        try (Stream<Path> files = Files.list(REPO)) {
            torrents = files.filter(p -> p.toString().endsWith(".EXE")).map(p -> Paths.get(p + ".torrent")).collect(Collectors.toList());
        }
        assertEquals(3, torrents.size(), torrents.toString());
        for (Path torrent : torrents) {
            Files.delete(torrent);
        }
        try {
            // With every site READY, regeneration proceeds, and each deleted torrent must come
            // back with content.
            debug("UPDATE SITE SET STATUS = 'READY'");
            long from2 = Files.size(LOG);
            call("POST", "/cmd/regenerateTorrentFilesAndAnnonce", "{}");
            await(() -> log(from2).contains("Repository [" + REPO + "] torrent files and announce generated"));
            for (Path torrent : torrents) {
                assertTrue(Files.size(torrent) > 0, torrent.toString());
            }
        } finally {
            // Each site's recorded status is restored by id, even when an assertion above failed.
            for (Map.Entry<Long, String> s : statuses.entrySet()) {
                debug("UPDATE SITE SET STATUS = '" + s.getValue() + "' WHERE ID = " + s.getKey());
            }
        }
    }

    @Test
    @Order(5)
    void s3SetupsAreListedDownloadedWithProgressAndAbortedAndAnUnknownBucketIsRefused() throws Exception {
        // Subdirectories of the bucket become key prefixes, such as setups/ and templates/.
        Path bucket = Files.createDirectories(S3_DATA.resolve("dis-setups"));
        write(Files.createDirectories(bucket.resolve("setups")).resolve(prefix + "4.0_600_X64_ENGLISH.EXE"));
        write(bucket.resolve("setups").resolve(prefix + "4.0.2_602_X64_ENGLISH.EXE"));
        write(Files.createDirectories(bucket.resolve("templates")).resolve("FROM_S3.BAK"));
        // 4L << 30 is 4 × 2^30 = 4294967296 bytes. setLength makes a file that long without
        // writing it, so a download of it can be caught in progress.
        try (RandomAccessFile big = new RandomAccessFile(Files.createDirectories(bucket.resolve("big")).resolve(prefix + "4.1_700_X64_ENGLISH.EXE").toFile(), "rw")) {
            big.setLength(4L << 30); // sparse: takes no disk in the S3 store
        }

        long from = Files.size(LOG);
        // An unknown bucket makes the listing route answer 500 and log the failure.
        configureS3("no-such-bucket");
        assertEquals(500, call("POST", "/cmd/repository/s3/getsetups", "{}").statusCode());
        await(() -> log(from).contains("Listing S3 bucket no-such-bucket failed"));

        configureS3("dis-setups");
        JsonObject listed = new JsonObject(call("POST", "/cmd/repository/s3/getsetups", "{}").body());
        // There are four objects: two setups, the backup and the big setup. Each row pairs a file
        // name (First) with its key (Second).
        assertEquals(4, listed.getInteger("@odata.count"));
        assertEquals("templates/FROM_S3.BAK", find(listed.getJsonArray("value"), "First", "FROM_S3.BAK").getString("Second"));

        List<String> keys = List.of("setups/" + prefix + "4.0_600_X64_ENGLISH.EXE", "setups/" + prefix + "4.0.2_602_X64_ENGLISH.EXE", "templates/FROM_S3.BAK");
        // Downloads go by key: the setups join the repository versions and the backup lands in
        // BACKUPS.
        call("POST", "/cmd/repository/s3/downloadtolocal", new JsonObject().put("S3ObjectName", new JsonArray(keys)).encode());
        await(() -> versions().containsAll(List.of("4.0.2.602", "4.0.600")) && listDatabase().contains(BACKUPS.resolve("FROM_S3.BAK").toString()));
        // The test waits for a progress note at 100 for the first key.
        awaitNote("DataMessage:S3_DOWNLOAD_PROGRESS:" + keys.get(0) + ":100:4:admin");

        String big = "big/" + prefix + "4.1_700_X64_ENGLISH.EXE";
        long from2 = Files.size(LOG);
        call("POST", "/cmd/repository/s3/downloadtolocal", new JsonObject().put("S3ObjectName", new JsonArray().add(big)).encode());
        // Any progress note for the big key shows its download is under way. The final name must
        // not exist yet at that point.
        awaitNote("DataMessage:S3_DOWNLOAD_PROGRESS:" + big + ":");
        // a setup takes its name only once it is whole, and an aborted one leaves nothing
        Path setup = REPO.resolve(prefix + "4.1_700_X64_ENGLISH.EXE");
        assertFalse(Files.exists(setup));
        // After the abort, the log reports it, no 100 note appears, the .part file goes away and
        // 4.1.700 is never indexed.
        call("POST", "/cmd/repository/s3/abortdownload", new JsonObject().put("file", big).encode());
        await(() -> log(from2).contains("Download of S3 object " + big + " failed or was aborted"));
        assertFalse(notes.stream().anyMatch(n -> n.contains("DataMessage:S3_DOWNLOAD_PROGRESS:" + big + ":100:")));
        await(() -> !Files.exists(setup.resolveSibling(setup.getFileName() + ".part")));
        assertFalse(Files.exists(setup) || versions().contains("4.1.700"));
    }

    /**
     * The identity and credential match the ones S3Proxy was started with; only the bucket changes
     * between calls.
     */
    private static void configureS3(String bucket) throws Exception {
        call("POST", "/cmd/repository/s3/configure", new JsonObject().put("AccessKeyId", "dis-access")
                .put("SecretAccessKey", "dis-secret").put("BucketName", bucket).encode());
    }

    /** The server reads USING_TORRENT from server.ini at its start: it is started again with the new value. */
    private static void restart(boolean torrent) throws Exception {
        DisServerRun.stop();
        Path ini = WORK.resolve("server.ini");
        // The regex replaces the word after "USING_TORRENT = ", so a true or false value is
        // overwritten. An ini without that exact spacing is left as it was.
        Files.writeString(ini, Files.readString(ini).replaceAll("USING_TORRENT = \\w+", "USING_TORRENT = " + torrent));
        DisServerRun.launch();
    }

    private static void setRepository(String path) throws Exception {
        assertEquals(200, call("POST", "/cmd/repository", new JsonObject().put("repository", path).encode()).statusCode());
    }

    private static JsonObject repository() throws Exception {
        return new JsonObject(call("GET", "/cmd/repository", null).body());
    }

    private static boolean locked() throws Exception {
        // isLocked arrives as a string. parseBoolean gives false for anything but a
        // case-insensitive true, including a missing value.
        return Boolean.parseBoolean(repository().getString("isLocked"));
    }

    private static JsonArray repositoryView() throws Exception {
        return new JsonObject(call("POST", "/cmd/repositoryView", "{}").body()).getJsonArray("value");
    }

    private static List<String> versions() throws Exception {
        return repositoryView().stream().map(r -> ((JsonObject) r).getString("version")).sorted().collect(Collectors.toList());
    }

    private static List<Integer> mfNumbers() throws Exception {
        return new JsonObject(call("GET", "/cmd/getMfSetupsView", null).body()).getJsonArray("value").stream()
                .map(r -> ((JsonObject) r).getInteger("mf_no")).sorted().collect(Collectors.toList());
    }

    private static List<String> listDatabase() throws Exception {
        // Each element is turned into text and sorted, so comparisons against lists of BACKUPS
        // paths must list those paths in sorted order.
        return new JsonArray(call("GET", "/cmd/repository/listdatabase", null).body()).stream().map(String::valueOf).sorted().collect(Collectors.toList());
    }

    private static JsonObject find(JsonArray rows, String key, Object value) {
        // The test fails with NoSuchElementException when no row holds the value. value.equals
        // returns false for rows that lack the key.
        return rows.stream().map(JsonObject.class::cast).filter(r -> value.equals(r.getValue(key))).findFirst().orElseThrow();
    }

    private static void awaitNote(String part) throws Exception {
        // A note matches if it contains the given part, including notes received during earlier
        // tests.
        await(() -> notes.stream().anyMatch(n -> n.contains(part)));
    }

    private static void debug(String sql) throws Exception {
        // SQL runs through the server's debug route, and the call must answer 200.
        assertEquals(200, call("POST", "/cmd/debugdis", new JsonObject().put("sql", sql).encode()).statusCode());
    }

    /** A small stand-in for a setup, manual fix or backup: the server reads the version from the name only. */
    private static void write(Path file) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, "data".getBytes(StandardCharsets.US_ASCII));
    }

    private static HttpResponse<String> upload(String route, String... names) throws Exception {
        String boundary = "dis-setups";
        StringBuilder body = new StringBuilder();
        for (String name : names) {
            // Each part is a field named file, with the given name as filename and a body of
            // "content of" followed by the name.
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"").append(name)
                    .append("\"\r\nContent-Type: application/octet-stream\r\n\r\ncontent of ").append(name).append("\r\n");
        }
        // The closing delimiter is the boundary followed by two dashes.
        body.append("--").append(boundary).append("--\r\n");
        // The request carries the same bearer token and uses the same HTTP client as the other
        // calls.
        HttpRequest request = HttpRequest.newBuilder(URI.create(DisServerRun.REST + route))
                .header("Authorization", "Bearer " + DisServerRun.token())
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        return DisServerRun.client().send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static void deleteTree(Path root) throws Exception {
        if (Files.exists(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                // Reverse order visits children before their parents, so each directory is empty
                // by the time it is deleted.
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }
}
