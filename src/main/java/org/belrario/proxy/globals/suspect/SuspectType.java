/*
 * Kinds of suspect a fetched resource can be classified as.
 */
package org.belrario.proxy.globals.suspect;

public enum SuspectType {

  Javascript,
  Flash

}
