// Stand-in for the unavailable SummarizR report library (name.thau.summarizr / name.thau.summarizrweb),
// written from its callers in com.cyvivio.server.utils.SummarizRReportGenerator.
package name.thau.summarizrweb;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves one plain text page per site at /&lt;id&gt;/. The server starts on the first addSite; a failed
 * start surfaces as IOException from that call and is retried by the next one.
 */
public class SummarizrWebServer {
    private final static Logger logger = LoggerFactory.getLogger(SummarizrWebServer.class);
    private final SummarizrWSConfig config;
    private final Map<String, Site> sites = new ConcurrentHashMap<>();
    private HttpServer server;

    public SummarizrWebServer(SummarizrWSConfig config) {
        this.config = config;
    }

    public synchronized void addSite(Site site) throws IOException {
        if (server == null) {
            server = start();
        }
        sites.put(site.getId(), site);
    }

    public void removeSite(String id) {
        sites.remove(id);
    }

    private HttpServer start() throws IOException {
        InetSocketAddress address = new InetSocketAddress(config.getPort());
        HttpServer httpServer;
        if ("http".equalsIgnoreCase(config.getProtocol())) {
            httpServer = HttpServer.create(address, 0);
        } else {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            httpServer = httpsServer;
        }
        httpServer.createContext("/", this::handle);
        httpServer.start();
        logger.info("SummarizR web server listening on {} port {}", config.getProtocol(), config.getPort());
        return httpServer;
    }

    private SSLContext sslContext() throws IOException {
        char[] password = config.getKsPassword().toCharArray();
        try (InputStream in = new FileInputStream(config.getKeystore())) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("Keystore " + config.getKeystore() + " cannot be used", e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        Site site = parts.length > 1 ? sites.get(parts[1]) : null;
        byte[] body = (site == null ? "Not found\n"
                : site.getName() + "\n\n" + site.getSummarizR().getReport()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(site == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
