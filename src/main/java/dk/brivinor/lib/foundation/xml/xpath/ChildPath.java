/*
 * Path step that visits the element children of the current element, optionally filtered by name
 * and by a 1-based position among the matches, and passes each selected child to
 * r.executeNextPathBase.
 */
package dk.brivinor.lib.foundation.xml.xpath;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class ChildPath extends PathBase
{
	public ChildPath(String requiredName)
	{
		this.requiredName = requiredName;
		
		// A name with a colon, such as "a:b", is compared against the qualified node name, and any
		// other name against the local name.
		this.usesNamespace =
				requiredName != null
				&& requiredName.indexOf(':') >= 0;
	}
	
	@Override
	public void execute(PathRuntime r, Element currentElement) throws SAXException
	{
		// Counts matching elements only, not all children.
		int currentIndex = 0;
		
		for (Node n = currentElement.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() != Node.ELEMENT_NODE)
			{
				continue;
			}
			
			final Element e = (Element)n;

			if (requiredName != null)
			{				
				String nodeName;
				if (usesNamespace)
				{
					nodeName = e.getNodeName();
				}
				else
				{
					nodeName = e.getLocalName();
				}
				
				if (nodeName == null)
				{
					// No local name, e.g. when namespace-awareness is off
					nodeName = e.getTagName();
					if (nodeName == null)
					{
						nodeName = e.getNodeName();
					}
				}
				
				if (!requiredName.equals(nodeName))
				{
					continue;
				}
			}
			
			++currentIndex;
			
			// With children a, b, a, requiredName "a" and wantedIndex 2, the third child is
			// selected, because b is skipped before counting; wantedIndex 0 selects every match.
			if (wantedIndex <= 0 || currentIndex == wantedIndex)
			{
				r.executeNextPathBase(this, e);
			}
		}
	}
	
	@Override
	protected void getAdditionalDebugInfo(List<String> list) throws SAXException
	{
		if (requiredName != null)
		{
			list.add("requiredName = " + requiredName);
		}
		super.getAdditionalDebugInfo(list);
	}
	
	final String requiredName;
	final boolean usesNamespace;
}
