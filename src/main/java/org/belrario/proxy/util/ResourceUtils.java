/*
 * Loads classpath resources fully into byte arrays, and sets file modes by running the external
 * chmod command. getResource resolves the path with Class.getResourceAsStream, against
 * ResourceUtils unless another class is given. A leading '/' means a path from the classpath root;
 * otherwise the path is relative to that class's package. A missing resource is logged and thrown
 * as FileNotFoundException, while chmod failures are only logged and never reach the caller.
 */
package org.belrario.proxy.util;

import dk.brivinor.lib.foundation.exception.ExceptionUtils;
import dk.brivinor.lib.foundation.io.SimpleUnixExec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public class ResourceUtils {

    //--------------------
    // METHODS
    //--------------------------------------

    @NotNull
    public static byte[] getResource(@NotNull String path) throws IOException {
        return getResource(path, ResourceUtils.class);
    }

    @NotNull
    public static byte[] getResource(@NotNull String path, Class<?> cls)
            throws IOException {
        InputStream is = cls.getResourceAsStream(path);

        if (is == null) {
            System.err.println("Missing resource: '" + path + "'");
            throw new FileNotFoundException(path);
        }

        try {
            // available() only sizes the first buffer; bytes are read one at a time until -1, and
            // the stream is closed in finally even if reading fails.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(
                    is.available());
            int x;
            while ((x = is.read()) >= 0)
                baos.write(x);
            return baos.toByteArray();
        } finally {
            is.close();
        }

    }

    public static void setPermissions(final File f, final String chmodPerms) {
        try {
            // chmodPerms is passed as chmod's mode argument unchanged, so it may be octal such as
            // "600" or symbolic such as "u+x".
            final String cmd[] = { "chmod", chmodPerms, f.getPath() };
            final SimpleUnixExec sue = new SimpleUnixExec(cmd);

            sue.run();

            int status = sue.getResultCode();
            // A non-zero exit code is turned into an exception so that it is logged the same way
            // as a failure to run the command.
            if (status != 0)
                throw new Exception("exit-code = " + status);
        } catch (Exception ex) {
            System.err.println("Failed changing permissions: "
                    + ExceptionUtils.getExMsg(ex));
        }
    }

} // class ResourceUtils
