/*
 * Admin XML endpoint that always reloads panel settings. When a filter id is given, it also drops
 * suspects covered by a matching rule. For each suspect, it looks up the rules for that suspect's
 * host, path and query in mobile mode. The suspect is removed as soon as one rule has both the
 * requested rule id and the requested filter id.
 */
package org.belrario.proxy.admin.misc;

import java.util.List;

import org.belrario.proxy.admin.AbstractAdminXmlHandler;
import org.belrario.proxy.globals.suspect.Suspect;
import org.belrario.proxy.proxyRequest.ProxyRequestHandler;
import org.belrario.proxy.rule.AbstractRule;
import org.jetbrains.annotations.NotNull;

public class AdminReloadPanelSettings extends AbstractAdminXmlHandler {

    public AdminReloadPanelSettings(@NotNull ProxyRequestHandler req) throws Exception {
        super(req);
    }

    @SuppressWarnings({"ConditionalBreakInInfiniteLoop"})
    @Override
    protected void processAdminXml() throws Exception {
        globals.reloadPanelSettings();

        // A missing "filter" parameter gives 0, which means reload only.
        int filterId = urlParams.optInt("filter", 0);

        if (filterId == 0) {
            return; // Only reload settings when no filter specified
        }

        // A missing "rule" parameter gives 0, so then only rules whose ruleId is 0 can match.
        int ruleId = urlParams.optInt("rule", 0);

        for (Suspect suspect : globals.suspects.getSuspects()) {
            boolean mobile=true; // Simplify - This is FINE even when looking at desktop...
            List<AbstractRule> ruleList = globals.ruleCollection.getRules(suspect.host, suspect.path, suspect.query, mobile);

            for (AbstractRule rule : ruleList) {
                if (rule.ruleId == ruleId && rule.filterId == filterId) {
                    // Just remove this suspect!
                    globals.suspects.removeSuspect(suspect);
                    // Stops checking this suspect's remaining rules once it has been removed, so
                    // each suspect is removed at most once.
                    break;
                }
            }
        }

    }

}
