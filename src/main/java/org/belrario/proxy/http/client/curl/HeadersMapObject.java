/*
 * Presents a set of HTTP headers to Rhino scripts as an object whose properties are mixed-case
 * header names and whose values are JavaScript arrays of strings, and turns the edited object back
 * into Headers. The constructor copies the header map in, followed by the content type and
 * encoding, which Headers holds in separate fields. Scripts then read and write properties through
 * the overridden get, put and delete, which normalise the name and, for writes, reject headers the
 * proxy controls. extract walks the properties into a HeadersBuilder, routing each value through
 * extractHeader.
 */
package org.belrario.proxy.http.client.curl;

import java.util.List;

import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.http.data.Headers;
import org.belrario.proxy.http.data.HeadersBuilder;
import org.belrario.proxy.rhino.callback.CallbackObjectBase;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.UniqueTag;

public class HeadersMapObject extends ScriptableObject implements Logger {

    @NotNull CallbackObjectBase parent;
    /**
     * Kept from construction so that setHeaderLC can build new JavaScript arrays with the same
     * context and scope the constructor used.
     */
    @NotNull final Scriptable scope;
    @NotNull final Context ctx;

    public HeadersMapObject(@NotNull CallbackObjectBase parent,
                            @NotNull Context ctx,
                            @NotNull Scriptable scope,
                            @NotNull Headers headers) {
        this.parent = parent;
        this.scope = scope;
        this.ctx = ctx;
        this.setPrototype(parent.prototype);

        // Names with an empty value list are skipped, so they don't become properties at all; each
        // other list becomes one array under the mixed-case name.
        for(String nameLC : headers.headerMap.keySet()) {
            List<String> values = headers.headerMap.get(nameLC);
            if (values.isEmpty())
                continue;
            Object array = ctx.newArray(scope, values.toArray(new Object[values.size()]));
            String nameMX = Headers.getMixedCaseHeaderName(nameLC);
            // bypasses the modification check in put()
            super.put(nameMX, this, array);
        }

        // These calls go through put or delete, so they pass checkAllowedToModifyHeader, and a
        // null or empty field removes the property.
        setHeaderLC("content-type", headers.contentType);
        setHeaderLC("content-encoding", headers.contentEncoding);
    }

    @Nullable
    public String getHeaderLC(@NotNull String nameLC) {
        // A missing or null property gives null, and a non-array value is converted with
        // Context.toString. For an array only the first element counts, e.g. ["text/html",
        // "text/plain"] yields "text/html".
        Object value = get(Headers.getMixedCaseHeaderName(nameLC), this);
        if (value == UniqueTag.NOT_FOUND || value == UniqueTag.NULL_VALUE)
            return null;
        if (!(value instanceof NativeArray))
            return Context.toString(value);
        NativeArray array = (NativeArray)value;
        if (array.getLength() <= 0)
            return null;
        return Context.toString(array.get(0, array));
    }

    @Nullable
    public String getBaseContentType() {
        String s = getHeaderLC("content-type");
        if (s == null)
            return null;
        return Headers.makeBaseLcContentType(s);
    }

    public void setHeaderLC(@NotNull String nameLC, @Nullable String value) {
        // A null or empty value deletes the header instead of storing an empty array; otherwise
        // any earlier values are replaced by one single-element array.
        if (value == null || value.length() == 0) {
            delete(nameLC);
            return;
        }
        Object array = ctx.newArray(scope, new Object[] { value });
        put(nameLC, this, array);
    }


    @NotNull public Headers extract(int status, String statusMessage)
    {
        HeadersBuilder hb = HeadersBuilder.makeEmpty();
        hb.status = status;
        hb.statusMessage = statusMessage;
        // Only string ids are taken, so indexed properties are ignored; each array element becomes
        // its own entry, and a non-array value becomes one entry.
        for(Object k : this.getIds()) {
            if (k instanceof String) {
                String name = (String) k;
                Object value = get(name, this);
                if (value == null)
                    continue;
                // Lowercasing undoes the mixed-case form used for the property keys.
                String nameLC = name.toLowerCase();
                if (value instanceof NativeArray) {
                    NativeArray array = (NativeArray)value;
                    int num = (int)array.getLength();
                    for(int i = 0; i < num; ++i) {
                        Object o_value = array.get(i, array);
                        String s_value = Context.toString(o_value);
                        extractHeader(hb, nameLC, s_value);
                    }
                } else {
                    String s_value = Context.toString(value);
                    extractHeader(hb, nameLC, s_value);
                }
            }
        }

        return hb.toHeaders();
    }

    private void extractHeader(
            @NotNull HeadersBuilder hb, @NotNull String nameLC, @Nullable String value) {

        // Content type and encoding are single fields on the builder, so with several elements the
        // last one wins.
        if (nameLC.equals("content-type"))
            hb.contentType = value;
        else if (nameLC.equals("content-encoding"))
            hb.contentEncoding = value;
        else {
            // Entries are applied in order, so an empty element clears the values before it: an
            // array ["a", "", "b"] leaves only "b" for that name.
            if (value == null || value.length() <= 0)
                hb.removeAll(nameLC);
            else
                hb.add(nameLC, value);
        }
    }



    public String getClassName() {
        return getClass().getSimpleName();
    }


    @Override
    public void put(@NotNull String name, @NotNull Scriptable start, @Nullable Object value) {
        // Lowercasing first means USER-AGENT and user-agent land on the same property and are
        // checked under the same name.
        String nameLC = name.toLowerCase();
        String nameMX = Headers.getMixedCaseHeaderName(nameLC);
        checkAllowedToModifyHeader(nameLC, nameMX, value);
        super.put(nameMX, start, value);
    }

    @Override
    public Object get(String name, Scriptable start) {
        // Unlike in put and delete, the name is not lowercased before getMixedCaseHeaderName is
        // applied.
        name = Headers.getMixedCaseHeaderName(name);
        return super.get(name, start);
    }

    @Override
    public void delete(@NotNull String name) {
        String nameLC = name.toLowerCase();
        String nameMX = Headers.getMixedCaseHeaderName(nameLC);
        // Deletion is checked as a write of null, so protected headers can't be removed either,
        // while accept-encoding can.
        checkAllowedToModifyHeader(nameLC, nameMX, null);
        super.delete(nameMX);
    }

    private void checkAllowedToModifyHeader(@NotNull String nameLC, @NotNull String nameMX, @Nullable Object value) {
        // Accept-Encoding may only be cleared or set to gzip, in any letter case. Host is exempt
        // from the neverCopyHeadersLC check; RequestSubObject.setUrl writes it through
        // setHeaderLC.
        if (nameLC.equals("accept-encoding")) {
            String s = value != null ? Context.toString(value) : null;
            if (s != null && s.length() > 0 && !s.equalsIgnoreCase("gzip")) {
                throw Context.reportRuntimeError("The value '" + s + "' is not acceptable" +
                                                 " for the Accept-Encoding header." +
                                                 " It must be null, empty or 'gzip' as the" +
                                                 " proxy must be able to decode the content.");
            }
        } else if (!nameLC.equals("host") &&
                   HeadersBuilder.neverCopyHeadersLC.contains(nameLC)) {
            throw Context.reportRuntimeError("You must not modify the '" + nameMX + "'" +
                                             " http header as the proxy must control" +
                                             " its value.");
        }
    }

    public void ln(@Nullable String s) {
        parent.ln(s);
    }
}
