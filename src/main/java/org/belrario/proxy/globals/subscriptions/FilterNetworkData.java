/*
 * Checks one filter subscription over HTTP with a conditional GET and records the result. All the
 * work happens in the constructor, which fills the public final fields and writes attributes and
 * child elements onto the stored filter-container element. A 304, a network failure or a non-200
 * status keeps the current document and records a network-error attribute. A 200 either just notes
 * that an update is available, when updating is not allowed, or validates the downloaded XML and
 * grafts its filter-data root into the container. Where a document exists, the failure, 304 and
 * success paths finish by stamping the check time, and the static setDate helpers write the date
 * elements for callers elsewhere too.
 */
package org.belrario.proxy.globals.subscriptions;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.xml.xpath.XmlArgs;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.belrario.proxy.globals.GlimmerGlobals;
import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.log.PrefixedLogger;
import org.belrario.proxy.http.data.HeadersBuilder;
import org.belrario.proxy.http.data.ResultData;
import org.belrario.proxy.util.DateFormat;
import org.belrario.proxy.util.XmlParserHelper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class FilterNetworkData implements Logger {

	@NotNull
	public GlimmerGlobals globals;
	
	public final int filterId;
	
	@Nullable
	public final URL url;
	
	@Nullable
	public final String errorMessage;
	
	/**
	 * The container document after construction. It is the current one on a 304, a network or HTTP
	 * failure, or when updating is not allowed. It is the merged or newly built one on success. It
	 * is null on an invalid URL or invalid downloaded XML.
	 */
	@Nullable
	public final XmlArgs docXA;
	
	/**
	 * True only when the server answered 200, whether or not the content was imported.
	 */
	public final boolean hasNewData;

	/**
	 * Milliseconds parsed from the Last-Modified header of a 200 response, otherwise 0; 0 also
	 * when the header is missing or unparsable.
	 */
	public final long lastModified;
	
	@NotNull
	private Logger prefixedLogger;
	
	public FilterNetworkData(@NotNull GlimmerGlobals glimmerGlobals, @NotNull Logger parentLogger, int filterId, @NotNull String urlString,
			@Nullable XmlArgs currentXA, boolean allowUpdate) throws Exception
	{
		this.globals = glimmerGlobals;
		// A shared counter gives each instance its own log prefix, so lines from separate
		// downloads can be told apart.
		prefixedLogger = new PrefixedLogger(parentLogger, Integer.toString(prevId.incrementAndGet()));

		this.filterId = filterId;
		// With no current document there is no element to annotate, and setAttr ignores a null
		// element, so every attribute write becomes a no-op.
		Element filterContainerE = currentXA != null ? currentXA.getContextElement() : null;
		// The unknown-host flag is cleared up front and set again only when this request fails
		// that way; FilterSubscriptions reads it to limit retries to one an hour.
		setAttr(filterContainerE, "network-unknown-host", null);
		
		URL u;
		try {
			u = new URL(urlString);
		} catch (Exception ex) {
			// An unparsable URL ends construction with no document and a null url.
			this.errorMessage = "Invalid URL: " + ExceptionUtils.getExMsg(ex);
			setAttr(filterContainerE, "network-error", errorMessage);
			docXA = null;
			hasNewData = false;
			lastModified = 0;
			this.url = null;
			return;
		}
		this.url = u;

		ResultData rd;
		try {
			HeadersBuilder hb = HeadersBuilder.makeEmpty();
			hb.add("user-agent", glimmerGlobals.serverUserAgent);
			if (currentXA != null) {
				// Prefer the raw header text saved from the last download, so the server gets back
				// exactly what it sent; otherwise format the stored milliseconds as an RFC 1123
				// date.
				String s = currentXA.getOptString("last-modified/@http-raw");
				if (s != null)
					hb.add("if-modified-since", s);
				else {
					long md = currentXA.getOptLong("last-modified/@msecs", 0);
					if (md > 0)
						hb.add("if-modified-since", DateFormat.to1123(md));
				}
			}
			
			rd = globals.curl("GET", u, hb.toHeaders(), this);
		} catch (Exception ex) {
			// The cause chain is searched, so a wrapped UnknownHostException still sets the flag.
			if (ExceptionUtils.hasCause(ex, UnknownHostException.class)) {
				setAttr(filterContainerE, "network-unknown-host", "1");
				errorMessage = "Unknown host: " + u.getHost();
			} else
				errorMessage = ExceptionUtils.getExMsg(ex);

			if (glimmerGlobals.debugFlag) {
				ln("Got exception while downloading subscription: " + errorMessage);
				ln(ExceptionUtils.getStackTraceAsString(ex));
			}
			// The existing document is kept so the caller can still save the error and the new
			// check date.
			this.docXA = currentXA;
			hasNewData = false;
			lastModified = 0;
			setAttr(filterContainerE, "url", urlString);
			setAttr(filterContainerE, "network-error", errorMessage);
			updateLastCheckDate();
			return;
		}

		if (rd.headers.status == 304) {
			// Without a current document no If-Modified-Since was sent, so a 304 cannot be trusted
			// and is recorded as an error.
			if (currentXA == null) {
				errorMessage = "Invalid 'not modified' response as request was sent without if-modified-since";
				ln(errorMessage);
			} else {
				errorMessage = null;
				if (glimmerGlobals.debugFilters)
					ln("Subscription not-modified");
			}
			this.docXA = currentXA;
			hasNewData = false;
			lastModified = 0;
			setAttr(filterContainerE, "url", urlString);
			setAttr(filterContainerE, "network-error", errorMessage);
			// Not modified means nothing newer is pending, and a zero date removes any
			// available-update marker.
			setDate("available-update-last-modified", 0);
			updateLastCheckDate();
			return;	
		} else
			if (rd.headers.status != 200) {
			if (rd.headers.status == 404)
				errorMessage = "Subscription file does not exist at server";
			else
				errorMessage = "Negative HTTP status returned: " + rd.headers.status + " " + rd.headers.statusMessage;
			ln("Failed updating subscription: " + errorMessage);
			this.docXA = currentXA;
			hasNewData = false;
			lastModified = 0;
			setAttr(filterContainerE, "url", urlString);
			setAttr(filterContainerE, "network-error", errorMessage);
			updateLastCheckDate();
			return;
		}
		
		lastModified = getLastModified(rd);
		
		// Only the date of the available update is recorded; the stored rules stay untouched while
		// hasNewData tells the caller an update exists.
		if (!allowUpdate) {
			if (glimmerGlobals.debugFilters) {
				ln("Has update, but doesn't modify content.");
			}
			errorMessage = null;
			docXA = currentXA;
			hasNewData = true;
			setAttr(filterContainerE, "url", urlString);
			setAttr(filterContainerE, "network-error", null);
			setDate("available-update-last-modified", lastModified);
			updateLastCheckDate();
			return;			
		}
        
        Document doc;
        try {
        	// ISO-8859-1 maps every byte to one char, so these prefix and closing-tag checks work
        	// whatever the real encoding is; the parse below uses the raw bytes.
        	String s = new String(rd.getContent(), "ISO-8859-1").trim();
        	// <?xml version="1.0" encoding="UTF-8"?>
        	if (!s.startsWith("<?xml"))
        		throw new Exception("The server did not return a subscription file (not xml)");
        	// A body without the closing root tag is rejected, and its first 250 characters go to
        	// stderr for diagnosis.
        	if (!s.contains("</filter-data>")) {
        		if (s.length() > 250)
        			s = s.substring(0, 250);
        		System.err.println(s);
        		throw new Exception("The server did not return a subscription file (missing </filter-data>)");
        	}

        	try {
        		doc = XmlParserHelper.parse(new ByteArrayInputStream(rd.getContent()));
        	} catch (Exception ex) {
        		throw new Exception("The server returned invalid xml: " + ExceptionUtils.getExMsg(ex), ex);
        	}
        } catch (Exception ex) {
        	errorMessage = ExceptionUtils.getExMsg(ex);
			if (glimmerGlobals.debugFlag) {
				ln("Got exception parsing subscription XML: " + errorMessage);
				ln(ExceptionUtils.getStackTraceAsString(ex));
			}
			hasNewData = false;
			this.docXA = null;
			setAttr(filterContainerE, "url", urlString);
			setAttr(filterContainerE, "network-error", errorMessage);
			updateLastCheckDate();
			return;
		}
        
        // Validate and import to existing document
        try {
        	Element filterDataE = doc.getDocumentElement();
        	if (filterDataE == null)
        		throw new Exception("Missing root node");
        	String tag = filterDataE.getTagName();
        	if (!tag.equals("filter-data"))
        		throw new Exception("Invalid root tag = " + tag);
	        XmlArgs newDocXA = new XmlArgs(doc);
	        int version = getInt(newDocXA, "@format-version");
	        // The format version must lie between 1 and 99999; a missing or non-integer attribute
	        // has already thrown in getInt.
	        if (!(version > 0 && version <= 99999))
	        	throw new Exception("Invalid format version = " + version);
	        if (currentXA != null) {
	        	// Old filter-data children are removed first, so the container holds only the
	        	// downloaded copy. importNode is needed because the new root belongs to a
	        	// different Document.
	        	for (Element e : currentXA.getElementArray("filter-data")) {
	        		e.getParentNode().removeChild(e);
	        	}
	        	filterContainerE.appendChild(filterContainerE.getOwnerDocument().importNode(filterDataE, true));
	        } else {
	        	// With no stored container, the downloaded document is restructured in place.
	        	// filterDataE has to be moved under the new element before that element is
	        	// appended, because a Document may hold only one root element.
	        	filterContainerE = doc.createElement("filter-container");
	        	filterContainerE.setAttribute("filter-id", Integer.toString(filterId));
	        	filterContainerE.appendChild(filterDataE);
	        	doc.appendChild(filterContainerE);
	        	currentXA = XmlArgs.create(doc);
	        }
	        filterContainerE.setAttribute("url", urlString);
        } catch (Exception ex) {
        	errorMessage = "Invalid subscription xml: " + ex.getMessage();
			if (glimmerGlobals.debugFlag) {
				ln("Got exception validating subscription XML: " + errorMessage);
				ln(ExceptionUtils.getStackTraceAsString(ex));
			}
			hasNewData = false;
			this.docXA = null;
			setAttr(filterContainerE, "url", urlString);
			setAttr(filterContainerE, "network-error", errorMessage);
			updateLastCheckDate();
			return;
        }
        
        this.docXA = currentXA;
		// The raw Last-Modified text is stored beside the date, so the next request can echo it
		// verbatim as If-Modified-Since.
		setDate(docXA, "last-modified", lastModified, rd.headers.getLC("last-modified"));
		setDate("available-update-last-modified", 0);
        updateLastCheckDate();
        errorMessage = null;
        hasNewData = true;
	}

	/**
	 * Stamps last-update-check on every call, and subscribed-date only the first time. setDate
	 * inserts date elements as first children, so each filter-data element is then re-appended,
	 * which moves it to the end of the container.
	 */
	private void updateLastCheckDate() throws SAXException {
		if (docXA == null)
			return;
		
		long now = System.currentTimeMillis();
		setDate("last-update-check", now);
		
		if (!docXA.exists("subscribed-date"))
			setDate("subscribed-date", now);
		
		for (Element e : docXA.getElementArray("filter-data")) {
			docXA.getContextElement().appendChild(e);
		}
	}

	/**
	 * A null value removes the attribute, so passing a null errorMessage clears an earlier error.
	 */
	private static void setAttr(Element e, String name, String value) {
		if (e == null)
			return;
		if (value != null)
			e.setAttribute(name, value);
		else
			e.removeAttribute(name);
	}

	/**
	 * A missing attribute and a non-integer value both surface as the same "Invalid ... integer
	 * attribute value" exception, with the specific reason kept as its cause.
	 */
	private int getInt(XmlArgs xa, String xpath) throws Exception {
		String name = xpath.startsWith("@") ? xpath.substring(1) : xpath;
		try {
			if (!xa.exists(xpath))
				throw new Exception("Missing '" + name + "' attribute");
			return xa.getReqInt(xpath);
		} catch (Exception ex) {
			throw new Exception("Invalid '" + name + "' integer attribute value", ex);
		}
	}

	private void setDate(String name, long value) throws SAXException {
		setDate(docXA, name, value);
	}

	public static void setDate(XmlArgs docXA, String name, long value) throws SAXException {
		setDate(docXA, name, value, null);
	}

	/**
	 * Removes the attribute-style dates of the older layout from the container, then creates or
	 * updates a child element called name. A value of 0 or less deletes that element instead. New
	 * elements are inserted as the first child. The iso attribute uses the local time zone in the
	 * form yyyy-MM-dd HH:mm:ss Z.
	 */
	public static void setDate(XmlArgs docXA, String name, long value, String httpRaw) throws SAXException {
		if (docXA == null)
			return;

		Element setContainerE = docXA.getContextElement();

		// Clean up old date system
		setContainerE.removeAttribute("msecs");
		setContainerE.removeAttribute("iso");
		setContainerE.removeAttribute(name);
		setContainerE.removeAttribute(name + "-text");
		
		Element e = docXA.getOptElement(name);
		if (value <= 0) {
			if (e != null)
				e.getParentNode().removeChild(e);
			return;
		}
		if (e == null) {
			e = docXA.getDocument().createElement(name);
			setContainerE.insertBefore(e, setContainerE.getFirstChild());
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
		sdf.setTimeZone(TimeZone.getDefault());
		
		e.setAttribute("iso", sdf.format(new Date(value)));
		e.setAttribute("msecs", Long.toString(value));
		if (httpRaw != null)
			e.setAttribute("http-raw", httpRaw);
		else
			e.removeAttribute("http-raw");
	}

	/**
	 * Date.parse gives milliseconds since the epoch. A missing or unparsable header yields 0,
	 * which the rest of the code treats as unknown.
	 */
	private long getLastModified(ResultData rd) {
		String s = rd.headers.getLC("last-modified");
		try {
			if (s == null) {
				ln("Missing Last-Modified in response from " + url);
				return 0;
			}
			return Date.parse(s);
		} catch (Exception ex) {
			ln("Can't parse last-modified: '" + s + "': " + ExceptionUtils
					.getExMsg(ex));
		}
		return 0;
	}

	@Override
	public void ln(@Nullable String s) {
		if (!hasPrintedUrlBanner) {
			hasPrintedUrlBanner = true;
			prefixedLogger.ln("Subscription: " + url);
		}
		prefixedLogger.ln("  " + s);
	}
	
	private static final AtomicInteger prevId = new AtomicInteger();
	
	private boolean hasPrintedUrlBanner;

}
