/*
 * Checks that AbstractRule.compareTo orders a fixed set of rules exactly as they are listed. Each
 * rule is built from a short "name=value;name=value" string that mk turns into attributes on a
 * "rule" element in one shared document. The whitelist, blocker and transformer helpers then wrap
 * that element in the matching rule class. tests first checks that each rule compares equal to
 * itself, then checks every pair in both directions. Mismatches are printed to stderr and do not
 * stop the run.
 */
package org.belrario.proxy.rule;

import dk.brivinor.lib.foundation.misc.StringUtils;
import dk.brivinor.lib.foundation.xml.xpath.XmlArgs;

import org.belrario.proxy.util.XmlParserHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RuleUnitTests {

    //--------------------
    // MEMBERS
    //--------------------------------------

    private static Document doc;


    //--------------------
    // METHODS
    //--------------------------------------

    public static void main(String[] argv) {
        try {
            // Any exception, such as a bad specification string or a rule constructor failing, is
            // reported here instead of escaping main.
            tests();
        } catch(Exception ex) {
            System.err.println("Got exception: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    private static void tests() throws Exception {
        // The array order is the expected sort order, so each entry must compare lower than every
        // entry after it. A new case has to go exactly where compareTo should place it.
        final AbstractRule list[] = {
                blocker("path=/;priority=5;mobile=1"),
                blocker("path=/;priority=5"),
                blocker("path=/abc;path-type=is"),
                blocker("path=/abc;host=doubleclick;mobile=1"),
                blocker("path=/abc;host=doubleclick"),
                transformer("path=/abc"),
                whitelist("path=/abc"),
                blocker("path=/abc"),
                whitelist("path=/w"),
                blocker("path=/w"),
                blocker("path=/d"),
                blocker("path=/;host=doubleclick;query=def"),
                blocker("path=/;host=doubleclick"),
                blocker("path=/;query=def"),
                whitelist("path=/"),
                blocker("path=/"),
                blocker("path=b;path-type=regexp"),
                blocker("path=bc;path-type=ends-with"),
                blocker("path=/;priority=1;mobile=1"),
                blocker("path=/;priority=1"),
        };


        // test a-a
        for(int i=0; i<list.length; i++) {
            AbstractRule r = list[i];

            // A rule compared with itself must give exactly 0; any other value is printed with its
            // index.
            int diff = r.compareTo(r);
            if(diff != 0) {
                ln("Got a-a diff = " + diff);
                ln("  " + i + ": " + r);
            }
        }

        // test a-b and b-a

        for(int a=0; a+1<list.length; a++) {

            // Each unordered pair is visited once, with b always after a; for the 20 rules here
            // that is 190 pairs, each checked in both directions.
            for(int b=a+1; b<list.length; b++) {

                AbstractRule r1 = list[a];
                AbstractRule r2 = list[b];


                int diff = r1.compareTo(r2);
                // Because list[a] comes before list[b], only a negative result is correct; zero
                // counts as a failure, so two rules that compare equal are reported.
                if(diff >= 0) {
                    ln("Got a-b diff = " + diff);
                    ln("  " + a + ": " + r1);
                    ln("  " + b + ": " + r2);
                }

                // The reverse comparison must be strictly positive, which also catches a compareTo
                // that is negative both ways.
                diff = r2.compareTo(r1);
                if(diff <= 0) {
                    ln("Got b-a diff = " + diff);
                    ln("  " + a + ": " + r1);
                    ln("  " + b + ": " + r2);
                }

            } // for b


        } // for a
    }

    private static void ln(String s) {
        System.err.println(s);
    }



    /**
     * The three factories all use the same preview flag (false), id (42) and name ("UnitTests"),
     * so only the specification differs between rules.
     */
    private static WhitelistRule whitelist(String specification) throws Exception {
        return new WhitelistRule(
                false, 42, "UnitTests",
                mk(specification));
    }

    private static BlockerRule blocker(String specification) throws Exception {
        return new BlockerRule(
                false, 42, "UnitTests",
                mk(specification));
    }

    /**
     * mk must run before doc is used here, because mk creates the shared document on its first
     * call. The added "js" child with a fixed script body is the only difference from the other
     * factories.
     */
    private static ModificationRule transformer(String specification) throws Exception {
        XmlArgs ruleXA = mk(specification);

        Element jsE = doc.createElement("js");
        ruleXA.getContextElement().appendChild(jsE);
        jsE.appendChild(doc.createTextNode("a = 42;"));

        return new ModificationRule(false, 42, "UnitTests", ruleXA);
    }

    /**
     * Each piece is trimmed and split at its first '=', so "path=/abc; host=doubleclick" gives
     * path="/abc" and host="doubleclick", and a value may itself contain '='. idx <= 0 rejects
     * both a piece with no '=' and one with an empty name such as "=x". A repeated name overwrites
     * the earlier value.
     */
    private static XmlArgs mk(String specification) throws Exception {
        if(doc == null)
            doc = XmlParserHelper.createDocument();

        Element e = doc.createElement("rule");

        for(String s : StringUtils.splitByChar(specification, ';')) {
            s = s.trim();

            int idx = s.indexOf('=');
            if(idx <= 0)
                throw new Exception("Invalid specification (missing '='): " + specification);

            e.setAttribute(s.substring(0, idx), s.substring(idx+1));
        }

        return XmlArgs.create(e);
    }


} // RuleUnitTests
