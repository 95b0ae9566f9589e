/*
 * Checks that getFileDataMD5 throws an IOException for a name that does not exist in a fresh
 * temporary directory.
 */
package dk.brivinor.lib.foundation.misc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MD5UtilsTest {

    @Test
    void missingFileThrows(@TempDir Path dir) {
        assertThrows(IOException.class, () -> MD5Utils.getFileDataMD5(new File(dir.toFile(), "missing")));
    }
}
