/*
 * Reads one attribute of the current element as an expression value, for comparison inside a test.
 */
package dk.brivinor.lib.foundation.xml.xpath;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class AttributeExpression extends ExpressionBase
{
	public AttributeExpression(String name)
	{
		this.name = name;
	}
	
	@Override
	protected String evaluate(PathRuntime r, Element currentElement) throws SAXException
	{
		// The DOM returns an empty string for a missing attribute, so "@xx" with no xx compares
		// equal to ''.
		return currentElement.getAttribute(name);
	}
	
	@Override
	protected String getDebugInfo() throws SAXException
	{
		return "name = '" + name + "'";
	}
	
	String name;
}
