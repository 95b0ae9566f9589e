/*
 * Step for '//' that passes the current element and then every descendant element to the next
 * step, in document order.
 */
package dk.brivinor.lib.foundation.xml.xpath;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class DeepPath extends PathBase
{ 
	@Override
	public void execute(PathRuntime r, Element currentElement) throws SAXException
	{
		r.executeNextPathBase(this, currentElement);
		
		for (Node n = currentElement.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				final Element e = (Element)n;
				// Recursion depth grows with element nesting depth.
				execute(r, e); // Recurse
			}
		}
	}
}
