/*
 * Step for '.', which passes the current element on unchanged.
 */
package dk.brivinor.lib.foundation.xml.xpath;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class CurrentNodePath extends PathBase
{
	@Override
	public void execute(PathRuntime r, Element currentElement) throws SAXException
	{
		r.executeNextPathBase(this, currentElement);
	}
}
