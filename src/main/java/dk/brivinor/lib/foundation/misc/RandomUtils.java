package dk.brivinor.lib.foundation.misc;

import java.security.SecureRandom;

/** A class for generating big random numbers */
public class RandomUtils {
  /** Random number generator */
  public final static SecureRandom randomizer = new SecureRandom();

  /** Generate long random number bigger than Integer.MAX_VALUE and smaller
   * than Long.MAX_VALUE. */
  public static long nextBigPositiveLong() {
    long x;
    do {
      // Math.abs(Long.MIN_VALUE) stays negative and is rejected by the test below. Almost every
      // draw passes on the first try.
      x = Math.abs(randomizer.nextLong());
    } while (x <= Integer.MAX_VALUE || x >= Long.MAX_VALUE);
    return x;
  }
}
