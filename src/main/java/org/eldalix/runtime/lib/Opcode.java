/*
 * Defines the instruction set of a small template bytecode and packs each instruction into one
 * int, with the ordinal in the low four bits and an optional parameter above them.
 */
package org.eldalix.runtime.lib;

public enum Opcode {
  PRINT_STRINGTABLE, PRINT_STRING_VAR, PRINT_HTML_ENCODED_STRING_VAR, PRINT_ATTR_ENCODED_STRING_VAR,
  PRINT_INT_VAR, CALLBACK, GOTO, CONDITIONAL_GOTO, NEGATE, RETURN, TEST_IS_STRING_NULL;
  public static final int OPCODE_BITS = 4;
  public static final int OPCODE_MASK = (1 << OPCODE_BITS) - 1;
  private static Opcode[] opcodes = Opcode.values();
  static {
	  if ((opcodes.length & (~OPCODE_MASK)) != 0)
		  throw new RuntimeException("Too few OPCODE_BITS for the current number of opcodes.");
  }
  public int encoded() { 
    return this.ordinal();
  }
  /**
   * Example: GOTO has ordinal 6, so GOTO.encoded(5) is 6 | (5 << 4) = 86, and decoding 86 gives 86
   * & 15 = 6 and 86 >>> 4 = 5; a param round-trips only if non-negative and below 2^28.
   */
  public int encoded(int param) {
    return this.ordinal() | (param << OPCODE_BITS); 
  }
  public static Opcode decodeOpcode(int encoded) {
    return opcodes[encoded & OPCODE_MASK];
  }
  public static int decodeParam(int encoded) {
    return encoded >>> OPCODE_BITS;
  }
  public static String toString(int encoded) {
    Opcode opcode = decodeOpcode(encoded);
    switch(opcode) {
      case PRINT_STRINGTABLE:
      case CALLBACK:
      case GOTO:
      case CONDITIONAL_GOTO:
        return opcode.name().toLowerCase() + "(" + decodeParam(encoded) + ")";
      default:
        return opcode.name().toLowerCase();
    }
  }
}
