package org.belrario.proxy.admin.filter;

import dk.brivinor.lib.foundation.exception.UserErrorException;

import org.belrario.proxy.admin.AbstractAdminXmlHandler;
import org.belrario.proxy.globals.subscriptions.FilterNetworkData;
import org.belrario.proxy.proxyRequest.ProxyRequestHandler;
import org.jetbrains.annotations.NotNull;

/**
 * Downloads a new subscription from "url" and stores it under the "filter" id, which reloads the
 * rules. Answers the stored filter-container, or the download error.
 */
public class AdminFilterSubAdd extends AbstractAdminXmlHandler {

    public AdminFilterSubAdd(@NotNull ProxyRequestHandler req) throws Exception {
        super(req);
    }

    @Override
    protected void processAdminXml() throws Exception {
        FilterNetworkData data = new FilterNetworkData(globals, this, urlParams.reqInt("filter"),
            urlParams.reqString("url"), null, true);
        // Without a stored document there is nothing to keep, so a failure leaves docXA null.
        if (data.docXA == null) {
            throw new UserErrorException(data.errorMessage);
        }
        globals.filterSubscriptions.saveFilterData(data);
        rootE.appendChild(doc.importNode(data.docXA.getContextElement(), true));
    }

}
