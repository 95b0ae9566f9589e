/*
 * Holds fixed, unmodifiable sets of HTML element and attribute names used for formatting, and
 * renders a DOM element's opening tag as text.
 */
package org.eldalix.runtime.html;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class HtmlTags {
	public final static Set<String> emptyElements;
	public final static Set<String> emptyAttributes;
	public final static Set<String> elementsPrependNewline;
	public final static Set<String> elementsAppendNewline;

	private static Set<String> makeSet(String [] a) {
		Set<String> set = new HashSet<String>();
		for (String s : a) {
			set.add(s);
		}
		return Collections.unmodifiableSet(set);
	}
	
	static {
		emptyElements = makeSet(new String[] {
				"area",
				"base",
				"basefont",
				"br",
				"col",
				"frame",
				"hr",
				"img",
				"input",
				"isindex",
				"link",
				"meta",
				"param"	
		});

		emptyAttributes = makeSet(new String[] {
			"checked",
			"compact",
			"declare",
			"defer",
			"disabled",
			"ismap",
			"nohref",
			"noresize",
			"noshade",
			"nowrap",
			"readonly",
			"selected"
		});
		
		{
			// The prepend set is copied before br and html are added, so elementsAppendNewline
			// holds those two extra names while elementsPrependNewline does not.
			Set<String> set = new HashSet<String>();
			for (String s : new String[] { "area", "base", "basefont", "body", 
					"col", "div", "form", "frame",
					"h1", "h2", "h3", "h4", "h5", "h6", "head", "hr",
					"link", "meta", "param", "p",
					"script", "style", "table", "tbody", "td", "title",
					"th", "tr" }) {
				set.add(s);
			}
			elementsPrependNewline =
					Collections.unmodifiableSet(new HashSet<String>(set));
			set.add("br");
			set.add("html");
			elementsAppendNewline = Collections.unmodifiableSet(set);
		}
	}
	
	/**
	 * Writes only the start tag, with no children or end tag. Attributes in emptyAttributes appear
	 * as bare names and others go through HtmlAttr.quoted, so an input with type=text and
	 * checked=checked gives <input type=text checked>, with attributes in the order the map
	 * returns them.
	 */
	public static String elementToString(Element e) {
		StringBuilder sb = new StringBuilder(10);
		sb.append('<').append(e.getNodeName());
		
		NamedNodeMap map = e.getAttributes();
		int num = map.getLength();
		for (int i = 0; i < num; i++) {
			Node a = map.item(i);
			sb.append(' ').append(a.getNodeName());
			if (!HtmlTags.emptyAttributes.contains(a.getNodeName())) {
				sb.append('=');
				sb.append(HtmlAttr.quoted(a.getNodeValue()));
			}
		}
		sb.append('>');
		return sb.toString();
	}
}
