/*
 * Runs WMI queries against a remote computer by starting a wmiwrapper.exe helper with the stored
 * credentials and parsing its standard output as one JSON object of string keys and string values.
 * The executable is found on first use by searching from the location of this class's code source
 * and up to four parent folders, and the result is cached in exe. Both execute methods build a
 * quoted command line from a template and share execProcess. The one-argument form returns null on
 * any failure, while the two-argument form returns null only when the executable is missing and
 * throws otherwise.
 */
package com.cyvivio.utilities;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WMIWrapper
{
    private static final Logger logger = LoggerFactory.getLogger(WMIWrapper.class);

    private static final String EXE_NAME = "wmiwrapper.exe";
    /**
     * Each value is wrapped in double quotes exactly as given, with no escaping added, so the
     * caller must escape any quotes inside a value, as main does in its query.
     */
    private static final String EXE_ARGS_TEMPLATE = "-u \"%s\" -p \"%s\" -d \"%s\" -c \"%s\" -q \"%s\"";
    /**
     * This is the same as the plain template, with one more argument, -m, that carries the
     * command.
     */
    private static final String EXE_ARGS_TEMPLATE_COMMAND = "-u \"%s\" -p \"%s\" -d \"%s\" -c \"%s\" -q \"%s\" -m \"%s\"";
    private final String user;
    private final String password;
    private final String domain;
    private String computer;

    /**
     * This stays null until searchInDir finds the executable; after that, findExe returns it at
     * once without searching again.
     */
    private File exe = null;

    public WMIWrapper(String user, String password, String domain, String computer)
    {
        this.user = user;
        this.password = password;
        this.domain = domain;
        this.computer = computer;
    }

    /**
     * Because the method is synchronized, concurrent callers cannot run the search at the same
     * time, and the cached file is visible to every caller once it is set.
     */
    private synchronized File findExe()
    {
        if (this.exe != null)
        {
            return this.exe;
        }

        try
        {
            // When the code runs from a jar, this is the jar file itself; listing a file as a
            // directory raises an IOException inside searchInDir, so that level yields nothing and
            // the search moves on to the parent.
            File currentPath = new File(WMIWrapper.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // Five levels means the start location plus up to four ancestors, and the loop stops
            // early at the filesystem root, where getParentFile returns null.
            int countToUp = 5;
            for (int i = 0; i < countToUp; i++)
            {
                if (searchInDir(currentPath))
                {
                    return this.exe;
                }
                currentPath = currentPath.getParentFile();
                if (currentPath == null)
                {
                    break;
                }
            }
            return null;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * The search is depth-first: each subdirectory is searched fully before the entry's own name
     * is checked, and the first path ending in wmiwrapper.exe, compared case-insensitively, wins.
     */
    private boolean searchInDir(File currentPath) throws IOException
    {
        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(currentPath.toPath()))
        {
            for (Path dir : dirStream)
            {
                if (dir.toFile().isDirectory())
                {
                    if (searchInDir(dir.toFile()))
                    {
                        return true;
                    }
                }
                if (dir.toString().toLowerCase().endsWith(EXE_NAME))
                {
                    this.exe = dir.toFile();
                    return true;
                }

            }
        }
        catch (IOException | DirectoryIteratorException ex)
        {
            // An unreadable folder only ends the search of that folder; false is returned and the
            // caller goes on with its remaining entries.
            logger.debug("Skipping unreadable directory {}", currentPath, ex);
        }

        return false;
    }

    public Map<String, String> execute(String query, String command) throws IOException, InterruptedException
    {
        File exeFile = findExe();
        if (exeFile == null)
        {
            return null;
        }

        // The canonical path is put in quotes so that spaces in the install folder do not split it
        // into separate tokens.
        String cmd = "\"" + exeFile.getCanonicalPath() + "\" " + String.format(EXE_ARGS_TEMPLATE_COMMAND, this.user, this.password, this.domain, this.computer, query, command);

        return execProcess(cmd);
    }

    private Map<String, String> execProcess(String cmd) throws IOException, InterruptedException
    {
        Process p = Runtime.getRuntime().exec(cmd);
        StringBuilder fullStr = new StringBuilder();
        // Only standard output is read, and its lines are joined with no separator, so the
        // helper's JSON must still parse with the line breaks removed.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream())))
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                fullStr.append(line);
            }
        }

        // The stream is drained before waiting, and the exit code is never checked; only the
        // parsed output decides the result.
        p.waitFor();

        ObjectMapper mapper = new ObjectMapper();
        TypeReference<HashMap<String, String>> typeRef = new TypeReference<HashMap<String, String>>()
        {
        };

        // Output that is not a JSON object of string values makes readValue throw; execute with a
        // command passes that exception on, and the one-argument form turns it into null.
        return mapper.readValue(fullStr.toString(), typeRef);
    }

    /**
     * This form returns null both when the executable is not found and when any step throws.
     */
    public Map<String, String> execute(String query)
    {
        try
        {
            File exeFile = findExe();
            if (exeFile == null)
            {
                return null;
            }

            String cmd = "\"" + exeFile.getCanonicalPath() + "\" " + String.format(EXE_ARGS_TEMPLATE, this.user, this.password, this.domain, this.computer, query);

            return execProcess(cmd);

        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * This sample run queries one service by name and logs its State field; the escaped quotes
     * become literal quotes inside the quoted -q argument.
     */
    public static void main(String[] args)
    {
        WMIWrapper wmiWrapper = new WMIWrapper("svc", "<password>", "corp.example", "host.example");
        Map<String, String> map = wmiWrapper.execute("select * from Win32_Service WHERE Name=\\\"DIS_AGENT\\\"");
        logger.info(map.get("State"));
    }
}
