/*
 * Indexes filtering rules so that a request's host, path, query and mobile flag can be turned into
 * the sorted list of rules that apply to it. Rules with a plain host are stored in a tree of host
 * labels, walked from the top-level label down. Regexp-host rules, host-independent rules and
 * keyword rules are kept in separate flat lists. add and clear are synchronized against each
 * other. Lookups take no lock and read the concurrent collections directly.
 */
package org.belrario.proxy.globals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.rule.AbstractRule;
import org.belrario.proxy.rule.HostMatchType;
import org.belrario.proxy.rule.KeywordRule;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RuleCollection {
    
    @NotNull
    public final Logger logger;
    
    /**
     * Tree of host labels, keyed from the rightmost label inward; the root's ruleList holds rules
     * whose host is empty.
     */
    private final DomainNode root;
    
    /**
     * Rules whose host is a pattern; addMatches tests each pattern against the whole request host.
     */
    private final List<AbstractRule> hostRegexpList;
    
    /**
     * Rules with no host condition, so every lookup considers them.
     */
    private final List<AbstractRule> hostIgnoredList;
    
    /**
     * Searched only by getKeywordRules, never by getRules.
     */
    private final List<KeywordRule> keywordList;
    
    public RuleCollection(@NotNull Logger logger) {
        
        super();
        
        root = new DomainNode();
        hostRegexpList = new CopyOnWriteArrayList<>();
        hostIgnoredList = new CopyOnWriteArrayList<>();
        keywordList = new CopyOnWriteArrayList<>();
        
        this.logger = logger;
    }
    
    /**
     * Dropping the root's references discards the whole tree at once, while lookups already
     * running keep iterating whatever nodes and lists they hold.
     */
    public synchronized void clear() {
        
        root.subNodes = null;
        root.ruleList = null;
        hostRegexpList.clear();
        hostIgnoredList.clear();
        keywordList.clear();
    }
    
    /**
     * Keyword rules are routed first, regardless of their hostMatchType; Regexp and Ignored hosts
     * go to flat lists, and every other host type is stored in the tree.
     */
    public synchronized void add(@NotNull AbstractRule rule) {
        
        if (rule instanceof KeywordRule) {
            
            keywordList.add((KeywordRule)rule);
            return;
        }
        
        switch (rule.hostMatchType) {
            
            case Regexp:
                
                hostRegexpList.add(rule);
                return;
                
            case Ignored:
                
                hostIgnoredList.add(rule);
                return;
        }
        
        // For host "ads.example.com" the loop creates or reuses the nodes com, then example, then
        // ads, and stores the rule at the ads node; an empty host stores it at the root.
        String s = rule.host;
        DomainNode n = root;
        for (;;) {
            
            if (s.length() == 0) {
                
                n.add(rule);
                return;
            }
            
            // Reverse dotted-notation
            
            final int idx = s.lastIndexOf('.');
            final String key = (idx < 0 ? s : s.substring(idx+1));
            
            if (n.subNodes == null) n.subNodes = new ConcurrentHashMap<>();
            DomainNode sub = n.subNodes.get(key);
            
            if (sub == null) {
                
                sub = new DomainNode();
                n.subNodes.put(key, sub);
            }
            
            n = sub;
            // With no dot left, s becomes empty and the next pass stores the rule at the current
            // node.
            s = (idx < 0 ? "" : s.substring(0, idx));
        }
    }
    
    /**
     * Comparisons are case-sensitive and a Regexp must match the whole keyword; the returned list
     * is new and keeps the order the rules were added.
     */
    @NotNull
    public List<KeywordRule> getKeywordRules(@NotNull String keyword) {
        
        List<KeywordRule> list = new ArrayList<>();
        
        for (KeywordRule rule : keywordList) {
            
            switch (rule.keywordMatchType) {
                
                case Is:
                    if (!keyword.equals(rule.keyword)) continue;
                    break;
                    
                case StartsWith:
                    if (!keyword.startsWith(rule.keyword)) continue;
                    break;
                    
                case Regexp:
                    if (!rule.keywordRegexp.matcher(keyword).matches()) continue;
                    break;
            }
            list.add(rule);
        }
        return(list);
    }
    
    /**
     * Path and query are lowercased once here, so every comparison in addMatches works on
     * lowercase text; the matches are then sorted by AbstractRule's natural ordering.
     */
    @NotNull
    public List<AbstractRule> getRules(@NotNull String host, @NotNull String path, @NotNull String query, boolean mobile) {
        
        List<AbstractRule> matches = new ArrayList<>();
        
        final String pathLC = path.toLowerCase();
        final String queryLC = query.toLowerCase();
        
        getRules(host, pathLC, queryLC, mobile, matches);
        addMatches(hostRegexpList, matches, false, host, pathLC, queryLC, mobile);
        addMatches(hostIgnoredList, matches, false, host, pathLC, queryLC, mobile);
        
        Collections.sort(matches);
        
        return(matches);
    }
    
    // Walks the domain tree from the top-level label down, collecting rules at each level
    private void getRules(@NotNull String host, @NotNull String pathLC, @NotNull String queryLC, boolean mobile, @NotNull List<AbstractRule> matches) {
        
        // For "a.example.com" the walk visits root, com and example with subhost still set, so
        // only Domain rules are taken there, then reaches a with subhost null and takes every rule
        // stored at that node.
        DomainNode n = root;
        
        for (String subhost = host;; ) {
            
            // True while labels remain, i.e. the current node is a parent domain of the host
            // rather than the host itself.
            final boolean isDomainMatch = (subhost != null);
            
            addMatches(n.ruleList, matches, isDomainMatch, host, pathLC, queryLC, mobile);
            
            if (!isDomainMatch) break;
            // A host deeper than the tree, or a label with no node, ends the walk and keeps what
            // was collected so far.
            if (n.subNodes == null) break;
            
            // Reverse dotted-notation
            
            final int idx = subhost.lastIndexOf('.');
            final String key = (idx < 0 ? subhost : subhost.substring(idx+1));
            
            n = n.subNodes.get(key);
            if (n == null) break;
            
            subhost = (idx < 0 ? null : subhost.substring(0, idx));
        }
    }
    
    /**
     * A rule is added only if it passes each check in turn: host type, mobile flag, host pattern,
     * path, then query; any failed check skips it.
     */
    void addMatches(@Nullable List<AbstractRule> sourceList, @NotNull List<AbstractRule> matches, boolean isDomainMatch, @NotNull String host, @NotNull String pathLC, @NotNull String queryLC, boolean mobile) {
        
        if (sourceList == null) return;
        
        for (AbstractRule rule : sourceList) {
            
            // At parent-domain levels only Domain rules apply, so a rule with another host type
            // under "example.com" matches only that exact host.
            if (isDomainMatch && (rule.hostMatchType != HostMatchType.Domain)) continue;
            if (!mobile && rule.mobileOnly) continue;
            // The pattern must match the entire host; rules from the Ignored list skip this host
            // test entirely.
            if ((rule.hostMatchType == HostMatchType.Regexp) && !rule.hostRegexp.matcher(host).matches()) continue;
            
            switch (rule.pathMatchType) {
                
                case Ignored: break;
                
                // rule.pathLC is compared against the already lowercased request path.
                case StartsWith: if (!pathLC.startsWith(rule.pathLC)) continue; break;
                case EndsWith: if (!pathLC.endsWith(rule.pathLC)) continue; break;
                
                case Is: if (!pathLC.equals(rule.pathLC)) continue; break;
                case NotIs: if (pathLC.equals(rule.pathLC)) continue; break;
                
                case Contains: if (!pathLC.contains(rule.pathLC)) continue; break;
                case NotContains: if (pathLC.contains(rule.pathLC)) continue; break;
                
                case Regexp: if (!rule.pathRegexp.matcher(pathLC).matches()) continue; break;
                case NotRegexp: if (rule.pathRegexp.matcher(pathLC).matches()) continue; break;
                    
                default: {
                    System.err.println("Invalid pathMatchType = " + rule.pathMatchType);
                }
            }
            
            switch (rule.queryMatchType) {
                
                case Ignored: break;
                    
                case Contains: if (!queryLC.contains(rule.queryLC)) continue; break;
                case NotContains: if (queryLC.contains(rule.queryLC)) continue; break;
                    
                case Regexp: if (!rule.queryRegexp.matcher(queryLC).matches()) continue; break;
                case NotRegexp: if (rule.queryRegexp.matcher(queryLC).matches()) continue; break;
                    
                default: {
                    System.err.println("Invalid queryMatchType = " + rule.queryMatchType);
                }
            }
            
            matches.add(rule);
        }
    }
    
    // One level of the domain tree, keyed by host label
    protected static class DomainNode {
        
        @Nullable
        Map<String, DomainNode> subNodes;
        
        @Nullable
        List<AbstractRule> ruleList;
        
        void add(@NotNull AbstractRule filter) {
            
            // Created only on first use, so nodes that exist just as path steps carry no list.
            if (ruleList == null) ruleList = new CopyOnWriteArrayList<AbstractRule>();
            ruleList.add(filter);
        }
    }
}
