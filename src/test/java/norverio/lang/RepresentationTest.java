/*
 * Checks the text that Representation builds: primitives get type suffixes, chars and strings
 * become quoted literals, arrays list their elements, and other objects show their class name and
 * instance fields. A receiver's own representation method overrides the field text, reflect gives
 * field text, and builder forms append.
 */
package norverio.lang;

import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RepresentationTest
{
	static class P
	{
		int x;
		int y;

		P(int x, int y)
		{
			this.x = x;
			this.y = y;
		}
	}

	static class Base
	{
		static int count = 3;
		String name = "base";
	}

	static class Derived extends Base
	{
		long[] values = { 1, 2 };
		P point = new P(3, 4);
	}

	static class Empty
	{
	}

	static class Unreadable
	{
		Optional<Integer> hidden = Optional.of(1);
		int after = 2;
	}

	static class Named
	{
		int id = 7;

		public String representation()
		{
			return "Named#7";
		}
	}

	static class Element
	{
		public void representation(StringBuilder builder)
		{
			builder.append("E");
		}
	}

	@Test
	void ofRendersEachKindOfValue()
	{
		assertEquals("42", Representation.of(42));
		assertEquals("true", Representation.of(true));
		// Float, long and double get an F, L or D suffix, while an int gets none.
		assertEquals("1.5F", Representation.of(1.5f));
		assertEquals("7L", Representation.of(7L));
		assertEquals("2.0D", Representation.of(2.0));
		assertEquals("'q'", Representation.of('q'));
		assertEquals("'\\''", Representation.of('\''));
		// The input holds a quote, a backslash and a newline, and each one is written as a
		// backslash escape inside double quotes.
		assertEquals("\"a\\\"\\\\\\n\"", Representation.of("a\"\\\n"));
		assertEquals("java.math.BigInteger(\"10\")", Representation.of(new BigInteger("10")));
		assertEquals("[1L, 2L]", Representation.of(new long[] { 1, 2 }));
		assertEquals("[]", Representation.of(new Object[0]));
		assertEquals("null", Representation.of(null));
		// The object's own fields come before inherited ones, the nested P is expanded in place,
		// and the static count is left out.
		assertEquals("norverio.lang.RepresentationTest.Derived(values: [1L, 2L], point: norverio.lang.RepresentationTest.P(x: 3, y: 4), name: \"base\")",
		             Representation.of(new Derived()));
		assertEquals("norverio.lang.RepresentationTest.Empty()", Representation.of(new Empty()));
		// The Optional's value field comes out as <error>, and the field after it is still
		// rendered.
		assertEquals("norverio.lang.RepresentationTest.Unreadable(hidden: java.util.Optional(value: <error>), after: 2)",
		             Representation.of(new Unreadable()));
	}

	@Test
	void reflectAndAnyRepresentationGiveTheFieldText()
	{
		String expected = "norverio.lang.RepresentationTest.P(x: 1, y: 2)";
		assertEquals(expected, Representation.reflect(new P(1, 2)));
		assertEquals(expected, Representation$AnyRepresentation.representation(new P(1, 2)));
	}

	@Test
	void receiversOwnMethodWins()
	{
		assertEquals("Named#7", Representation.of(new Named()));
		// reflect skips the class's own representation method and lists id.
		assertEquals("norverio.lang.RepresentationTest.Named(id: 7)", Representation.reflect(new Named()));
		// Element's builder-taking method supplies the text for that array element.
		assertEquals("[E, 1]", Representation.of(new Object[] { new Element(), 1 }));
	}

	@Test
	void stringSyntaxGivesTheSameTextAsOf()
	{
		assertEquals(Representation.of(new Named()), Representation$StringSyntax.apply(new Named()));
		assertEquals(Representation.of(new P(1, 2)), Representation$StringSyntax.apply(new P(1, 2)));
	}

	@Test
	void builderFormsAppendToWhatTheBuilderHeld()
	{
		StringBuilder builder = new StringBuilder("a: ");
		Representation.reflect(new P(1, 2), builder);
		Representation$AnyRepresentation.representation(new int[] { 5 }, builder.append("; b: "));
		// Both calls add to the text already in the builder instead of replacing it.
		assertEquals("a: norverio.lang.RepresentationTest.P(x: 1, y: 2); b: [5]", builder.toString());
	}
}
