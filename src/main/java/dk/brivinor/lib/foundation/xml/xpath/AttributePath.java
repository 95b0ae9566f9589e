/*
 * Final path step that collects the named attribute's value from each element reaching it.
 */
package dk.brivinor.lib.foundation.xml.xpath;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class AttributePath extends PathBase
{ 
	public AttributePath(String name)
	{
		this.name = name;
	}
	
	@Override
	public void execute(PathRuntime r, Element currentElement) throws SAXException
	{
		String s = currentElement.getAttribute(name);
		// A missing attribute comes back from the DOM as an empty string, so both absent and empty
		// attributes collect nothing.
		if (s == null || s.isEmpty())
		{
			return;
		}
		
		r.collectString(s);
	}
		
	@Override
	protected void getAdditionalDebugInfo(List<String> list) throws SAXException
	{
		list.add("attribute = " + name);
		super.getAdditionalDebugInfo(list);
	}
	
	final String name;
}
