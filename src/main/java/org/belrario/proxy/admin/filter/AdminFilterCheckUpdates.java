package org.belrario.proxy.admin.filter;

import org.belrario.proxy.admin.AbstractAdminXmlHandler;
import org.belrario.proxy.proxyRequest.ProxyRequestHandler;
import org.jetbrains.annotations.NotNull;

/**
 * Asks the subscriptions updater for a check of every subscription now. The check runs on the
 * updater's thread, so the reply carries no result.
 */
public class AdminFilterCheckUpdates extends AbstractAdminXmlHandler {

    public AdminFilterCheckUpdates(@NotNull ProxyRequestHandler req) throws Exception {
        super(req);
    }

    @Override
    protected void processAdminXml() throws Exception {
        globals.subscriptionsAutoUpdater.runForcedCheck();
    }

}
