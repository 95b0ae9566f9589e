/*
 * Step that replaces the current element with the document element of its owner document.
 */
package dk.brivinor.lib.foundation.xml.xpath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class DocumentRootPath extends PathBase
{ 
	@Override
	public void execute(PathRuntime r, Element currentElement) throws SAXException
	{
		// The document has only one root, so any index above 1 selects nothing.
		if (wantedIndex > 1)
		{
			return;
		}
		
		final Document doc = currentElement.getOwnerDocument();
		if (doc == null)
		{
			return;
		}
		
		final Element e = doc.getDocumentElement();
		r.executeNextPathBase(this, e);
	}
}
