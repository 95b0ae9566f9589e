/*
 * Writes log messages to standard error with a local-time stamp (yyyy-MM-dd HH:mm:ss) in front of
 * every line. Multi-line messages are split so that each line gets its own stamp, and the one
 * shared formatter is locked for each use.
 */
package org.belrario.proxy.globals.log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

public class DatePrefixedLogger implements Logger {
    @Override public void ln(@Nullable String msg) {
        if( msg == null ) return;
        String d = getDatePrefix();
        // Without a newline the message is written with a single println of stamp, space and
        // message.
        if( msg.indexOf('\n') < 0 ) {
            System.err.println(d + " " + msg);
            return;
        }
        final int len = msg.length();
        if( len == 0 ) {
            System.err.println(d);
            return;
        }
        int numLines = 1;
        for( int i = 0 ; i < len ; i++ ) {
            if( msg.charAt(i) == '\n' ) numLines += 1;
        }
        // The capacity allows for stamp, space and newline on each line plus the text; with a
        // 19-char stamp and the 3-char message a, newline, b, that is 2*21+3 = 45.
        StringBuilder sb = new StringBuilder(
            numLines * (d.length() + 2) + msg.length());

        // Each pass emits one stamped line; a, blank, b yields three stamped lines, while a
        // trailing newline adds no extra line because start then equals len.
        for( int start = 0, idx ; start < len ; start = idx + 1 ) {
            sb.append(d);
            idx = msg.indexOf('\n', start);
            if( idx < 0 ) idx = len;
            if( idx > start ) {
                sb.append(' ').append(msg.substring(start, idx));
            }
            sb.append('\n');
        }

        // Uses print rather than println because every line already ends with a newline.
        System.err.print(sb.toString());
    }

    public static String getDatePrefix() {
        String s;
        // SimpleDateFormat is not thread-safe
        synchronized( logDateFmt ) {
            s = logDateFmt.format(new Date());
        }
        return s;
    }

    private static final SimpleDateFormat logDateFmt =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
}
