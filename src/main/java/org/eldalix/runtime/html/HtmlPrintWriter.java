/*
 * Writes HTML output as a PrintWriter whose write overrides replace each character above 0xff with
 * a decimal numeric reference before it reaches the underlying writer. htmlEncode and attrEncode
 * also escape quotes, angle brackets, ampersands, control characters and 127. htmlEncode turns a
 * newline into <br> followed by the newline, while attrEncode keeps the newline as is.
 */
package org.eldalix.runtime.html;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

public class HtmlPrintWriter extends PrintWriter {
	public HtmlPrintWriter(Writer w) {
		super(w);
	}

	public void htmlEncode(String s) {
		if (s == null)
			return;
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\'':
				super.write("&#39;");
				break;
			case '\"':
				super.write("&quot;");
				break;
			case '\n':
				super.write("<br>\n");
				break;
			case '<':
				super.write("&lt;");
				break;
			case '>':
				super.write("&gt;");
				break;
			case '&':
				super.write("&amp;");
				break;
			default:
				// For example, a tab (9) becomes &#9; and 127 becomes &#127;.
				if (c < ' ' || c > '\u00ff' || c == 127) {
					super.write('&');
					super.write('#');
					super.print((int) c);
					super.write(';');
				} else
					super.write(c);
				break;
			}
		}
	}

	public void htmlEncode(Object obj) {
		if (obj != null)
			htmlEncode(obj.toString());
	}

	public void attrEncode(String s) {
		if (s == null)
			return;
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\"':
				super.write("&quot;");
				break;
			case '\'':
				super.write("&#39;");
				break;
			case '<':
				super.write("&lt;");
				break;
			case '>':
				super.write("&gt;");
				break;
			case '&':
				super.write("&amp;");
				break;
			case '\n':
				super.write('\n');
				break;
			default:
				if (c < ' ' || c > '\u00ff' || c == 127) {
					super.write('&');
					super.write('#');
					super.print((int) c);
					super.write(';');
				} else
					super.write(c);
				break;
			}
		}
	}

	@Override
	public void write(int c) {
		// For example, c = 0x20AC writes &#8364;.
		if (c > 0xff) {
			super.write('&');
			super.write('#');
			super.print(c);
			super.write(';');
		} else
			super.write(c);
	}

	@Override
	public void write(char buf[], int off, int len) {
		// Each pass writes the longest run of characters up to 0xff in one call, then sends the
		// character that ended the run to write(int) for encoding; for example, ab€c writes ab,
		// then &#8364;, then c.
		while (len > 0) {
			int i = 0;
			while (i < len && buf[off + i] <= 0xff)
				i++;
			if (i > 0)
				super.write(buf, off, i);
			off += i;
			len -= i;
			if (len <= 0)
				break;
			write(buf[off]);
			off++;
			len--;
		}
	}

	@Override
	public void write(char buf[]) {
		write(buf, 0, buf.length);
	}

	@Override
	public void write(String s, int off, int len) {
		while (len > 0) {
			int i = 0;
			while (i < len && s.charAt(off + i) <= 0xff)
				i++;
			if (i > 0)
				super.write(s, off, i);
			off += i;
			len -= i;
			if (len <= 0)
				break;
			write(s.charAt(off));
			off++;
			len--;
		}
	}

	@Override
	public void write(String s) {
		// Routes through the chunking overload so whole strings get the same encoding.
		write(s, 0, s.length());
	}
	
	/**
	 * Discards the buffered output if supported.
	 * @return false, as this writer does not buffer
	 * @throws IOException 
	 */
	public boolean discardBufferedOutput() throws IOException {
		// HtmlPrintStringWriter and HtmlPrintByteArrayWriter override this to flush, clear their
		// buffers and return true.
		return false;
	}
}
