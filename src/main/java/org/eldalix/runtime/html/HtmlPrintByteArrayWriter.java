package org.eldalix.runtime.html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

/**
 * Used for generating HTML tags to a buffer (which may get flushed away)
 * 
 * <p>This version can gzip the output as well.</p>
 */
public class HtmlPrintByteArrayWriter extends HtmlPrintWriter {
    
    /**
     * This is the same object as the inherited out, kept typed so its byte stream can be reached.
     */
    protected final ByteArrayWriter baw;
    
    /**
     * Construct with a buffer size.
     * 
     * @param bufferSize initial size of the byte buffer
     * @param gzCompress output is fed to the gzip compressor if true
     * @throws IOException 
     */
    public HtmlPrintByteArrayWriter(int bufferSize, final boolean gzCompress) throws IOException {
    	// Each char is written as one byte. Chars above 0xff never reach this writer, because
    	// HtmlPrintWriter turns them into &#N; first.
    	super(new ByteArrayWriter(bufferSize, gzCompress));
    	baw = (ByteArrayWriter)out;
    }

    @Override
    public boolean discardBufferedOutput() throws IOException {
    	// Flush first so that chars still pending in the PrintWriter do not land after the buffer
    	// is cleared.
    	flush();
    	baw.discardBufferedOutput();
        return true;
    }
    
    /**
     * 
     * @param os the buffered data is written to this stream 
     * @throws IOException
     */
    public void writeTo(OutputStream os) throws IOException {
    	// Flush pushes pending chars into the byte buffer before it is copied.
    	flush();
        baw.baos.writeTo(os);
    }
    
    /** 
     * a restricted Writer that stores each char as a single byte.<br> 
     * this is for internal implementation only.<br>
     */
    static class ByteArrayWriter extends Writer {
    	
    	protected final ByteArrayOutputStream baos;
    	protected GZIPOutputStream gz;
    	protected OutputStream os;
    	
        /**
         * Construct with a buffer size.
         * 
         * @throws IOException
         */
        ByteArrayWriter(int bufferSize, boolean gzCompress) throws IOException {
        	baos = new ByteArrayOutputStream(bufferSize);
        	if (gzCompress)
        		this.os = gz = new GZIPOutputStream(baos);
        	else
        		os = baos;
        }

        /**
         * A gzip stream cannot be reopened once closed, so a fresh one replaces it on the emptied
         * buffer and writes its header there.
         */
        public void discardBufferedOutput() throws IOException {
            if (gz != null)
            	gz.close();
            baos.reset();
            if (gz != null)
            	os = gz = new GZIPOutputStream(baos);
        }

    	@Override
    	public void write(char[] cbuf, int off, int len) throws IOException {
    		// Goes char by char, so each char passes through write(int) and keeps only its low
    		// byte.
    		while (len-- > 0)
    			write(cbuf[off++]);
    	}

    	@Override
    	public void write(int c) throws IOException {
    		// OutputStream.write keeps only the low 8 bits of c.
    		os.write(c);
    	}

    	@Override
    	public void flush() throws IOException {
    		os.flush();
    	}

    	@Override
    	public void close() throws IOException {
    		os.close();
    	}
    } // end internal class
}
