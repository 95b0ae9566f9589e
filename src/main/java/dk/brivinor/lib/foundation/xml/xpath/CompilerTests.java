package dk.brivinor.lib.foundation.xml.xpath;

/**
 * Compiles each sample xpath in turn and dumps the compiled program to standard error, so parse
 * trees can be inspected by eye.
 */
public class CompilerTests
{
	public static void main(String[] args)
	{
		// The catch sits outside the loop, so the first failing xpath stops the remaining samples
		// from being tried.
		try
		{
			for (String xpath : tests)
			{
				System.err.println("--------------\t" + xpath);
				final PathProgram pp = PathCompiler.compile(xpath);
				pp.debugDump();
			}
		}
		catch (Throwable t)
		{
			System.err.println("Got exception: " + t);
			t.printStackTrace();
		}
	}
	
	static final String tests[] = new String[]
	{
		"../@xx",
		"../xx/xx/@xx",
		"xx",
		"xx/@xx",
		"xx/xx",
		"xx/xx/*",
		"xx/xx/xx",
		"xx/xx/xx/xx",
		"xx[@xx='...']",
		"xx/xx[@xx='...' and not(@xx)]",
		"xx/xx[@xx='...' and @xx='...']",
		"xx/xx[@xx='...']",
		"xx[@xx='...']/@xx",
		"xx/xx[@xx='...']/xx",
		"xx[1]/@xx",
		"xx[1]/xx[1]/xx/xx[1]/@xx",
		"xx[@xx='...' and @xx='...']",
		"xx[@xx='...' and @xx]",
		"//include",
		"//*",
		".//graphic",
	};
}
