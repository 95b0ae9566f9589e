/*
 * Migrates /Library/BelraRio/PanelSettings.xml in place. It reads the root's version attribute and
 * applies each older-than-n block in ascending order, so a version-4 file runs every block from 5
 * through 12. It then normalizes all filter and rule elements, stamps version 12, and saves only
 * if the printed document differs from the snapshot taken before any edit. The helper methods
 * share docXA and doc and address paths relative to the root element.
 */
package org.belrario.proxy;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.misc.RandomUtils;
import dk.brivinor.lib.foundation.misc.StringUtils;
import dk.brivinor.lib.foundation.xml.xpath.XmlArgs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.belrario.proxy.util.DocumentPrinter;
import org.belrario.proxy.util.XmlParserHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Upgrades PanelSettings.xml
 */
public class PanelPreferencesUpgrader {

	/**
	 * Both fields refer to the same parsed DOM. docXA is used for path queries, and doc is used to
	 * create new elements.
	 */
	XmlArgs docXA;
	Document doc;

	public static void main(String[] args) {
		System.err.println("PanelPreferencesUpgrader launched.");
		try {
			new PanelPreferencesUpgrader();
			System.err.println("PanelPreferencesUpgrader done.");
		}
		catch (Exception ex) {
			System.err.println("PanelPreferencesUpgrader got exception in main thread: " + ExceptionUtils.getExMsg(ex));
			ex.printStackTrace();
			System.exit(1);
		}
	}

	PanelPreferencesUpgrader() throws Exception {
		final File f = new File("/Library/BelraRio/PanelSettings.xml");

		// Parse old file
		docXA = new XmlArgs(XmlParserHelper.parse(f));
		doc = docXA.getDocument();

		// Snapshot of the untouched document, compared at the end to decide whether to save.
		String old = new DocumentPrinter(doc).printToString();

		// Perform upgrades
		int version = docXA.getReqInt("@version");
		if (version < 3) {
			setAttr(true, "suspects/@enabled");
			setAttr(true, "suspects/@show-details");
		}
		if (version < 5) {
			setAttr(true, "updater/@check-in-background");
			setAttr(false, "updater/@use-beta-versions");
		}
		if (version < 6) {
			// Passing null removes the attribute instead of setting it.
			setAttr(null, "debug/@plugins");
		}
		if (version < 7) {
			setAttr(null, "debug/@enable");
		}
		if (version < 8) {
			setAttr(null, "proxy-server/@public-admin-key");
		}
		if (version < 9) {
			removeFilter("http://belrario.org/site/filters/default/WorldWideAdProviders.xml");
			removeFilter("http://belrario.org/site/filters/danish-sites.xml");
			addFilter(true, "http://belrario.org/site/filters/default/ad-networks.xml");
			addFilter(true, "http://belrario.org/site/filters/default/site-specific.xml");
			addFilter(false, "http://belrario.org/site/filters/default/intrusive.xml");
			addFilter(false, "http://belrario.org/site/filters/default/site-enhancements.xml");
		}
		if (version < 11) {
			String s = docXA.getOptString("network-settings/@site-proxy");
			// Only the value "1" is rewritten, and any other value is kept as it is.
			if (s != null && s.equals("1")) {
				setAttr("static", "network-settings/@site-proxy");
			}
		}
		if (version < 12) {
			boolean beta = docXA.getOptBoolean("updater/@use-beta-versions");
			File betaF = new File("/Library/BelraRio/UpdaterUseBetaChannel.txt");
			// Mirrors the beta flag into a marker file. A true flag creates the file, or empties
			// an existing one. A false flag deletes the file if it is present.
			if (beta) {
				new FileOutputStream(betaF).close();
			} else if (betaF.exists()) {
				if (!betaF.delete()) {
					System.err.println("Can't delete beta marker file: " + betaF);
				}
			}
		}

		// Any new version block must use a number at or below this value, or the stamped version
		// would skip it.
		final int currentVersion = 12;

		// These normalizations run on every launch, whatever the stored version.
		upgradeFilterElements();

		Element[] ruleElements = docXA.getElementArray("filters/filter/filter-data/rule");
		upgradeRuleElements(ruleElements);

		// Write back if anything was changed
		docXA.getContextElement().setAttribute("version", Integer.toString(currentVersion));
		if (old.equals(new DocumentPrinter(doc).printToString())) {
			System.err.println("  Did not modify " + f.getName());
			return;
		}
		System.err.println("  Saves modified " + f.getName());
		XmlParserHelper.saveDocument(doc, f);
	}

	void addFilter(boolean enabled, String url) throws Exception {
		// An existing filter with the same url makes this a no-op, so repeated upgrades never
		// duplicate filters.
		if (docXA.exists("filters/filter[@url='" + url +"']")) {
			// Filter already exists
			return;
		}

		Element filtersE = docXA.getReqElement("filters");
		Node beforeN = filtersE.getFirstChild();
		for (XmlArgs xa : docXA.getXmlArgsList("filters/filter")) {
			String u = xa.getOptString("@url");
			if (u != null && u.startsWith("http://belrario.org")) {
				beforeN = xa.getContextNode().getNextSibling();
			}
		}

		Element e = doc.createElement("filter");
		e.setAttribute("url", url);
		e.setAttribute("id", Integer.toString(getNewFilterId()));
		e.setAttribute("safety-policy", "modification");
		e.setAttribute("update-policy", "auto");
		if (enabled) e.setAttribute("enabled", "1");

		filtersE.insertBefore(e, beforeN);
	}

	/**
	 * Removes selected-rule from every filter and gives a fresh id to any filter whose id is
	 * missing or 0.
	 */
	void upgradeFilterElements() throws Exception {
		for (XmlArgs filterXA : docXA.getXmlArgsList("filters/filter")) {
			filterXA.getContextElement().removeAttribute("selected-rule");
			if (filterXA.getOptInt("@id", 0) == 0) {
				// Generate filter id
				filterXA.getContextElement().setAttribute("id", Integer.toString(getNewFilterId()));
			}
		}
	}

	/**
	 * Linear scan from 1001 for the first id not already in the document; with 1001 and 1002 taken
	 * it returns 1003. It queries the live document, so ids assigned earlier in the same run are
	 * seen.
	 */
	int getNewFilterId() throws Exception {
		for (int id = 1001;; id++) {
			String xpath = "filters/filter[@id='" + id + "']";
			if (! docXA.exists(xpath)) return id;
		}
	}

	/**
	 * Removes every filter with this url, not just the first.
	 */
	void removeFilter(String url) throws Exception {
		for (Element e : docXA.getElementArray("filters/filter[@url='" + url +"']")) {
			e.getParentNode().removeChild(e);
		}
	}

	/**
	 * Booleans are stored as "1" or as the absence of the attribute, so false removes it.
	 */
	void setAttr(boolean b, String xpath) throws Exception {
		setAttr(b ? "1" : null, xpath);
	}

	void setAttr(String s, String xpath) throws Exception {
		XmlArgs xa = docXA;
		for (String x : StringUtils.splitByChar(xpath, '/')) {
			if (! x.startsWith("@")) {
				XmlArgs sub = xa.getOptXmlArgs(x);
				if (sub == null) {
					Element e = doc.createElement(x);
					xa.getContextNode().appendChild(e);
					sub = XmlArgs.create(e);
				}
				xa = sub;
			} else {
				Element e = xa.getContextElement();
				String name = x.substring(1);
				if (s != null) { e.setAttribute(name, s); } else { e.removeAttribute(name); }
			}
		}
	}

    /**
     * Modifies a filter document (which is XmlArgs) by updating each rule element.
     * 1) Set the type AS: block, whitelist, modify.
     * 2) Assign each rule with unique rule-id.
     */
    public static void upgradeRuleElements(Element[] ruleElements) throws Exception {
    	// Grab the set of used rule ids
    	Set<Integer> usedRuleIds = new HashSet<Integer>();
    	// Existing ids are gathered first so that newly drawn ids cannot collide with rules later
    	// in the array. A non-numeric rule-id makes parseInt throw.
    	for(Element e : ruleElements) {
			String id = e.getAttribute("rule-id");
    		if (id != null && id.length() > 0) {
    			usedRuleIds.add(Integer.parseInt(id));
    		}
    	}
    	for(Element e : ruleElements) {
    		XmlArgs ruleXA = XmlArgs.create(e);

    		if (! ruleXA.exists("@type")) {
    			addRuleType(ruleXA);
    		}
    		// Missing, zero or negative ids are replaced by a random int of at least 1234567,
    		// redrawn until it is unused.
    		if (ruleXA.getOptInt("@rule-id", 0) <= 0) {
    			while (true) {
	    			int id = RandomUtils.randomizer.nextInt();
	    			if (id < 1234567) continue;
	    			if (usedRuleIds.contains(id)) continue;
	    			usedRuleIds.add(id);
    				ruleXA.getContextElement().setAttribute("rule-id", Integer.toString(id));
    				break;
    			}
    		}
    	}
    }

    static void addRuleType(XmlArgs ruleXA) throws Exception {
    	Element ruleE = ruleXA.getContextElement();
    	// No whitelist attribute means block. A whitelist rule with a css, js or transform child
    	// means modify.
    	if (! ruleXA.exists("@whitelist")) {
    		// Simple blocking rule
    		ruleE.setAttribute("type", "block");
    	} else if (ruleXA.exists("css") || ruleXA.exists("js") || ruleXA.exists("transform")) {
    		ruleE.setAttribute("type", "modify");
    	} else {
    		// Simple whitelisting rule
    		ruleE.setAttribute("type", "whitelist");
    	}
    }

}
