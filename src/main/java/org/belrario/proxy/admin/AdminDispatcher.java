/*
 * Routes admin URLs under pathPrefix to handler classes. Three tables map sub-paths to handler
 * constructors, and each table is guarded by its own key segment: a fixed public key, and an info
 * key and a secure key taken from globals. handle strips the prefix and tries the tables in order.
 * The first table whose key matches either instantiates the handler with the request and runs its
 * main(), or answers 404. Constructors are looked up and checked at registration, so an unusable
 * handler class makes the dispatcher constructor throw instead of failing per request.
 */
package org.belrario.proxy.admin;

import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.belrario.proxy.admin.filter.AdminFilterCheckUpdates;
import org.belrario.proxy.admin.filter.AdminFilterSubAdd;
import org.belrario.proxy.admin.filter.AdminFilterSubGet;
import org.belrario.proxy.admin.filter.AdminFilterSubRemove;
import org.belrario.proxy.admin.filter.AdminFilterSubUpdate;
import org.belrario.proxy.admin.filter.AdminFilterValidate;
import org.belrario.proxy.admin.misc.AdminDumpHttpCache;
import org.belrario.proxy.admin.misc.AdminHistoryList;
import org.belrario.proxy.admin.misc.AdminLogoLarge;
import org.belrario.proxy.admin.misc.AdminReloadPanelSettings;
import org.belrario.proxy.admin.misc.AdminSiteProxyValidate;
import org.belrario.proxy.admin.misc.AdminStopNotification;
import org.belrario.proxy.admin.misc.AdminSuspectList;
import org.belrario.proxy.admin.misc.AdminTestRunning;
import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.http.data.ResultData;
import org.belrario.proxy.proxyRequest.ProxyRequestHandler;
import org.eldalix.runtime.html.HtmlPrintWriter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AdminDispatcher {
    private final GlimmerGlobals globals;

    /**
     * Each map goes from a sub-path with a leading '/' to the handler's single-argument
     * ProxyRequestHandler constructor.
     */
    private final Map<String, Constructor<? extends AbstractAdminHandler>> publicAdmin;
    private final Map<String, Constructor<? extends AbstractAdminHandler>> infoAdmin;
    private final Map<String, Constructor<? extends AbstractAdminHandler>> secureAdmin;

    public static final String pathPrefix = "/=gb=/";
    public static final String publicAdminKey = "-public-";

    public AdminDispatcher(@NotNull GlimmerGlobals _globals) throws Exception {
        globals = _globals;
        publicAdmin = new HashMap<>();
        infoAdmin = new HashMap<>();
        secureAdmin = new HashMap<>();

        add(secureAdmin, "/reload-panel-settings", AdminReloadPanelSettings.class);
        add(secureAdmin, "/stop-notification", AdminStopNotification.class);
        add(infoAdmin, "/test-running", AdminTestRunning.class);
        add(secureAdmin, "/http-cache/dump", AdminDumpHttpCache.class);
        add(infoAdmin, "/filters/validate-edit", AdminFilterValidate.class);
        add(infoAdmin, "/filters/subscription/get", AdminFilterSubGet.class);
        add(secureAdmin, "/filters/subscription/check-updates", AdminFilterCheckUpdates.class);
        add(secureAdmin, "/filters/subscription/add", AdminFilterSubAdd.class);
        add(secureAdmin, "/filters/subscription/remove", AdminFilterSubRemove.class);
        add(secureAdmin, "/filters/subscription/update", AdminFilterSubUpdate.class);
        add(infoAdmin, "/suspect/list", AdminSuspectList.class);
        add(infoAdmin, "/history/list", AdminHistoryList.class);
        add(infoAdmin, "/site-proxy/validate", AdminSiteProxyValidate.class);

        add(publicAdmin, "/logo/large.png", AdminLogoLarge.class);
    }

    /**
     * Appending a registered public sub-path gives a full URL; adding "/logo/large.png" addresses
     * AdminLogoLarge on the loopback listen port.
     */
    public String getPublicUrlBase() {
        return "http://127.0.0.1:" + globals.httpServer.getListenPort()
            + pathPrefix + publicAdminKey;
    }

    public void handle(@NotNull ProxyRequestHandler req, @NotNull String path)
        throws Exception
    {
        if (path.startsWith(pathPrefix)) {
            String p = path.substring(pathPrefix.length());
            // Once a key matches, that table's answer is final: an unknown sub-path there returns
            // true with a 404, so later tables are not tried.
            if (handle(req, p, publicAdminKey, publicAdmin))
                return;
            if (handle(req, p, req.globals.infoAdminKey, infoAdmin))
                return;
            if (handle(req, p, req.globals.secureAdminKey, secureAdmin))
                return;
            // No key segment matched, so the request gets 403.
            req.ln("Invalid admin key");
            req.sendResultData(ResultData.FORBIDDEN);
            return;
        }
        // Outside the admin prefix only the favicon is answered; this check uses req.requestPath
        // rather than the path argument.
        if (req.requestPath.equals("/favicon.ico")) {
            req.sendResultData(ResultData.checkerboardPatternGif);
            return;
        }
        req.sendResultData(ResultData.NOT_FOUND);
    }

    public boolean handle(@NotNull ProxyRequestHandler req, @NotNull String subPath,
        @Nullable String mapPrefix, @NotNull Map<String, Constructor<? extends AbstractAdminHandler>> map)
        throws Exception
    {
        // A null key disables its table, and the key must be followed by '/'. The length test
        // keeps charAt in range. For "-public-/logo/large.png", "/logo/large.png" remains, while
        // "-public-x/..." is rejected.
        if (mapPrefix == null ||
            subPath.length() <= mapPrefix.length() ||
            ! subPath.startsWith(mapPrefix) ||
            subPath.charAt(mapPrefix.length()) != '/')
        {
            return false;
        }
        // The remainder keeps its leading '/', matching how paths are registered in the
        // constructor.
        subPath = subPath.substring(mapPrefix.length());
        Constructor<? extends AbstractAdminHandler> cnstr = map.get(subPath);
        if (cnstr != null) {
            // Reflection wraps any exception from the handler constructor, including the body
            // read, in an InvocationTargetException.
            AbstractAdminHandler handler = cnstr.newInstance(req);
            handler.main();
            return true;
        }
        req.ln("Unknown admin subPath: " + subPath);
        StringWriter sw = new StringWriter();
        HtmlPrintWriter pw = new HtmlPrintWriter(sw);
        pw.println("<div style='font-weight: bold; color: red'>Unknown admin URL: ");
        // The request path is HTML-encoded before being echoed into the error page.
        pw.htmlEncode(req.request.path);
        pw.println("</div>");
        pw.flush();
        Headers h = new Headers(404, "Unknown URL", "text/html; charset=UTF-8", null, null);
        // The body is encoded as UTF-8 to agree with the charset declared in the content-type.
        ResultData rd = new ResultData(h, sw.toString().getBytes("UTF-8"));
        req.sendResultData(rd);
        return true;
    }

    public void add(@NotNull Map<String, Constructor<? extends AbstractAdminHandler>> map, @NotNull String path, @NotNull Class<? extends AbstractAdminHandler> cls)
        throws Exception
    {
        // A non-public class cannot be instantiated here, so registration fails early.
        if (! Modifier.isPublic(cls.getModifiers()))
            throw new Exception("Admin class is not public: " + cls.getName());
        Constructor<? extends AbstractAdminHandler> cnstr;
        try {
            // getConstructor finds only a public constructor whose sole parameter is exactly
            // ProxyRequestHandler; otherwise it throws, and that error is wrapped with the class
            // name.
            cnstr = cls.getConstructor(ProxyRequestHandler.class);
        } catch (Exception ex) {
            throw new Exception("Admin handler does not have required constructor: " + cls.getName(), ex);
        }
        if (! Modifier.isPublic(cnstr.getModifiers()))
            throw new Exception("Admin handler constructor is not public: " + cls.getName());
        // Registering a path twice in the same map replaces the earlier constructor.
        map.put(path, cnstr);
    }
}
