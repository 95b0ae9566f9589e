package dk.brivinor.lib.foundation.misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jetbrains.annotations.NotNull;

/** Helper to calculate MD5 sums (for file checksums) */
public class MD5Utils {
  private static final int maxBufferSize = 256 * 1024;

  /** Generate MD5 lc hex digest from a data block */
  @NotNull public static String md5LcHex(@NotNull byte[] bytes) 
      throws NoSuchAlgorithmException {
    MessageDigest sum = MessageDigest.getInstance("MD5");
    return HexUtils.toLcHex(sum.digest(bytes));
  }

  /** Generate MD5 lc hex digest from a message digest  */
  @NotNull public static String md5LcHex(@NotNull MessageDigest sum) {
    return HexUtils.toLcHex(sum);
  }

  /** Generate MD5 lc hex digest from UTF-8 bytes of a string.  For more control
   * over character encoding calculate MD5 from the byte content explicitly. */
  @NotNull public static String md5LcHex(@NotNull String s) 
      throws NoSuchAlgorithmException, UnsupportedEncodingException {
    return md5LcHex(s.getBytes("utf-8"));
  }

  /** Generate MD5 checksum of some file.  Throws an exception if the file does
   * not exist or cannot be read. */
  @NotNull public static String getFileDataMD5(@NotNull File f)
      throws IOException, NoSuchAlgorithmException {
    // A readable regular file of zero length hashes as empty input without opening it; anything
    // else is read, so a missing or unreadable file throws.
    if (f.length() == 0 && f.isFile() && f.canRead()) {
      return HexUtils.toLcHex(ArrayUtils.emptyByteArray);
    }

    // Buffer matches the file size up to 256 KiB, e.g. a 10 000 byte file gets a 10 000 byte
    // buffer, and at least 1 byte.
    int sz = (int) Math.max(1, Math.min(maxBufferSize, f.length()));

    return getFileDataMD5(f, new byte[sz]);
  }

  /** Generate MD5 checksum of some file.  Throws an exception if the file does
   * not exist or cannot be read.  Uses the user supplied buffer for reading
   * the data. */
  @NotNull public static String getFileDataMD5(@NotNull File f, 
      @NotNull byte[] buffer) throws IOException, NoSuchAlgorithmException {
    MessageDigest md5;
    try (FileInputStream fis = new FileInputStream(f)) {
      md5 = MessageDigest.getInstance("MD5");
      int num, loops = 0;
      while ((num=fis.read(buffer)) >= 0) {
        md5.update(buffer, 0, num);
        // loops is tested before it is raised, so growth starts from the 18th read that fills the
        // buffer. Because loops stays above 16, each later full read grows it again, e.g. 4 KiB ->
        // 16 KiB -> 64 KiB -> 256 KiB. The last step may pass the cap once, e.g. 100 KiB -> 400
        // KiB, and growth then stops.
        if (loops++ > 16 && num == buffer.length &&
            buffer.length < maxBufferSize) 
        {
          int sz = buffer.length * 4;
          // The size is read again, since the file may have grown while being read.
          System.err.println("Reallocs buffer in MD5Utils (" + 
              buffer.length + " -> " + sz + ")" + ", file size now " +
              f.length());
          buffer = new byte[sz];
        }
      }
    }
    return HexUtils.toLcHex(md5);
  }
}
