/*
 * Builds the proxy's long-lived services in dependency order and keeps the panel settings they
 * depend on. The constructor sets up the logger first and loads the settings. It then builds the
 * DNS resolver and client cache, network manager, history, suspects, rules, admin dispatcher and
 * server, and creates the subscriptions updater last. reloadPanelSettings() repeats the
 * settings-driven steps on the existing objects. Flags and swapped-out objects are volatile fields
 * read from other threads. The class also logs through either a file or stderr and offers a
 * one-shot HTTP fetch.
 */
package org.belrario.proxy.globals;

import dk.brivinor.lib.foundation.ref.FatRef;
import dk.brivinor.lib.foundation.xml.xpath.XmlArgs;

import java.io.File;
import java.net.URL;

import org.belrario.proxy.admin.AdminDispatcher;
import org.belrario.proxy.globals.history.HistoryCache;
import org.belrario.proxy.globals.log.DatePrefixedLogger;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.log.RollingLogfile;
import org.belrario.proxy.globals.network.NetworkManager;
import org.belrario.proxy.globals.network.dns.DnsResolver;
import org.belrario.proxy.globals.subscriptions.FilterSubscriptions;
import org.belrario.proxy.globals.subscriptions.SubscriptionsAutoUpdater;
import org.belrario.proxy.globals.suspect.SuspectsManager;
import org.belrario.proxy.http.client.BodyCollector;
import org.belrario.proxy.http.client.cache.HttpClientCache;
import org.belrario.proxy.http.client.connection.HttpResponseInfo;
import org.belrario.proxy.http.client.curl.CurlBase;
import org.belrario.proxy.http.client.stream.TimeoutableInputStream;
import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.http.data.ResultData;
import org.belrario.proxy.http.server.HttpServer;
import org.belrario.proxy.rhino.runtime.RhinoRuntimeCache;
import org.belrario.proxy.util.XmlParserHelper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates and holds the proxy's objects, and the settings read from PanelSettings.xml.
 */
public class GlimmerGlobals implements Logger {

    /**
     * The path is fixed here, unlike the resource paths below.
     */
    public static final File settingsDirF = new File("/Library/BelraRio");
    public static final File panelSettingsF = new File(settingsDirF, "PanelSettings.xml");

    /**
     * Each resource path can be overridden with a -D system property; otherwise the built-in
     * default is used.
     */
    public static final File proxyResourcesF = new File(System.getProperty("gb.proxyResources",
        "/Library/BelraRio/BelraRioProxy.app/Contents/Resources"));
    public static final File prefsPanelResourcesF = new File(System.getProperty("gb.prefsPanelResources",
        "/Library/PreferencePanes/BelraRio.prefPane/Contents/Resources"));
    public static final File networkConfigListenerBinary = new File(System.getProperty("gb.networkConfigListener",
        "/Library/BelraRio/BelraRioProxy.app/Contents/MacOS/NetworkConfigListener"));

    /**
     * With no gb.version property, the version is "1.0" and serverUserAgent becomes
     * "BelraRio/1.0".
     */
    @NotNull public final String gbVersionString = System.getProperty("gb.version", "1.0");
    @NotNull public final String serverUserAgent = "BelraRio/" + gbVersionString;

    /**
     * These are refs rather than plain booleans because the resolver and client cache receive the
     * ref object itself. A later set() in loadPanelSettings() is therefore seen through that same
     * ref without rebuilding them.
     */
    @NotNull public final FatRef<Boolean> debugHttpClient = new FatRef<>(false);
    @NotNull public final FatRef<Boolean> debugNetworkConfig = new FatRef<>(false);
    public volatile boolean debugFlag;
    public volatile boolean debugFilters;
    public volatile boolean debugHttpServer;
    public volatile boolean debugVerbose;
    public volatile boolean filtersEnabled = true;
    public volatile boolean useCheckerboardPatternWhenBlocking;
    public volatile boolean showFilterTransformErrorHtmlBox;
    @Nullable public volatile String infoAdminKey;
    @Nullable public volatile String secureAdminKey;

    /**
     * The whole document is replaced on each load, so a reader that takes one reference sees one
     * consistent settings document.
     */
    @NotNull public volatile XmlArgs panelSettingsXA;
    @NotNull public final JavaSettings javaSettings;
    @NotNull public final DnsResolver dnsResolver;
    @NotNull public final HttpClientCache httpClientCache;
    @NotNull public final RhinoRuntimeCache rhinoRuntimeCache;
    @NotNull public final NetworkManager networkManager;
    @NotNull public final HistoryCache historyCache;
    @NotNull public final SuspectsManager suspects;
    @NotNull public final FilterSubscriptions filterSubscriptions;
    /**
     * A reload swaps in a freshly built collection; code holding the old reference keeps using it
     * until it reads the field again.
     */
    @NotNull public volatile RuleCollection ruleCollection;
    @NotNull public final AdminDispatcher adminDispatcher;
    @NotNull public final HttpServer httpServer;
    @NotNull public final SubscriptionsAutoUpdater subscriptionsAutoUpdater;

    @NotNull private final Logger log;

    public GlimmerGlobals(boolean logToStderr) throws Exception {
        // The logger must be assigned first, because ln() delegates to it and the very next line
        // already logs.
        log = logToStderr ? new DatePrefixedLogger() : new RollingLogfile(this);
        ln("BelraRio " + gbVersionString + " starts.");

        // Settings are loaded before any other object is built, so the flags and panelSettingsXA
        // are set by the time those objects are created.
        loadPanelSettings();
        javaSettings = new JavaSettings(new File(settingsDirF, "JavaSettings.xml"));

        dnsResolver = new DnsResolver(this, debugNetworkConfig);
        httpClientCache = new HttpClientCache(dnsResolver, this, debugHttpClient);
        rhinoRuntimeCache = new RhinoRuntimeCache();

        networkManager = new NetworkManager(this);
        networkManager.notifyPrefsChanged();

        historyCache = new HistoryCache(this);
        historyCache.loadSettings();
        suspects = new SuspectsManager(this);
        suspects.loadSettings();

        filterSubscriptions = new FilterSubscriptions(this);
        ruleCollection = loadRules();

        adminDispatcher = new AdminDispatcher(this);

        httpServer = new HttpServer(this);
        httpServer.notifyPrefsChanged();

        // The updater is created last, once every other field has been assigned.
        subscriptionsAutoUpdater = new SubscriptionsAutoUpdater(this);
    }

    /**
     * Re-reads PanelSettings.xml and applies it: flags, rules, history, suspects, network and server.
     */
    public synchronized void reloadPanelSettings() throws Exception {
        // Settings come first, then each object that reads them, in the same order as in the
        // constructor. The method is synchronized so two reloads cannot interleave these steps.
        loadPanelSettings();
        ruleCollection = loadRules();
        historyCache.loadSettings();
        suspects.loadSettings();
        networkManager.notifyPrefsChanged();
        httpServer.notifyPrefsChanged();
    }

    private void loadPanelSettings() throws Exception {
        XmlArgs xa;
        if (panelSettingsF.exists()) {
            xa = new XmlArgs(XmlParserHelper.parse(panelSettingsF));
        } else {
            ln("Missing " + panelSettingsF.getPath() + ", uses the default settings.");
            xa = new XmlArgs(XmlParserHelper.parse(GlimmerGlobals.class.getResourceAsStream("PanelSettings.xml")));
        }

        debugFlag = xa.getOptBoolean("debug/@enabled");
        debugFilters = xa.getOptBoolean("debug/@filters");
        debugHttpServer = xa.getOptBoolean("debug/@http-server");
        debugVerbose = xa.getOptBoolean("debug/@verbose");
        debugHttpClient.set(xa.getOptBoolean("debug/@http-client"));
        debugNetworkConfig.set(xa.getOptBoolean("debug/@network-config"));

        filtersEnabled = xa.getOptBoolean("filters/@enabled", true);
        useCheckerboardPatternWhenBlocking = xa.getOptBoolean("filters/@checkerboard-when-blocking");
        showFilterTransformErrorHtmlBox = xa.getOptBoolean("filters/@show-transform-errors");

        infoAdminKey = xa.getOptString("proxy-server/@info-admin-key");
        secureAdminKey = xa.getOptString("proxy-server/@secure-admin-key");

        // This is assigned after the flags taken from it.
        panelSettingsXA = xa;
    }

    /**
     * Builds a new collection and lets the FilterLoader constructor fill it. Callers assign the
     * field only after this returns, so a loading failure leaves the previous rules in place.
     */
    private RuleCollection loadRules() throws Exception {
        RuleCollection rc = new RuleCollection(this);
        new FilterLoader(this, rc);
        return rc;
    }

    /**
     * One fetch through the proxy's HTTP client, request rules applied; redirects are returned,
     * not followed.
     */
    public ResultData curl(@NotNull String method, @NotNull URL url, @NotNull Headers headers, @NotNull Logger logger)
        throws Exception
    {
        // Curl collects its answer in rd: either the fetched body, or the data a request rule
        // supplied instead.
        Curl c = new Curl(this, logger, method, url, headers);
        c.execute();
        return c.rd;
    }

    /**
     * This CurlBase subclass keeps the whole result in memory rather than streaming it onward.
     */
    private static class Curl extends CurlBase {
        ResultData rd;

        Curl(GlimmerGlobals globals, Logger logger, String method, URL url, Headers headers) throws Exception {
            // It takes the network manager's config as it is at construction time.
            super(globals, logger, globals.networkManager.getConfig(), null, method, url, headers);
        }

        @Override
        protected void readBody(@NotNull HttpResponseInfo hri, @Nullable TimeoutableInputStream is) throws Exception {
            BodyCollector bc = new BodyCollector(hri);
            bc.readBody(is);
            rd = bc.getResultData();
        }

        @Override
        protected void sendRequestRuleData(@NotNull ResultData ruleData) {
            // A request rule answered the request itself, so that data becomes the result.
            rd = ruleData;
        }
    }

    // interface Logger
    @Override
    public void ln(@Nullable String s) {
        log.ln(s);
    }

}
