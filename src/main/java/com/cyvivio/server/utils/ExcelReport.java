/*
 * Builds an xlsx report from a list of string maps by loading a template workbook from the working
 * directory, filling two sheets and writing the result to a new timestamped file in the temp
 * directory. Sheet 1 gets a flat table, one row per record, with columns in dataKeys order. Sheet
 * 0 gets a grouped view: a rich-text header row for each run of records sharing a site, then
 * numbered host rows that are grouped under it. Rows are cloned from template rows 1 and 2 so they
 * keep the template's styling. When rawData is null or empty, the template is written out
 * unchanged.
 */
package com.cyvivio.server.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellCopyPolicy;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public final class ExcelReport {

  private static final String REPORT_FILE = "HostManagedByDisReport";
  /**
   * Template is read from the process working directory, so the report fails with an IOException
   * if the server is started elsewhere.
   */
  private static final File TEMPLATE_FILE = new File(System.getProperty("user.dir"), REPORT_FILE + ".xlsx");
  private static final String TMP_DIRECTORY = System.getProperty("java.io.tmpdir");
  private static final String SITE_KEY = "site";
  private static final String CREATED_BY_KEY = "created_by";
  private static final String ACTIVE_VERSION_KEY = "active_version";
  private static final String SQL_SERVER_KEY = "sql_server";
  private static final String SQL_INSTANCE_KEY = "sql_instance";
  private static final String SQL_DATABASE_KEY = "sql_database";
  private static final String HOST_KEY = "host";
  private static final List<String> hostParams;
  private static final List<String> dataKeys;

  private static final Set<String> numericKeys;

  static {
    hostParams = Collections.unmodifiableList(List
      .of("network_status", "host_on_site_status", "dis_user", "cyvivio_user", "credential_check_status",
        "os_check_status", "os", "disk_check_status", "free_space", "versions", "tags"));
    // A mutable list so the host parameters can be appended: 7 base keys plus 11 host keys give 18
    // summary columns, 0 to 17.
    dataKeys = new ArrayList<>(List
      .of(SITE_KEY, CREATED_BY_KEY, ACTIVE_VERSION_KEY, SQL_SERVER_KEY, SQL_INSTANCE_KEY, SQL_DATABASE_KEY, HOST_KEY));
    dataKeys.addAll(hostParams);
    numericKeys = Collections.unmodifiableSet(Set.of("free_space"));
  }

  private ExcelReport() {

  }

  public static File hostMangedByDisReport(List<Map<String, String>> rawData) throws IOException {
    // The name is the base name followed by the current time down to milliseconds.
    File newReport = new File(TMP_DIRECTORY, String.format("%s%s.xlsx",
      REPORT_FILE, new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS").format(new Date())));
    try (FileInputStream fileInputStream = new FileInputStream(TEMPLATE_FILE);
      XSSFWorkbook workbook = new XSSFWorkbook(fileInputStream)) {
      if (rawData != null && !rawData.isEmpty()) {
        // first fill the summary report
        XSSFSheet sheet = workbook.getSheetAt(1);
        // Row 0 of the summary sheet is left as the template has it.
        int rowNo = 1;
        for (Map<String, String> record : rawData) {
          Row row = getRow(sheet, rowNo);
          rowNo++;
          int colNo = 0;
          for (String key: dataKeys) {
            Cell cell = getCell(row, colNo);
            String value = record.get(key);
            // Only keys in numericKeys with non-empty text are parsed; non-numeric text there
            // throws NumberFormatException and aborts the whole report.
            if (numericKeys.contains(key) && value != null && !value.isEmpty()) {
              cell.setCellValue(Double.parseDouble(value));
            } else {
              cell.setCellValue(record.get(key));
            }
            colNo++;
          }
        }
        for(int colNo = 0; colNo < dataKeys.size(); colNo++) {
          sheet.autoSizeColumn(colNo);
        }
        //Create detail report
        sheet = workbook.getSheetAt(0);
        String site = "";
        // Detail data starts at row 3, because template rows 1 and 2 serve as prototypes for the
        // site header and host rows and row 0 holds the headings.
        rowNo = 3;
        int hostNo = 0;
        for(Map<String, String> record : rawData) {
          String newSite = record.get(SITE_KEY);
          // A header is opened only when the site differs from the previous record's, so records
          // must arrive grouped by site for each site to get one header.
          if (!site.equals(newSite)) {
            // new site , new host no
            site = newSite;
            // Closing the previous site: with hosts at rows 4 and 5, rowNo is 6 and hostNo 2, so a
            // spacer goes to row 6, rows 4 to 6 are grouped and the next header lands on row 7.
            if (rowNo > 3) {
              sheet.copyRows(2, 2, rowNo, new CellCopyPolicy());
              sheet.groupRow(rowNo - hostNo, rowNo);
              rowNo++;
            }
            hostNo = 0;
            sheet.copyRows(1, 1, rowNo, new CellCopyPolicy());
            Row row = getRow(sheet, rowNo);
            XSSFRichTextString rts = new XSSFRichTextString("");
            // A new bold font is created for every site header.
            XSSFFont fontBold = workbook.createFont();
            fontBold.setBold(true);
            appendFormattedString(rts, fontBold, "Site", site, "");
            appendFormattedString(rts, fontBold, "Created by", record.get(CREATED_BY_KEY), "");
            // A missing active version shows as "-", missing site or creator shows the label
            // alone, and missing SQL fields are omitted entirely.
            appendFormattedString(rts, fontBold, "Active Version", record.get(ACTIVE_VERSION_KEY), "-");
            appendFormattedString(rts, fontBold, "Sql Server", record.get(SQL_SERVER_KEY), null);
            appendFormattedString(rts, fontBold, "Sql Instance", record.get(SQL_INSTANCE_KEY), null);
            appendFormattedString(rts, fontBold, "Database", record.get(SQL_DATABASE_KEY), null);
            getCell(row, 0).setCellValue(rts);
            rowNo = rowNo + 1;
          }
          String host = record.get(HOST_KEY);
          // A record without a host adds no row, so a site with no hosts gets only its header.
          if (host != null && !host.isEmpty()) {
            sheet.copyRows(2, 2, rowNo, new CellCopyPolicy());
            Row row = getRow(sheet, rowNo);
            Cell cell = getCell(row, 1);
            hostNo++;
            // Host numbering restarts at 1 for each site.
            cell.setCellValue(hostNo);
            getCell(row, 2).setCellValue(host);
            int colNo = 3;
            for (String key: hostParams) {
              Cell cell1 = getCell(row, colNo);
              String value = record.get(key);
              if (numericKeys.contains(key) && value != null && !value.isEmpty()) {
                cell1.setCellValue(Double.parseDouble(value));
              } else {
                cell1.setCellValue(record.get(key));
              }
              colNo++;
            }
            rowNo = rowNo + 1;
          }
          // Auto-sizes columns 2 to 13 unless their heading ends in "status"; row 0 must hold text
          // cells in those columns, or this throws.
          Row row = sheet.getRow(0);
          for (int colNo = 2; colNo <= hostParams.size() + 2; colNo++) {
            if (!row.getCell(colNo).getStringCellValue().toLowerCase().endsWith("status")) {
              sheet.autoSizeColumn(colNo);
            }
          }
        }
        // The last site gets no spacer, so its group ends at the last host row: hosts at rows 8
        // and 9 leave rowNo at 10 and group rows 8 to 9.
        if (rowNo > 3 && hostNo > 0) {
          sheet.groupRow(rowNo - hostNo, rowNo - 1);
        }
        // Makes any template formulas recompute over the new rows when the file is opened.
        workbook.setForceFormulaRecalculation(true);
      }
      try (FileOutputStream fileOutputStream = new FileOutputStream(newReport)) {
        workbook.write(fileOutputStream);
      }
    }
    return newReport;
  }

  /**
   * Reuses an existing template row so its formatting survives, and creates one only when absent.
   */
  private static Row getRow(XSSFSheet sheet, int rowNo) {
    Row row = sheet.getRow(rowNo);
    if (row == null) {
      row = sheet.createRow(rowNo);
    }
    return row;
  }

  private static Cell getCell(Row row, int colNo) {
    Cell cell = row.getCell(colNo);
    if (cell == null) {
      cell = row.createCell(colNo);
    }
    return cell;
  }

  /**
   * Appends a plain "Label: " and the value in the given font, separated from earlier entries by a
   * comma and two spaces; an empty value falls back to replaceIfEmpty, and a null fallback skips
   * the entry.
   */
  private static void appendFormattedString(XSSFRichTextString rts, XSSFFont font, String key, String value, String replaceIfEmpty) {
    if (value == null || value.isEmpty()) {
      if (replaceIfEmpty == null) {
        return;
      }
      value = replaceIfEmpty;
    }
    rts.append(String.format("%s%s: ", rts.length() > 0 ? ",  " : "", key));
    if (!value.isEmpty()) {
      rts.append(value, font);
    }
  }
}
