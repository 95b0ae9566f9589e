/*
 * Keeps one stored XML file per filter id in a fixed folder and decides when to check those
 * subscriptions for updates. updateSubscription reads the filter's url, update-policy and enabled
 * flag from the panel settings and loads the stored container. It returns without network access
 * when the filter is disabled or was checked too recently; otherwise it builds a
 * FilterNetworkData. When updating is allowed, the downloaded result is saved. When an update is
 * only available, an external helper runs and an exit status of 0 marks that update as ignored.
 * Per-filter lock objects serialize updating and removal of the same id.
 */
package org.belrario.proxy.globals.subscriptions;

import dk.brivinor.lib.foundation.exception.UserErrorException;
import dk.brivinor.lib.foundation.io.SimpleUnixExec;
import dk.brivinor.lib.foundation.xml.xpath.XmlArgs;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.belrario.proxy.PanelPreferencesUpgrader;
import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.log.PrefixedLogger;
import org.belrario.proxy.util.ResourceUtils;
import org.belrario.proxy.util.XmlParserHelper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

public class FilterSubscriptions implements Logger {

    public final GlimmerGlobals globals;
    
    private final Logger logger;

    /**
     * Lock objects are created on first use and kept, so every call for one id synchronizes on the
     * same object.
     */
    private final Map<Integer, Object> filterLocks = new HashMap<>();

    private final File dirF = new File("/Library/BelraRio/Filter subscriptions");

    public FilterSubscriptions(@NotNull GlimmerGlobals glimmerGlobals) {
        this.globals = glimmerGlobals;
        logger = new PrefixedLogger(glimmerGlobals, "FilterSubs");
    }

    @Nullable
    public XmlArgs getOptFilterContainerXA(int filterId) throws Exception {
        File f = getFilterFile(filterId);
        if (!f.exists())
            return null;
        XmlArgs containerXA = new XmlArgs(XmlParserHelper.parse(f));
        if (containerXA.getOptInt("filter-data/@format-version", 0) < 3) {
            Element[] ruleElements = containerXA.getElementArray("filter-data/rule");
            PanelPreferencesUpgrader.upgradeRuleElements(ruleElements);
        }
        return containerXA;
    }

    public void removeSubscription(int filterId) throws Exception {
        // Holds the filter's lock, so a running update can't write the file back after this.
        synchronized (getfilterLock(filterId)) {
            File f = getFilterFile(filterId);
            if (f.exists()) {
                if (!f.delete())
                    throw new Exception("Can't delete filter data file: " + f.getPath());
            }
        }
    }

    @Nullable
    public XmlArgs updateSubscription(int filterId, boolean forceUpdate,
                                      long earliestAllowedUpdateTime) throws Exception {
        synchronized (getfilterLock(filterId)) {
            if (globals.debugFilters)
                ln("Checks for update to filter " + filterId);

            // The filter's settings come from the panel settings, which must list the id; the
            // stored file alone is not enough.
            XmlArgs filterXA = globals.panelSettingsXA.getOptXmlArgs("filters/filter[@id='" + filterId + "']");
            if (filterXA == null)
                throw new Exception("No such subscription: " + filterId);
            String url = filterXA.getReqString("@url");

            String updatePolicy = filterXA.getOptString("@update-policy", "manual");
            // The policy defaults to manual, so without a force only "auto" lets downloaded
            // content replace the stored rules.
            boolean allowUpdate = forceUpdate || updatePolicy.equals("auto");
            
            XmlArgs containerXA = getOptFilterContainerXA(filterId);
            
            if (containerXA == null) {
                // With no stored file there is nothing to notify against. The first download is
                // then fetched only when allowed, or for "notify" subscriptions hosted at
                // belrario.org.
                if (!allowUpdate) {
                    if (url.startsWith("http://belrario.org/")
                            && updatePolicy.equals("notify"))
                        allowUpdate = true;
                    else
                        return null;
                }
            } else {
                // A disabled filter that is not forced returns its stored data with no network
                // access.
                if (!forceUpdate && !filterXA.getOptBoolean("@enabled")) {
                    if (globals.debugFilters)
                        ln("Skips updating subscription: not forced and filter is not enabled.");
                    // We have prev. downloaded subscription, but subsciption is not enabled - just return what we have;
                    return containerXA;
                }

                // Failed on unknown host: don't try more than once every hour, at the most.
                if (containerXA.getOptBoolean("@network-unknown-host")) {
                    long m = System.currentTimeMillis() - 60 * 60 * 1000L;
                    // Example: with earliestAllowedUpdateTime 0 and the flag set, the limit
                    // becomes now minus one hour, so a check made 30 minutes ago is skipped.
                    earliestAllowedUpdateTime = Math.max(earliestAllowedUpdateTime, m);
                }
                
                long lastUpdateCheck = containerXA.getOptLong("last-update-check/@msecs", 0);
                // The comparison is strict, so a last check exactly at the limit still proceeds,
                // and Long.MAX_VALUE as the limit always forces a check.
                if (lastUpdateCheck > earliestAllowedUpdateTime) {
                    if (globals.debugFilters) {
                        long mins = ((lastUpdateCheck - earliestAllowedUpdateTime) / 60) / 1000;
                        ln("Skips updating subscription: too soon (" + mins + " minutes)"
                                + " since last update check = " + new Date(lastUpdateCheck));
                    }
                    return containerXA;
                }
                
                if (globals.debugFilters)
                    ln("Checks subscription for update: last update check = " + new Date(lastUpdateCheck)
                            + (earliestAllowedUpdateTime == Long.MAX_VALUE ? ", forced check now." : ""));
            }
            
            // The constructor performs the download and modifies containerXA in place.
            FilterNetworkData data = new FilterNetworkData(globals, this, filterId, url, containerXA, allowUpdate);
            if (allowUpdate) {
                // Failed downloads that kept the current document are saved too, so their error
                // attribute and check date persist. A null document leaves the file untouched.
                if (data.docXA != null) {
                    if (globals.debugFilters)
                        ln("Saves updated filter data (allowUpdate), hasNewData = " + data.hasNewData);
                    saveFilterData(data);
                }
                return data.docXA;
            }
            
            // From here containerXA is non-null, because the missing-file case either returned or
            // forced allowUpdate.
            if (!data.hasNewData) {
                if (globals.debugFilters)
                    ln("Has no update for filter.");
                saveFilterData(data); // update "last-update-check"
                return data.docXA;
            }

            long ignored = containerXA.getOptLong("ignored-update/@msecs", 0);
            // An update whose Last-Modified equals the one marked as ignored is not asked about
            // again. A zero date never matches, because an unknown date cannot identify an update.
            if (data.lastModified != 0 && data.lastModified == ignored) {
                if (globals.debugFlag) {
                    ln("Skips updating subscription: has marked update as 'to be ignored'.");
                    ln("   available last-modified: " + containerXA.getOptString("ignored-update/@iso"));
                }
                saveFilterData(data);
                return data.docXA;
            }
            
            File f = getFilterFile(filterId);
            String[] cmd = {
                    "/Library/PreferencePanes/BelraRio.prefPane/Contents/MacOS/AuthHelper",
                    "--ask-filter-update", f.getPath()};
            if (globals.debugFilters)
                ln("Running " + Arrays.toString(cmd));
            
            SimpleUnixExec sue = new SimpleUnixExec(cmd);
            sue.run();
            int status = sue.getResultCode();
            if (globals.debugFilters)
                ln("Exit status: " + status);
            
            // A non-zero exit status leaves the update unmarked and returns the container.
            if (status != 0)
                return containerXA;
            
            // Mark this particular newly available update as ignored:
            // don't ask again until there is yet another newer version available.
            long lastModified = data.lastModified;
            if (lastModified <= 0) {
                ln("Missing last-modified header for ignored filter update.");
                return data.docXA;
            }
            if (globals.debugFilters)
                ln("Marks filter with ignored-update=" + lastModified);

            // The file is reloaded from disk, so the two marks are written onto the stored
            // contents.
            containerXA = getOptFilterContainerXA(filterId);
            if (containerXA != null) {
                FilterNetworkData.setDate(containerXA, "ignored-update", lastModified);
                FilterNetworkData.setDate(containerXA, "available-update-last-modified", data.lastModified);
                saveFilterData(containerXA, f);
            }
            return containerXA;
        }
    }

	public void saveFilterData(@NotNull FilterNetworkData data) throws Exception {
        // The folder is created on the first save and made readable and searchable by all users.
        if (!dirF.exists()) {
        	if (!dirF.mkdir())
        		throw new UserErrorException("Can't create folder with saved subscriptions: " + dirF.getPath());
        	ResourceUtils.setPermissions(dirF, "ugo+rx");
        }
        File f = getFilterFile(data.filterId);
        if (!f.exists())
        	ln("Saves new subscription as: " + f.getPath());
        else if (data.hasNewData)
        	ln("Saves updated subscription as: " + f.getPath());
        else if (globals.debugFlag)
        	ln("Updates new last-update-time for: " + f.getPath());
        
        if (data.docXA == null) {
        	ln("Can't save subscription: data.docXA is null");
        	return;
        }
        saveFilterData(data.docXA, f);
        // Only content changes trigger a reload of the panel settings; a saved check date alone
        // does not.
        if (data.hasNewData)
	        globals.reloadPanelSettings();
	}

	private void saveFilterData(XmlArgs containerXA, File f)
				throws Exception
	{
		XmlParserHelper.saveDocument(containerXA.getDocument(), f);
        // Each saved file is made readable by every user.
        ResourceUtils.setPermissions(f, "ugo+r");
	}

	@NotNull
	private File getFilterFile(int filterId) {
		// For example, filter id 12 maps to 12.xml inside the subscriptions folder.
		return new File(dirF, Integer.toString(filterId) + ".xml");
	}

	@NotNull
    private synchronized Object getfilterLock(int filterId) {
		Object lock = filterLocks.get(filterId);
		if (lock == null) {
			lock = new Object();
			filterLocks.put(filterId, lock);
		}
		return lock;
	}

	@Override
	public void ln(@Nullable String s) {
		logger.ln(s);
	}

}
