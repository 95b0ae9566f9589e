package org.belrario.proxy.admin.filter;

import dk.brivinor.lib.foundation.xml.xpath.XmlArgs;

import org.belrario.proxy.admin.AbstractAdminXmlHandler;
import org.belrario.proxy.proxyRequest.ProxyRequestHandler;
import org.jetbrains.annotations.NotNull;

/**
 * Answers the stored subscription of the "filter" id as a filter-container child; no child when
 * nothing is stored.
 */
public class AdminFilterSubGet extends AbstractAdminXmlHandler {

    public AdminFilterSubGet(@NotNull ProxyRequestHandler req) throws Exception {
        super(req);
    }

    @Override
    protected void processAdminXml() throws Exception {
        XmlArgs containerXA = globals.filterSubscriptions.getOptFilterContainerXA(urlParams.reqInt("filter"));
        if (containerXA != null) {
            rootE.appendChild(doc.importNode(containerXA.getContextElement(), true));
        }
    }

}
