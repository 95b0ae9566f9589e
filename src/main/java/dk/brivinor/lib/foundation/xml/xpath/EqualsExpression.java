/*
 * Compares the string values of two sub-expressions, yielding "true" or null, and serves as the
 * base of the not-equals test.
 */
package dk.brivinor.lib.foundation.xml.xpath;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class EqualsExpression extends ExpressionBase
{	
	public EqualsExpression(ExpressionBase test1, ExpressionBase test2)
	{
		this.test1 = test1;
		this.test2 = test2;
	}
	
	@Override
	protected String evaluate(PathRuntime r, Element currentElement) throws SAXException
	{
		String s1 = test1.evaluate(r, currentElement);
		String s2 = test2.evaluate(r, currentElement);
		
		// Null is treated as empty so that a comparison never fails on null, and a null-valued
		// side equals a literal ''.
		if (s1 == null) { s1 = ""; }
		if (s2 == null) { s2 = ""; }
		
		// For example, "a" against "a" gives "true", and "a" against "b" gives null.
		return s1.equals(s2) ? "true" : null;
	}
	
	@Override
	public void debugDump(int indent) throws SAXException
	{
		super.debugDump(indent);
		
		if (test1 != null)
		{
			test1.debugDump(indent + 2);
		}
		if (test2 != null)
		{
			test2.debugDump(indent + 2);
		}
	}

	ExpressionBase test1;
	ExpressionBase test2;
}
