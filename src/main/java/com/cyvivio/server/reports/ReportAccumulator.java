/*
 * Collects per-host artifact report messages under a report ID, tracks how many hosts are still
 * pending, and renders the collected data as status JSON or as an XLSX spreadsheet.
 * addReportFromHost fills one DateMap per report, whose counter rises for a message that has
 * neither a matrix nor an error state and falls otherwise. A Notifier scheduled on the shared
 * Timer logs a timeout and notifies clients if that counter is still positive when the configured
 * interval ends. Reports are kept in insertion order and capped at 100, with the oldest evicted
 * first. saveReportToXlS turns one report into CSV text, writes it to a temp file and converts it
 * to XLSX.
 */
package com.cyvivio.server.reports;

import com.cyvivio.datamodel.Host;
import com.cyvivio.datamodel.HostStatus;
import com.cyvivio.datamodel.Site;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.datamodel.VersionReport;
import com.cyvivio.protocol.ArtifactsReportMessage;
import com.cyvivio.server.DisServer;
import com.cyvivio.server.DisServerMXBeanConfiguration;
import com.cyvivio.utilities.Version;
import com.cyvivio.utilities.logger.OperationIDStorage;

import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportAccumulator {
    private static final Logger logger = LoggerFactory.getLogger(ReportAccumulator.class);

    /**
     * Row returned by getReportsIdsBySite; getReportsIdsBySiteView converts each row with
     * JsonObject::mapFrom, so these public fields become the JSON keys.
     */
    public static class ReportInfo {
        public String id;
        public Date date;
        public VersionInfoBase versionInfo;
        public boolean ready;

        public ReportInfo(String id, Date date, VersionInfoBase versionInfo, boolean ready) {
            this.id = id;
            this.date = date;
            this.versionInfo = versionInfo;
            this.ready = ready;
        }
    }

    /**
     * One-shot timeout task that shares the restCnt counter and the site map with its DateMap, so
     * a zeroed counter is seen by both.
     */
    private class Notifier extends TimerTask {
        private AtomicInteger restCnt;
        private VersionInfoBase versionInfo;
        private Map<String, Map<String, ArtifactsReportMessage>> map;


        Notifier(AtomicInteger restCnt, Map<String, Map<String, ArtifactsReportMessage>> map, VersionInfoBase versionInfo) {
            this.restCnt = restCnt;
            this.versionInfo = versionInfo;
            this.map = map;
        }

        @Override
        public void run() {
            // getAndSet(0) both tests for pending hosts and clears them, so after a timeout
            // DateMap.ready() returns true at its first check. Only the first key of the HashMap
            // is used for the log and the client notification, and the logged report ID comes from
            // OperationIDStorage rather than from this report's key.
            if (restCnt.getAndSet(0) > 0) {
                final Iterator<String> it = map.keySet().iterator();
                if (it.hasNext()) {
                    final String siteName = it.next();
                    final Site site = Site.loadByName(siteName);
                    if (site != null) {
                        logger.error("Artifact Report generation timeout. Site: {}, Version: {}, Report ID: {}",
                                siteName, Version.getPrintable(versionInfo.getVersion(), versionInfo.getHotfix(), versionInfo.getRevision()),
                                OperationIDStorage.getId());
                        disServer.notifyClientsAboutChanges(new VersionReport(site.getId()));
                    }
                }
            }
        }
    }

    /**
     * State of one report: creation time, the version from its first message, site name to host
     * name to message, and the count of hosts still pending.
     */
    private class DateMap {
        public Date date = new Date();
        public VersionInfoBase versionInfo;
        public Map<String, Map<String, ArtifactsReportMessage>> map = new HashMap<>();
        private AtomicInteger restCnt = new AtomicInteger(0);

        private Notifier notifier;

        DateMap(VersionInfoBase version) {
            versionInfo = version;

            // The notifier is built and scheduled in the constructor, so the timeout clock starts
            // when the first message for a report ID arrives; the multiplication by 1000L is done
            // in long arithmetic.
            notifier = new Notifier(restCnt, map, versionInfo);

            watchDog.schedule(notifier, configuration.getArtifactReportIntervalSec() * 1000L);
        }

        /**
         * Reports readiness and has side effects. Example: with a 60 s interval, a report created
         * at t=0 with counter 2 and queried at t=62 s has its counter zeroed by getAndSet, yet the
         * call returns false; the next call returns true from the first check. The logging branch
         * runs only if the counter dropped to zero between the two reads.
         */
        public boolean ready(String reportId) {

            if (restCnt.get() <= 0)
                return true;

            if (date.getTime() + configuration.getArtifactReportIntervalSec() * 1000L + 1000L < new Date().getTime()) {
                if (restCnt.getAndSet(0) <= 0) {
                    String siteName = "";
                    final Iterator<String> it = map.keySet().iterator();
                    if (it.hasNext()) {
                        siteName = it.next();
                    }

                    logger.error("Artifact Report generation timeout. Site: {}, Version: {}, Report ID: {}",
                            siteName, Version.getPrintable(versionInfo.getVersion(), versionInfo.getHotfix(), versionInfo.getRevision()), reportId);

                    notifier.cancel();
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * Upper bound enforced by deleteOldestReportifNeeded.
     */
    private final int MaxReportCount = 100;
    private final Object lockObj = new Object();
    /**
     * Insertion order makes the first entry the earliest-created report, which eviction relies on.
     */
    private LinkedHashMap<String, DateMap> reports = new LinkedHashMap<>();
    private DisServer disServer;
    /**
     * Single background thread that runs every report's Notifier; exposed through getWatchDog.
     */
    private Timer watchDog = new Timer();

    private DisServerMXBeanConfiguration configuration = DisServerMXBeanConfiguration.getInstance();

    public ReportAccumulator(DisServer disServer) {
        this.disServer = disServer;
    }

    public Timer getWatchDog() {
        return watchDog;
    }

    /**
     * Site names are matched ignoring case, and each report that contains the site yields one
     * entry. Calling ready() here can zero a timed-out counter as a side effect.
     */
    public List<ReportInfo> getReportsIdsBySite(String siteName) {

        List<ReportInfo> results = new ArrayList<>();

        synchronized (lockObj) {
        for (Map.Entry<String, DateMap> reportPerSite : reports.entrySet()) {
            for (Map.Entry<String, Map<String, ArtifactsReportMessage>> reports : reportPerSite.getValue().map.entrySet()) {
                if (reports.getKey().equalsIgnoreCase(siteName)) {
                    results.add(new ReportInfo(reportPerSite.getKey(), reportPerSite.getValue().date, reportPerSite.getValue().versionInfo, reportPerSite.getValue().ready(reportPerSite.getKey())));
                }
            }
        }
        }

        return results;
    }

    public JsonObject getReportsIdsBySiteView(String siteName) {

        JsonObject result = new JsonObject();

        // Each ReportInfo is serialized into a JsonObject, and the result is wrapped with an
        // OData-style count.
        final ArrayList<JsonObject> data = getReportsIdsBySite(siteName).stream().map(JsonObject::mapFrom).collect(Collectors.toCollection(ArrayList::new));

        result.put("value", data);
        result.put("@odata.count", data.size());

        return result;
    }

    /**
     * A null reportId, an unknown site or an unknown report gives an empty value list with count
     * 0; the top-level "ready" key is set only when the report exists. Hosts are loaded and sorted
     * by name before taking the lock.
     */
    public JsonObject versionReportView(final String reportId, final String siteName) {

        final JsonObject result = new JsonObject();
        final ArrayList<JsonObject> data = new ArrayList<>();

        if (reportId != null) {

            final Site site = Site.loadByName(siteName);

            if (site != null) {
                site.loadHosts(true);
                List<Host> hosts = new ArrayList<>(site.getHosts());
                hosts.sort(Comparator.comparing(Host::getName));

                synchronized (lockObj) {
                    final DateMap reportMap = reports.get(reportId);
                    if (reportMap != null) {
                        result.put("ready", reportMap.ready(reportId));
                        // Unlike getReportsIdsBySite, the site key is looked up with exact case
                        // here.
                        final Map<String, ArtifactsReportMessage> map = reportMap.map.getOrDefault(siteName, new HashMap<>());

                        hosts.forEach(host -> {
                            final JsonObject row = new JsonObject();
                            row.put("host", host.getName());
                            row.put("status", host.getStatus());
                            final ArtifactsReportMessage rep = map.get(host.getName());

                            // "N/A" means no message from the host; "not ready" means a
                            // placeholder message with no matrix and no error; anything else
                            // counts as ready, including an error state.
                            row.put("ready", rep == null ? "N/A" :
                                    (rep.getReportMatrix() == null && !rep.isErrorState()) ? "not ready" : "ready");

                            data.add(row);
                        });
                    }
                }
            }
        }

        result.put("value", data);
        result.put("@odata.count", data.size());

        return result;
    }

    /**
     * Runs only when exactly 100 reports exist. It removes the oldest one and cancels its notifier
     * so the timer does not fire for a report that is gone. Because it runs before the insert, it
     * evicts even when the incoming message belongs to an existing report.
     */
    private void deleteOldestReportifNeeded() {
        synchronized (lockObj) {
            if (MaxReportCount == reports.size()) {
                String id = "";
                final Iterator<Map.Entry<String, DateMap>> iterator = reports.entrySet().iterator();

                if (iterator.hasNext()) {
                    Map.Entry<String, DateMap> rep = iterator.next();
                    id = rep.getKey();
                }

                if (!id.isEmpty()) {
                    reports.get(id).notifier.cancel();
                    reports.remove(id);
                }

            }
        }
    }

    /**
     * A host's later message replaces its earlier one. Example: two hosts send placeholders, so
     * the counter is 2; their two final messages bring it to 1 and then 0, and at 0 the timeout is
     * cancelled.
     */
    public void addReportFromHost(String reportID, String site, ArtifactsReportMessage reportMessage) {

        synchronized (lockObj) {
            deleteOldestReportifNeeded();

            final DateMap reportMap = reports.computeIfAbsent(reportID, s -> new DateMap(reportMessage.getVersion()));
            final Map<String, ArtifactsReportMessage> siteRepo = reportMap.map.computeIfAbsent(site, s -> new HashMap<>());
            siteRepo.put(reportMessage.getHostName(), reportMessage);
            if (reportMessage.getReportMatrix() == null && !reportMessage.isErrorState()) {
                reportMap.restCnt.incrementAndGet();
            } else {
                if (reportMap.restCnt.decrementAndGet() <= 0) {
                    reportMap.notifier.cancel();
                }
            }
        }
    }

    /**
     * The notifier is cancelled before removal so the timer holds no live task for a deleted
     * report.
     */
    public void deleteReport(String reportID) {

        synchronized (lockObj) {
            final DateMap dateMap = reports.get(reportID);
            if (dateMap != null) {
                dateMap.notifier.cancel();
            }
            reports.remove(reportID);
        }
    }

    /**
     * Reads the map without taking lockObj.
     */
    public Date getReportDate(String reportId) {
        final DateMap value = reports.get(reportId);
        return value == null ? null : value.date;
    }

    /**
     * Returns -1 for an unknown report, otherwise a fraction from 0 to 1. Example: one site with 4
     * hosts and 3 finished or errored messages gives 0.75. Host counts are reloaded from each
     * site, and a total of zero hosts gives a float division result rather than an exception.
     */
    public float getReportCompleatePercent(String reportID) {
        synchronized (lockObj) {
            final DateMap reportMap = reports.getOrDefault(reportID, null);
            if (reportMap == null) {
                return -1;
            }

            int hostCount = 0;
            int receivedMessages = 0;

            for (Map.Entry<String, Map<String, ArtifactsReportMessage>> pair : reportMap.map.entrySet()) {
                final Site site = Site.loadByName(pair.getKey());
                site.loadHosts(true);
                hostCount += site.getHosts().size();
                receivedMessages += pair.getValue().values().stream().filter(x -> x.getReportMatrix() != null || x.isErrorState()).count();
            }
            return ((float) receivedMessages / ((float) hostCount));
        }
    }


    /**
     * The caller holds lockObj. The method returns from inside the site loop, so only the first
     * site entry of the map is rendered; an unknown report or a report with no sites yields an
     * empty string.
     */
    private String getReportCSV(String reportID) {
        final StringBuilder sb = new StringBuilder();
        sb.append("Cyvivio Galaxy report\n");

        final DateMap reportMap = reports.getOrDefault(reportID, null);
        if (reportMap == null) {
            return "";
        }
        VersionInfoBase version = null;
        // Takes the version from the first message of the site and stops; this version is the
        // reference for the mismatch comparison below.
        for (Map.Entry<String, Map<String, ArtifactsReportMessage>> pair : reportMap.map.entrySet()) {
            for (Map.Entry<String, ArtifactsReportMessage> rep : pair.getValue().entrySet()) {
                version = rep.getValue().getVersion();
                sb.append("Version,").append(version).append("\n");
                break;
            }

            final Site site = Site.loadByName(pair.getKey());
            site.loadHosts(true);
            // Remembers the offset so the "Hosts in report" line can be inserted ahead of "Total
            // hosts" once hostsInReport has been counted.
            int position = sb.length();
            int hostsInReport = 0;
            sb.append("Total hosts,").append(site.getHosts().size()).append("\n");
            sb.append("Binary files report\n");
            sb.append("Host\n");

            Set<String> allDlls = new HashSet<>();
            // Collecting all dlls
            final Set<Map.Entry<String, ArtifactsReportMessage>> collect = pair.getValue().entrySet().stream().filter(x -> x.getValue().getReportMatrix() != null || x.getValue().isErrorState()).collect(Collectors.toSet());
            for (Map.Entry<String, ArtifactsReportMessage> rep : collect) {
                hostsInReport++;
                if (rep != null && rep.getValue() != null && rep.getValue().getReportMatrix() != null) {
                    for (Map.Entry<String, Set<String>> dll : rep.getValue().getReportMatrix().entrySet()) {

                        if (dll != null) {
                            for (String dlls : dll.getValue()) {
                                allDlls.add(dlls.toLowerCase());
                            }
                        }
                    }
                }
            }

            // Hosts with no message, or with a message that has no matrix, including error-state
            // ones.
            Set<Host> problematicHosts = new HashSet<>();

            // Case-insensitive ordering makes contains() below ignore case.
            Set<String> notIgnoredDlls = new TreeSet<>(String::compareToIgnoreCase);
            Set<String> ignoredDlls = new TreeSet<>(String::compareToIgnoreCase);

            // Classifies each file: it goes to notIgnoredDlls if any host reports it under a
            // version key that differs from the report version after fixVer, and to ignoredDlls if
            // it matches or is missing on a host.
            for (Host host : site.getHosts()) {
                final ArtifactsReportMessage msg = pair.getValue().getOrDefault(host.getName(), null);

                if (msg == null || msg.getReportMatrix() == null) {
                    problematicHosts.add(host);
                } else {
                    for (String dll : allDlls) {
                        boolean found = false;
                        for (Map.Entry<String, Set<String>> ver : msg.getReportMatrix().entrySet()) {
                            for (String dllName : ver.getValue()) {
                                if (dllName.equalsIgnoreCase(dll)) {
                                    assert version != null;
                                    found = true;
                                    if (!fixVer(version.toString()).equals(fixVer(ver.getKey()))) {
                                        notIgnoredDlls.add(dllName);
                                    } else {
                                        ignoredDlls.add(dllName);
                                    }
                                }
                            }
                        }
                        if (!found) {
                            ignoredDlls.add(dll);
                        }
                    }
                }
            }

            // Keeps as columns only files seen with at least one mismatching version.
            for (String name : ignoredDlls) {
                if (!notIgnoredDlls.contains(name)) {
                    allDlls.remove(name);
                }
            }

            // Header row: a blank first cell, then the base file name of each path. The same
            // HashSet is iterated again for every host row, so the row cells follow this column
            // order.
            sb.append(" ,");
            for (String dll : allDlls) {
                sb.append(new File(dll).getName()).append(",");
            }
            sb.append("\n");

            // Sorts the site's host list in place so rows appear by host name.
            List<Host> hosts = site.getHosts();
            hosts.sort(Comparator.comparing(Host::getName));

            for (Host host : hosts) {
                sb.append(host.getName()).append(",");
                final ArtifactsReportMessage msg = pair.getValue().getOrDefault(host.getName(), null);

                if (msg == null || msg.getReportMatrix() == null) {
                    problematicHosts.add(host);
                } else {
                    for (String dll : allDlls) {
                        boolean found = false;
                        for (Map.Entry<String, Set<String>> ver : msg.getReportMatrix().entrySet()) {
                            for (String dllName : ver.getValue()) {
                                if (dllName.equalsIgnoreCase(dll)) {
                                    if (notIgnoredDlls.contains(dll)) {
                                        found = true;
                                        // Writes the version key with "null_" and "null" stripped.
                                        // A file listed under several version keys adds one cell
                                        // per key.
                                        sb.append(ver.getKey().replace("null_", "").replace("null", "")).append(",");
                                    }
                                }
                            }
                        }
                        if (!found) {
                            sb.append("no info,");
                        }
                    }
                }
                sb.append("\n");
            }

            // Each problem host is reloaded to get its current status: NOT_CONNECTED prints
            // "(unreachable)", any other status prints "(timeout)", and hosts that fail to reload
            // are skipped.
            sb.append("\nReport generation error/timeout is acquired on the host(s):\n");
            for (Host host : problematicHosts) {
                final Host host1 = Host.loadById(site.getId(), host.getId());
                if (host1 != null)
                    sb.append(host.getName()).append(host1.getStatus() == HostStatus.NOT_CONNECTED ? "(unreachable)" : "(timeout)").append("\n");
            }
            sb.insert(position, String.format("Hosts in report,%s\n", hostsInReport));
            return sb.toString();
        }

        return "";
    }

    @NotNull
    private String fixVer(String version) {
        // Removes dots and underscores so that "1.2.3" and "1_2_3", for example, both compare as
        // "123".
        return version.replace(".", "").replace("_", "");
    }

    /**
     * Writes one sheet row per CSV line, with every comma-separated field stored as a string cell.
     * String.split drops trailing empty fields, so the trailing comma on each row adds no empty
     * cell.
     */
    static void convertCsvToXlsx(String xlsLocation, String csvLocation) throws Exception {
        final SXSSFWorkbook workbook = new SXSSFWorkbook();
        try {
            final SXSSFSheet sheet = workbook.createSheet("Sheet");

            // The lambda needs a mutable row index, so it is held in an AtomicReference.
            AtomicReference<Integer> row = new AtomicReference<>(0);

            Files
                    .readAllLines(Paths.get(csvLocation)) // read all lines of csv file
                    .forEach(line -> {
                        Row currentRow = sheet.createRow(row.getAndSet(row.get() + 1));
                        String[] nextLine = line.split(",");
                        Stream.iterate(0, index -> index + 1).limit(nextLine.length)
                                .forEach(index -> currentRow.createCell(index).setCellValue(nextLine[index])); // fill cell with data
                    });

            // Only columns the sheet tracks for auto-sizing are sized, because
            // SXSSFSheet.autoSizeColumn rejects untracked columns.
            for (int i = 0; i < 4096; i++) {
                if (sheet.isColumnTrackedForAutoSizing(i)) {
                    sheet.autoSizeColumn(i);
                }
            }

            try (FileOutputStream fos = new FileOutputStream(new File(xlsLocation))) { // save to excel
                workbook.write(fos);
            }

        } finally {
            // Closes the workbook even when reading or writing fails.
            workbook.close();
        }
    }

    /**
     * Builds the CSV under the lock, then does the file work outside it. Any exception ends the
     * method quietly, so the target file may be missing or partly written, and the temp file is
     * deleted in every case.
     */
    public void saveReportToXlS(String reportID, File targetFile) {
        final String report;
        synchronized (lockObj) {
            report = getReportCSV(reportID);
        }

        //save CSV to Temp
        File tmp = null;

        try {
            tmp = File.createTempFile("dis", "report");
            Files.writeString(tmp.toPath(), report);

            // CSV to XLSX conversion
            convertCsvToXlsx(targetFile.getAbsolutePath(), tmp.getAbsolutePath());
        } catch (Exception e) {
            // errors are ignored, no file is written
            return;
        }
        finally {
            if(tmp != null)
                tmp.delete();
        }
    }
}
