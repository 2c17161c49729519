// Stand-in for the unavailable SummarizR report library (name.thau.summarizr / name.thau.summarizrweb),
// written from its callers in com.cyvivio.server.utils.SummarizRReportGenerator.
package name.thau.summarizrweb;

import name.thau.summarizr.SummarizR;

public class Site {
    private final String id;
    private final String name;
    private final SummarizR summarizR;

    public Site(String id, String name, SummarizR summarizR) {
        this.id = id;
        this.name = name;
        this.summarizR = summarizR;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public SummarizR getSummarizR() { return summarizR; }
}
