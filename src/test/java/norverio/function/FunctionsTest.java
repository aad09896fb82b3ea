/*
 * Tests that Callables.apply gives a Callable that returns the function's result and rethrows the
 * very same exception object, and that Runnables.apply gives a Runnable that calls the function on
 * each run.
 */
package norverio.function;

import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class FunctionsTest
{
	@Test
	void callableReturnsTheFunctionsResultAndPassesItsExceptionOn() throws Exception
	{
		assertEquals("value", Callables.apply(() -> "value").call());

		IllegalStateException thrown = new IllegalStateException();
		assertSame(thrown, assertThrows(IllegalStateException.class, Callables.apply(() -> {
			throw thrown;
		})::call));
	}

	@Test
	void runnableCallsTheFunction()
	{
		AtomicInteger calls = new AtomicInteger();
		Runnable runnable = Runnables.apply(() -> {
			calls.incrementAndGet();
			return null;
		});
		runnable.run();
		runnable.run();
		// Two runs must give exactly two calls, so making the Runnable does not call the function.
		assertEquals(2, calls.get());
	}
}
