/*
 * Loads rules through the panel settings and reads them back from ruleCollection.getRules to check
 * matching, order and which rules the loader skips. The filter helper wraps rules in a named
 * filter element, and settings() applies the result. rules() turns each match into
 * "filterId-ruleId", joined by commas in the collection's order, so one string shows both what
 * matched and its order. Each test resets to empty settings in finally.
 */
package org.belrario.proxy.globals;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.belrario.proxy.TestSupport;
import org.belrario.proxy.rule.AbstractRule;
import org.junit.jupiter.api.Test;

/** Rule loading (FilterLoader), matching and ordering (RuleCollection, AbstractRule.compareTo). */
class RuleLoadingTest {

    /**
     * The name 'F' + id gives every filter-data a name attribute.
     */
    static String filter(int id, String attrs, String rules) {
        return "<filter id='" + id + "' " + attrs + "><filter-data name='F" + id + "'>" + rules + "</filter-data></filter>";
    }

    /** "filterId-ruleId" of each matching rule, in the collection's order. */
    static String rules(String host, String path, String query, boolean mobile) throws Exception {
        // The list follows getRules' order, so order assertions compare directly against the
        // joined string.
        List<String> ids = new ArrayList<>();
        for (AbstractRule r : TestSupport.globals().ruleCollection.getRules(host, path, query, mobile))
            ids.add(r.filterId + "-" + r.ruleId);
        return String.join(",", ids);
    }

    @Test
    void hostPathQueryAndMobileMatching() throws Exception {
        try {
            TestSupport.settings("<filters>" + filter(1, "enabled='1'",
                "<rule type='block' rule-id='1' host='*.example.com'/>"
                + "<rule type='block' rule-id='2' host='www.example.org'/>"
                + "<rule type='block' rule-id='3' host='ad[0-9]+\\.net' host-type='regexp'/>"
                + "<rule type='block' rule-id='4' host='p.test' path='/a/b' path-type='is'/>"
                + "<rule type='block' rule-id='5' host='p.test' path='.GIF' path-type='ends-with'/>"
                + "<rule type='block' rule-id='6' host='p.test' path='/keep' path-type='not-contains'/>"
                + "<rule type='block' rule-id='7' host='q.test' query='ID=' query-type='contains'/>"
                + "<rule type='block' rule-id='8' host='q.test' path='/m' mobile='1'/>") + "</filters>");
            // *.example.com matches the bare domain and any subdomain depth, but not a longer name
            // ending in example.com.
            assertEquals("1-1", rules("example.com", "/", "", false));
            assertEquals("1-1", rules("a.b.example.com", "/", "", false));
            assertEquals("", rules("badexample.com", "/", "", false));
            assertEquals("1-2", rules("www.example.org", "/", "", false));
            // A host without a wildcard matches only itself, not its subdomains.
            assertEquals("", rules("x.www.example.org", "/", "", false));
            assertEquals("1-3", rules("ad12.net", "/", "", false));
            // The regexp must cover the whole host, so a trailing .evil stops rule 3.
            assertEquals("", rules("ad12.net.evil", "/", "", false));
            // "/A/B" matches rule 4's "is" path "/a/b", so path matching ignores case. Rule 6
            // matches too, since the path lacks /keep.
            assertEquals("1-4,1-6", rules("p.test", "/A/B", "", false));
            // ".GIF" ends-with matches "x.gif". Rule 6 drops out because this path contains /keep.
            assertEquals("1-5", rules("p.test", "/keep/x.gif", "", false));
            // "ID=" is found as "id=" inside the query.
            assertEquals("1-7", rules("q.test", "/", "x=1&id=2", false));
            // Rule 8 is marked mobile='1', so it matches only when the mobile flag is true.
            assertEquals("", rules("q.test", "/m", "", false));
            assertEquals("1-8", rules("q.test", "/m", "", true));
        } finally {
            TestSupport.settings("");
        }
    }

    @Test
    void orderingByPriorityThenClosenessThenType() throws Exception {
        try {
            TestSupport.settings("<filters>" + filter(1, "enabled='1'",
                "<rule type='block' rule-id='1' host='h.test' path='/a'/>"
                + "<rule type='whitelist' rule-id='2' host='h.test' path='/a'/>"
                + "<rule type='modify' rule-id='3' host='h.test' path='/a'><css>x</css></rule>"
                + "<rule type='block' rule-id='4' host='h.test' path='/a/b'/>"
                + "<rule type='whitelist' rule-id='5' host='*.test' path='/a'/>"
                + "<rule type='whitelist' rule-id='6' path='/a' priority='3'/>"
                + "<rule type='block' rule-id='7' host='h.test' path='/a/b' path-type='is' priority='1'/>") + "</filters>");
            // Rule 6, with priority 3 and no host, comes first, and rule 7, with priority 1, comes
            // last. Among the rest, /a/b beats /a, and for equal closeness modify, whitelist and
            // block come in that order. The *.test host puts rule 5 after the exact h.test rules.
            assertEquals("1-6,1-4,1-3,1-2,1-1,1-5,1-7", rules("h.test", "/a/b", "", false));
        } finally {
            TestSupport.settings("");
        }
    }

    @Test
    void loaderSkipsDisabledDuplicateAndBrokenAndPreviewReplacesOnlyItsRule() throws Exception {
        try {
            TestSupport.settings("<filters>"
                + filter(1, "enabled='1'",
                    "<rule type='block' rule-id='1' host='l.test'/>"
                    + "<rule type='block' rule-id='2' host='l.test' disabled='1'/>"
                    + "<rule type='block' rule-id='3' host='l.test' path='(' path-type='regexp'/>"
                    + "<rule type='modify' rule-id='4' host='l.test'><js placement='nowhere'>x</js></rule>"
                    + "<rule type='bogus' rule-id='5' host='l.test'/>"
                    + "<rule type='block' rule-id='9' host='l.test' path='/own'/>")
                + filter(2, "enabled='0'", "<rule type='block' rule-id='1' host='l.test'/>")
                + filter(2, "enabled='1'", "<rule type='block' rule-id='2' host='l.test'/>")
                + filter(3, "enabled='1'", "<rule type='block' rule-id='9' host='l.test' path='/own'/>")
                + "<filter id='4' enabled='1'><filter-data><rule type='block' rule-id='1' host='l.test'/></filter-data></filter>"
                + "</filters><rule-preview for-filter-id='1'><rule type='block' rule-id='9' host='l.test' path='/preview'/></rule-preview>");
            // At / only 1-1 matches. Rule 2 is disabled, rule 3 has a broken regexp, rule 4 an
            // unknown placement and rule 5 an unknown type. Neither filter 2 entry nor the unnamed
            // filter 4 adds a rule.
            assertEquals("1-1", rules("l.test", "/", "", false));
            // Filter 3's rule 9 matches /own, but filter 1's own rule 9 no longer does, because
            // the preview has replaced it.
            assertEquals("3-9,1-1", rules("l.test", "/own", "", false));
            assertEquals("1-9,1-1", rules("l.test", "/preview", "", false));
            // The preview rule sorts first at /preview and carries the isPreview flag.
            assertEquals(true, TestSupport.globals().ruleCollection.getRules("l.test", "/preview", "", false).get(0).isPreview);
        } finally {
            TestSupport.settings("");
        }
    }

    @Test
    void clearDropsFlatListAndKeywordRulesToo() throws Exception {
        try {
            TestSupport.settings("<filters>" + filter(1, "enabled='1'",
                "<rule type='block' rule-id='1' path='/c'/>"
                + "<rule type='block' rule-id='2' host='c[0-9]\\.test' host-type='regexp'/>"
                + "<rule type='keyword' rule-id='3' keyword='c'><keyword keyword-url='http://s.example/?q=%s'/></rule>") + "</filters>");
            RuleCollection rc = TestSupport.globals().ruleCollection;
            // clear must empty the host-less path rule, the regexp host rule and the keyword rule
            // alike.
            rc.clear();
            assertEquals("", rules("c1.test", "/c", "", false));
            assertEquals(0, rc.getKeywordRules("c").size());
        } finally {
            TestSupport.settings("");
        }
    }
}
