/*
 * Admin XML endpoint for the server-stop notice: it logs the notice, then saves the Java settings
 * right away if they have unsaved changes.
 */
package org.belrario.proxy.admin.misc;

import org.belrario.proxy.admin.AbstractAdminXmlHandler;
import org.belrario.proxy.proxyRequest.ProxyRequestHandler;
import org.jetbrains.annotations.NotNull;

public class AdminStopNotification extends AbstractAdminXmlHandler {

    public AdminStopNotification(@NotNull ProxyRequestHandler req) throws Exception {
        super(req);
    }

    @Override
    protected void processAdminXml() throws Exception {
        ln("Got stop server notification.");
        globals.javaSettings.saveNowIfDirty();
    }

}
