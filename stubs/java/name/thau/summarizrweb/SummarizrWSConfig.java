// Stand-in for the unavailable SummarizR report library (name.thau.summarizr / name.thau.summarizrweb),
// written from its callers in com.cyvivio.server.utils.SummarizRReportGenerator.
package name.thau.summarizrweb;

public class SummarizrWSConfig {
    private int port;
    private String protocol;
    private String keystore;
    private String ksPassword;

    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public String getProtocol() { return protocol; }
    public void setProtocol(String protocol) { this.protocol = protocol; }
    public String getKeystore() { return keystore; }
    public void setKeystore(String keystore) { this.keystore = keystore; }
    public String getKsPassword() { return ksPassword; }
    public void setKsPassword(String ksPassword) { this.ksPassword = ksPassword; }
}
