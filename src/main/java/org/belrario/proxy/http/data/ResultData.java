/*
 * Pairs a Headers with a response body held either as bytes or as a string. getContent turns a
 * string body into UTF-8 bytes, while getContentAsText returns a string body directly and
 * otherwise hands the bytes to CharsetDeterminer. Static instances provide ready error replies and
 * small GIF images.
 */
package org.belrario.proxy.http.data;

import java.io.UnsupportedEncodingException;

import org.belrario.proxy.globals.log.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ResultData {

    @NotNull
    public final Headers headers;

    /**
     * Each constructor sets at most one of contentBytes and contentString; both are null for a
     * bodyless result.
     */
    @Nullable
    protected byte[] contentBytes;

    @Nullable
    protected String contentString;


    public ResultData(@NotNull Headers headers) {
        this.headers = headers;
        this.contentBytes = null;
        this.contentString = null;
    }

    public ResultData(@NotNull Headers headers, @Nullable byte[] content) {
        this.headers = headers;
        this.contentBytes = content;
        this.contentString = null;
    }


    public ResultData(@NotNull Headers headers, @NotNull String content) {
        this.headers = headers;
        this.contentBytes = null;
        this.contentString = content;
    }

    @Nullable
    public byte[] getContent() throws UnsupportedEncodingException {
        if(contentString!=null) {
            contentBytes = contentString.getBytes("UTF-8");
        }
        return contentBytes;
    }

    @NotNull
    public String getContentAsText(Logger logger, boolean debugFlag) throws Exception {
        if(contentString!=null) return contentString;
        byte[] bytes = contentBytes;
        if(bytes==null || bytes.length==0) return "";
        CharsetDeterminer cd = new CharsetDeterminer(this, logger, debugFlag);
        return cd.getContentAsText();
    }

    public static final ResultData NOT_FOUND;

    static {
        // Shared replies with no body; the header name is stored in the spelling given to add.
        HeadersBuilder hb =  HeadersBuilder.makeErrorTextPlain(404, "GlimmerBlocked");
        hb.add("Cache-control", "no-cache, no-store");
        NOT_FOUND = new ResultData(hb.toHeaders());
    }

    public static final ResultData FORBIDDEN;

    static {
        HeadersBuilder hb =  HeadersBuilder.makeErrorTextPlain(403, "GlimmerBlocked");
        hb.add("Cache-control", "no-cache, no-store");
        FORBIDDEN = new ResultData(hb.toHeaders());
    }

    /**
     * The int table is narrowed to bytes and served unchanged as the body.
     */
    public static final ResultData checkerboardPatternGif = makeGif(new int[] {
        71,  73,  70,  56,  57,  97,  4, 0, 4, 0, 128, 0, 0, 200, 200,
        200, 255, 255, 255, 33, 254, 14, 73, 32, 119, 97, 115, 32, 97, 32,
        98, 97, 110, 110, 101, 114, 0, 33, 249, 4, 1, 10, 0,  1, 0, 44,
         0, 0, 0, 0, 4, 0, 4, 0, 0, 2, 5, 68, 124, 103, 184, 5, 0, 59
    });

    public static final ResultData transparentGif = makeGif(new int[] {
        71,  73,  70,  56,  57,  97,  1, 0, 1, 0, 128, 0, 0, 255, 255,
        255, 0, 0, 0, 33, 249, 4, 1, 0, 0, 0, 0, 44, 0, 0, 0, 0, 1, 0,
        1, 0, 0, 2, 2, 68, 1, 0, 59
    });


    /**
     * Each int is cast to byte, so values 128 to 255 wrap to negatives, e.g. 255 becomes -1, while
     * the bit pattern stays the same. The image type is added as a header entry, not through the
     * builder's contentType field.
     */
    private static ResultData makeGif(int[] data) {
        HeadersBuilder hb = HeadersBuilder.makeEmpty();
        hb.add("Content-type", "image/gif");
        hb.add("Cache-control", "no-cache, no-store");
        byte[] bytes = new byte[data.length];
        for(int i=0; i<data.length; i++) {
            bytes[i] = (byte)data[i];
        }
        return new ResultData(hb.toHeaders(), bytes);
    }
}
