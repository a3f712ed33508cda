// Stand-in for the maker's patched Beaver runtime: the same beaver.Scanner as beaver-rt 0.9.11,
// plus IllegalCharacterException. It must come before beaver-rt on the classpath.
package beaver;

import java.io.IOException;

/**
 * Source of tokens for a beaver.Parser.
 */
public abstract class Scanner
{
	/**
	 * A lexical error at a source position. beaver.Parser hands it to Events.scannerError.
	 */
	public static class Exception extends java.lang.Exception
	{
		public final int line;
		public final int column;

		public Exception(String msg)
		{
			this(0, 0, msg);
		}

		public Exception(int line, int column, String msg)
		{
			super(msg);
			this.line = line;
			this.column = column;
		}
	}

	/**
	 * Thrown by a scanner that meets a character no token can start with.
	 */
	public static class IllegalCharacterException extends Exception
	{
		private final String illegal;

		public IllegalCharacterException(int line, int column, String illegal)
		{
			super(line, column, "illegal character '" + illegal + "'");
			this.illegal = illegal;
		}

		/**
		 * @return the text of the offending character.
		 */
		public String getIllegal()
		{
			return illegal;
		}
	}

	public abstract Symbol nextToken() throws IOException, Scanner.Exception;
}
