/*
 * Decodes an HTTP chunked transfer-encoded body from the wrapped stream and hands callers only the
 * chunk body bytes. Every read first calls handleState, which consumes the CRLF after a finished
 * body, parses the next hex size line, and on a zero size reads the trailer lines until EOF. Reads
 * are then capped at remainingInChunk, so framing bytes never reach the caller. The end of the
 * wrapped stream in mid-message goes to handleUnexpectedEndOfStream, and the end of the message
 * calls notifyReachedEndOfExpectedSize; subclasses may override both hooks.
 */
package org.belrario.proxy.http.client.stream;

import dk.brivinor.lib.foundation.io.FileContentsUtils;
import dk.brivinor.lib.foundation.misc.ByteBuffer;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.belrario.proxy.globals.log.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChunkedInputStream extends InputStream implements Logger
{
	/**
	 * Parser states; a stream starts in chunkLengthLine and, once in EOF, never leaves it.
	 */
	static enum State
	{
		chunkBody,
		postChunkBodyCRLF,
		chunkLengthLine,
		trailer,
		EOF;
	}
	
	@NotNull private final Socket skt;
	@NotNull private final InputStream src;
	@Nullable private final Logger logger;
	   
	/**
	 * Body bytes left in the current chunk; -1 until the first size line is parsed, then lowered
	 * by each read.
	 */
	private long   remainingInChunk = -1;
	/**
	 * Collects the characters of the size line or trailer line being read; cleared before each new
	 * line.
	 */
	@NotNull private final StringBuilder sb = new StringBuilder(10);
	@NotNull private State state = State.chunkLengthLine;
	
	@Nullable private final ByteBuffer dumpBuffer=null;
	private final static boolean debugChunks = false; // parsing and markers
	private final static boolean debugVerbose = false; // dump bytes

	public ChunkedInputStream(@NotNull InputStream src, @NotNull Socket skt,
	                          @NotNull Logger parentLogger)
	{
		super();
		this.src    = src;
		this.skt    = skt;
		this.logger = null;
	}
	
	@Override
	public int read() throws IOException
	{
		// Must run before every read so a finished chunk's CRLF and the next size line are
		// consumed; if it returns without EOF, state is chunkBody with remainingInChunk above
		// zero.
		handleState();
		if (state == State.EOF) return -1;

		int x = src.read();
		// By default this throws EOFException, so -1 is not handed back in mid-chunk.
		if (x < 0)  handleUnexpectedEndOfStream();
		
		remainingInChunk--;
		if (dumpBuffer != null) dumpBuffer.append(x);
		return x;
	}

	@Override
	public int read(@NotNull byte[] b, int off, int len) throws IOException
	{
		handleState();
		if (state == State.EOF) return -1;

		// Caps the read at the chunk's end, e.g. len 8192 with 0x1a left reads at most 26 bytes,
		// so the trailing CRLF stays unread; the cast is safe because the minimum never exceeds
		// len.
		int max = (int)Math.min(len, remainingInChunk);
		
		int num = src.read(b, off, max);
		if (num < 0)  handleUnexpectedEndOfStream();
		
		// A short read leaves the rest of the chunk counted, and the next call resumes it.
		remainingInChunk -= num;
		if (dumpBuffer != null) dumpBuffer.append(b, off, num);
		return num;
	}

	/**
	 * Parses whatever bytes *need* to be parsed, to know if EOF has been reached.
	 */
	protected void handleState() throws IOException
	{
		// EOF returns at once, and chunkBody returns while body bytes remain; otherwise control
		// falls into the loop below.
		switch (state)
		{
			case EOF:
				return;

			case chunkBody:
				if (remainingInChunk > 0) return;
				state = State.postChunkBodyCRLF;
				// fall-through !
		}
		while (true)
		{
			// Each pass reads one blocking byte and feeds it to the current state.
			int ch = readChunkHeaderByte();
			switch (state)
			{
				case postChunkBodyCRLF:
					// CR bytes are skipped, so a bare LF is also accepted; any other byte is a
					// framing error.
					if (ch == '\r') continue;
					if (ch == '\n') { sb.setLength(0); state = State.chunkLengthLine; continue; }
					throw new IOException("Invalid post-chunk-body char = "+ch);
				
				case chunkLengthLine:
					if (ch == '\r') continue;
					if (ch != '\n') { sb.append((char)ch); continue; }

					String s = sb.toString();
					// Strips a chunk extension, e.g. "1a;name=v" becomes "1a" = 26 bytes; a line
					// starting with ';' keeps it and fails in parseLong.
					int idx = s.indexOf(';');
					if (idx > 0)
					{
						ln("Ignores chunk extension: "+s);
						s = s.substring(0, idx);
					}
					// parseLong throws NumberFormatException on an empty or non-hex line, and it
					// accepts a sign, which is how a negative size can occur.
					remainingInChunk = Long.parseLong(s.trim(), 16);
					if (remainingInChunk < 0)
						throw new IOException("Invalid chunk size = "+s);
					if (remainingInChunk == 0)  // last chunk: read the trailer
					{
					  // A zero-size chunk is the last one; the socket read timeout becomes 60000
					  // ms while the trailer is read.
					  skt.setSoTimeout(60*1000);
						sb.setLength(0);
						state = State.trailer;
						continue;
					}
					state = State.chunkBody;
					return;
					
				case trailer:
					if (ch == '\r') continue;
					if (ch != '\n') { sb.append((char)ch); continue; }
					// Non-empty trailer lines are dropped; only an empty line ends the message.
					if (sb.length() != 0)
					{
						ln("Ignores chunked trailer line: " + sb);
						sb.setLength(0);
						continue;
					}					
					
					// From here every read returns -1 without touching the wrapped stream.
					state = State.EOF;
					if (dumpBuffer != null)
					{
						File f = new File("/tmp/chunked-dump.bin");
						ln("Dumps "+dumpBuffer.length()+" bytes to "+f.getPath());
						FileContentsUtils.saveFile(f, dumpBuffer.toBytes());
						dumpBuffer.clear();
					}
					// Runs once per stream, after the final empty line.
					notifyReachedEndOfExpectedSize();
					return;
				
				default:
					throw new IOException("Invalid state = "+state+" inside handleState loop");
			}
		}
		
	}

	/**
	 * This method is blocking!  It expected stuff to happen!
	 * @throws IOException
	 */
	private int readChunkHeaderByte() throws IOException
	{
		int ch = src.read();
		if (ch < 0) handleUnexpectedEndOfStream();
		return ch;
	}

	@Override
	public void ln(@Nullable String msg)
	{
		if (logger != null) logger.ln(msg);
	}

	/**
	 * Hook with no default effect, for subclasses that act on a cleanly finished body.
	 */
	protected void notifyReachedEndOfExpectedSize() throws IOException { return; }
	protected void handleUnexpectedEndOfStream() throws IOException
	{
		throw new EOFException("Server closed connection inside chunked stream");
	}

}
