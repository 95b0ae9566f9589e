/*
 * Gives admin handlers one shared XML reply path. main() builds an empty admin-reply document,
 * lets the subclass fill it through processAdminXml(), and always sends the result as uncached
 * UTF-8 text/xml. Subclasses work through doc and rootE, which exist only once main() has created
 * them.
 */
package org.belrario.proxy.admin;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.xml.create.XmlCreateUtils;

import org.belrario.proxy.http.data.HeadersBuilder;
import org.belrario.proxy.http.data.ResultData;
import org.belrario.proxy.proxyRequest.ProxyRequestHandler;
import org.belrario.proxy.util.DocumentPrinter;
import org.belrario.proxy.util.XmlParserHelper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Admin handler that answers with an XML document. The subclass fills rootE; an exception it
 * throws is answered in the root's "error" attribute.
 */
public abstract class AbstractAdminXmlHandler extends AbstractAdminHandler {
    protected Document doc;
    protected Element rootE;

    protected AbstractAdminXmlHandler(@NotNull ProxyRequestHandler req) throws Exception {
        super(req);
    }

    protected abstract void processAdminXml() throws Exception;

    @Override
    protected void main() throws Exception {
        doc = XmlParserHelper.createDocument();
        rootE = doc.createElement("admin-reply");
        doc.appendChild(rootE);
        // Catching here means a subclass failure still produces a normal reply. Anything the
        // subclass already appended to rootE stays in the document beside the error attribute.
        try {
            processAdminXml();
        } catch (Exception ex) {
            ln("Got exception: " + ExceptionUtils.getExMsg(ex));
            if (globals.debugFlag)
                ln(ExceptionUtils.getStackTraceAsString(ex));
            rootE.setAttribute("error", ExceptionUtils.getExMsg(ex));
        }
        HeadersBuilder hb = HeadersBuilder.makeEmpty();
        hb.contentType = "text/xml; charset=UTF-8";
        hb.addNoCacheHeaders();
        req.sendResultData(new ResultData(hb.toHeaders(), new DocumentPrinter(doc).printToString()));
    }

    /**
     * A null value leaves the attribute out.
     */
    protected static void setAttr(@NotNull Element e, @NotNull String name, @Nullable String value) {
        XmlCreateUtils.setOptAttr(e, name, value);
    }

    /**
     * The numeric overload always writes the attribute, since there is no absent case.
     */
    protected static void setAttr(@NotNull Element e, @NotNull String name, long value) {
        XmlCreateUtils.setAttr(e, name, value);
    }
}
