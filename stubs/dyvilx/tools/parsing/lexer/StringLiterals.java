/*
 * A replacement for the outside StringLiterals class, which is not to be had here: only the two
 * members that norverio.lang.Representation calls, written from that caller.
 */
package dyvilx.tools.parsing.lexer;

public final class StringLiterals
{
	private StringLiterals()
	{
	}

	public static void appendCharLiteral(String value, StringBuilder builder)
	{
		appendLiteral(value, '\'', builder);
	}

	public static void appendStringLiteral(String value, StringBuilder builder)
	{
		appendLiteral(value, '"', builder);
	}

	// Writes value between quotes, escaping a backslash, the closing quote and the control
	// characters that have a short escape.
	private static void appendLiteral(String value, char quote, StringBuilder builder)
	{
		builder.append(quote);
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			int control = "\n\t\r\b\f".indexOf(c);
			if (control >= 0)
			{
				builder.append('\\').append("ntrbf".charAt(control));
				continue;
			}
			if (c == '\\' || c == quote)
			{
				builder.append('\\');
			}
			builder.append(c);
		}
		builder.append(quote);
	}
}
