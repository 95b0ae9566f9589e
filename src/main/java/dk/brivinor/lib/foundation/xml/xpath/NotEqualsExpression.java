package dk.brivinor.lib.foundation.xml.xpath;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Inverts EqualsExpression's result, so that "a" against "b" gives "true" and equal strings give
 * null.
 */
public class NotEqualsExpression extends EqualsExpression
{
	public NotEqualsExpression(ExpressionBase test1, ExpressionBase test2)
	{
		super(test1, test2);
	}
	
	@Override
	protected String evaluate(PathRuntime r, Element currentElement) throws SAXException
	{
		return super.evaluate(r, currentElement) == null ? "true" : null;
	}
}
