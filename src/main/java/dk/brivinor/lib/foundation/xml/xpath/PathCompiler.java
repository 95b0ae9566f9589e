package dk.brivinor.lib.foundation.xml.xpath;

import java.util.ArrayList;

import org.xml.sax.SAXException;

/**
 * PathCompiler - compiles XPath expression strings into a PathProgram
 * that can later be evaluated to a string or a set of strings.
 */
public final class PathCompiler
{
	/**
	 * All parsing happens in the constructor, so an xpath that is not accepted throws here and
	 * returns no program.
	 */
	public static PathProgram compile(String xpath) throws SAXException
	{
		final PathCompiler pc = new PathCompiler(xpath);
		return pc.getProgram();
	}
	
	protected PathCompiler(String xpath) throws SAXException
	{
		this.xpath = xpath;
		xpathLen = xpath.length();
		nextCharIndex = 0;
		
		try
		{
			compile();
		}
		catch (SAXException ex)
		{
			// The xpath is printed before rethrowing because the exception message carries only
			// the reason.
			System.err.println("Failed to compile: {{{" + xpath + "}}}");
			throw ex;
		}
		
		// The shared token is not needed after construction.
		token = null; // gc
	}
	
	protected PathProgram getProgram()
	{
		final PathProgram pp = new PathProgram();
		// Copies the components in source order.
		pp.paths = new PathBase[components.size()];
		components.toArray(pp.paths);
		return pp;
	}
	
	/**
	 * Top-level loop: each token becomes a path step, and a '[' attaches a test to the step before
	 * it.
	 */
	protected void compile() throws SAXException
	{
		boolean mustBeAtEnd = false;
		
		for (;;)
		{
			nextToken(false);
			
			// An attribute step yields strings, not elements, so nothing may follow it; "xx/@a/b"
			// is rejected.
			if (mustBeAtEnd && token.type != PathCompilerToken.END)
			{
				throw new SAXException("Expected end of xpath");
			}
			
			switch (token.type)
			{
				case PathCompilerToken.END:
				{
					return;
				}
				case PathCompilerToken.PATH_SEPARATOR:
				{
					if (components.isEmpty()) // A leading '/' starts at the document root
					{
						addComponent(new DocumentRootPath());
					}
					// A '/' between steps adds nothing, because child steps already move down one
					// level: "xx/yy" compiles to two ChildPaths.
					continue;
				}
				case PathCompilerToken.DEEP_CHILDS:
				{
					if (components.isEmpty()) // A leading '//' starts at the document root
					{
						addComponent(new DocumentRootPath());
					}
					
					// "a//b" compiles to ChildPath(a), DeepPath, ChildPath(b), so b is sought
					// among the children of a and of each of its descendants.
					addComponent(new DeepPath());
					continue;
				}
				case PathCompilerToken.CURRENT_NODE:
				{
					addComponent(new CurrentNodePath());
					continue;
				}
				case PathCompilerToken.NAMED_CHILD:
				{
					final ChildPath namedChild = new ChildPath(token.txt);
					addComponent(namedChild);
					continue;
				}
				case PathCompilerToken.ALL_CHILDS:
				{
					// '*' becomes a ChildPath with no name, which matches every child element.
					addComponent(new ChildPath(null));
					continue;
				}
				case PathCompilerToken.PARENT_ELEMENT:
				{
					addComponent(new ParentPath());
					continue;
				}
				case PathCompilerToken.ATTRIBUTE:
				{
					// Set first so that the next token read must be END.
					mustBeAtEnd = true;
					addComponent(new AttributePath(token.txt));
					continue;
				}
				case PathCompilerToken.TEST_START:
				{
					handleTest(PathCompilerToken.TEST_END);
					continue;
				}
				default:
				{
					throw new SAXException("Misplaced xpath component type");
				}
			}
		}
	}
	
	/**
	 * lastPathBase tracks the step that a following '[...]' belongs to.
	 */
	protected void addComponent(PathBase c)
	{
		components.add(c);
		lastPathBase = c;
	}
	
	/**
	 * Throws for a test before any step, e.g. "[1]".
	 */
	protected void handleTest(int endToken) throws SAXException
	{
		if (lastPathBase == null)
		{
			throw new SAXException("Can't have test without element");
		}
		
		// An index test has already set wantedIndex itself and returns null here, which keeps any
		// earlier test; a further test is joined to the earlier one, as in "xx[@a][@b]".
		final ExpressionBase test = getTest(endToken, true);
		if (test != null)
		{
			lastPathBase.test = lastPathBase.test == null ? test : new AndExpression(lastPathBase.test, test);
		}
	}
	
	/**
	 * Parses tokens up to endToken (']' or ')') into one expression. 'and' nests to the right: "a
	 * and b and c" becomes And(a, And(b, c)).
	 */
	protected ExpressionBase getTest(int endToken, boolean isFirstTest) throws SAXException
	{
		int numItems = 0;
		
		ExpressionBase subTest = null;
		
		for (;;)
		{
			nextToken(true);
			// numItems counts the tokens read, so an integer is accepted only as the first token,
			// as in "xx[1]".
			++numItems;

			if (token.type == endToken)
			{
				if (subTest == null)
				{
					throw new SAXException("Expected non-empty expression");
				}
				
				return subTest; // Successful test
			}
			
			switch (token.type)
			{
				case PathCompilerToken.END:
				{
					throw new SAXException("At end of xpath inside test");
				}
				case PathCompilerToken.INTEGER:
				{
					if (subTest != null)
					{
						throw new SAXException("Unexpected integer");
					}
					if (numItems != 1)
					{
						throw new SAXException("Unexpected integer inside test");
					}
					final int ix = token.integerValue;
					// Indices are 1-based; 0 is reserved for "no index" in ChildPath.
					if (ix <= 0)
					{
						throw new SAXException("Invalid element index");
					}
					if (components.isEmpty())
					{
						throw new SAXException("Test without element component?");
					}
					// Only ChildPath counts matches, so an index after '.', '..', '//' or an
					// attribute is rejected.
					if (!(lastPathBase instanceof ChildPath))
					{
						throw new SAXException("lastPathBase must be ChildPath");
					}
					final ChildPath childPath = (ChildPath)lastPathBase;
					childPath.wantedIndex = token.integerValue; // 1-based
					
					// parseIntegerConstant stops before the ']' after the digits, so this reads and
					// checks it.
					nextToken(true);
					if (token.type != endToken)
					{
						throw new SAXException("Expected end token");
					}
					
					return null; // This type of test is implicit and has nothing to do anymore
				}
				case PathCompilerToken.AND:
				{
					if (subTest == null)
					{
						throw new SAXException("Missing op to left of 'and'");
					}
					
					// The recursive call parses the right operand and consumes the end token, so
					// this level returns at once.
					subTest = new AndExpression(subTest, getTest(endToken, false)); // Recurse
					
					return subTest;
				}
				case PathCompilerToken.EQUALS:
				{
					if (subTest == null)
					{
						throw new SAXException("Missing op to left of '='");
					}
					
					// Moves to the right operand, because getSubTest works on the current token:
					// "@a='x'" gives Equals(Attribute a, Constant x).
					nextToken(true);
					subTest = new EqualsExpression(subTest, getSubTest(endToken));
					continue;
				}
				case PathCompilerToken.NOT_EQUALS:
				{
					if (subTest == null)
					{
						throw new SAXException("Missing op to left of '!='");
					}
					
					nextToken(true);
					subTest = new NotEqualsExpression(subTest, getSubTest(endToken));
					continue;
				}
				default:
				{
					if (subTest != null)
					{
						throw new SAXException("Missing operator, already got expression");
					}
					
					// A lone operand, like "@a" in "xx[@a]", is the whole test.
					subTest = getSubTest(endToken);
					continue;
				}
			}
		}
	}
	
	/**
	 * Parses one operand starting at the current token, which the caller has already read.
	 */
	protected ExpressionBase getSubTest(int endToken) throws SAXException
	{
		if (token.type == endToken)
		{
			throw new SAXException("Expected non-empty subexpression");
		}
		
		switch (token.type)
		{
			case PathCompilerToken.END:
			{
				throw new SAXException("At end of xpath inside test");
			}
			case PathCompilerToken.ATTRIBUTE:
			{
				return new AttributeExpression(token.txt);
			}
			case PathCompilerToken.STRING:
			{
				return new ConstantStringExpression(token.txt);
			}
			case PathCompilerToken.NOT:
			{
				// The parentheses are optional: "not(@a)" parses a group up to ')', and "not @a"
				// takes the attribute directly.
				nextToken(true); // Maybe a '('
				return new NotExpression(getSubTest(endToken));
			}
			case PathCompilerToken.PARAN_START:
			{
				// Parses a nested group that ends at ')'; the ')' is consumed by that call.
				return getTest(PathCompilerToken.PARAN_END, false);
			}
			default:
			{
				throw new SAXException("Misplaced xpath component type (" + token.type + ")");
			}
		}
	}
	
	protected void nextToken(boolean insideTest) throws SAXException
	{
		skipWhitespace();
		doNextToken(insideTest);
	}
	
	protected void doNextToken(boolean insideTest) throws SAXException
	{
		// A single token object is reused, so text and value from the previous token are cleared
		// first.
		token.reset();
		
		if (atEnd())
		{
			token.type = PathCompilerToken.END;
			return;
		}
		
		// Consumes the first character; each case below reads any further characters itself.
		char ch = xpath.charAt(nextCharIndex++);
		
		switch(ch)
		{
			case '/':
			{
				twoCharOp('/', PathCompilerToken.PATH_SEPARATOR, PathCompilerToken.DEEP_CHILDS);
				return;
			}
			case '.':
			{
				twoCharOp('.', PathCompilerToken.CURRENT_NODE, PathCompilerToken.PARENT_ELEMENT);
				return;
			}
			case '@':
			{
				parseAttributeName();
				return;
			}
			case '*':
			{
				token.type = PathCompilerToken.ALL_CHILDS;
				return;
			}
			case '\'':
			{
				parseStringConstant();
				return;
			}
			case '[':
			{
				token.type = PathCompilerToken.TEST_START;
				return;
			}
			case ']':
			{
				token.type = PathCompilerToken.TEST_END;
				return;
			}
			case '(':
			{
				token.type = PathCompilerToken.PARAN_START;
				return;
			}
			case ')':
			{
				token.type = PathCompilerToken.PARAN_END;
				return;
			}
			case '=':
			{
				token.type = PathCompilerToken.EQUALS;
				return;
			}
			case '!':
			{
				// A '!' not followed by '=' gives UNKNOWN, which both parsers reject as misplaced.
				twoCharOp('=', PathCompilerToken.UNKNOWN, PathCompilerToken.NOT_EQUALS);
				return;
			}
			default:
			{
			}
		}
		
		// A leading digit always starts an integer, so names never begin with a digit.
		if (ch >= '0' && ch <= '9')
		{
			parseIntegerConstant();
			return;
		}
		
		// Steps back over the name's first character, so that parseXmlName checks it as well and a
		// character no name may hold gives a length of 0.
		final int firstCharIndex = --nextCharIndex;
		
		parseXmlName();
		
		final int len = nextCharIndex - firstCharIndex;
		if (len <= 0)
		{
			throw new SAXException("Can't parse expression");
		}
		
		final String txt = xpath.substring(firstCharIndex, nextCharIndex);
		
		// Inside a test, a bare word can only be 'and' or 'not', so "xx[yy]" is rejected.
		if (insideTest)
		{
			if (txt.equals("and"))
			{
				token.type = PathCompilerToken.AND;
				return;
			}
			if (txt.equals("not"))
			{
				token.type = PathCompilerToken.NOT;
				return;
			}
			
			throw new SAXException("Unknown operand inside test");
		}
		
		// Outside a test, even "and" or "not" is an element name.
		token.type = PathCompilerToken.NAMED_CHILD;
		token.txt = txt;
		return;
	}
	
	/**
	 * Many characters in XPath are valid for both 1- and 2-character operands.
	 * The 'ch2' is the expected second character for a 2-character token of type 'op2';
	 * otherwise the token is the 1-character token of type 'op1'.
	 */
	protected void twoCharOp(char ch2, int op1, int op2)
	{
		if (!atEnd() && xpath.charAt(nextCharIndex) == ch2)
		{
			token.type = op2;
			++nextCharIndex;
		}
		else
		{
			token.type = op1;
		}
	}
	
	/**
	 * Reads up to the closing quote. \t, \n and \r are escapes; a backslash before any other
	 * character keeps that character, so \' gives a quote.
	 */
	protected void parseStringConstant() throws SAXException 
	{
		final StringBuilder sb = new StringBuilder();
		
		final int startIndex = nextCharIndex;
		
		while (nextCharIndex < xpathLen)
		{
			char ch = xpath.charAt(nextCharIndex++);
			
			if (ch == '\'')
			{
				token.type = PathCompilerToken.STRING;
				token.txt = sb.toString();
				return;
			}

			if (ch != '\\')
			{
				sb.append(ch);
				continue;
			}

			// Escaped character; a backslash at the end leaves the string unterminated.
			if (nextCharIndex >= xpathLen)
			{
				break;
			}
			
			ch = xpath.charAt(nextCharIndex++);
			
			switch (ch)
			{
				case 't':
				{
					sb.append('\t');
					continue;
				}
				case 'n':
				{
					sb.append('\n');
					continue;
				}
				case 'r':
				{
					sb.append('\r');
					continue;
				}
				default:
				{
					sb.append(ch); // protect: \' .. \\ .. otherwise take as 1-character next
					continue;
				}
			}
		}
		
		// startIndex - 1 is the opening quote, so the message shows the literal from its start.
		throw new SAXException("Quoted string not terminated from index " + startIndex + ": " + xpath.substring(startIndex - 1));
	}
	
	/**
	 * Steps back over the digit already consumed, then accumulates decimal digits: "12]" gives
	 * 1*10+2 = 12. The first non-digit, or the end of the xpath, ends the number and is left for the
	 * next token.
	 */
	protected void parseIntegerConstant()
	{
		--nextCharIndex;
		
		int value = 0;
		
		for (;;)
		{
			char ch = atEnd() ? ' ' : xpath.charAt(nextCharIndex);
			
			if (ch < '0' || ch > '9') // TODO: speedup with table instead of cascading tests
			{
				token.type = PathCompilerToken.INTEGER;
				token.integerValue = value;
				return;
			}
			
			++nextCharIndex;
			value = value * 10 + (ch - '0');
		}
	}
	
	/**
	 * The name must follow '@' directly, since no whitespace is skipped.
	 */
	protected void parseAttributeName()
	{
		final int firstCharIndex = nextCharIndex;

		parseXmlName();
		
		token.type = PathCompilerToken.ATTRIBUTE;
		token.txt = xpath.substring(firstCharIndex, nextCharIndex);
	}
	
	/**
	 * Advances over name characters: ASCII letters, digits, '-', '_', anything above 128, and a
	 * ':' with a following character that is not ':'. So "a:b" is one name and "a::b" stops at
	 * "::".
	 */
	protected void parseXmlName()
	{
		while (nextCharIndex < xpathLen)
		{
			char ch = xpath.charAt(nextCharIndex); // TODO: speedup with table instead of cascading tests

			if (!(ch >= 'A' && ch <= 'Z')
					&& !(ch >= 'a' && ch <= 'z')
					&& !(ch >= '0' && ch <= '9')
					&& !(ch == '-')
					&& !(ch == '_')
					&& ch <= 128)  // Characters above 128 are accepted as name characters.
			{
				// Maybe a colon is allowed
				if (ch != ':' || nextCharIndex + 1 >= xpathLen)
				{
					break;
				}
				
				if (xpath.charAt(nextCharIndex + 1) == ':') // '::' is not allowed
				{
					break;
				}
			}
			
			++nextCharIndex;
		}
	}
	
	protected final boolean atEnd()
	{
		return nextCharIndex >= xpathLen;
	}
	
	/**
	 * Only space, tab and newline are skipped; '\r' is not.
	 */
	protected void skipWhitespace()
	{
		while (!atEnd())
		{
			final char ch = xpath.charAt(nextCharIndex);
			
			if (ch != ' ' && ch != '\t' && ch != '\n')
			{
				break;
			}
			
			++nextCharIndex;
		}
	}
	
	ArrayList<PathBase> components = new ArrayList<>();
	PathBase lastPathBase = null;
	String xpath;
	int xpathLen;
	int nextCharIndex;
	/**
	 * One token is reused for every read, so each nextToken call overwrites the previous token.
	 */
	PathCompilerToken token = new PathCompilerToken();
	
	private static final boolean dumpCompiledPrograms = false;
	private static final boolean debugTokens = false;
	private static final boolean debugTests = false;
}
