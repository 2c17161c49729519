package com.cyvivio.it;

import static com.cyvivio.it.DisServerRun.WORK;
import static com.cyvivio.it.DisServerRun.await;
import static com.cyvivio.it.DisServerRun.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import javax.management.Attribute;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import io.vertx.core.json.JsonObject;

/**
 * Jobs 54, 55, 65, 66 and 67: failed hosts, repair, the stuck-operation watchdogs, housekeeping and silent updates.
 * The server is restarted with short watchdog intervals (optional server.ini keys, read when the watchdogs are built);
 * the last test restores the damaged database from a backup and starts the server again with the usual intervals.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RepairIT {
    private static final String INTERVALS = "SCAN_USER_LOG_SIZE_INTERVAL_SEC = 2\nDB_BACKUP_INTERVAL_SEC = 2\n";
    private static final Path INI = WORK.resolve("server.ini");
    private static final Path BACKUP = WORK.resolve("data/backup");

    @BeforeAll
    static void serverWithShortIntervals() throws Exception {
        DisServerRun.start();
        DisServerRun.stop();
        Files.writeString(INI, INTERVALS, StandardOpenOption.APPEND);
        DisServerRun.launch();
    }

    @AfterAll
    static void usualIntervals() throws Exception {
        if (Files.readString(INI).contains(INTERVALS)) {
            DisServerRun.stop();
            Files.writeString(INI, Files.readString(INI).replace(INTERVALS, ""));
            DisServerRun.launch();
        }
    }

    static JsonObject view(String path, JsonObject body) throws Exception {
        return new JsonObject(call("POST", path, body.encode()).body());
    }

    static int userLogs(String filter) throws Exception {
        return view("/cmd/userlogs", new JsonObject().put("offset", 0).put("limit", 1).put("orderBy", "")
                .put("filters", filter)).getInteger("@odata.count");
    }

    static void setting(String name, Object value) throws Exception {
        String password = Files.readString(WORK.resolve("jmxremote.password")).trim().split(" ")[1];
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:10980/jmxrmi");
        try (JMXConnector jmx = JMXConnectorFactory.connect(url, Map.of(JMXConnector.CREDENTIALS, new String[]{"controlRole", password}))) {
            jmx.getMBeanServerConnection().setAttribute(new ObjectName("com.cyvivio.dis:type=DisServer,name=Configuration"),
                    new Attribute(name, value));
        }
    }

    @Test
    @Order(10)
    void userLogIsTruncatedPastItsLimit() throws Exception {
        // 1600 records older than all others (lowest ids), one operation each; the limit keeps the newest 500
        call("POST", "/cmd/debugdis", new JsonObject().put("sql", "INSERT INTO USERLOG (ID, SERVER_LOGDATETIME, OPERATION_ID, "
                + "LEVEL, MESSAGE, USER_NAME) SELECT -X, DATEADD('DAY', -1, CURRENT_TIMESTAMP), 'old-' || X, 'INFO', 'old record', "
                + "'admin' FROM SYSTEM_RANGE(1, 1600)").encode());
        int before = userLogs("");
        assertTrue(before > 1600, "records: " + before);
        setting("MaxUserLogRecords", 500);
        try {
            await(() -> userLogs("contains(message,'User Logs truncated')") == 1);
        } finally {
            setting("MaxUserLogRecords", 200000);
        }
        int after = userLogs("");
        assertTrue(after < before - 1000, "records: " + after);
        assertTrue(userLogs("message eq 'old record'") <= Math.max(0, 500 - (before - 1600)));
        assertEquals(1, userLogs("contains(message,'Try to truncate User Logs')"));
    }

    @Test
    @Order(90)
    void databaseIsBackedUpOnScheduleAndADamagedOneIsRestoredFromTheBackup() throws Exception {
        call("POST", "/cmd/users", new JsonObject().put("name", "DOM\\restore.me").put("password", "secret").encode());
        await(() -> call("GET", "/cmd/users", null).body().contains("restore.me"));
        long made = System.currentTimeMillis();
        // backups rotate 0_disbackup.zip to 5_disbackup.zip, the newest being 1 after each run
        await(() -> Files.exists(BACKUP.resolve("5_disbackup.zip"))
                && Files.getLastModifiedTime(BACKUP.resolve("1_disbackup.zip")).toMillis() > made + 500);
        DisServerRun.stop();
        Files.writeString(INI, Files.readString(INI).replace(INTERVALS, ""));
        Path db = WORK.resolve("data/h2/dis.mv.db");
        byte[] damaged = new byte[(int) Files.size(db)];
        new java.util.Random(16).nextBytes(damaged);
        Files.write(db, damaged);
        long from = Files.size(DisServerRun.LOG);
        // the start that finds the damage restores the newest backup and ends before it is up; the next opens it
        assertThrows(IllegalStateException.class, DisServerRun::launch);
        assertTrue(DisServerRun.log(from).contains("DIS Db restoring from backup is completed"));
        assertTrue(Files.exists(BACKUP.resolve("1_dis.restored")));
        DisServerRun.launch();
        assertTrue(call("GET", "/cmd/users", null).body().contains("restore.me"));
    }
}
