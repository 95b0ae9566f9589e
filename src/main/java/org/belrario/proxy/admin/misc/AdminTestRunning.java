/*
 * Admin XML endpoint that does no work beyond setting a Hello=World attribute on the root element,
 * so any reply shows that the admin XML path is answering.
 */
package org.belrario.proxy.admin.misc;

import org.belrario.proxy.admin.AbstractAdminXmlHandler;
import org.belrario.proxy.proxyRequest.ProxyRequestHandler;
import org.jetbrains.annotations.NotNull;

public class AdminTestRunning extends AbstractAdminXmlHandler {

    public AdminTestRunning(@NotNull ProxyRequestHandler req) throws Exception {
        super(req);
    }

    @Override
    protected void processAdminXml() throws Exception {
        rootE.setAttribute("Hello", "World");
    }

}
