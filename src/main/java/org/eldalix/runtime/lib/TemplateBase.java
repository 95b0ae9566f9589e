/*
 * Interprets a template's compiled opcode array against the string table in its TemplateData,
 * writing to an HtmlPrintWriter. Subclasses exchange values with the program through the public
 * stringValue, intValue and boolValue registers: callback code sets them and the print and test
 * opcodes read them. getData fetches the data through the shared TemplateDataLoader, and emit
 * refuses to run when its MD5 differs from the one the subclass carries. disasm reads a data file
 * directly and lists its instructions on stderr.
 */
package org.eldalix.runtime.lib;

import dk.brivinor.lib.foundation.misc.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.eldalix.runtime.html.HtmlPrintWriter;

public abstract class TemplateBase {
  public String stringValue;
  public int intValue;
  public boolean boolValue;
  public final String javaSourceMD5;
  
  private static final boolean debugEmit = false;
  
  protected TemplateBase(String javaSourceMD5) {
    this.javaSourceMD5 = javaSourceMD5;
  }

  /**
   * Unlike emitToStdout and emitToStderr, this does not flush the wrapper it creates.
   */
  public void emit(Writer w) throws Exception {
    emit(new HtmlPrintWriter(w));
  }

  public void emitToStdout() throws Exception {
    HtmlPrintWriter pw = new HtmlPrintWriter(new OutputStreamWriter(System.out));
    emit(pw);
    pw.flush();
  }

  public void emitToStderr() throws Exception {
    HtmlPrintWriter pw = new HtmlPrintWriter(new OutputStreamWriter(System.err));
    emit(pw);
    pw.flush();
  }

  public void emit(HtmlPrintWriter pw) throws Exception {
    TemplateData data = getData();
    // Checked before any output is written, so a data file that does not match this subclass's
    // callback indices produces nothing rather than partial output.
    if (! data.sourceMD5.equals(this.javaSourceMD5))
      throw new TemplateJavaMD5Exception("Mismatch between javasource MD5 = " + javaSourceMD5 + " and TemplateData MD5 = " + data.sourceMD5);

    final int[] opcodes = data.opcodes;
    // The loop ends only at RETURN or on an exception, so every path through the program must
    // reach a RETURN.
    for (int pc = 0;;) {
      int encoded = opcodes[pc];
      Opcode opcode = Opcode.decodeOpcode(encoded);
      final int param = Opcode.decodeParam(encoded);
      // Because pc is already advanced, GOTO and CONDITIONAL_GOTO just overwrite it with their
      // absolute target.
      ++pc; // Default next pc. Used for jumps below.
      switch(opcode) {
        case PRINT_STRINGTABLE:
          pw.print(data.strings[param]);
          break;
        case PRINT_STRING_VAR:
          // Null prints nothing here, while the two encoded variants below pass null on to
          // HtmlPrintWriter.
          if (stringValue != null) pw.print(stringValue);
          break;
        case PRINT_HTML_ENCODED_STRING_VAR:
          pw.htmlEncode(stringValue);
          break;
        case PRINT_ATTR_ENCODED_STRING_VAR:
          pw.attrEncode(stringValue);
          break;
        case PRINT_INT_VAR:
          pw.print(intValue);
          break;
        case CALLBACK:
          executeCallback(param);
          break;
        case GOTO:
          pc = param;
          break;          
        case CONDITIONAL_GOTO:
          // Jumps when boolValue is true; with TEST_IS_STRING_NULL and NEGATE this gives branches
          // on whether stringValue is null.
          if (boolValue) pc = param;
          break;
        case NEGATE:
          boolValue = !boolValue;
          break;          
        case RETURN:
          return;
        case TEST_IS_STRING_NULL:
          boolValue = (stringValue == null);
          break;          
        default:
          // pc has already been incremented here, so the reported address is the one after the
          // instruction.
          throw new TemplateException("Invalid opcode = " + encoded + " at addr = " + pc);
      }
    }
  }
  
  /**
   * Lists instructions in address order without following jumps and stops at the first RETURN, so
   * anything stored after it is not shown.
   */
  public static void disasm(String path) throws Exception {
    File f = new File(path);
    FileInputStream fis = new FileInputStream(f);
    TemplateData data = new TemplateData(fis);
    fis.close();
    final int[] opcodes = data.opcodes;
    for (int pc = 0;;) {
      int encoded = opcodes[pc];
      Opcode opcode = Opcode.decodeOpcode(encoded);
      final int param = Opcode.decodeParam(encoded);
      String prefix = "TmplOP @" + pc + ": " + Opcode.toString(encoded);
      switch(opcode) {
        case PRINT_STRINGTABLE:
          // Newlines are shown as \n so each string stays on one line of the listing.
          System.err.println(prefix + " = {{{" + StringUtils.replaceAll(data.strings[param], "\n", "\\n") + "}}}");
          break;
        case PRINT_STRING_VAR:
          System.err.println(prefix);
          break;
        case PRINT_HTML_ENCODED_STRING_VAR:
          System.err.println(prefix); 
          break;
        case PRINT_ATTR_ENCODED_STRING_VAR:
          System.err.println(prefix); 
          break;
        case PRINT_INT_VAR:
          System.err.println(prefix);
          break;
        case CALLBACK:
          System.err.println(prefix);
          break;
        case GOTO:
          System.err.println(prefix);
          break;          
        case CONDITIONAL_GOTO:
          System.err.println(prefix); 
          break;
        case NEGATE:
          System.err.println(prefix);
          break;          
        case RETURN:
          System.err.println(prefix);
          return;
        case TEST_IS_STRING_NULL:
          System.err.println(prefix); 
          break;          
        default:
          throw new TemplateException("Invalid opcode = " + encoded + " at addr = " + pc);
      }
      ++pc;
    }
  }
  
  /**
   * Subclasses override this to run the code for callback index idx; this version throws, so a
   * template without an override fails at its first CALLBACK.
   */
  protected void executeCallback(int idx) throws Exception { 
    /**
     * Default implementation.
     */
    throw new TemplateException("Template has been disabled by changing the generated source");
  }

  /**
   * The default looks up data by the runtime subclass through the global
   * TemplateDataLoader.loader.
   */
  public TemplateData getData() throws Exception {
    return TemplateDataLoader.loader.load(this.getClass());
  }
}
