/*
 * Admin XML endpoint that lists the history cache. It reverses the order in which the cache
 * returns entries, then turns each entry into an "entry" element with url, referer, actions and
 * time attributes, appended under the root.
 */
package org.belrario.proxy.admin.misc;

import java.util.Collections;
import java.util.List;

import org.belrario.proxy.admin.AbstractAdminXmlHandler;
import org.belrario.proxy.globals.history.HistoryEntry;
import org.belrario.proxy.proxyRequest.ProxyRequestHandler;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

public class AdminHistoryList extends AbstractAdminXmlHandler {

    public AdminHistoryList(@NotNull ProxyRequestHandler req) throws Exception {
        super(req);
    }

    @Override
    protected void processAdminXml() throws Exception {
        List<HistoryEntry> list = globals.historyCache.getEntries();
        // After reversing, the last entry the cache returns becomes the first element in the XML.
        Collections.reverse(list);
        for (HistoryEntry entry : list) {
            Element e = doc.createElement("entry");
            setAttr(e, "url", entry.url);
            if (entry.referer != null) {
                setAttr(e, "referer", entry.referer);
            }
            setAttr(e, "referer", entry.referer);
            setAttr(e, "actions", entry.actions);
            setAttr(e, "time", entry.time);
            rootE.appendChild(e);
        }
    }

}
