/*
 * Locates config.conf in the directory containing this class's code-source location. recreate
 * overwrites that file with a fixed two-entry list of mq user and password settings. isValid
 * accepts the file only if it exists and holds exactly two entries, where comment lines (starting
 * with '#') and blank lines are ignored. Each counted entry must contain exactly one unescaped
 * '='.
 */
package com.cyvivio.core;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigConfValidator {
    private final static Logger logger = LoggerFactory.getLogger(ConfigConfValidator.class);

    private static String getConfigConf(){
        try {
            File parent = new File(ConfigConfValidator.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
            File file = new File(parent,"config.conf");
            return file.getAbsolutePath();
        } catch (URISyntaxException e) {
            logger.error("getConfigConf",e);
        }
        // Reached only when the location can't be converted to a URI; callers then build a File
        // from this empty string.
        return "";
    }

    public static void recreate() {
          File configConf = new File(getConfigConf());

        String[] lines = new String[]
                {
                        "mq.password=admin",
                        "mq.user=admin"
                };
        try {
            Files.write(configConf.toPath(), Arrays.asList(lines));
        } catch (IOException e) {
            logger.error("recreate failed", e);
        }
    }

    public static boolean isValid() {
        int i = 0;
        try {
            File configConf = new File(getConfigConf());
	
	    if (!configConf.exists())
  		return false;
    	
            List<String> lines = Files.readAllLines(configConf.toPath());
            for (String rawLine : lines) {
                String line = rawLine.trim();
                if (line.startsWith("#") || line.isEmpty())
                    continue;
                // Escaped equals signs become '~' first, so "a\=b=c" becomes "a~b=c" and splits
                // into two parts, not three. Because split drops trailing empty strings, "key="
                // yields one part and makes the file invalid.
                line = line.replace("\\=", "~");
                String[] split = line.split("=");
                if (split.length != 2)
                    return false;
                i++;
            }
        }catch (IOException e) {
            logger.error("isValid", e);
        }
        // An IOException from reading happens before the loop, so the count stays at zero and the
        // result is false.
        return i == 2;
    }

}
