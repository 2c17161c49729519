package com.cyvivio.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import io.vertx.core.json.JsonObject;

class StartAndLoginIT {

    @BeforeAll
    static void startServer() throws Exception {
        DisServerRun.start();
    }

    @Test
    void pingAnswersOnBothPorts() throws Exception {
        assertEquals("pong", DisServerRun.send("GET", "/ping", null, null).body());
        assertEquals("pong", DisServerRun.send("GET", "http://localhost:8408/ping", null, null).body());
    }

    @Test
    void adminLogsInAndWrongPasswordIsRefused() throws Exception {
        JsonObject reply = new JsonObject(DisServerRun.login(DisServerRun.ADMIN, DisServerRun.ADMIN_PASSWORD).body());
        assertNotNull(reply.getString("token"));
        assertEquals(9098, reply.getInteger("wsPort"));
        assertEquals(401, DisServerRun.login(DisServerRun.ADMIN, "wrong").statusCode());
    }

    @Test
    void commandsNeedTheToken() throws Exception {
        assertEquals(401, DisServerRun.send("GET", "/cmd/users", null, null).statusCode());
        assertEquals(200, DisServerRun.call("GET", "/cmd/users", null).statusCode());
    }

    @Test
    void secondStartOpensTheSameDatabase() throws Exception {
        String token = DisServerRun.token();
        DisServerRun.call("POST", "/cmd/users", new JsonObject().put("name", "restart.check").put("password", "p").encode());
        DisServerRun.await(() -> DisServerRun.call("GET", "/cmd/users", null).body().contains("restart.check"));
        DisServerRun.stop();
        long logStart = Files.size(DisServerRun.LOG);
        DisServerRun.launch();
        assertFalse(DisServerRun.log(logStart).contains("already exists"));
        assertNotEquals(token, DisServerRun.token());
        assertTrue(DisServerRun.call("GET", "/cmd/users", null).body().contains("restart.check"));
    }
}
