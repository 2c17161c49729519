package com.cyvivio.utilities.importconfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads ami sites.dis file format<li>
 * spaces between elements also allowed:
 * <pre>
 * site,host,[delay group],...
 * </pre>
 * The first line is a header; if it contains "group", the third column is read as
 * version installation delay and delay group.
 * <p>
 * <span>Example files:</span><br>
 * Auto-upgrade not enabled
 * <pre>
 * local,hostA
 * local,hostB
 * </pre>
 * Auto-upgrade enabled with versionInstallationDelay 10 and group Live
 * <pre>
 * local,hostA,10 Live
 * local,hostB,10 Live
 * local,hostC,120 Wan
 * local,hostD,120 Wan
 * many,hostA,10 Live
 * </pre>
 * Host A in "local" has versionInstallationDelay of 10 (group Live)<br>
 * 
 * Tag support
 * <pre>
 * market,hostA,10 Live,tagA
 * market,hostb,10 Live,tag 1,tag 2
 * market,topologyG1,120 Wan,tag1,tag2,tag e f
 * market,topologyG3,tagg,tag4
 * </pre>
 * 
 *
 */
public class DisSiteConfigFileParser implements ConfigParser {
	
	private static final transient Logger logger = LoggerFactory.getLogger(DisSiteConfigFileParser.class);
	
	private File configFile;
	private Map<String, Map<String, ImportedHost>> sitesMap = new HashMap<>();

	/**
	 * Is "group" key in header 
	 */
	private boolean groupPresent = false;
	
	public DisSiteConfigFileParser(File configFile) {
		this.configFile = configFile;
	}

	@Override
	public boolean parseConfig() {
		 InputStream inputFS;
		try {
			inputFS = new FileInputStream(configFile);
		} catch (FileNotFoundException e) {
			logger.error("parse failed: {}", e.getMessage(), e);
			sitesMap = new HashMap<String, Map<String,ImportedHost>>();
			return false;
		}
	 
		Map<String, Map<String, ImportedHost>> sites = new HashMap<String, Map<String,ImportedHost>>();
		// Closing the reader in this try also closes inputFS. Bytes are decoded with the platform
		// default charset.
		try(BufferedReader br = new BufferedReader(new InputStreamReader(inputFS))) {
			int lineNo = 0;
			for(String line; (line = br.readLine()) != null; ) {
				lineNo++;
				 // The first line is only a header. It sets groupPresent for every later line and
				 // is never stored as a host.
				 if(lineNo == 1) {
					 groupPresent = line.toLowerCase().contains("group");
					 continue;
				 }
				 parseCsv(line, sites, lineNo);
			}
		} catch (IOException e) {
			// A bad group on any line ends up here and fails the whole file. sitesMap keeps what
			// an earlier successful parse stored.
			logger.error(e.getMessage(), e);
			return false;
		}
		
		// A header-only file, or one whose lines are all too short, counts as failure and also
		// leaves sitesMap unchanged.
		if(sites.isEmpty()) {
			return false;
		}
		sitesMap = sites;
		return true;
	}
	
	/**
	 * Parses a CSV line in format <br/>
	 * siteName, hostname, [delay] [group], tag_1, ..., tag_n 
	 * <p>
	 * For example - <br/>
	 * market,hostA,10 Live,tag <br/>
	 * market,hostb,10 Live,tag 1,tag 2 <br/>
	 * market,topologyG1,120 Wan,tag1,tag2,tag e f <br/>
	 * market,topologyG3,tagg,tag4<br/> <br/>
	 * "group" column is optional (changes minimal slice size).
	 * @param line
	 */
	private void parseCsv(String line, Map<String, Map<String, ImportedHost>> sites, int lineNo) throws IOException {
		// split drops trailing empty fields, so "local,hostA," gives two parts. Fields are not
		// trimmed, so site and host names keep surrounding spaces.
		String[] parts = line.split(",");
		final int minLen = groupPresent ? 3 : 2;
		// Short lines, including blank ones (one empty part), are skipped without an error.
		if(parts.length < minLen) {
			return;
		}
		
		String siteName = parts[0];
		if(!sites.containsKey(siteName)) {
			sites.put(siteName, new HashMap<>());
		}
		
		Map<String, ImportedHost> hosts = sites.get(siteName);
		ImportedHost host = new ImportedHost();
		if(groupPresent) {
			// For "10 Live" ind is 2, giving delay 10 and group "Live". With no space ind is -1,
			// substring throws and the line is reported as a bad group.
			int ind = parts[2].trim().indexOf(' ');
			try {
				String group = parts[2].trim();
				host.versionInstallationDelay = Long.parseLong(group.substring(0, ind));
				group = group.substring(ind + 1).trim();
				if(group.isEmpty()) {
					throw new IOException();
				}
				host.versionInstallationDelayGroup = group;
			} catch (Exception e) {
				throw new IOException(String.format("bad group at line %s", lineNo));
			}
		}
		// Every column after the minimum is an untrimmed tag: "market,hostb,10 Live,tag 1,tag 2"
		// gives ["tag 1", "tag 2"].
		host.tags = Arrays.stream(parts).skip(minLen).collect(Collectors.toList());
		// A host repeated within one site replaces the earlier line's entry.
		hosts.put(parts[1], host);
	}
	
	@Override
	public Map<String, Map<String, ImportedHost>> getSites() {
		// Only the outer map is copied. The per-site host maps and hosts are shared with this
		// parser.
		return new HashMap<>(sitesMap);
	}
}
