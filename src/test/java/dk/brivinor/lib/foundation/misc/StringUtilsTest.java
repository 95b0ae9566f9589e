/*
 * Checks that joinNonEmptyTrimmed with a null separator skips the empty part and trims the rest,
 * giving "ab".
 */
package dk.brivinor.lib.foundation.misc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StringUtilsTest {

    @Test
    void joinNonEmptyTrimmedWithoutSeparator() {
        assertEquals("ab", StringUtils.joinNonEmptyTrimmed(null, " a ", "", "b"));
    }
}
