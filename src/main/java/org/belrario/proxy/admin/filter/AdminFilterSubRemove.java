package org.belrario.proxy.admin.filter;

import org.belrario.proxy.admin.AbstractAdminXmlHandler;
import org.belrario.proxy.proxyRequest.ProxyRequestHandler;
import org.jetbrains.annotations.NotNull;

/**
 * Deletes the stored subscription of the "filter" id and reloads the settings, so its rules stop.
 */
public class AdminFilterSubRemove extends AbstractAdminXmlHandler {

    public AdminFilterSubRemove(@NotNull ProxyRequestHandler req) throws Exception {
        super(req);
    }

    @Override
    protected void processAdminXml() throws Exception {
        globals.filterSubscriptions.removeSubscription(urlParams.reqInt("filter"));
        globals.reloadPanelSettings();
    }

}
