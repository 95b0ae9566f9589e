/*
 * Formats times as RFC 1123 HTTP dates, such as the values of Date or Expires headers, always in
 * GMT and always with English day and month names. Both overloads share one formatter, and the
 * millisecond overload converts epoch milliseconds to a Date first.
 */
package org.belrario.proxy.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormat {

    //--------------------
    // API
    //--------------------------------------

    public static String to1123(long msecs) {
        return to1123(new Date(msecs));
    }

    public static String to1123(Date d) {
        // SimpleDateFormat keeps mutable state while formatting, so each call locks the shared
        // instance.
        synchronized(df1123) {
            return df1123.format(d);
        }
    }


    //--------------------
    // PRIVATE
    //--------------------------------------

    private static final SimpleDateFormat df1123 =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    static {
        // HTTP dates are in GMT, whatever the JVM's default zone.
        df1123.setTimeZone(TimeZone.getTimeZone("GMT"));
    }


} // class DateFormat
