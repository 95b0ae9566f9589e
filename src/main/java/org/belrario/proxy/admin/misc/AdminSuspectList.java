/*
 * Admin XML endpoint that lists suspects in reverse of the order the suspect store returns them.
 * Each suspect becomes a "suspect" element with host, path, query, referer and why attributes,
 * plus cross-domain="1" when the suspect is flagged.
 */
package org.belrario.proxy.admin.misc;

import java.util.Collections;
import java.util.List;

import org.belrario.proxy.admin.AbstractAdminXmlHandler;
import org.belrario.proxy.globals.suspect.Suspect;
import org.belrario.proxy.globals.suspect.SuspectType;
import org.belrario.proxy.proxyRequest.ProxyRequestHandler;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

public class AdminSuspectList extends AbstractAdminXmlHandler {

    public AdminSuspectList(@NotNull ProxyRequestHandler req) throws Exception {
        super(req);
    }

    @Override
    protected void processAdminXml() throws Exception {
        // Defaults to true; passing false hides suspects of the Javascript type.
        boolean js = urlParams.optBoolean("js", true);
        List<Suspect> list = globals.suspects.getSuspects();
        Collections.reverse(list);
        for (Suspect suspect : list) {
            if (!js) {
                if (suspect.type == SuspectType.Javascript) {
                    continue;
                }
            }
            Element e = doc.createElement("suspect");
            setAttr(e, "host", suspect.host);
            setAttr(e, "path", suspect.path);
            setAttr(e, "query", suspect.query);
            setAttr(e, "referer", suspect.referer);
            setAttr(e, "why", suspect.description);
            // When the flag is false, the attribute is left out entirely rather than written as 0.
            if (suspect.crossDomain) {
                setAttr(e, "cross-domain", "1");
            }
            rootE.appendChild(e);
        }
    }

}
