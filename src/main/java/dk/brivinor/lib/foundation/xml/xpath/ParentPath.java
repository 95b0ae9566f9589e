package dk.brivinor.lib.foundation.xml.xpath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The '..' step moves to the parent element. An index above 1 cannot match a single parent.
 */
public class ParentPath extends PathBase
{ 
	@Override
	public void execute(PathRuntime r, Element currentElement) throws SAXException
	{
		if (wantedIndex > 1)
		{
			return;
		}
		
		final Node n = currentElement.getParentNode();
		if (n == null)
		{
			return;
		}
		if (n instanceof Document)
		{
			// The parent of the root element is the document, not an element; ignored.
			return;
		}
		
		r.executeNextPathBase(this, (Element)n);
	}
}
