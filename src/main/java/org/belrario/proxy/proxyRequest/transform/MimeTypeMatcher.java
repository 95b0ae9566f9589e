/*
 * Classifies a response by HTTP status and lower-cased content type, and fromXml maps a rule's
 * content-type attribute to one of the constants. Every constant except ErrorStatusType requires
 * status 200. ErrorStatusType ignores the type and matches any status of 300 or more. Xml and
 * AnyTextType call Html and Js, so changing those also changes what the others accept.
 */
package org.belrario.proxy.proxyRequest.transform;

import org.jetbrains.annotations.Nullable;

public enum MimeTypeMatcher {

    Html() {
        // ctLC is compared exactly as given, so the equals check only matches a bare "text/html",
        // while the prefix checks also cover types such as "application/xhtml+xml".
        public boolean matches(int httpStatus, String ctLC) {
            if (httpStatus != 200) {
                return false;
            }
            return
                ctLC.equals("text/html")        ||
                ctLC.startsWith("text/xhtml")   ||
                ctLC.startsWith("application/xhtml");
        }
    },

    Xml() {
        public boolean matches(int httpStatus, String ctLC) {
            if (httpStatus != 200) {
                return false;
            }
            if (ctLC.equals("application/smil")) {
                return true;
            }
            // We want to match both text/xml etc, as well as xhtml+xml etc. However
            // make sure we don't match xhtml, which is handled by the HTML policy.
            return
                (ctLC.contains("/xml") || ctLC.endsWith("+xml")) &&
                ! Html.matches(httpStatus, ctLC);
        }
    },

    Css() {
        public boolean matches(int httpStatus, String ctLC) {
            if (httpStatus != 200) {
                return false;
            }
            return ctLC.equals("text/css");
        }
    },

    Js() {
        public boolean matches(int httpStatus, String ctLC) {
            if (httpStatus != 200) {
                return false;
            }
            return
                ctLC.equals("application/x-javascript") ||
                ctLC.equals("application/javascript") ||
                ctLC.equals("text/javascript") ||
                ctLC.equals("text/ecmascript");
        }
    },

    Json() {
        public boolean matches(int httpStatus, String ctLC) {
            if (httpStatus != 200) {
                return false;
            }
            return ctLC.equals("application/json");
        }
    },

    AnyTextType() {
        public boolean matches(int httpStatus, String ctLC) {
            if (httpStatus != 200) {
                return false;
            }
            // "text/html" already passes the first clause; the Js and Html checks add the
            // application/ and xhtml types.
            return
                ctLC.startsWith("text/") ||
                Js.matches(httpStatus, ctLC) ||
                Html.matches(httpStatus, ctLC) ||
                ctLC.equals("application/json");
        }
    },

    ErrorStatusType() {
        // Ignores the content type, so redirects and error responses both match.
        public boolean matches(int httpStatus, String ctLC) {
            return httpStatus >= 300;
        }
    };

    public abstract boolean matches(int httpStatus, String ctLC);

    public static MimeTypeMatcher fromXml(@Nullable String s) throws Exception {
        // A missing attribute defaults to Html.
        if (s == null || s.equals("html")) {
            return Html;
        } else if (s.equals("xml")) {
            return Xml;
        } else if (s.equals("css")) {
            return Css;
        } else if (s.equals("js")) {
            return Js;
        } else if (s.equals("json")) {
            return Json;
        } else if (s.equals("*")) {
            return AnyTextType;
        } else if (s.equals("*not-ok*")) {
            return ErrorStatusType;
        } else {
            // Any other value throws, with the offending text in the message.
            throw new Exception("Invalid rule.content-type='" + s + "'");
        }
    }

}
