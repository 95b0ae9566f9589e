/*
 * Chooses the charset of a response's content and decodes the content with it. The constructor
 * runs findCharset once: a charset in the Content-Type header wins, then a byte order mark, then
 * for HTML a scan of meta tags before the body, else ISO-8859-1. The BOM is checked even when the
 * header decides, so its bytes are always skipped when getContentAsText decodes. The Parser inner
 * class does the HTML scan over the raw bytes and logs through this object.
 */
package org.belrario.proxy.http.data;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.globals.log.PrefixedLogger;
import org.belrario.proxy.proxyRequest.transform.MimeTypeMatcher;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings(
  {"FieldCanBeLocal"})
public class CharsetDeterminer implements Logger
{
   @NotNull public final ResultData rd;
   @NotNull private final Logger parentLogger;
   private final boolean debugFlag;

   // httpCharset is the determined name; javaCharset is used for decoding and differs only for
   // gb2312.
   @NotNull public final String httpCharset, javaCharset;
   // Bytes of the byte order mark to skip when decoding; 0 if none was found.
   private int bomSize;
   private boolean hasCharsetInHttpHeader;

   public CharsetDeterminer(@NotNull ResultData rd, @NotNull Logger logger,
      boolean debugFlag) throws Exception
   {
      this.rd = rd;
      this.parentLogger = debugFlag ? new PrefixedLogger(logger, "CharsetDecoder") : logger;
      this.debugFlag = debugFlag;

      httpCharset = findCharset();
      // Case-insensitive, so "GB2312" is mapped too.
      javaCharset = httpCharset.equalsIgnoreCase("gb2312") ? "ISO-8859-1" : httpCharset;
   }

   @NotNull
   public String getContentAsText() throws Exception
   {
      if (debugFlag) ln("Decodes using charset '" + httpCharset + "'");
      byte[] b = rd.getContent();
      if (b == null) return "";
      // Decoding skips the BOM, e.g. 10 bytes with a UTF-8 BOM decode 7 bytes from offset 3; an
      // unknown charset name throws UnsupportedEncodingException.
      return new String(b, bomSize, b.length - bomSize, javaCharset);
   }

   public boolean hasCharsetInHttpHeader() { return hasCharsetInHttpHeader; }

   private String findCharset() throws Exception
   {
      String cs = checkHttpHeader();
      hasCharsetInHttpHeader = (cs != null);
      // checkBOM runs in both branches so bomSize is set even when the header charset wins over
      // the BOM's.
      if (cs == null) cs = checkBOM();
      else checkBOM();

      // Meta tags are scanned only for HTML content types.
      if (cs == null && MimeTypeMatcher.Html.matches(200, rd.headers.contentTypeBaseLC))
         cs = sniffHtml();

      if (cs == null)
      {
         cs = "ISO-8859-1";
         if (debugFlag) ln("No charset found at all, using default.");
      }

      // Normalizes odd charset names
      if (cs.equals("utf-8lias")) cs = "UTF-8";
      else if (cs.equals("latin-1")) cs = "ISO-8859-1";

      return cs;
   }

   @Nullable
   private String checkHttpHeader()
   {
      String ct = rd.headers.contentType;
      if (ct == null) return null;
      // Group 2 is the text between matching quotes, so the quotes are not part of the result.
      Matcher m = quotedCharsetRE.matcher(ct);
      if (m.find())
      {
         String s = m.group(2);
         if (debugFlag) ln("Found quoted charset in content-type http-header.");
         return s;
      }

      m = unquotedCharsetRE.matcher(ct);
      if (m.find())
      {
         String s = m.group(1);
         if (debugFlag) ln("Found unquoted charset in content-type http-header.");
         return s;
      }

      return null;
   }

   @Nullable
   private String checkBOM() throws UnsupportedEncodingException
   {
      byte[] b = rd.getContent();
      if (b == null) return null;

      // Java bytes are signed, hence the casts; the two UTF-16 marks are tested before the UTF-8
      // one.
      if (b.length >= 2 && b[0] == (byte)0xFE && b[1] == (byte)0xFF)
      {
         bomSize = 2;
         if (debugFlag) ln("Found UTF-16BE BOM");
         return "UTF-16BE";
      }
      if (b.length >= 2 && b[0] == (byte)0xFF && b[1] == (byte)0xFE)
      {
         bomSize = 2;
         if (debugFlag) ln("Found UTF-16LE BOM");
         return "UTF-16LE";
      }
      if (b.length >= 3 && b[0] == (byte)0xEF && b[1] == (byte)0xBB && b[2] == (byte)0xBF)
      {
         bomSize = 3;
         if (debugFlag) ln("Found UTF-8 BOM");
         return "UTF-8";
      }
      return null;
   }

   /**
    * Sniffs the charset from the &lt;meta&gt; tags before the HTML body.
    */
   private String sniffHtml() throws Exception
   {
      // All parsing runs in the Parser constructor; charset stays null if nothing is found.
      Parser p = new Parser(this);
      return p.charset;
   }

   // Scans the raw bytes forward, matching tag and attribute names case-insensitively, and stops
   // at the first meta charset, at a body tag or at a closing head tag.
   private static class Parser implements Logger
   {
      private final byte[] b;
      private final int maxIdx;
      private final boolean debugFlag;
      private final CharsetDeterminer determiner;

      private int idx;
      String charset;
      private String attrName, attrValue;
      private StringBuilder sb = new StringBuilder(50);

      Parser(CharsetDeterminer determiner) throws Exception
      {
         this.b = determiner.rd.getContent();
         this.debugFlag = determiner.debugFlag;
         this.determiner = determiner;
         if (b == null)
         {
            maxIdx = -1;
            return;
         }

         // Keeps the last 16 bytes out of the scan so look-ahead like b[idx + 4] stays in range,
         // e.g. 100 bytes gives maxIdx 84; content under 17 bytes is not scanned.
         maxIdx = b.length - 16;

         while (idx < maxIdx)
         {
            byte ch = b[idx++];
            if (ch != '<') continue;

            // idx is just past '<'; this skips "!--", searches for "-->" and moves past it.
            if (has("!--"))
            {
               int tagStart = idx - 1;
               idx += 3;
               while (idx < maxIdx && !has("-->")) idx++;
               idx += 3;
               if (debugFlag) ln("Skipped comment: {{{" + new String(b, tagStart, idx - tagStart, "ISO-8859-1") + "}}}");
               continue;
            }
            // Requiring whitespace after "meta" keeps names like "metadata" out; has() already
            // ensured idx + 4 is in range.
            if (has("meta") && isWhitespace(b[idx + 4]))
            {
               int tagStart = idx - 1;
               idx += 4;
               boolean hasEquiv = false;
               String content = null;
               // A charset attribute ends the whole scan at once, before any later attributes are
               // read.
               while (parseAttribute())
               {
                  if (attrName.equals("charset"))
                  {
                     charset = attrValue;
                     if (debugFlag) ln("Found <meta charset='" + attrValue + "'>");
                     return;
                  }
                  if (attrName.equals("content")) { content = attrValue; continue; }
                  // parseAttribute lowercases values, so this comparison ignores the case of the
                  // page.
                  if (attrName.equals("http-equiv") && attrValue.equals("content-type")) { hasEquiv = true; continue; }
               }
               // http-equiv and content may come in either order within the tag.
               if (hasEquiv && content != null)
               {
                  if (debugFlag) ln("<mete http-equiv=ct:  value='" + content + "'");
                  // E.g. content "text/html; charset=windows-1252" yields "windows-1252".
                  Matcher m = unquotedCharsetRE.matcher(content);
                  if (m.find())
                  {
                     charset = m.group(1);
                     if (debugFlag) ln("Found <meta content='...charset=" + attrValue + "'...>");
                     return;
                  }
                  if (debugFlag)
                     ln("Could not match charset in <meta>:  {{{" + new String(b, tagStart, idx - tagStart, "ISO-8859-1") + "}}}");
               }
               continue;
            }
            // Stops at "<body" unless a letter follows, so "<bodyx" is not taken as the body.
            if (has("body") && !isAsciiLetter(b[idx + 4]))
            {
               return;
            }
            // Any other tag: a letter means a start tag, '/' an end tag, '!' or '?' a declaration;
            // any other byte is simply consumed.
            ch = b[idx++];
            if (isAsciiLetter(ch))
            {
               skipTag();
               continue;
            }
            if (ch == '/')  // end-tag
            {
               if (has("head") && !isAsciiLetter(b[idx + 4]))
               {
                  return;
               }
               ch = b[idx++];
               if (isAsciiLetter(ch)) { skipTag(); continue; }
               skipPastGt();
               continue;
            }
            if (ch == '!' || ch == '?')
            {
               skipPastGt();
               continue;
            }
         }
      }

      private boolean has(String s)
      {
         int len = s.length();
         // Fails rather than read past maxIdx; s must be lowercase, since only the content bytes
         // are lowercased.
         if (idx + len > maxIdx) return false;
         for (int i = 0; i < len; i++)
            if (Character.toLowerCase(b[idx + i]) != s.charAt(i)) return false;
         return true;
      }

      private void skipPastGt()
      {
         while (idx < maxIdx && b[idx] != '>') idx++;
         // Moves past '>', or to one past maxIdx if none was found.
         idx++;
      }

      private boolean isWhitespace(byte ch)
      {
         // Tab, LF, FF, CR and space.
         return ch == 9 || ch == 10 || ch == 12 || ch == 13 || ch == 32;
      }

      private boolean isAsciiLetter(byte ch)
      {
         return (ch >= 65 && ch <= 90) || (ch >= 97 && ch <= 122);
      }

      private void skipWhitespace()
      {
         while (idx <= maxIdx && isWhitespace(b[idx]))
            idx++;
      }

      /**
       * Reads the tag name up to '>' or whitespace, then walks the attributes so a '>' inside a
       * quoted value does not end the tag.
       */
      private void skipTag() throws Exception
      {
         int tagStart = idx - 1;
         while (idx < maxIdx)
         {
            byte ch = b[idx++];
            if (ch == '>')
            {
               if (debugFlag) ln("Skipped no-attr tag:  {{{" + new String(b, tagStart, idx - tagStart, "ISO-8859-1") + "}}}");
               return;
            }
            if (isWhitespace(ch)) break;
         }
         while (parseAttribute())
         {
            if (debugFlag) ln("Got attr: {{{" + attrName + "}}} = {{{" + attrValue + "}}}");
         }
         if (debugFlag) ln("Skipped attr tag:  {{{" + new String(b, tagStart, idx - tagStart, "ISO-8859-1") + "}}}");
      }

      /**
       * <attr-name> <ws>* '=' <ws>* '"' <value> '"'
       * @return true if an attribute was parsed; false if no attr found
       */
      private boolean parseAttribute()
      {
         attrName = "";
         attrValue = "";
         skipWhitespace();
         sb.setLength(0);
         byte ch;
         while (true)
         {
            if (idx > maxIdx) return false;
            ch = b[idx++];
            if (ch == '>') return false;   // '>' as attr-name illegal?!
            // "name=" with no whitespace before the '='.
            if (ch == '=' && sb.length() > 0) break;   // no whitespace => correct
            if (!isWhitespace(ch)) { sb.append(Character.toLowerCase((char) ch)); continue; }
            skipWhitespace();
            // A name without '=' after it, such as a bare "border", ends attribute parsing and
            // leaves the rest of the tag to the outer byte scan.
            if (b[idx] != '=') return false;  // Catches <img border>
            idx++;
            break;
         }
         attrName = sb.toString();
         sb.setLength(0);

         skipWhitespace();
         // An unquoted value runs to whitespace or '>'; the '>' is left unconsumed.
         ch = b[idx++];
         if (ch == '>') return false;

         if (ch != '\"' && ch != '\'')
         {
            sb.append(Character.toLowerCase((char) ch));
            while (idx <= maxIdx)
            {
               ch = b[idx];
               if (ch == '>') break;
               idx++;
               if (isWhitespace(ch)) break;
               sb.append(Character.toLowerCase((char) ch));
            }
            attrValue = sb.toString();
            return true;
         }

         // A quoted value runs to the same quote character, which is consumed; the other quote
         // kind may appear inside.
         byte q = ch;
         while (idx <= maxIdx)
         {
            ch = b[idx++];
            if (ch == q) break;
            sb.append(Character.toLowerCase((char) ch));
         }
         attrValue = sb.toString();
         return true;
      }

      public void ln(@Nullable String msg) { determiner.ln(msg); }
   }

   public void ln(@Nullable String msg) { parentLogger.ln(msg); }

   // The quoted form needs matching quotes (backreference \1) and no < or >, and ends at the first
   // matching quote. The unquoted form takes letters, digits, '-' and '_', e.g.
   // "text/html; charset=UTF-8" gives "UTF-8".
   private static final Pattern
     quotedCharsetRE = Pattern.compile("\\bcharset\\s*=\\s*([\'\"])([^<>]+?)\\1", Pattern.CASE_INSENSITIVE),
     unquotedCharsetRE =  Pattern.compile("\\bcharset\\s*=\\s*([-_A-Za-z0-9]+)", Pattern.CASE_INSENSITIVE);

}
