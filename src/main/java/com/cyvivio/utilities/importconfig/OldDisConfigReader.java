/*
 * Reads an XML host configuration into the site-to-host map that ConfigParser defines. parseConfig
 * walks the root's sites, entry and group elements, and each group's name becomes a site.
 * parseManagedHosts and parseSubgroups, which recurse through nested groups, record each host name
 * with the names of its enclosing subgroups in importedMap. A second pass turns each entry into an
 * ImportedHost that carries only tags. getSites and getSiteNames return empty results until
 * parseConfig fills resultMap.
 */
package com.cyvivio.utilities.importconfig;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parsing old ami xml config file format 
 * 
 *
 */
public class OldDisConfigReader implements ConfigParser {
	private static final transient Logger logger = LoggerFactory.getLogger(OldDisConfigReader.class);
	private static final String ENTRY_KEY = "entry";
	private Map<String, Map<String, List<String>>> importedMap = new HashMap<String, Map<String,List<String>>>();
	private Map<String, Map<String, ImportedHost>> resultMap =new HashMap<>();
	private final File configFile;

	public OldDisConfigReader(File configFile) {
		this.configFile = configFile;
	}

	@Override
	public boolean parseConfig() {
		try {
			SAXReader reader = new SAXReader();
			// These features stop the reader from fetching external entities or an external DTD,
			// so only the given file's content is parsed.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document = reader.read(new FileReader(configFile));
			Element root = document.getRootElement();
			
			Iterator<Element> it = root.elementIterator("sites");

			while (it.hasNext()) {
				Element sites = it.next();
				Iterator<Element> it1 = sites.elementIterator(ENTRY_KEY);
				while (it1.hasNext()) {
					Element site = it1.next();
					Iterator<Element> it2 = site.elementIterator("group");
					while (it2.hasNext()) {
						Element gr = it2.next();
						// A group with no name child makes element() return null, so getData
						// throws; the catch below logs it and parseConfig returns false.
						String siteName = gr.element("name").getData().toString();
						// Groups with the same name in different entries share one host map, so
						// their hosts merge into one site.
						Map<String, List<String>> hosts = importedMap.getOrDefault(siteName, new HashMap<>());
						importedMap.put(siteName, hosts);
						// There is one list per top-level group, shared by the hosts directly in it.
						// Each subgroup gets its own copy holding the names of its enclosing subgroups.
						List<String> tags = new ArrayList<>();
						parseManagedHosts(gr, hosts, tags);
						parseSubgroups(gr, hosts, tags);
					}
				}
			}
			
			for(Map.Entry<String, Map<String, List<String>>> site :importedMap.entrySet()) {
				Map<String, ImportedHost> hosts = new HashMap<>();
				resultMap.put(site.getKey(), hosts);
			
				for(Map.Entry<String, List<String>> host : site.getValue().entrySet()) {
					ImportedHost importedHost = new ImportedHost();
					// Hosts from the same group share this list instance; delay, delay group and
					// id keep their ImportedHost defaults.
					importedHost.tags = host.getValue();
					hosts.put(host.getKey(), importedHost);
				}
			}
		}
		catch(Exception ex) {
			logger.error("parseConfig", ex);
			return false;
		}
		return true;
	}

	/**
	 * Records every host under managedHosts, entry and host with the given list; a host name seen
	 * again replaces its earlier tags.
	 */
	private void parseManagedHosts(Element gr, Map<String, List<String>> hosts, List<String> tags) {
		Iterator<Element> it3 = gr.elementIterator("managedHosts");
		while (it3.hasNext()) {
			Element managedHosts = it3.next();
			Iterator<Element> it4 = managedHosts.elementIterator(ENTRY_KEY);
			while (it4.hasNext()) {
				Element managedHost = it4.next();
				Iterator<Element> it5 = managedHost.elementIterator("host");
				while (it5.hasNext()) {
					Element hostNode = it5.next();
					String domain = hostNode.element("domainName").getData().toString();
					String host = hostNode.element("hostName").getData().toString();

					// For example, "HostA" and "Corp.Local" give "hosta.corp.local"; with an empty
					// domain, "hosta." loses its trailing dot below.
					String hostname = (host + "." + domain).toLowerCase();
					if(hostname.endsWith(".")) {
						hostname = hostname.substring(0, hostname.length() - 1);
					}
					hosts.put(hostname, tags);
				}
			}
		}
	}

	/**
	 * Recurses with no depth limit: for site group > A > B, hosts in B get tags [A, B] and hosts
	 * in A get [A].
	 */
	private void parseSubgroups(Element gr, Map<String, List<String>> hosts, List<String> tags) {
		Iterator<Element> it3 = gr.elementIterator("subGroups");
		while (it3.hasNext()) {
			Element subGroups = it3.next();
			Iterator<Element> it4 = subGroups.elementIterator(ENTRY_KEY);
			while (it4.hasNext()) {
				Element next = it4.next();
				Iterator<Element> it5 = next.elementIterator("group");
				while (it5.hasNext()) {
					Element gr2 = it5.next();
					String groupName = gr2.element("name").getData().toString();
					// Each subgroup's list holds the names of its enclosing subgroups and its own
					// name.
					List<String> subTags = new ArrayList<>(tags);
					subTags.add(groupName);
					parseManagedHosts(gr2, hosts, subTags);
					parseSubgroups(gr2, hosts, subTags);
				}
			}
		}
	}
	
	public Set<String> getSiteNames() {
		return resultMap.keySet();
	}
	
	@Override
	public Map<String, Map<String, ImportedHost>> getSites() {
		// Returns the field itself, not a copy, so a caller that changes it changes this reader's
		// results.
		return resultMap;
	}
}
