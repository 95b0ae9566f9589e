package org.eldalix.runtime.html;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Used for generating HTML tags to a buffer (which may get flushed away)
 */
public class HtmlPrintStringWriter extends HtmlPrintWriter {
    
    protected StringWriter sw;
    
    /**
     * Construct with default size buffer
     */
    public HtmlPrintStringWriter() {
    	super(new StringWriter());
    	// This is the same object as out, kept as a StringWriter to reach its buffer.
    	sw = (StringWriter)out;
    }
    /**
     * Construct with the given initial buffer size
     */
    public HtmlPrintStringWriter(int bufferSize) {
    	super(new StringWriter(bufferSize));
    	sw = (StringWriter)out;
    }

    @Override
    public boolean discardBufferedOutput() throws IOException {
    	// Flush first so output still pending in the PrintWriter does not reappear after the
    	// buffer is cleared.
    	flush();
    	sw.getBuffer().setLength(0);
    	return true;
    }
    
    /**
     * @return the buffered output
     */
    @Override
    public String toString() {
    	// Flushes first, so the result reflects everything printed so far.
    	flush();
    	return sw.toString();
    }
    
}
