/*
 * Stream and file I/O helpers. readFully fills a buffer or collects a whole stream, and the
 * random-bytes and gzip readers reuse it. The saveFile variants write to a timestamped temp file
 * next to the target, then delete the old target and rename the temp file into place. readFile
 * picks gzip decoding by file extension.
 */
package dk.brivinor.lib.foundation.io;

import dk.brivinor.lib.foundation.misc.ByteBuffer;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Low-level helpers for reading and writing stream and file contents.
 *
 */
public class FileContentsUtils {

	public static void readFully(
				@NotNull final InputStream is,
				@NotNull final byte[] buffer)
					throws IOException
	{
		readFully(is, buffer, 0, buffer.length);
	}

	public static void readFully(
				@NotNull final InputStream is,
				@NotNull final byte[] buffer,
				final int offs,
				final int bytesToRead)
					throws IOException
	{
		int bytesRead = 0;
		int dstIdx = offs;
		int num;

		while (bytesRead < bytesToRead) {
			// A single read may return fewer bytes than requested, so the loop keeps asking for
			// the remainder at the advancing offset.
			num = is.read(buffer, dstIdx, bytesToRead - bytesRead);

			// A stream that ends before bytesToRead bytes arrive raises an EOFException. Bytes
			// already read stay in the buffer.
			if (num < 0)
				throw new EOFException("End of stream reached prematurely.");

			bytesRead += num;
			dstIdx += num;
		}
	}

	public static @NotNull byte[] readFully(@NotNull final InputStream is)
				throws IOException
	{
		final ByteBuffer bb = new ByteBuffer(64);
		bb.readFully(is);

		return bb.toBytes();
	}

	public static byte[] getDevRandomBytes(final int num)
				throws IOException
	{
		// readFully waits until all num bytes have arrived from /dev/random.
		try (FileInputStream fis = new FileInputStream("/dev/random")) {
			final byte[] buffer = new byte[num];
			readFully(fis, buffer);
			return buffer;
		}
	}

	public static void saveFile(
				@NotNull final File f,
				@NotNull final byte[] data)
					throws IOException
	{
		// The temp file sits in the target's own directory, so the later rename stays within one
		// directory. The millisecond suffix keeps its name apart from the target.
		final File tmpF =
					new File(f.getParentFile(), f.getName() + "-" + System.currentTimeMillis() + ".tmp");

		try {
			Files.write(tmpF.toPath(), data);
		} catch (final IOException ex) {
			if (!tmpF.delete())
				System.err.println("Couldn't delete tmp file: " + tmpF.getPath());

			throw ex;
		}

		// renameTo can fail when the target exists on some platforms, so the old file is removed
		// first. Between this delete and the rename, no file exists at f.
		if (f.exists() && !f.delete())
			throw new IOException("Can't delete " + f.getPath());

		// If the rename fails, the old contents are already gone and the temp file is deleted too.
		if (!tmpF.renameTo(f)) {
			if (!tmpF.delete())
				System.err.println("Couldn't delete tmp file: " + tmpF.getPath());

			throw new IOException("Can't rename " + tmpF.getPath() + " to " + f.getPath());
		}
	}

	public static void saveFile(
				@NotNull final File f,
				@NotNull final InputStream is)
					throws IOException
	{
		final File tmpF =
					new File(f.getParentFile(), f.getName() + "-" + System.currentTimeMillis() + ".tmp");

		try {
			// Without a REPLACE_EXISTING option, Files.copy fails if the temp path already exists.
			Files.copy(is, tmpF.toPath());
		} catch (final IOException ex) {
			if (!tmpF.delete())
				System.err.println("Couldn't delete tmp file: " + tmpF.getPath());

			throw ex;
		}

		if (f.exists() && !f.delete())
			throw new IOException("Can't delete " + f.getPath());

		if (!tmpF.renameTo(f)) {
			if (!tmpF.delete())
				System.err.println("Couldn't delete tmp file: " + tmpF.getPath());

			throw new IOException("Can't rename " + tmpF.getPath() + " to " + f.getPath());
		}
	}

	public static void appendToFile(
				@NotNull final File f,
				@NotNull final byte[] data)
					throws IOException
	{
		// Opening with append set to true adds bytes at the end and creates the file if it is
		// absent.
		try (FileOutputStream fos = new FileOutputStream(f, true)) {
			fos.write(data);
		}
	}

	public static byte[] readFile(@NotNull final File f)
				throws IOException
	{
		if (!f.isFile())
			throw new FileNotFoundException("Missing file: " + f.getPath());

		// Only the exact suffixes .gz and .GZ are checked, so a mixed-case suffix such as .Gz is
		// read raw.
		if (f.getPath().endsWith(".gz") || f.getPath().endsWith(".GZ"))
			return readGzippedFile(f);

		return Files.readAllBytes(f.toPath());
	}

	public static byte[] readGzippedFile(@NotNull final File f)
				throws IOException
	{
		if (!f.isFile())
			throw new IOException("Missing file: " + f.getPath());

		final long size = f.length();

		// The 1 GiB limit applies to the compressed size on disk, not to the decompressed result.
		if (size > (1024L * 1024L * 1024L))
			throw new IOException("File too big to read into memory: " + size + " bytes");

		// Try-with-resources closes the gzip stream and then the file stream, even when reading
		// throws.
		try (FileInputStream fis = new FileInputStream(f); GZIPInputStream is = new GZIPInputStream(fis)) {
			return readFully(is);
		}
	}
}
