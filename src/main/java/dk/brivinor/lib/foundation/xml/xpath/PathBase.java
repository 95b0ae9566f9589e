/*
 * Base of the path steps: each step's execute receives the current element, while wantedIndex and
 * test hold its optional bracket filters, and debugDump prints a one-line summary followed by the
 * attached test.
 */
package dk.brivinor.lib.foundation.xml.xpath;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public abstract class PathBase
{
	public abstract void execute(PathRuntime r, Element currentElement) throws SAXException;
	
	public void debugDump(String prefix) throws SAXException
	{
		final List<String> list = new ArrayList<>();
		String cname = this.getClass().getName();
		cname = cname.substring(cname.lastIndexOf('.') + 1);
		list.add(prefix + cname);
		
		getAdditionalDebugInfo(list);
		
		final StringBuilder sb = new StringBuilder(20);
		for (int i = 0; i < list.size(); ++i)
		{
			if (i > 0)
			{
				sb.append(", ");
			}
			sb.append(list.get(i));
		}
		
		System.err.println(sb.toString());
		
		if (test != null)
		{
			// Test trees always start at a fixed indent of 6, whatever the prefix.
			test.debugDump(6);
		}
	}
	
	protected void getAdditionalDebugInfo(List<String> list) throws SAXException
	{
		if (wantedIndex > 0)
		{
			list.add("index = " + wantedIndex);
		}
	}
	
	/**
	 * Zero means no index was given; the compiler only accepts values from 1 upward.
	 */
	int wantedIndex; // 1-based
	ExpressionBase test;
}
