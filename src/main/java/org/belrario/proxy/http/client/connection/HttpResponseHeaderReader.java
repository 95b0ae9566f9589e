package org.belrario.proxy.http.client.connection;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.misc.ByteBuffer;
import dk.brivinor.lib.foundation.ref.FatRef;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrario.proxy.globals.log.Logger;
import org.belrario.proxy.http.data.HeadersBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("SpellCheckingInspection")
class HttpResponseHeaderReader implements Logger
{
    @NotNull
    String stateDescPrefix;

    @NotNull
    private final FatRef<Boolean> hasCompletedSendingRequest;
    
    @NotNull
    private final FatRef<String> stateDescRef;

    @NotNull
    private final BufferedInputStream is;
    private final boolean debugFlag;
    private final Logger parentLogger;

    private String name;
    private String value;

    private ByteBuffer bb = new ByteBuffer(50);
    private int headerSize = 0;

      /** The final response info that comes out after reading the headers. **/
    private HttpResponseInfo responseInfo;
    
    private boolean http09;

    private String keepAliveDisabledReason;
    private final HeadersBuilder hb;
    private String transferEncoding = null;
    private long keepAliveTimeoutSeconds = -1;
    private long contentLength = -1;
    
      /** Count of line breaks consumed by skipLF().
       ** Used for workarounds. **/
    private int crlfCount;

    private static final Pattern keepAliveTimeoutRE = Pattern.compile("\\btimeout=(\\d+)");

    /** Reads the status line and the header lines of an HTTP response. **/
    HttpResponseHeaderReader( @NotNull String method, @NotNull Socket skt, boolean isQuicktimeRtspPost,
                              @NotNull BufferedInputStream is, boolean debugFlag, Logger logger,
                              @NotNull String stateDescPrefix,
                              @NotNull FatRef<Boolean> hasCompletedSendingRequest,
                              @NotNull FatRef<String> stateDescRef ) throws Exception
      {
        this.is = is;
        this.debugFlag = debugFlag;
        this.parentLogger = logger;
        this.stateDescPrefix = stateDescPrefix;
        this.hasCompletedSendingRequest = hasCompletedSendingRequest;
        this.stateDescRef = stateDescRef;

        try
          {
            // 24 h is 86,400,000 ms for QuickTime RTSP POST, and 30 min is 1,800,000 ms otherwise.
            if (isQuicktimeRtspPost)
                skt.setSoTimeout( 60*60*24*1000 );
            else
                skt.setSoTimeout( 30*60*1000 ); // Timeout for reading headers, keep-alive or not.
          }
        catch (Exception ex)
          {
            // A socket that rejects the timeout is reported as a KeepAliveException that carries
            // the original as its cause.
            throw new KeepAliveException(ex.getMessage(), ex);
          }

        hb = HeadersBuilder.makeEmpty();

          // Reads status line.
        readStatusLine();

          // Read and process header lines.
        long startTime = System.currentTimeMillis();
        // HTTP/0.9 has no header lines; everything after the status probe is body.
        if (!http09)
            readHeaderLines();

          // both Content-Length and Transfer-Encoding given: Content-Length is ignored
        if (transferEncoding != null && contentLength >= 0)
          {
            if (debugFlag)
                ln("Response has specified both Content-Length and Transfer-Encoding which is illegal. Ignores Content-Length.");
            // -1 means unknown, so body length is left to Transfer-Encoding.
            contentLength = -1;
          }

        if (debugFlag)
            ln("Done reading response header.");

        // startTime is taken after the status line arrived, so waiting for the first byte is not
        // included.
        responseInfo = new HttpResponseInfo(startTime, method, hb.toHeaders(),
                                            transferEncoding, keepAliveTimeoutSeconds, contentLength);

        stateDescRef.set(stateDescPrefix + "Done reading HTTP response headers.");
      }

      /** Reads the status line and parses out some information from it. **/
    private void readStatusLine() throws Exception
      {
        bb.clear();
        // The mark lets the '<' and five-byte HTTP/0.9 cases reset to the bytes already read, so
        // they are delivered as body. 500 bounds how much can be replayed.
        is.mark(500);
        int c;
        int searchingForLinesCount = 0;
        boolean hasSetState = false;
        boolean pendingLF = false;
        long lastExceptionTime = 0;
        long startReadTime = System.currentTimeMillis();
        String statusLine;
    searchingForStartOfStatusLine:
        for (;;) // read lines until first line begin with "HTTP/" or similar garbage.
            // A pretty nasty bunch of gotos.
          {
            normal:
                for (;;) // read until end-of-line or until the first chars show it isn't http.
                  {
                    try
                      {
                        // read() reports end of stream as EOFException, so a closed connection
                        // also goes through the retry rule below.
                        c = read();
                      }
                    catch ( IOException ex )
                      {
                        long now = System.currentTimeMillis();
                        if (debugFlag)
                            ln( "Got IO exception while reading headers: '" + ex.getMessage() +
                                "', " + ex.getClass().getName());
                        if (debugFlag)
                          {
                            ln( "Has sent all of request: " + hasCompletedSendingRequest.get() );
                            ln( "Total time since start: " + (now - startReadTime)/1000 + " secs." +
                                " Time since last exception: " + (now - lastExceptionTime)/1000 + " secs." );
                          }
                        // Give up once the whole request has been sent, or when this failure
                        // follows the previous one within 15 s. The first failure always compares
                        // against 0, so it is retried while the request is still going out.
                        // Failures at t and t+10 s give up; failures at t and t+20 s both retry.
                        if (hasCompletedSendingRequest.get() ||
                            (now - lastExceptionTime) <= 15000)
                            throw new KeepAliveException(ex.getMessage(), ex); // give up
                        else
                          {
                            lastExceptionTime = now;
                            if (debugFlag)
                                ln( "Retries read." );
                            continue normal; /* retry read; the request is still being sent, so the read
                                                might fail with a spurious exception. */
                          }
                      }
                    if (c < 0)
                      {
                        if (bb.length() == 0)
                            throw new KeepAliveException("EOF before status line.");
                        throw new KeepAliveException("EOF while sending status line.");
                      }
                    // A leading '<' means markup without a status line, so the whole response is
                    // body.
                    if ((c == '<') && (bb.length() == 0))
                      {
                        if (debugFlag)
                            ln("  Got '<' as 1st char in status line => HTTP/0.9");
                        http09 = true;
                        statusLine = "HTTP/0.9 200 OK";
                        break normal;
                      }
                    if (c == '\r')
                      {
                        // The LF is skipped only once the line is taken, since skipLF moves the
                        // mark that a reset to the probed bytes needs.
                        pendingLF = true;
                        c = '\n';
                      }
                    if (c == '\n')
                      {
                        if (bb.length() <= 0)
                          {
                            if (pendingLF)
                                skipLF();
                            pendingLF = false;
                            // Up to four blank lines before the status line are skipped; the fifth
                            // throws. Re-marking keeps a later reset from replaying those blank
                            // lines.
                            ++ searchingForLinesCount;
                            if (searchingForLinesCount < 5)
                              {
                                is.mark(500); // be sure we can reset mark
                                continue searchingForStartOfStatusLine;
                              }
                            throw new IOException("Invalid empty-lines response from server when reading http header.");
                          }
                        else
                          {
                            statusLine = decode();
                            break normal;
                          }
                      }
                    if (! hasSetState)
                      {
                        stateDescRef.set(stateDescPrefix + "Reads HTTP response status line.");
                        hasSetState = true;
                      }
                    // Control characters become spaces before matching and logging.
                    if (c < ' ')
                        c = ' ';
                    bb.append(c);
                    // The decision is made after exactly five bytes. "HTTP/" or a line starting
                    // with "ICY" keeps reading; anything else is HTTP/0.9. A line shorter than
                    // five bytes skips this probe and is judged by parseStatusLine.
                    if (bb.length() == 5)
                      {
                        String s = bb.toString("ISO-8859-1");
                        if (s.startsWith("HTTP/") || (s.startsWith("ICY")))
                            continue normal;
                        if (debugFlag)
                            ln("  Got status doesn't start with HTTP/ nor ICY => HTTP/0.9: '"
                                    + (s.length() < 250 ? s : s.substring(0,200)+"...") + "'");
                        http09 = true;
                        statusLine = "HTTP/0.9 200 OK";
                        break normal;
                        // we'd rather accept the weird server than reject the response
                      }
                  }
                break searchingForStartOfStatusLine; /* http status line seems good, break out of the read-lines loop,
                                                        and accept it as an http status line. */
          }
        // A line that passed the five-byte probe but matches no pattern is also taken as HTTP/0.9.
        if (!http09 && !parseStatusLine(statusLine))
          {
            if (debugFlag)
                ln("  Got leading garbage in status line => HTTP/0.9");
            http09 = true;
            statusLine = "HTTP/0.9 200 OK";
          }
        if (http09)
          {
            killKeepAlive("HTTP/0.9");
            hb.contentType = "text/html";
            // The bytes consumed while probing become the start of the body.
            is.reset();
          }
        else if (pendingLF)
            skipLF();
        // A zero limit means the bytes read so far no longer have to be kept for a reset.
        is.mark( 0 );
        if (debugFlag)
            ln("Response status: '" + statusLine + "'");
     }
    
    /**
     * This matches e.g. "HTTP/1.1 200 OK", with the message optional. Only major version 1
     * matches, so any other version falls through and the response is taken as HTTP/0.9.
     */
    private static final Pattern responseLineRE =
        Pattern.compile("^HTTP/1\\.(\\d+)\\s+(\\d+)(?:\\s+(.+))?\\s*$");

    private static final Pattern akamaiResponseLineRE =
        Pattern.compile("^(\\d{3}) (.*?) HTTP/1\\.(\\d+)\\s*$");

    private static final Pattern icyResponseLineRE =
        Pattern.compile("^ICY\\s+(\\d+)(?:\\s+(.+))?\\s*$");

      /** Parse the status line. Set fields in the headers builder. Return
          false if the line is leading garbage. **/
    private boolean parseStatusLine(String statusLine) throws Exception
      {
        Matcher m = responseLineRE.matcher(statusLine);
        if (m.matches())
          {
            boolean http11 = Integer.parseInt(m.group(1)) >= 1;
            if (!http11)
                killKeepAlive("Response is HTTP/1.0"); // http 1.0 without persistant connections
            hb.status = Integer.parseInt(m.group(2));
            String statusMessage = m.group(3);
            hb.statusMessage = statusMessage != null ? statusMessage : "No statusmessage";
            return true ;
          }

        m = akamaiResponseLineRE.matcher(statusLine);
        if (m.matches())
          {
            int httpMinorVersion = Integer.parseInt(m.group(3));
            boolean http11 = httpMinorVersion >= 1;
            if (!http11)
                killKeepAlive("Response is HTTP/1.0"); // http 1.0 without persistant connections
            hb.status = Integer.parseInt(m.group(1));
            String statusMessage = m.group(2);
            hb.statusMessage = statusMessage != null ? statusMessage : "No statusmessage";
            return true ;
          }

        m = icyResponseLineRE.matcher(statusLine);
        if (m.matches())
          {
            killKeepAlive("Response is ICY"); // shoutcast etc does this, don't keep alive for it
            hb.icyProtocol = true ;
            hb.status = Integer.parseInt(m.group(1));
            String statusMessage = m.group(2);
            hb.statusMessage = statusMessage != null ? statusMessage : "No statusmessage";
            return true ;
          }

        return false;
      }

      /** Read and process lines constituting the http header including the ending empty line. **/
    private void readHeaderLines() throws Exception
      {
        stateDescRef.set(stateDescPrefix + "Reads HTTP response headers.");
        while ( readSingleHeader())
          {
            if (debugFlag)
                ln("  "+name+": "+value);
            // A repeated status line such as "HTTP/1.1 200 OK" is cut at the blank, so its name is
            // exactly "HTTP/1.1", which is 8 characters.
            if ((name.length() == 8)
                    && name.startsWith("HTTP/1."))
              {
                if (debugFlag)
                    ln("Invalid http status line within http header ignored.");
                continue; // a stray HTTP status line in the header is ignored.
              }
            // Headers handled by a branch here go into fields and are not added to hb. Only the
            // last branch stores a header in the list, under its lower-cased name.
            String nameLC = name.toLowerCase();
            if (nameLC.equals("content-encoding"))
              {
                hb.contentEncoding = value;
              }
            else if (nameLC.equals("content-type"))
              {
                hb.contentType = value;
              }
            else if (nameLC.equals("content-length"))
              {
                // Options are cut before parsing, so "10; x" gives 10. A value that does not parse
                // is logged and ignored, and any earlier length stays.
                String s = zapOptions(value);
                try
                  {
                    long len = Long.parseLong(s);
                    if (contentLength >= 0)
                      {
                        if (len != contentLength)
                            ln("Server tried HTTP Request Smuggling: Got multiple Content-Length headers, "
                                    + len + " and " + contentLength);
                        // Conflicting lengths keep the larger one, e.g. 100 and 120 give 120. The
                        // message is logged even without debugFlag.
                        contentLength = Math.max(contentLength, len);
                      }
                    else
                        contentLength = len;
                  }
                catch (Exception ex)
                  {
                    ln("Invalid content-length: '" + s + "': " + ExceptionUtils.getExMsg(ex));
                  }
              }
            else if (nameLC.equals("transfer-encoding"))
              {
                // "identity" is treated like an absent Transfer-Encoding.
                if (value.equalsIgnoreCase("identity"))
                    transferEncoding = null;
                else
                    transferEncoding = value;
              }
            else if (nameLC.equals("keep-alive"))
              {
                // find() picks the number out of a list, e.g. "timeout=5, max=100" gives 5.
                // Without a timeout the value stays -1.
                final Matcher m = keepAliveTimeoutRE.matcher(value);
                if (m.find())
                  {
                    keepAliveTimeoutSeconds = Long.parseLong(m.group(1));
                  }
              }
            else if (nameLC.equals("connection"))
              {
                // Anything but exactly keep-alive disables it, including "close" and lists like
                // "keep-alive, Upgrade". Without this header, keep-alive is left alone.
                String s = zapOptions(value);
                if (!s.equalsIgnoreCase("keep-alive"))
                    killKeepAlive("Got Connection: " + value);
              }
            else 
              {
                hb.add(nameLC, value);
              }
          }
    }

    /** Reads a single header line from stream including handling of continuation lines.
        The name gets stored in 'name' and the value in 'value'. Returns false when reading the
        last line (the empty line) i.e. end of headers. **/
    private boolean readSingleHeader() throws Exception
      {
          // skip whitespace, not allowed here
        int c;
        do { c = read(); } while ((c == ' ') || (c == '\t'));
        if (c < 0)
            return false;

          // now read the name up until colon, blank, or newline+notspace (header end)
        bb.clear();
        for (;;)
          {
            // A blank ends the name. For "Foo : bar" the name is "Foo", and the rest of the line
            // from the blank becomes the value.
            if (c < 0 || c == ' ' || c == '\t') // premature end of header
                break;
            if (c == '\r')
              {
                if (!skipLF())
                  {
                      // Got a CR, but no LF. After enough line breaks we ignore the CR.
                    if (crlfCount > 2)
                      {
                        if (debugFlag)
                            ln("Ignores invalid 'CR without LF' header-end. Has got " + crlfCount + " CRLFs at this point.");
                        c = read();
                        continue; // do not handle the CR like other char
                      }
                    else
                      {
                        if (debugFlag)
                            ln("Got CR without LF, taken as end-of-header.");
                      }
                  }
                c = '\n'; // the '\r'...'\n' we see is now just a single '\n'
              }
            if (c == '\n')
              {
                if (bb.length() == 0)
                    break;
                // A name broken by a folded line continues with a blank, which the append below
                // turns into '-'.
                if (!isContinuation())
                    break;
                c = ' ';
              }
            if (c != ':')
              {
                // Control characters and folding blanks inside a name become '-'.
                bb.append(c <= ' ' ? '-' : c);
                c = read();
              }
            else
              {
                // A line starting with ':' still yields a header, under this fixed name.
                if (bb.length() == 0)
                    bb.appendLatin1("x-empty-header-name");
                break;
              }
          }
        
          // no name? this is the final header
        if (bb.length() == 0)
            return false;
        name = decode();
        
          // skip initial whitespace
        if (c == ':')
          {
            do { c = read(); } while ((c == ' ') || (c == '\t'));
          }
        else
          {
            if (debugFlag)
                ln("Invalid http header: name '" + name + "' not terminated by ':'");
          }
        // The value is empty for a name ended by a line break without a colon, or for a colon at
        // the end of the line.
        if (c < 0 || c == '\n')
          {
            value = "";
            return true;
          }

          // put value into "bb" until newline and not spaceish-continuation-line
        bb.clear();
        for (;;)
          {
            if (c < 0) // premature end of header
                break;
            if (c == '\r')
              {
                skipLF();
                  // we don't care about a CR not followed by LF right here (as we did when we were scanning for the header's name)
                c = '\n'; // the '\r'...'\n' we see is now just a single '\n'
              }
            if (c == '\n')
              {
                if (isContinuation())
                    c = ' ';
                else
                    break;
              }
            // Control characters become spaces. Folding leaves one space, because isContinuation
            // consumes the next line's leading blanks: "a\r\n   b" gives "a b".
            bb.append(Math.max(' ', c));
            c = read();
          }
        value = decode();
        return true;
    }

    private boolean isContinuation() throws Exception
      {
          // scan for continuation sequence
          // consumes the leading whitespace of a continuation line
        is.mark( 1 );
        // This peeks one byte at a time. Re-marking before each read lets reset put back the first
        // non-blank byte, which then starts the folded text.
        int c2 = is.read();
        if ((c2 == ' ') || (c2 == '\t'))
          {
            do
              {
                is.mark( 1 );
                c2 = is.read();
              }
            while ((c2 == ' ') || (c2 == '\t'));
            is.reset();
            is.mark( 0 );
            return true;
          }
        // This is not a continuation, so nothing is consumed and the next header starts intact.
        is.reset();
        return false;
      }

      /** Skip a following LF or CRLF on the stream. Return true if one was skipped;
          otherwise nothing is consumed and false is returned. **/
    private boolean skipLF() throws Exception
      {
        // The caller has already consumed one CR. Accepting a second CR before the LF makes
        // "\r\r\n" count as a single line break.
        is.mark( 2 );
        int c = is.read();
        if (c == '\n')
          {
            is.mark( 0 );
            ++ crlfCount;
            return true;
          }
        else if (c == '\r')
          {
            if (is.read() == '\n')
              {
                is.mark( 0 );
                ++ crlfCount;
                return true; // "CRLF" is a line break
              }
          }
        is.reset();
        return false;
      }

    @Override
    public void ln(@Nullable String s)
      {
        parentLogger.ln(s);
      }

    @NotNull
    HttpResponseInfo getResponseInfo()
      {
        return responseInfo;
      }


    @Nullable
    String getKeepAliveDisableReason()
      {
        return keepAliveDisabledReason;
      }

      /** Cuts away all the ;blabla part of a string.
          @return Part of s up to but excluding first ;, or s itself if
          no ; exists, trimmed. **/
    private String zapOptions(String s)
      {
        int idx = s.indexOf(';');
        // For example, " 10 ; x" gives "10".
        return (idx < 0) ? s.trim() : s.substring(0, idx).trim();
      }

      /** Read character from 'is', counts overall header size. **/
    private int read() throws IOException
      {
        int n = is.read();
        if (n < 0)
            throw new EOFException("Server closed connection while sending the HTTP header.");
        // This counts every byte read through this method across the status line and headers.
        // Reads 1 to 65,536 pass and the 65,537th throws.
        if (headerSize++ >= 64 * 1024)
            throw new IOException("Too huge HTTP response header (64k)");
        return n;
      }

      /** We try to decode the header as UTF8, then we fall back to ISO-8859-1. **/
    private String decode() throws Exception
      {
        try
            { return bb.toString("UTF8"); }
        catch (Exception ex)
          {
            // ISO-8859-1 maps every byte to a character, so this fallback returns every byte as
            // some character.
            String s = bb.toString("ISO-8859-1");
            ln("Can't decode header as UTF-8: '" + s + "': " + ExceptionUtils.getExMsg(ex) );
            return s;
          }
      }

      /** Makes a note that we should not keep the connection alive. **/
    void killKeepAlive(String why)
      {
        if (keepAliveDisabledReason != null)
            return; // already killed; we want to retain the first reason why.
        if (debugFlag)
            ln("  -  disallows keep-alive: " + why);
        keepAliveDisabledReason = why;
      }

}
