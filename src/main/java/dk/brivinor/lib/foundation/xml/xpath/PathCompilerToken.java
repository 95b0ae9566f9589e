/*
 * Holds the compiler's current token: a type code from the constants below, plus the name or
 * string text and the integer value when the type carries them. reset clears the fields before
 * each new token is read, so that values from the previous token do not carry over. getName turns
 * a type code into its constant name for debug output and returns "BAD-VALUE" for any code that is
 * not listed.
 */
package dk.brivinor.lib.foundation.xml.xpath;

public final class PathCompilerToken
{
	public static final int UNKNOWN = 0;
	public static final int END = 1;
	public static final int PATH_SEPARATOR = 2; // '/'
	public static final int DEEP_CHILDS = 3; // '//'
	public static final int CURRENT_NODE = 4; // '.'
	public static final int NAMED_CHILD = 5; // 'xx'
	public static final int ALL_CHILDS = 6; // '*'
	public static final int PARENT_ELEMENT = 7; // '..'
	public static final int ATTRIBUTE = 8; // '@xx'
	
	public static final int TEST_START = 9; // '['
	public static final int TEST_END = 10; // ']'
	
	/**
	 * The quoted text without its quotes, with escapes such as \n already resolved.
	 */
	public static final int STRING = 11; // 'xx'
	public static final int AND = 12; // 'and'
	public static final int NOT = 13; // 'not'
	public static final int EQUALS = 14; // '='
	public static final int NOT_EQUALS = 15; // '!='
	
	/**
	 * The value is held in integerValue, and the compiler uses it as a 1-based element index.
	 */
	public static final int INTEGER = 16;
	public static final int PARAN_START = 17; // '('
	public static final int PARAN_END = 18; // ')'
	
	
	public final void reset()
	{
		this.type = UNKNOWN;
		this.txt = null;
		this.integerValue = -42;
	}
	
	public String getName()
	{
		switch (type)
		{
			case UNKNOWN:
				return "UNKNOWN";
			case END:
				return "END";
			case PATH_SEPARATOR:
				return "PATH_SEPARATOR";
			case DEEP_CHILDS:
				return "DEEP_CHILDS";
			case CURRENT_NODE:
				return "CURRENT_NODE";
			case NAMED_CHILD:
				return "NAMED_CHILD";
			case ALL_CHILDS:
				return "ALL_CHILDS";
			case PARENT_ELEMENT:
				return "PARENT_ELEMENT";
			case ATTRIBUTE:
				return "ATTRIBUTE";
				
			case TEST_START:
				return "TEST_START";
			case TEST_END:
				return "TEST_END";
				
			case STRING:
				return "STRING";
			case AND:
				return "AND";
			case NOT:
				return "NOT";
			case EQUALS:
				return "EQUALS";
			case NOT_EQUALS:
				return "NOT_EQUALS";
				
			case INTEGER:
				return "INTEGER";
			case PARAN_START:
				return "PARAN_START";
			case PARAN_END:
				return "PARAN_END";
			default:
				return "BAD-VALUE";
		}
	}
	
	int type = UNKNOWN;
	/**
	 * Set only for NAMED_CHILD, ATTRIBUTE and STRING tokens, and null after reset.
	 */
	String txt;
	int integerValue;
}
