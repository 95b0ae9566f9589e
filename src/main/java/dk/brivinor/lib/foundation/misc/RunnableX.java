/*
 * Task with no result whose run method may throw any exception.
 */
package dk.brivinor.lib.foundation.misc;

public interface RunnableX {
  void run() throws Exception;
}
