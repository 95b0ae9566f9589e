/*
 * Holds an HTML document string and splices fragments into it at the head start, head end, body
 * start or body end, located by regular expressions. Head placements fall back step by step: head
 * start falls back to head end, which tries before the closing head tag, before the body opening
 * tag, then before the closing body tag. Each fallback prefixes the fragment with an HTML comment.
 * forceInsert appends at the end when no marker matches. The boolean insert counts a null or empty
 * fragment, or a null document, as done, so those never trigger fallbacks.
 */
package org.belrario.proxy.rhino.callback;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrario.proxy.rule.ElementPlacementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HtmlHelper {

	public String html;

	public HtmlHelper(@Nullable String html) {
		this.html = html;
	}

	public void insertAtHeadStart(@Nullable String html, boolean forceInsert) {
		if (insert(html, false, headStartRE))
			return;

		insertAtHeadEnd(html, forceInsert);
	}

	public void insertAtHeadEnd(@Nullable String html, boolean forceInsert) {
		if (insert(html, true, headEndRE))
			return;

		if (insert("<!-- GB can't find <./head> -->\n" + html, true, bodyStartRE))
			return;

		if (insert("<!-- GB can't find <./head> or <.body> -->\n" + html, true, bodyEndRE))
			return;

		if (!forceInsert)
			return;

		if (html == null)
			html = "";
		// Reached only when none of the three markers matched.
		this.html = this.html + "\n<!-- GB can't find <./head>, <.body> or <./body> -->\n" + html;
	}

	public void insertAtBodyStart(@Nullable String html, boolean forceInsert) {
		if (insert(html, false, bodyStartRE))
			return;

		if (!forceInsert)
			return;

		if (this.html == null)
			this.html = "";
		this.html = this.html + "\n<!-- GB can't find <.body> -->\n" + html;
	}

	public void insertAtBodyEnd(@Nullable String html, boolean forceInsert) {
		// An empty fragment leaves the document unchanged.
		if (html == null || html.length() == 0)
			return;

		if (insert(html, true, bodyEndRE))
			return;

		if (!forceInsert)
			return;

		if (this.html == null)
			this.html = "";
		this.html = this.html + "\n<!-- GB can't find <./body> -->\n" + html;
	}

	public void insert(@Nullable String html, @NotNull ElementPlacementType placement, boolean forceInsert) {
		switch (placement) {
		case HeadStart:
			insertAtHeadStart(html, forceInsert);
			break;
		case HeadEnd:
			insertAtHeadEnd(html, forceInsert);
			break;
		case BodyStart:
			insertAtBodyStart(html, forceInsert);
			break;
		case BodyEnd:
			insertAtBodyEnd(html, forceInsert);
			break;
		default:
			// Unknown placements are reported and handled as body end.
			System.err.println("TransformContent.insert(" + placement + "): Missing case in switch.");
			insertAtBodyEnd(html, forceInsert);
		}
	}

	public boolean insert(@Nullable String html, boolean before, @NotNull Pattern re) {
		if (html == null || html.length() == 0)
			return true;

		if (this.html == null)
			return true;

		Matcher m = re.matcher(this.html);
		if (!m.find())
			return false;

		// Example: in "<html><head>\n<title>", headStartRE matches "<head>\n", so with before
		// false the fragment goes at index 13, after the newline.
		int	idx = before ? m.start() : m.end();
		this.html = this.html.substring(0, idx) + html + this.html.substring(idx);
		return true;
	}

	public void replaceAll(@NotNull Pattern re, @NotNull String replacement) {
		if (this.html == null)
			return;

		// The replacement uses Matcher syntax, so '$' and '\' in it are special.
		html = re.matcher(html).replaceAll(replacement);
	}

	///////////////////////////////////////////

	private static final Pattern headStartRE = Pattern.compile("<head\\b.*?>[ \t]*\n?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * The \b excludes tags such as <header. The start patterns also consume trailing spaces, tabs
	 * and one newline, and DOTALL lets attributes span lines.
	 */
	private static final Pattern headEndRE = Pattern.compile("</head\\b", Pattern.CASE_INSENSITIVE);
	private static final Pattern bodyStartRE = Pattern.compile("<body\\b.*?>[ \t]*\n?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern bodyEndRE = Pattern.compile("</body\\b", Pattern.CASE_INSENSITIVE);

}
