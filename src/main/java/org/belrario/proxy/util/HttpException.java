package org.belrario.proxy.util;

import org.belrario.proxy.http.data.Headers;
import org.jetbrains.annotations.NotNull;

/**
 * Aborts a request; headers carry the status and message of the error response.
 */
public class HttpException extends Exception {

    @NotNull public final Headers headers;

    public HttpException(@NotNull Headers headers) {
        super(headers.status + " " + headers.statusMessage);
        this.headers = headers;
    }

    public HttpException(@NotNull Headers headers, Throwable cause) {
        super(headers.status + " " + headers.statusMessage, cause);
        this.headers = headers;
    }

}
