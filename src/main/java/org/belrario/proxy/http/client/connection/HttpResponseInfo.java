/*
 * Holds the values parsed from a response header and works out, from the request method, status
 * and length, whether a body can follow.
 */
package org.belrario.proxy.http.client.connection;

import org.belrario.proxy.http.data.Headers;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

  /** Information parsed from an HTTP response header. **/

@SuppressWarnings("WeakerAccess")
public class HttpResponseInfo
  {
    /**
     * Milliseconds since the epoch; the header reader takes it after the status line and before
     * the header lines.
     */
    public final long startTime;

    @NotNull
    public final Headers headers;

    /**
     * Null when absent or "identity"; when set, the reader has already reset contentLength to -1.
     */
    @Nullable
    public final String transferEncoding;

    /**
     * -1 unless a Keep-Alive header holds timeout=N.
     */
    public final long keepAliveTimeoutSeconds;

      /** Content-Length of the response, or -1 if unknown. **/
    public final long contentLength;

    public final boolean isContentLessResponse;
    public final boolean canHaveNonEmptyBody;

    public HttpResponseInfo(long startTime, @NotNull String requestMethod, @NotNull Headers headers,
                            @Nullable String transferEncoding, long keepAliveTimeoutSeconds,
                            long contentLength)
      {
        this.startTime = startTime;
        this.headers = headers;
        this.transferEncoding = transferEncoding;
        this.keepAliveTimeoutSeconds = keepAliveTimeoutSeconds;
        this.contentLength = contentLength;

        int status = headers.status;
          // responses to HEAD and 1xx, 204 and 304 responses carry no body
        this.isContentLessResponse = (requestMethod.equals("HEAD")
                || (status >= 100 && status <= 199)
                || status == 204
                || status == 304);
        // Only a declared length of 0 rules a body out here, so a 200 with contentLength -1 gives
        // true.
        this.canHaveNonEmptyBody = !isContentLessResponse && contentLength != 0;
      }

  }
