/*
 * Expression that always yields a fixed string, used for quoted literals such as '...' on one side
 * of a comparison.
 */
package dk.brivinor.lib.foundation.xml.xpath;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ConstantStringExpression extends ExpressionBase
{
	public ConstantStringExpression(String value)
	{
		this.value = value;
	}
	
	@Override
	protected String evaluate(PathRuntime r, Element currentElement) throws SAXException
	{
		return value;
	}
	
	@Override
	protected String getDebugInfo() throws SAXException
	{
		return "value = '" + value + "'";
	}
	
	String value;
}
