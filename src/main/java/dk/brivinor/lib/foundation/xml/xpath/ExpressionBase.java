/*
 * Base of the test expressions, whose evaluate returns a string value, with the comparison
 * subclasses shown using "true" for true and null for false.
 */
package dk.brivinor.lib.foundation.xml.xpath;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public abstract class ExpressionBase
{
	protected abstract String evaluate(PathRuntime r, Element currentElement) throws SAXException;
	
	/**
	 * Prints indent spaces, the simple class name and getDebugInfo text when present, for example
	 * "  EqualsExpression"; subclasses print operands at indent + 2.
	 */
	public void debugDump(int indent) throws SAXException
	{
		String cname = this.getClass().getName();
		cname = cname.substring(cname.lastIndexOf('.') + 1);
		
		final StringBuilder sb = new StringBuilder(20);
		for (int i = 0; i < indent; ++i)
		{
			sb.append(' ');
		}
		
		sb.append(cname);
		
		final String s = getDebugInfo();
		if (s != null)
		{
			sb.append(", ");
			sb.append(s);
		}
		
		System.err.println(sb.toString());
	}
	
	protected String getDebugInfo() throws SAXException
	{
		return null;
	}
}
