/*
 * Static helpers that split and rebuild file names around their last dot: basename strips a short
 * extension, suffix returns it with the dot, changeSuffixTo combines the two, and
 * addSuffixToFilename caps a name plus suffix at 31 characters.
 */
package dk.brivinor.lib.foundation.io;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class FilenameUtils {

    public static String addSuffixToFilename(@NotNull String filename, @NotNull String suffix) {
        // Example: a 30-character name with suffix ".bak" gives 34, so the first 27 characters are
        // kept and the result is exactly 31.
        if (filename.length() + suffix.length() <= 31) {
            return filename + suffix;
        }
        // Truncate the string so that the entire string + suffix occupies 31 characters.
        String s = filename.substring(0, 31 - suffix.length());
        return s + suffix;
    }

    public static String basename(@NotNull File f) {
        return basename(f.getName());
    }

    public static String basename(@NotNull String filename) {
        int i = filename.lastIndexOf('.');
        // Only a dot within the last 7 characters counts as an extension: "a.tar.gz" gives
        // "a.tar", "notes.markdown12" is unchanged, ".bashrc" gives "", and no dot (-1) leaves the
        // name as is.
        if (i >= Math.max(0, filename.length() - 7))
            filename = filename.substring(0, i);
        return filename;
    }

    public static String suffix(@NotNull File f) {
        return suffix(f.getName());
    }

    public static String suffix(@NotNull String filename) {
        int i = filename.lastIndexOf('.');
        // Unlike basename, there is no length limit here, so for "notes.markdown12" this returns
        // ".markdown12" while basename keeps the whole name.
        if (i >= 0)
            return filename.substring(i);
        return "";
    }

    public static File changeSuffixTo(@NotNull File f, @NotNull String suffix) {
        return new File(f.getParentFile(), changeSuffixTo(f.getName(), suffix));
    }

    public static String changeSuffixTo(@NotNull String filename, @NotNull String suffix) {
        filename = basename(filename);
        if (suffix.isEmpty())
            return filename;
        // The suffix is appended directly, so the caller must include the dot, as in ".txt".
        return filename + suffix;
    }

}
