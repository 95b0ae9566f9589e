package dk.brivinor.lib.foundation.xml.xpath;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Negates a sub-expression: "true" when PathRuntime.stringToBoolean rejects its value, and null
 * otherwise.
 */
public class NotExpression extends ExpressionBase
{
	public NotExpression(ExpressionBase test)
	{
		this.test = test;
	}
	
	@Override
	protected String evaluate(PathRuntime r, Element currentElement) throws SAXException
	{
		String s = test.evaluate(r, currentElement);
		// The inverted result keeps the same "true" or null form as the other tests.
		return PathRuntime.stringToBoolean(s) ? null : "true";
	}
	
	@Override
	public void debugDump(int indent) throws SAXException
	{
		super.debugDump(indent);
		
		if (test != null)
		{
			test.debugDump(indent + 2);
		}
	}
	
	ExpressionBase test;
}
