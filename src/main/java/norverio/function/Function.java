package norverio.function;

/**
 * Holds the function types, one a parameter count. Each has the single method apply, which the
 * function objects made by LambdaMetafactory implement.
 */
public interface Function
{
	interface Of0<R>
	{
		R apply();
	}

	/**
	 * Argument types come first and the result type comes last.
	 */
	interface Of1<P1, R>
	{
		R apply(P1 argument);
	}
}
