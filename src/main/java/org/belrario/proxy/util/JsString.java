/*
 * Turns a Java string into a quoted JavaScript string literal, using a single quote unless another
 * quote character is given. Both quote characters, '<' and '>' are always written as hex escapes,
 * so the result never contains them unescaped between its delimiters. A null string becomes the
 * bare word null, without quotes.
 */
package org.belrario.proxy.util;

public class JsString {

    //--------------------
    // API
    //--------------------------------------

    public static String encode(String s) {
        return encode(s, '\'');
    }
    public static void encode(StringBuilder sb, String s) {
        encode(sb, s, '\'');
    }

    public static String encode(String s, char quote) {
        if(s == null)
            return "null";
        // Shortcut for empty input with the two usual quote characters; any other quote character
        // goes through the general path and gives two copies of itself.
        if(s.length() == 0) {
            if(quote == '\'')
                return "''";
            if(quote == '"')
                return "\"\"";
        }
        StringBuilder sb = new StringBuilder(s.length() + 1);
        encode(sb, s, quote);
        return sb.toString();
    }

    public static void encode(StringBuilder sb, String s, char quote) {
        if(s == null) {
            sb.append("null");
            return;
        }

        final int len = s.length();
        // This reserves room only for the unescaped text and the two quotes; escapes make the
        // buffer grow beyond it.
        sb.ensureCapacity(len + 2);

        sb.append(quote);
        for(int i=0; i<len; i++) {
            char ch = s.charAt(i);
            switch(ch) {
                case '\\':
                        sb.append("\\\\");
                        break;
                case '\'': sb.append("\\x27"); break;
                case '"':  sb.append("\\x22"); break;
                case '<':  sb.append("\\x3c"); break;
                case '>':  sb.append("\\x3e"); break;
                case '\t': sb.append("\\t"); break;
                case '\n':
                // '\r' is also written as "\n", so a CRLF becomes two newline escapes: "a\r\nb"
                // gives 'a\n\nb'.
                case '\r': sb.append("\\n"); break;
                default:
                    if( ch > 255 ) {
                        sb.append("\\u");
                        sb.append(String.format("%04x", (int)ch));
                    }
                    else if(ch < 32 || ch >= 127) {
                        sb.append("\\x");
                        sb.append(String.format("%02x", (int)ch));
                    }
                    else
                        sb.append(ch);
            } // switch
        } // for(...i)
        sb.append(quote);
    }


} // class JsString
