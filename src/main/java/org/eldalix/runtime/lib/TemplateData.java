/*
 * Holds one compiled template, meaning its opcodes, the string table they index and the MD5 of its
 * source, and converts it to and from a binary stream. The layout is a UTF header magic, a short
 * version, the UTF MD5, an int count and that many int opcodes, an int count and that many UTF
 * strings, then a UTF trailer magic. The reading constructor and toBytes must keep this order in
 * step.
 */
package org.eldalix.runtime.lib;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TemplateData {
  public final String[] strings;
  public final int[] opcodes;
  public final String sourceMD5;

  public static final String headerMagic = "TmplData";
  public static final String trailerMagic = "({end})";
  public static final int version = 2;
  public TemplateData(String[] strings, int[] opcodes, String sourceMD5) {
    this.strings = strings;
    this.opcodes = opcodes;
    this.sourceMD5 = sourceMD5;
  }

  /**
   * A wrong header, version or trailer raises IOException, a truncated stream ends in
   * EOFException, and the stream is left open for the caller.
   */
  public TemplateData(InputStream is) throws IOException {
    final DataInputStream dis = new DataInputStream(is);
    String s = dis.readUTF();
    if (! headerMagic.equals(s))
      throw new IOException("Invalid magic - not a template data file: '" + s + "'");
    int v = dis.readShort();
    if (v != version)
      throw new IOException("Invalid version, expected " + version + " but is " + v);
    sourceMD5 = dis.readUTF();
    opcodes = new int[dis.readInt()];
    for (int i = 0; i < opcodes.length; ++i)
      opcodes[i] = dis.readInt();
    strings = new String[dis.readInt()];
    for (int i = 0; i < strings.length; ++i)
      strings[i] = dis.readUTF();
    s = dis.readUTF(); 
    if (! trailerMagic.equals(s))
      throw new IOException("TemplateData failed reading trailer marker.");
  }

  public byte[] toBytes(String fullClassName) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try (final DataOutputStream os = new DataOutputStream(baos)) {
      os.writeUTF(headerMagic);
      os.writeShort(version);
      os.writeUTF(sourceMD5);
      os.writeInt(opcodes.length);
      for (int i : opcodes) os.writeInt(i);
      os.writeInt(strings.length);
      // writeUTF limits each string to 65535 encoded bytes and throws UTFDataFormatException for
      // longer ones.
      for (String s : strings) os.writeUTF(s);
      os.writeUTF(trailerMagic);
    }
    return baos.toByteArray();
  }
}
