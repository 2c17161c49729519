package com.cyvivio.utilities.importconfig;

import java.util.Map;

/**
 * Callers run parseConfig first; getSites only returns what parsing has stored.
 */
public interface ConfigParser {
	/**
	 * Parse config file and put results in available datastructure
	 * 
	 * @return <code>false</code> in case of problems (the datastructure should be emptied)
	 */
	boolean parseConfig();
	
	/**
	 * gets sites read from file
	 * 
	 * @return map: site name -> map: host name -> host oject
	 */
	Map<String, Map<String, ImportedHost>> getSites();
}
