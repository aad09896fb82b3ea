package norverio.lang;

import norverio.annotation.internal.NonNull;
import norverio.function.Function;

public final class Strings
{
	private Strings()
	{
	}

	/**
	 * Applies the function to a new StringBuilder and returns the text it holds afterwards.
	 */
	public static @NonNull String build(Function.@NonNull Of1<StringBuilder, ?> function)
	{
		StringBuilder string = new StringBuilder();
		// The function's result is ignored; only what it appended is returned.
		function.apply(string);
		return string.toString();
	}
}
