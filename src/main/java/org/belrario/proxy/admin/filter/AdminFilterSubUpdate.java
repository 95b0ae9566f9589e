package org.belrario.proxy.admin.filter;

import dk.brivinor.lib.foundation.exception.UserErrorException;
import dk.brivinor.lib.foundation.xml.xpath.XmlArgs;

import org.belrario.proxy.admin.AbstractAdminXmlHandler;
import org.belrario.proxy.proxyRequest.ProxyRequestHandler;
import org.jetbrains.annotations.NotNull;

/**
 * Downloads the subscription of the "filter" id now, whatever its update policy, and answers the
 * stored filter-container. A failed download shows as its "network-error" attribute.
 */
public class AdminFilterSubUpdate extends AbstractAdminXmlHandler {

    public AdminFilterSubUpdate(@NotNull ProxyRequestHandler req) throws Exception {
        super(req);
    }

    @Override
    protected void processAdminXml() throws Exception {
        int filterId = urlParams.reqInt("filter");
        XmlArgs containerXA = globals.filterSubscriptions.updateSubscription(filterId, true, Long.MAX_VALUE);
        // Null when the download gave no usable filter data and nothing was stored before.
        if (containerXA == null) {
            throw new UserErrorException("Got no valid filter data for subscription " + filterId);
        }
        rootE.appendChild(doc.importNode(containerXA.getContextElement(), true));
    }

}
