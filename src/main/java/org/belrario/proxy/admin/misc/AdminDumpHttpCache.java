/*
 * Admin XML endpoint that makes the shared HTTP client cache write its debug dump, then replies
 * with only a fixed Hello=World attribute on the root element.
 */
package org.belrario.proxy.admin.misc;

import org.belrario.proxy.admin.AbstractAdminXmlHandler;
import org.belrario.proxy.proxyRequest.ProxyRequestHandler;
import org.jetbrains.annotations.NotNull;

public class AdminDumpHttpCache extends AbstractAdminXmlHandler {

    public AdminDumpHttpCache(@NotNull ProxyRequestHandler req) throws Exception {
        super(req);
    }

    @Override
    protected void processAdminXml() throws Exception {
        globals.httpClientCache.debugDump();
        rootE.setAttribute("Hello", "World");
    }

}
