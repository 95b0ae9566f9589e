/*
 * Orders version strings by splitting each into elements and comparing them one pair at a time. A
 * Decoder walks one string, and each next() call returns one element encoded as its number times 8
 * plus a stage code, so a stage letter ranks an element below the same plain number. compare stops
 * at the first differing element, and main prints sample comparisons.
 */
package dk.brivinor.lib.foundation.misc;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Version string comparator.  Compares version strings per element, e.g.
 * 1.1d1 < 1.1a1 < 1.1b1 < 1.1 < 1.2a1 ....  Missing elements count as zero,
 * i.e. "1" = "1.0" = "1.0.0". */
public class VersionStringComparator implements Comparator<String> {
  public final static VersionStringComparator instance = 
      new VersionStringComparator();

  private final static int
    stage_developer = 0,
    stage_alpha = 1,
    stage_beta = 2,
    stage_final = 3;

  /** Compares two version strings */
  @Override
  public int compare(String a, String b) {
    // A null string decodes like an empty one, so it compares equal to "0".
    Decoder ad=new Decoder(a), bd=new Decoder(b);

    // An exhausted decoder keeps returning 3, the value of a plain 0, so "1.3" equals "1.3.0".
    while (ad.hasMore() || bd.hasMore()) {
      int diff = ad.next() - bd.next();
      if (diff < 0) {
        return -1;
      } else if (diff > 0) {
        return 1;
      }
    }

    return 0;
  }

  /** Helper class to decompose a version string. */
  private static class Decoder {
    private final int len;
    private int idx;
    @NotNull private final String s;

    Decoder(@Nullable String s) {
      if (s == null) {
        this.s = "";
        len = 0;
      } else {
        this.s = s;
        len = s.length();
        if (len > 0 && s.charAt(0) == '.') {
          throw new RuntimeException("Version string starts with dot: '" + s + "'"); 
        }
      }
    }

    boolean hasMore() {
      return idx < len;
    }

    /** Get next elements from version string.  Each element is calculated as
     * x * 8 + (stage_developer|stage_alpha|stage_beta|stage_final). */
    int next() {
      // Stage defaults to final, so an element with no letter ranks above its a, b and d forms.
      int x = 0, stage = stage_final;

      if (idx >= len) {
        return stage;
      }

      // start marks the element's first char, used below to demand a digit before any letter.
      for (int start=idx; idx<len; ) {
        char ch = s.charAt(idx++);
        if (ch == '.') {
          // Rejects an empty element between dots; a single trailing dot is accepted and just ends
          // the string.
          if (idx < len && s.charAt(idx) == '.') {
            throw new RuntimeException("Got '..' in version string: '" + s + "'");
          }
          break;
        }
        if (ch >= '0' && ch <= '9') {
          x = x * 10 + ch - '0';
        } else {
          switch (ch) {
          default: throw new RuntimeException("Invalid char '" + ch +
              "' in version string: '" + s + "'");
          case 'a': case 'A':
            stage = stage_alpha; break;
          case 'b': case 'B':
            stage = stage_beta; break;
          case 'd': case 'D':
            stage = stage_developer; break;
          }
          // idx is already past the letter, so start+1 means the letter came first, as in "1.b2".
          if (idx <= start+1) {
            throw new RuntimeException("Expected digit before '" + ch +
                "' in version string: '" + s + "'");
          }
          // The letter ends the element, so the digits after it, like the 1 in "3b1", become the
          // next element.
          break;
        }
      }

      // For example "3b1" yields 3*8+2 = 26 and then 11, while "3" yields 27, so "1.3b1" sorts
      // below "1.3".
      return (x * 8) + stage;
    }
  }

  /**
   * Results are printed to standard error, not asserted.
   */
  public static void main(String[] args) {
    test("1.3", "1.3.0", 0);
    test("1.3", "1.3.0.0", 0);
    test("1.3", "1.3.1", -1);

    test("1.3.1", "1.3", 1);
    test("1.3.1", "1.3.0", 1);
    test("1.3.1", "1.3.0.0.0", 1);

    test("1.3b1", "1.3.0", -1);
    test("1.3b1", "1.3a2", 1);
    test("1.3a2", "1.3b1", -1);
    test("1.3a2", "1.3d3", 1);
    test("1.3b2", "1.3d3", 1); // Even above developer version

    test("2.3d1", "1.3d3", 1);

    test("1.2.3.4b1", "1.2.3.4d2", 1);
    test("1.2.3.4b1", "1.2", 1);
  }

  private static void test(String a, String b, int expected) {
    // Parse errors are caught so one bad pair does not stop the later checks.
    try {
      int r = instance.compare(a, b);
      if (r != expected) {
        System.err.println("FAILED: '" + a + "' <=> '" + b + "' = " + r +
            ", expected " + expected);
      } else {
        System.err.println("ok: '" + a + "' <=> '" + b + "' = " + r);
      }
    } catch (Exception ex) {
      System.err.println("FAILED: can't parse '" + a + "' or '" + b + "': " + 
          ExceptionUtils.getExMsg(ex));
    }
  }
}
