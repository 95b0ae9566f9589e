/*
 * Builds the proxy's rules from the panel settings XML into the shared RuleCollection, all during
 * construction. The preview rule is loaded first so that its filter and rule ids are known before
 * any filter is parsed; a filter rule with the same pair of ids is then dropped in favour of the
 * preview. Each enabled filter takes its rule data either inline or, for a subscribed filter
 * without inline data, from the subscription store, where per-user rule overrides and a safety
 * policy also apply. RuleLoaderBase parses rules into a local list and commits them;
 * FilterRuleLoader runs it over one filter's rule elements. The numSets and numRules counters are
 * shared by every loader and reported at the end when filter debugging is on.
 */
package org.belrario.proxy.globals;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.misc.StringUtils;
import dk.brivinor.lib.foundation.xml.xpath.XmlArgs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.belrario.proxy.globals.log.PrefixedLogger;
import org.belrario.proxy.rule.AbstractRule;
import org.belrario.proxy.rule.BlockerRule;
import org.belrario.proxy.rule.KeywordRule;
import org.belrario.proxy.rule.ModificationRule;
import org.belrario.proxy.rule.RequestRule;
import org.belrario.proxy.rule.WhitelistRule;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loads the enabled filters and the preview rule into the rule collection.
 * Exceptions while loading a single filter or the preview rule are caught and logged.
 */
class FilterLoader extends PrefixedLogger {
    private final GlimmerGlobals globals;
    private final RuleCollection ruleCollection;
    private int numSets = 0;
    private int numRules = 0;
    /**
     * These start at the defaults and are replaced by loadPreviewRule, which must run before any
     * filter is parsed because parseRule compares every rule against this pair.
     */
    private int previewFilterId = defaultPreviewFilterId;
    private int previewRuleId = defaultPreviewRuleId;

    private static final int defaultPreviewFilterId = -1;
    private static final int defaultPreviewRuleId = -10;
    private static final int defaultMissingRuleId = -11;  // Use this for filters without own rule-ids.

    FilterLoader(@NotNull GlimmerGlobals globals, @NotNull RuleCollection ruleCollection) throws Exception {
        super(globals, "filter-loader");
        this.globals = globals;
        this.ruleCollection = ruleCollection;

        loadPreviewRule();

        // The id is recorded before the enabled check, so the first entry with an id wins even if
        // it is disabled, and later entries with that id are skipped.
        Set<Integer> seenFilterIds = new HashSet<>();
        for(XmlArgs filterXA : globals.panelSettingsXA.getXmlArgsList("filters/filter")) {
            try {
                Integer filterId = filterXA.getReqInt("@id");
                if (seenFilterIds.contains(filterId)) {
                    ln("DUPLICATE FILTER ID: " + filterId);
                    continue;
                }
                seenFilterIds.add(filterId);

                boolean enabled = filterXA.getOptBoolean("@enabled");
                if (!enabled)
                    continue;

                String url = filterXA.getOptString("@url");
                // A filter that has a url but also carries inline filter-data takes the else
                // branch and is loaded like a local filter.
                if (url != null && !filterXA.exists("filter-data")) {
                    // Subscribed filter: its data lives in the subscription store.
                    boolean allowContentModification = "modification".equals(filterXA.getOptString("@safety-policy"));

                    // See which rules the user enabled/disabled.
                    Map<Integer, Boolean> userStates = new HashMap<>();
                    // Enabled ids are decoded first, so an id listed in both attributes ends up
                    // false. For example, "1;2" enabled and "2" disabled gives {1=true, 2=false}.
                    decodeUserStates(filterXA.getOptString("@rules-enabled"), true, userStates);
                    decodeUserStates(filterXA.getOptString("@rules-disabled"), false, userStates);

                    XmlArgs filterContainerXA = globals.filterSubscriptions.getOptFilterContainerXA(filterId);
                    // A subscribed filter with no stored container is skipped without a log line.
                    if (filterContainerXA == null)
                        continue;  // we cannot do anything :(
                    XmlArgs filterDataXA = filterContainerXA.getReqXmlArgs("filter-data");

                    // The loader does all its work in its constructor, so the instance is not
                    // kept.
                    new FilterRuleLoader(filterId, filterDataXA, userStates, allowContentModification);
                }
                else {
                    XmlArgs filterDataE = filterXA.getReqXmlArgs("filter-data");
                    // With no user overrides, only each rule's @disabled attribute decides.
                    // Content-modifying rule types are always allowed here.
                    new FilterRuleLoader(filterId, filterDataE, null, true);
                }
            }
            catch (Exception ex) {
                ln("Failed to load filter: " + ExceptionUtils.getExMsg(ex));
                ln(ExceptionUtils.getStackTraceAsString(ex));
            }
        }

        if (globals.debugFilters) {
            ln("Loaded " + numSets + " filters with " + numRules + " rules total.");
        }
    }

    /**
     * Any failure here is logged and swallowed, so the filters still load without a preview.
     */
    private void loadPreviewRule() throws Exception {
        // Special case: the preview rule.
        try {
            XmlArgs rulePreviewXA = globals.panelSettingsXA.getOptXmlArgs("rule-preview");
            if (rulePreviewXA == null)
                return;
            XmlArgs ruleXA = rulePreviewXA.getOptXmlArgs("rule");
            if (ruleXA == null)
                return; // that's okay, we just won't load it.
            if (globals.debugFilters)
                ln("Loads preview rule.");
            // Both ids are stored before the rule is parsed. If the preview rule later fails to
            // build, the matching filter rule is still skipped.
            previewFilterId = rulePreviewXA.getOptInt("@for-filter-id", defaultPreviewFilterId);
            previewRuleId = ruleXA.getOptInt("@rule-id", defaultPreviewRuleId);
            // The preview loader does not skip previews, or it would drop its own rule. Its
            // default rule id equals previewRuleId's default, so the rule is parsed with isPreview
            // true.
            RuleLoaderBase rlb = new RuleLoaderBase(false, previewFilterId, defaultPreviewRuleId, "(Rule preview)", null, true);
            rlb.parseRule(ruleXA);
            rlb.commitRules();
        }
        catch(Exception ex) {
            ln("Failed to load PREVIEW rule: " + ExceptionUtils.getExMsg(ex));
            ln(ExceptionUtils.getStackTraceAsString(ex));
        }
    }

    /**
     * A non-numeric entry throws NumberFormatException out of this method. The constructor's catch
     * then skips the whole filter.
     */
    private void decodeUserStates(@Nullable String encoded, @NotNull Boolean value, @NotNull Map<Integer, Boolean> userStates) {
        if (encoded == null)
            return;
        for(String s : StringUtils.splitByChar(encoded, ';')) {
            userStates.put(Integer.parseInt(s), value);
        }
    }

    /**
     * Collects one filter's rules into ruleList through parseRule, then adds them to the
     * collection in a single commitRules call.
     */
    class RuleLoaderBase {
        final boolean skipPreviewRule;
        final int filterId;
        final int defaultRuleId;
        @NotNull final String filterName;
        @Nullable final Map<Integer, Boolean> userEnableStates;
        final boolean allowContentModification;
        final List<AbstractRule> ruleList = new ArrayList<>();
        /**
         * Counts rules dropped because content modification is not allowed. It is used only in the
         * debug summary.
         */
        int numModificatorsSkipped = 0;

        RuleLoaderBase(boolean skipPreviewRule, int filterId, int defaultRuleId, @NotNull String filterName, @Nullable Map<Integer, Boolean> userEnableStates, boolean allowContentModification) {
            this.skipPreviewRule = skipPreviewRule;
            this.filterId = filterId;
            this.defaultRuleId = defaultRuleId;
            this.filterName = filterName;
            this.userEnableStates = userEnableStates;
            this.allowContentModification = allowContentModification;
        }

        void parseRule(XmlArgs ruleXA) throws Exception {
            int ruleId = ruleXA.getOptInt("@rule-id", defaultRuleId);

            // A rule matching the preview rule is skipped, since the preview holds its newer version.
            boolean isPreview = (ruleId == previewRuleId && filterId == previewFilterId);
            if (isPreview && skipPreviewRule) {
                if (globals.debugFilters)
                    ln("      rule(" + filterId + "-" + ruleId + ") overridden by preview, thus ignored.");
                return;
            }

            try {
                // Rules that the user has disabled are not loaded.
                Boolean enabled = !ruleXA.getOptBoolean("@disabled");
                if (userEnableStates != null) {
                    Boolean b = userEnableStates.get(ruleId);  // user decides
                    if (b != null)  // but only if set
                        enabled = b;
                }
                if (!enabled)
                    return;

                AbstractRule rule;  // temporary holding variable
                String type = ruleXA.getReqString("@type");
                if (type.equals("block")) {
                    rule = new BlockerRule(isPreview, filterId, filterName, ruleXA);
                }
                else if (type.equals("whitelist")) {
                    rule = new WhitelistRule(isPreview, filterId, filterName, ruleXA);
                }
                else {
                    // Every type other than block and whitelist lands here, unknown ones included,
                    // so an unknown type is counted as a skipped modifier and not logged when
                    // modification is disallowed.
                    if (!allowContentModification) {
                        numModificatorsSkipped++;  // just for information purposes.
                        return;
                    }

                    if (type.equals("modify")) {
                        rule = new ModificationRule(isPreview, filterId, filterName, ruleXA);
                    }
                    else if (type.equals("request")) {
                        rule = new RequestRule(isPreview, filterId, filterName, ruleXA);
                    }
                    else if (type.equals("keyword")) {
                        rule = new KeywordRule(isPreview, filterId, filterName, ruleXA);
                    }
                    else {
                        ln("Unknown rule type = '" + type + "' in " + filterName);
                        return;
                    }
                }

                if (globals.debugFilters && globals.debugVerbose)
                    ln("    Parsed " + rule);

                ruleList.add(rule);
            }
            catch(Throwable ex) {
                ln("Failed to load rule " + ruleId + " in filter " + filterId + ": " + filterName);
                ln("  due to: " + ExceptionUtils.getExMsg(ex));
                // the rule is skipped; loading continues with the next one.
            }
        }

        /**
         * numSets grows once per call even when ruleList is empty. The preview commit also counts
         * as a set.
         */
        void commitRules() {
            for(AbstractRule rule : ruleList) {
                ruleCollection.add(rule);
                numRules++;
            }

            numSets++;  // count total number of filters loaded.
        }
    }

    class FilterRuleLoader extends RuleLoaderBase {
        FilterRuleLoader(int filterId, @NotNull XmlArgs filterDataXA, @Nullable Map<Integer, Boolean> userEnableStates, boolean allowContentModification) throws Exception {
            // Rules without their own @rule-id get defaultMissingRuleId, and the filter's @name
            // must be present before any rule is parsed.
            super(true, filterId, defaultMissingRuleId, filterDataXA.getReqString("@name"), userEnableStates, allowContentModification);

            for(XmlArgs ruleXA : filterDataXA.getXmlArgsList("rule")) {
                parseRule(ruleXA);
            }
            // Commit happens only after every rule element has been parsed, so a filter's rules
            // reach the collection together.
            commitRules();

            if (globals.debugFilters) {
                ln("    Loaded " + ruleList.size() + " rules, skipped " + numModificatorsSkipped + " content modifying rules.");
            }
        }
    }
}
