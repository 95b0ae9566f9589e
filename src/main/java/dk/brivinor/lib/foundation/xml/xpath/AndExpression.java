/*
 * Evaluates a logical AND of two sub-expressions for the current element, yielding "true" or null,
 * and dumps both operands indented under itself.
 */
package dk.brivinor.lib.foundation.xml.xpath;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class AndExpression extends ExpressionBase
{	
	public AndExpression(ExpressionBase test1, ExpressionBase test2)
	{
		this.test1 = test1;
		this.test2 = test2;
	}
	
	@Override
	protected String evaluate(PathRuntime r, Element currentElement) throws SAXException
	{
		// test2 is evaluated only when test1 counts as true, because && short-circuits.
		return PathRuntime.stringToBoolean(test1.evaluate(r, currentElement))
				&& PathRuntime.stringToBoolean(test2.evaluate(r, currentElement)) ? "true" : null;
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
