/*
 * Prints sample representations of a number, a quoted string, an int array, a reflected object and
 * an object with its own representation method, then wraps two lambdas as a Callable and a
 * Runnable and calls each one once.
 */
import norverio.function.Callables;
import norverio.function.Runnables;
import norverio.lang.Representation;
import norverio.lang.Representation$AnyRepresentation;
import norverio.lang.Representation$StringSyntax;

import java.util.concurrent.Callable;

public class Example
{
	static class Point
	{
		int x = 1;
		String label = "a \"quoted\" point";
	}

	public static class Money
	{
		public String representation()
		{
			return "Money(5 EUR)";
		}
	}

	public static void main(String[] args) throws Exception
	{
		System.out.println(Representation.of(42));
		System.out.println(Representation.reflect("say \"hi\""));
		StringBuilder builder = new StringBuilder("array: ");
		// The builder form appends the array text after the builder's existing "array: " prefix,
		// so one buffer collects both parts.
		Representation.reflect(new int[] { 1, 2, 3 }, builder);
		System.out.println(builder);
		System.out.println(Representation$AnyRepresentation.representation(new Point()));
		builder = new StringBuilder("point: ");
		Representation$AnyRepresentation.representation(new Point(), builder);
		System.out.println(builder);
		System.out.println(Representation$StringSyntax.apply(new Money()));

		Callable<Integer> callable = Callables.apply(() -> 6 * 7);
		System.out.println(callable.call());
		Runnable runnable = Runnables.apply(() -> {
			System.out.println("run");
			return null;
		});
		runnable.run();
	}
}
