/*
 * Finds installed manual fixes by asking PowerShell for the machine-wide uninstall registry
 * entries and scanning the text output, then keeps the one with the highest fix number.
 * getAllManualFixes does the scan. uninstallMF, repairMF and isMFExist each rerun that scan and
 * match its result against the version, hf, revision and fix number they are given. For a match
 * they run msiexec on the fix's product GUID or report that it exists. No state is kept between
 * calls, so every call opens a new PowerShell session.
 */
package com.cyvivio.tools;

import com.cyvivio.datamodel.VersionInfoBase;
import com.profesorfalken.jpowershell.PowerShell;
import com.profesorfalken.jpowershell.PowerShellNotAvailableException;
import com.profesorfalken.jpowershell.PowerShellResponse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppManagerHelper {
    private static final Logger logger = LoggerFactory.getLogger(AppManagerHelper.class);
    /**
     * Reads the properties of every subkey under the machine-wide Uninstall key; the result
     * arrives as plain text that getAllManualFixes scans line by line.
     */
    private static final String GET_APP_LIST = "Get-ItemProperty HKLM:\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\*";
    /**
     * Groups: 1 is the fix number, 2 is major.minor, 3 is hf and 4 is revision. For example,
     * "Cyvivio Manual Fix #12. For Cyvivio 5.1.3.4567" gives "12", "5.1", "3" and "4567".
     */
    private static final Pattern MF_REGEX = Pattern.compile(".*Dalet\\s+Manual\\s+Fix\\s+#(\\d+)\\.\\s+For\\s+Dalet\\s+(\\d+\\.\\d+)\\.(\\d+)\\.(\\d+).*",
            Pattern.CASE_INSENSITIVE);
    /**
     * Matches a GUID in the 8-4-4-4-12 hex form bounded by word breaks; group 1 is the GUID
     * without braces, which getAllManualFixes adds back.
     */
    private static final Pattern GUID_REGEX = Pattern.compile(".*(\\b[A-F0-9]{8}(?:-[A-F0-9]{4}){3}-[A-F0-9]{12}\\b).*",
            Pattern.CASE_INSENSITIVE);

    private AppManagerHelper() {
    }

    /**
     * Returns a list with at most one entry: the manual fix with the highest number, with its MSI
     * GUID if one was seen after it. The list is empty when no fix line is found or PowerShell is
     * not available.
     */
    public static List<VersionInfoBase> getAllManualFixes() {
        logger.info("getAllManualFixes");
        List<VersionInfoBase> results = new ArrayList<>();
        try (PowerShell powerShell = PowerShell.openSession()) {
            PowerShellResponse response = powerShell.executeCommand(GET_APP_LIST);
            String commandOutput = response.getCommandOutput();
            // lookingAt does not need to reach the end of the line, so a carriage return left on a
            // line by this split does not stop a match.
            String[] lines = commandOutput.split("\\n");
            Matcher matcher;
            // waitForRegex is set when a fix line is found and cleared at the next GUID, so each
            // GUID goes to the most recent fix still lacking one; GUID lines before any fix line
            // are ignored.
            boolean waitForRegex = false;
            VersionInfoBase infoBase = null;
            for (String line : lines) {
                // The leading ".*" lets lookingAt find the fix text anywhere in the line.
                matcher = MF_REGEX.matcher(line.toLowerCase());
                if (matcher.lookingAt()) {
                    infoBase = new VersionInfoBase(matcher.group(2), matcher.group(3), matcher.group(4));
                    infoBase.setManualFix(matcher.group(1));
                    results.add(infoBase);
                    waitForRegex = true;
                }

                // This also runs on the line that just matched a fix, so a GUID on that same line
                // is taken at once.
                if (waitForRegex) {
                    matcher = GUID_REGEX.matcher(line.toLowerCase());
                    if (matcher.lookingAt()) {
                        waitForRegex = false;
                        // The GUID is stored in lowercase because the line was lowercased before
                        // matching; the braces are added for msiexec.
                        infoBase.setMsiGuid("{" + matcher.group(1) + "}");
                    }
                }

            }
            if (results.isEmpty()) {
                return results;
            }

            // keep only the manual fix with the highest number
            results.sort(Comparator.comparing(o -> Integer.valueOf(o.getManualFix())));
            // List.sort is stable, so among fixes with the same number the one listed last is
            // kept. For example, fixes #3, #12 and #7 sort to 3, 7, 12, and only #12 remains.
            VersionInfoBase value = results.get(results.size() - 1);
            results.clear();
            results.add(value);

            return results;


        } catch (PowerShellNotAvailableException ex) {
            // After logging, control falls through to return an empty list.
            logger.error("PowerShellNotAvailableException:", ex);
        }
        return new ArrayList<>();
    }

    /**
     * Quietly uninstalls (msiexec /x ... /q) the installed fix that equals the given version, hf
     * and revision and has fix number mf, compared ignoring case; it does nothing if none matches.
     * getAllManualFixes returns at most one entry, so only the highest-numbered fix can be found
     * here.
     */
    public static void uninstallMF(String version, String hf, String revision, String mf) {
        logger.info(String.format("uninstallMF %s %s %s %s", version, hf, revision, mf));
        VersionInfoBase infoBase = new VersionInfoBase(version, hf, revision);
        // Equality comes from VersionInfoBase.equals on an object built only from version, hf and
        // revision; mf is checked in the loop.
        List<VersionInfoBase> versions = getAllManualFixes().stream().filter(x -> x.equals(infoBase)).collect(Collectors.toList());

        for (VersionInfoBase ver : versions) {
            if (ver.getManualFix().equalsIgnoreCase(mf)) {
                try (PowerShell powerShell = PowerShell.openSession()) {
                    PowerShellResponse responce = powerShell.executeCommand(String.format("msiexec.exe /x \"%s\" /q",
                            ver.getMsiGuid()));
                    responce.getCommandOutput();
                }
                break;
            }
        }


    }

    /**
     * Uses the same lookup as uninstallMF but runs msiexec with the /fe repair option, which
     * reinstalls the product's files quietly.
     */
    public static void repairMF(String version, String hf, String revision, String mf) {
        logger.info(String.format("repairMF %s %s %s %s", version, hf, revision, mf));
        VersionInfoBase infoBase = new VersionInfoBase(version, hf, revision);
        List<VersionInfoBase> versions = getAllManualFixes().stream().filter(x -> x.equals(infoBase)).collect(Collectors.toList());

        for (VersionInfoBase ver : versions) {
            if (ver.getManualFix().equalsIgnoreCase(mf)) {
                try (PowerShell powerShell = PowerShell.openSession()) {
                    PowerShellResponse responce = powerShell.executeCommand(String.format("msiexec.exe /fe \"%s\" /q",
                            ver.getMsiGuid()));
                    responce.getCommandOutput();
                }
                break;
            }
        }


    }

    /**
     * Returns true only when the single highest-numbered fix matches version, hf, revision and mf.
     * mf is compared as text ignoring case, so "12" matches "12" but not "012".
     */
    public static boolean isMFExist(String version, String hf, String revision, String mf) {
        logger.info(String.format("isMFExist %s %s %s %s", version, hf, revision, mf));
        VersionInfoBase infoBase = new VersionInfoBase(version, hf, revision);
        return getAllManualFixes().stream().anyMatch(x -> x.equals(infoBase) && x.getManualFix().equalsIgnoreCase(mf));
    }
}
