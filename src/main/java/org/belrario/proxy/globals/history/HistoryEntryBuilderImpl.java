/*
 * Collects the actions that rules take on one URL and, on commit, packs them into a single
 * delimited string stored as one HistoryEntry. Repeated actions from the same rule are merged into
 * that rule's entry instead of forming new ones. Its list is a plain ArrayList and nothing in the
 * class synchronizes.
 */
package org.belrario.proxy.globals.history;

import java.util.ArrayList;
import java.util.List;

import org.belrario.proxy.rule.AbstractRule;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class HistoryEntryBuilderImpl implements HistoryEntryBuilder {
    
    @NotNull
    private final HistoryCache cache;
    
    @NotNull
    private final String url;
    
    @Nullable
    private final String referer;
    
    @NotNull
    private final List<RuleEntry> ruleActionList;
    
    HistoryEntryBuilderImpl(@NotNull HistoryCache cache, @NotNull String url, @Nullable String referer) {
        
        super();
        
        this.cache = cache;
        this.url = url;
        this.referer = referer;
        this.ruleActionList = new ArrayList<>();
    }
    
    @Override
    public void addAction(@NotNull AbstractRule rule, @NotNull String action) {
        
        // Merge further actions of the same rule into its existing entry
        for (RuleEntry re : ruleActionList) {
            
            // A rule is identified by both its filter id and its rule id; matching only one of
            // them would merge actions from different rules.
            if ((re.filterId == rule.filterId) && (re.ruleId == rule.ruleId)) {
                
                // Actions of one rule are joined with U+2992, e.g. "hide" then "block" become
                // hide, U+2992, block.
                re.actionsSB.append('\u2992');
                re.actionsSB.append(action);
                return;
            }
        }
        ruleActionList.add(new RuleEntry(rule.filterId, rule.ruleId, rule.isPreview, action));
    }
    
    @Override
    public void commit() {
        
        // With no actions recorded, nothing is added, so the cache never holds empty entries.
        if (ruleActionList.isEmpty()) return;
        
        final StringBuilder sb = new StringBuilder();
        
        // Rule entries are separated by U+2A1F, their fields by U+29BF
        for (RuleEntry re : ruleActionList) {
            
            if (sb.length() > 0) sb.append('\u2a1f');
            // A preview rule with filter 3, rule 7 and action "x" yields "1", U+29BF, "3", U+29BF,
            // "7", U+29BF, "x"; a non-preview rule omits the leading "1".
            if (re.isPreview) sb.append('1');
            
            sb.append('\u29bf');
            sb.append(re.filterId);
            sb.append('\u29bf');
            sb.append(re.ruleId);
            sb.append('\u29bf');
            sb.append(re.actionsSB);
        }
        cache.addEntry(new HistoryEntry(url, referer, sb.toString()));
        // Clearing means a second commit with no new actions returns early instead of adding a
        // duplicate entry.
        ruleActionList.clear();
    }
    
    private static class RuleEntry {
        
        final int filterId;
        final int ruleId;
        final boolean isPreview;
        
        @NotNull final StringBuilder actionsSB;
        
        RuleEntry(int filterId, int ruleId, boolean isPreview, @NotNull String action) {
            
            super();
            
            this.filterId = filterId;
            this.ruleId = ruleId;
            this.isPreview = isPreview;
            
            actionsSB = new StringBuilder(action);
        }
    }
}
