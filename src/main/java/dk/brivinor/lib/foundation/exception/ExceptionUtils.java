/*
 * Static helpers for exception reporting: short messages, stack trace text, cause-chain search,
 * and socket broken-pipe detection.
 */
package dk.brivinor.lib.foundation.exception;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketException;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExceptionUtils {

	public static String getExMsg(@Nullable final Throwable ex) {
		if (ex == null)
			return "(exception object is null)";

		String msg = ex.getMessage();

		if ((msg == null) || msg.isEmpty()) {
			// With no message, the class name stands in, with only a leading java.lang. prefix
			// removed, so java.lang.IllegalStateException gives IllegalStateException while
			// java.io.IOException stays in full.
			msg = javaPackageRE.matcher(ex.getClass().getName()).replaceAll("");
		}

		return msg;
	}

	private static final Pattern javaPackageRE = Pattern.compile("^java\\.lang\\.");

	public static String getStackTraceAsString() {
		// The fresh Exception records the caller's current stack, so the text includes this
		// helper's own frames at the top.
		return getStackTraceAsString(new Exception());
	}

	public static String getStackTraceAsString(@Nullable final Throwable ex) {
		if (ex == null)
			return "(exception object is null)";

		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);

		ex.printStackTrace(pw);
		pw.flush();

		return sw.toString();
	}

	public static boolean hasCause(@Nullable Throwable ex,
								   @NotNull final Class<? extends Throwable> cause) {
		// The loop tests ex itself before its causes, so a direct instance also counts as a match.
		while (ex != null) {
			// isAssignableFrom also matches subclasses: searching for IOException finds a wrapped
			// SocketException.
			if (cause.isAssignableFrom(ex.getClass()))
				return true;

			ex = ex.getCause();
		}

		return false;
	}

	public static boolean isBrokenPipeException(final Throwable ex) {
		if (!(ex instanceof SocketException))
			return false;

		final String msg = ex.getMessage();
		if (msg == null)
			return false;

		// Only these two exact, case-sensitive messages count; any other SocketException returns
		// false.
		if (!msg.equals("Broken pipe") && !msg.equals("Connection reset"))
			return false;

		return true;
	}
}
