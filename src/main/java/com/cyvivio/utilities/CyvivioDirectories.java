package com.cyvivio.utilities;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * A utility class to store paths to Cyvivio directories
 */
public class CyvivioDirectories {

    private CyvivioDirectories(){}

    private static final String PROGRAM_FILES_X86 = "x86";
    private static final String PROGRAM_FILES_X64 = "x64";
    private static final String CYVIVIO_PLUS_X86 = "DaletPlusX86";
    private static final String CYVIVIO_PLUS_X64 = "DaletPlusX64";
    private static final String CYVIVIO_X86 = "CyvivioX86";
    private static final String CYVIVIO_X64 = "CyvivioX64";
    private static final String PROGRAM_DATA = "data";
    
    private static final String C_PROGRAM_DATA_CYVIVIO_PLUS_DATA = "CyvivioPlusData";
    private static final String C_PROGRAM_DATA_CYVIVIO_DATA = "Cyvivio\\Data";
    private static final String C_PROGRAM_DATA_CYVIVIO_PLUS_SETUP = "Cyvivio\\Setup";
    private static final String CYVIVIO_LOGS_DIR_KEY = "C:\\ProgramData\\Cyvivio\\CyvivioLogs";
    public static final String FIRST_REVISION_WITH_CYVIVIO_DATA = "321175";
    private static final long THRESHOLD_CYVIVIO_HOTFIX = 302817L;
    private static final String PROGRAMDATA_KEY = "PROGRAMDATA";
    private static final String CYVIVIO_KEY = "Cyvivio";
    private static final String CYVIVIO_PLUS_KEY = "CyvivioPlus";
    private static final String VERSION_DIR_TEMPLATE = "%s.%s";

    //CyvivioGalaxy start menu folder
    public final static String GALAXY_MENU_PATH = "C:\\ProgramData\\Microsoft\\Windows\\Start Menu\\Programs\\CyvivioGalaxy";
    
    /**
     * Cache filled on first use by getCyvivioDir or getCyvivioPlusPath. An empty map means the paths
     * have not been computed yet.
     */
    private static Map<String, String> cyvivioSystemPaths = new HashMap<>();

    private static void getCyvivioSystemDirectories() {

        // ProgramFiles(x86) is set only on 64-bit Windows; otherwise ProgramFiles is used.
        if (cyvivioSystemPaths.isEmpty()) {
            String result = System.getenv("ProgramFiles(x86)");
            if (result != null) {
                cyvivioSystemPaths.put(PROGRAM_FILES_X86, result);
                cyvivioSystemPaths.put(CYVIVIO_X86, result + File.separator + CYVIVIO_KEY);
                cyvivioSystemPaths.put(CYVIVIO_PLUS_X86, result + File.separator + CYVIVIO_KEY + File.separator + CYVIVIO_PLUS_KEY );
            } else {
                putCyvivioPathsFor32BitWindows();
            }
            
            // 64-bit entries (Cyvivio, CyvivioPlus and program data)
            putCyvivioPathsFromWindowsRegistryW6432();
        }
    }

    private static void putCyvivioPathsFor32BitWindows() {
        String result = System.getenv("ProgramFiles");
        if (result != null) {
        	// A ProgramFiles value containing "86" is not recorded as the x64 root. Either way it
        	// is used as the x86 root.
        	if(!result.contains("86")) cyvivioSystemPaths.put(PROGRAM_FILES_X64, result);
            putCyvivioPaths(result, PROGRAM_FILES_X86, CYVIVIO_X86, CYVIVIO_PLUS_X86);
            
            result = System.getenv(PROGRAMDATA_KEY);
            
            if (result != null) {
            	cyvivioSystemPaths.put(PROGRAM_DATA, result);
            }
        }
    }

    /**
     * Runs after the x86 entries. PROGRAM_DATA may be written again here with the same environment
     * value.
     */
    private static void putCyvivioPathsFromWindowsRegistryW6432() {
        String result = System.getenv("ProgramW6432");

        if (result != null) {
            putCyvivioPaths(result, PROGRAM_FILES_X64, CYVIVIO_X64, CYVIVIO_PLUS_X64);

        }
    }
    
    /**
     * Despite the parameter names, this also fills the x86 keys. Given root "C:\Program Files", it
     * stores the root itself, "C:\Program Files\Dalet" and "C:\Program Files\Dalet\DaletPlus", and
     * PROGRAM_DATA only when PROGRAMDATA is set.
     */
    private static void putCyvivioPaths(String result, String programFilesX64, String cyvivioX64, String cyvivioPlusX64) {
    	cyvivioSystemPaths.put(programFilesX64, result);
        cyvivioSystemPaths.put(cyvivioX64, result + File.separator + CYVIVIO_KEY);
        cyvivioSystemPaths.put(cyvivioPlusX64, result + File.separator + CYVIVIO_KEY + File.separator + CYVIVIO_PLUS_KEY);
        result = System.getenv(PROGRAMDATA_KEY);
        
        if (result != null) {
        	cyvivioSystemPaths.put(PROGRAM_DATA, result);
        }
    }

    /**
     * Returns the program data directory for the given version.
     *
     * @param higherHotfix hotfix
     * @param higherRevision revision
     * @return The generic program data directory
     */
    public static String getProgramDataDir(String higherHotfix, String higherRevision) {
        // If PROGRAMDATA is unset, the File parent is null and the path resolves against the
        // working directory.
        return new File(System.getenv(PROGRAMDATA_KEY), cyvivioPlusData(higherHotfix, higherRevision)).getAbsolutePath();
    }

    public static String getCyvivioDir(boolean isPlus) {
        if (cyvivioSystemPaths.isEmpty()) {
            getCyvivioSystemDirectories();
        }

        if(isPlus) {
            // If x64 exists - return x64, else x86
            return cyvivioSystemPaths.get(CYVIVIO_X64) != null ? new File(cyvivioSystemPaths.get(CYVIVIO_X64), CYVIVIO_PLUS_KEY).getAbsolutePath() : new File(cyvivioSystemPaths.get(CYVIVIO_X86), CYVIVIO_PLUS_KEY).getAbsolutePath();
        }
        else {
            // Always returns the x86 Cyvivio folder, even on 64-bit Windows.
            return cyvivioSystemPaths.get(CYVIVIO_X86);
        }
    }

    public static String getCyvivioPlusPath() {
        if (cyvivioSystemPaths.isEmpty()) {
            getCyvivioSystemDirectories();
        }
        // Whether CYVIVIO_X64 is present decides which architecture's CyvivioPlus path is returned.
        return cyvivioSystemPaths.get(CYVIVIO_X64)!= null ? cyvivioSystemPaths.get(CYVIVIO_PLUS_X64) : cyvivioSystemPaths.get(CYVIVIO_PLUS_X86);
    }

    public static String getCyvivioPlusLogPath() {
    	return CYVIVIO_LOGS_DIR_KEY;
	}

	//C:\\ProgramData\\CyvivioPlusData or \Dalet\Data
    public static String getCyvivioPlusDataPath(String higherHotfix, String higherRevision){
        return System.getenv(PROGRAMDATA_KEY) + File.separator + cyvivioPlusData(higherHotfix, higherRevision);
    }

    //<CyvivioPlus directory>.<revision>
    public static String getCyvivioPlusPath(String higherRevision){
        // Example: "C:\Program Files\Dalet\DaletPlus" with revision "330000" gives "C:\Program
        // Files\Dalet\DaletPlus.330000".
        return String.format(VERSION_DIR_TEMPLATE, getCyvivioPlusPath(), higherRevision);
    }

    //C:\ProgramData\DaletPlusData.<revision> or C:\ProgramData\Dalet\Data.<revision>
    public static String getCyvivioPlusDataPathWithRevision(String higherHotfix, String higherRevision){
        return String.format(VERSION_DIR_TEMPLATE, getCyvivioPlusDataPath(higherHotfix, higherRevision), higherRevision);
    }
    
    //C:\ProgramData\DaletPlusData.<revision>
    public static String getCyvivioPlusDataOldLink(String higherRevision){
        // Always uses the CyvivioPlusData layout, whatever the version.
        return String.format(VERSION_DIR_TEMPLATE, System.getenv(PROGRAMDATA_KEY) + File.separator + C_PROGRAM_DATA_CYVIVIO_PLUS_DATA, higherRevision);
    }
    
    //C:\ProgramData\Dalet\Setup
    public static String getCyvivioSetupPath(){
        return System.getenv(PROGRAMDATA_KEY) + File.separator + CyvivioDirectories.C_PROGRAM_DATA_CYVIVIO_PLUS_SETUP;
    }

    //C:\ProgramData\Dalet\Setup.<revision>
    public static String getCyvivioSetupPathWithRevision(String higherRevision) {
        return String.format(VERSION_DIR_TEMPLATE, getCyvivioSetupPath(), higherRevision);
    }
        
    /**
     * Revisions are compared as text, which matches numeric order only when both have the same
     * number of digits.
     */
    public static int structureVersion(String higherRevision) {
        return higherRevision.compareTo(FIRST_REVISION_WITH_CYVIVIO_DATA) < 0 ? 0 : 1;
    }

    /**
     * A non-empty hotfix decides alone: a value up to THRESHOLD_CYVIVIO_HOTFIX gives CyvivioPlusData.
     * Otherwise a revision below FIRST_REVISION_WITH_CYVIVIO_DATA, compared as text, gives
     * CyvivioPlusData. Example: hotfix "300000" gives CyvivioPlusData; an empty hotfix with revision
     * "330000" gives Cyvivio\Data. A non-numeric hotfix throws NumberFormatException.
     */
    private static String cyvivioPlusData(String higherHotfix, String higherRevision) {
        return ((higherHotfix == null || higherHotfix.isEmpty()) && higherRevision.compareTo(FIRST_REVISION_WITH_CYVIVIO_DATA) < 0 ||
                (higherHotfix != null && !higherHotfix.isEmpty() && Long.parseLong(higherHotfix) <= THRESHOLD_CYVIVIO_HOTFIX)) ?
                C_PROGRAM_DATA_CYVIVIO_PLUS_DATA : C_PROGRAM_DATA_CYVIVIO_DATA;
    }

    /*
     * CyvivioGalaxy start menu folder
     */
    public static Path getGalaxyStartMenuPath() {
    	return Paths.get(GALAXY_MENU_PATH);
    }
}
