/*
 * Admin endpoint that answers with the plain-text body "Hello, world!". It builds headers from an
 * empty set plus no-cache headers and sends the result straight through the proxy request instead
 * of building an XML reply.
 */
package org.belrario.proxy.admin.misc;

import org.belrario.proxy.admin.AbstractAdminHandler;
import org.belrario.proxy.http.data.HeadersBuilder;
import org.belrario.proxy.http.data.ResultData;
import org.belrario.proxy.proxyRequest.ProxyRequestHandler;
import org.jetbrains.annotations.NotNull;

public class AdminHelloWorld extends AbstractAdminHandler {

    public AdminHelloWorld(@NotNull ProxyRequestHandler req) throws Exception {
        super(req);
    }

    @Override
    protected void main() throws Exception {
        HeadersBuilder hb = HeadersBuilder.makeEmpty();
        hb.contentType = "text/plain";
        hb.addNoCacheHeaders();
        // The body is encoded as UTF-8; this ASCII text gives 13 bytes.
        ResultData rd = new ResultData(hb.toHeaders(), "Hello, world!".getBytes("UTF-8"));
        req.sendResultData(rd);
    }

}
