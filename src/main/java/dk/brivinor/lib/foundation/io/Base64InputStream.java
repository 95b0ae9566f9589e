package dk.brivinor.lib.foundation.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * This InputStream implementation handles Base64-encoded data and decodes in the background as the data is read out of the stream.
 *
 * <p> Whitespace in the encoded data is ignored.
 *
 *   '=' denotes EOF; make sure to read a at least one extra byte after the last chars were delivered in order to get the closing EOF flag!
 *   Note that CR and LF will be omitted.
 *
 */

public class Base64InputStream extends InputStream {

	private final InputStream is;

	private static final String encoded =
						"ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
						"abcdefghijklmnopqrstuvwxyz" +
						"0123456789+/";

	private int encodedIndex;
	private int bufferedBits;
	private boolean eof;

	public Base64InputStream(final InputStream is) {
		this.is = is;
	}

	@Override
	public int available() throws IOException {
		// Four encoded chars give three bytes, e.g. 8 gives 6; whitespace and padding are counted
		// as data, so this is only an estimate.
		return ((this.is.available() * 3) / 4);
	}

	@Override
	public int read() throws IOException {
		if (this.eof) {
			return -1;
		}

		int pos, ch;

		outer:
		while ((ch = this.readNonWhitespace()) >= 0) {
			if (ch == '=') {
				// eof!
				switch (this.encodedIndex) {
					case 0:
					case 1:
						throw new IOException("Invalid BASE64 data: Got '=' at encoded char pos 0/1.");
					case 2:
						if ((ch = this.readNonWhitespace()) != '=')
							throw new IOException("Invalid BASE64 data: Invalid char after trailing '='.");
						ch = this.readNonWhitespace();
						break;
					case 3:
						ch = this.readNonWhitespace();
						break;
				}
				this.eof = true;

				if (ch >= 0)
					throw new IOException("Invalid BASE64 data: got garbage after trailing '='");

				return -1;
			}

			if ((pos = encoded.indexOf((char) ch)) < 0)
				throw new IOException("Invalid BASE64 data: invalid char = chr(" + ch + ")");

			// Each char supplies 6 bits; "TWFu" (19, 22, 5, 46) yields 77, 97, 110, i.e. "Man".
			switch (this.encodedIndex) {
				case 0:
					this.bufferedBits = (pos << 2);
					this.encodedIndex = 1;
					continue outer;
				case 1:
					ch = (this.bufferedBits | (pos >>> 4));
					this.bufferedBits = (pos & 0xF) << 4;
					this.encodedIndex = 2;
					break;
				case 2:
					ch = (this.bufferedBits | (pos >>> 2));
					this.bufferedBits = (pos & 0x3) << 6;
					this.encodedIndex = 3;
					break;
				case 3:
					ch = (this.bufferedBits | pos);
					this.encodedIndex = 0;
					break;
				default:
					throw new IOException("Invalid internal state.");
			}

			return ch;
		}

		this.eof = true;

		// End of stream is valid only on a quad boundary.
		if (this.encodedIndex == 0)
			return -1;

		throw new IOException("Invalid BASE64 data: Got EOF inside encoded chunk.");
	}

	private int readNonWhitespace() throws IOException {
		int ch;

		// End of stream (-1) is not whitespace, so the loop ends there.
		while (Character.isWhitespace(ch = this.is.read())) {
			// nothing
		}

		return ch;
	}
}
