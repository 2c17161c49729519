/*
 * Grants a user a right by running a PowerShell script. The script is read from the classpath
 * folder ps1, its %USERNAME% token is replaced with the given user, and it runs in a jpowershell
 * session whose output is logged. Every failure, whether loading or running, is logged and not
 * passed on, so callers never see an exception.
 */
package com.cyvivio.security;

import com.profesorfalken.jpowershell.PowerShell;
import com.profesorfalken.jpowershell.PowerShellResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeServiceLogonRight {

    private static final Logger logger = LoggerFactory.getLogger(SeServiceLogonRight.class);


    /**
     * Returns an empty string, not an exception, when the resource is missing. A read failure is
     * logged and rethrown to the caller.
     */
    private String getStringFromPS1Resource(final String fileName) throws IOException {
        ClassLoader classLoader = getClass().getClassLoader();
        String result = "";
        // The name is resolved under ps1/, so "SeServiceLogonRight.ps1" loads
        // ps1/SeServiceLogonRight.ps1. try-with-resources closes the stream on every path.
        try (InputStream inputStream = classLoader.getResourceAsStream("ps1/" + fileName)) {
            if (inputStream != null) {
                result = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            logger.error("Load  file from resources failed", e);
            throw e;
        }
        return result;

    }

    public void setSeServiceLogonRight(String user) {
        logger.info("setSeServiceLogonRight called");
        try {
            // A missing resource gives an empty script, which still goes on to run.
            String script = getStringFromPS1Resource("SeServiceLogonRight.ps1");
            // Every occurrence of the token is replaced with the user string exactly as passed.
            script = script.replace("%USERNAME%", user);
            // The session is closed by try-with-resources even when the script throws. Any
            // exception from it is caught below and only logged.
            try (PowerShell powerShell = PowerShell.openSession()) {
                PowerShellResponse powerShellResponse = powerShell.executeScript(
                        new BufferedReader(new StringReader(script)));
                String output = powerShellResponse.getCommandOutput();
                logger.info(output);
            } catch (Exception ex) {
                logger.error("script failed:", ex);
            }
        } catch (IOException e) {
            logger.error("setSeServiceLogonRight", e);
        }
    }

    /**
     * Runs the grant once for a fixed account name.
     */
    public static void main(String[] args) {
        new SeServiceLogonRight().setSeServiceLogonRight("example\\serviceuser");
    }
}
