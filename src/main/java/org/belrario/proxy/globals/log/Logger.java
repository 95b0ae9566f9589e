/*
 * A log sink with a single method that takes one message.
 */
package org.belrario.proxy.globals.log;

import org.jetbrains.annotations.Nullable;

public interface Logger {
    void ln(@Nullable String msg);
}
