/*
 * Wraps a Function.Of0 as a java.util.concurrent.Callable by asking the LambdaMetafactory class
 * imported from norverio.runtime for a CallSite at run time. apply hands the function to
 * callableSite. On first use, callableSite resolves the metafactory handle (cell 1) and the handle
 * for the static bridge call (cell 2), builds a site typed (Of0)Callable and stores it in cell 0.
 * Later calls reuse that site's target. Linkage holds the three cells, and a failed resolution is
 * stored as a LinkageError that is thrown again on each later use.
 */
package norverio.function;

import norverio.annotation.internal.NorverioModifiers;
import norverio.annotation.internal.NorverioName;
import norverio.annotation.internal.NonNull;
import norverio.annotation.internal.Primitive;
import norverio.annotation.internal.ReceiverType;
import norverio.runtime.LambdaMetafactory;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReferenceArray;

@NorverioModifiers(262144L)
@NorverioName("extension_Ljava_util_concurrent_Callable__")
public class Callables
{
	@NorverioModifiers(2359304L)
	@ReceiverType("Ljava/util/concurrent/Callable;")
	public static <T extends @Primitive Object> @NonNull Callable<T> apply(Function.@NonNull Of0<T> callable)
	{
		// Unchecked cast: the site returns a raw Callable, so the element type T is only assumed.
		return (Callable<T>) callableSite(callable);
	}

	private static Callable callableSite(Function.Of0 f)
	{
		// Fast path: once cell 0 is filled, no lookup or bootstrap runs again. Two threads may
		// both resolve, but keep lets only the first result stick and both go on with it.
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				// Arguments, in order: "call" is the interface method name; callableType is the
				// factory type that captures the Of0; objectNoArgsType is the erased call()
				// signature; lambdaHandle is the implementation. A cached error from
				// metafactoryHandle or lambdaHandle is thrown here and stored in cell 0 as well.
				linkage = Linkage.keep(0, Linkage.site(metafactoryHandle(), MethodHandles.lookup(), "call", callableType(), objectNoArgsType(), lambdaHandle(), objectNoArgsType()));
			} catch (LinkageError error) {
				// Storing the error means later calls rethrow this same error instead of retrying
				// the bootstrap.
				linkage = Linkage.keep(0, error);
			}
		}
		try {
			// invokeExact needs static types that match callableType exactly, hence the cast on
			// the result. Any throwable, including a cached error, is rethrown
			// unchanged.
			return (Callable)((CallSite)linkage.get()).getTarget().invokeExact(f);
		} catch (Throwable t) {
			// pass lets checked exceptions from apply() escape without a throws clause or
			// wrapping.
			throw Linkage.pass(t);
		}
	}

	private static MethodHandle metafactoryHandle()
	{
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(LambdaMetafactory.class, "metafactory", metafactoryType()));
			} catch (ReflectiveOperationException exception) {
				// failure turns the reflective exception into the matching LinkageError before it
				// is stored.
				linkage = Linkage.keep(1, Linkage.failure(exception));
			} catch (LinkageError error) {
				linkage = Linkage.keep(1, error);
			}
		}
		return (MethodHandle)linkage.get();
	}

	private static MethodType metafactoryType()
	{
		// These six parameter types must match the metafactory declaration exactly. Otherwise
		// findStatic fails, and a NoSuchMethodError is stored in cell 1.
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodType.class, MethodHandle.class, MethodType.class);
	}

	private static MethodType callableType()
	{
		// site compares the target type of the returned CallSite with this type and rejects any
		// mismatch.
		return MethodType.methodType(Callable.class, Function.Of0.class);
	}

	private static MethodType objectNoArgsType()
	{
		return MethodType.methodType(Object.class);
	}

	private static MethodHandle lambdaHandle()
	{
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				// Looked up by name and lambdaType. Renaming call or changing its signature
				// caches a NoSuchMethodError in cell 2.
				linkage = Linkage.keep(2, MethodHandles.lookup().findStatic(Callables.class, "call", lambdaType()));
			} catch (ReflectiveOperationException exception) {
				linkage = Linkage.keep(2, Linkage.failure(exception));
			} catch (LinkageError error) {
				linkage = Linkage.keep(2, error);
			}
		}
		return (MethodHandle)linkage.get();
	}

	private static MethodType lambdaType()
	{
		return MethodType.methodType(Object.class, Function.Of0.class);
	}

	/**
	 * Bridge target: the captured Of0 arrives as the only argument, and Callable.call() returns
	 * whatever f.apply() yields.
	 */
	private static Object call(Function.Of0 f) {
		return f.apply();
	}

	// Lazily resolved linkage results, cached per cell; a failure is cached and rethrown on every use.
	private static final class Linkage
	{
		/**
		 * Cell 0 holds the CallSite, cell 1 the metafactory handle and cell 2 the bridge handle.
		 * Each cell is written at most once.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		Linkage(Object v, LinkageError e) {
			this.value = v;
			this.error = e;
		}

		/**
		 * compareAndSet installs only into an empty cell. A thread that loses the race gets the
		 * winner's Linkage back, not its own.
		 */
		static Linkage keep(int i, Object v) {
			cells.compareAndSet(i, null, new Linkage(v, null));
			return cells.get(i);
		}

		static Linkage keep(int i, LinkageError e) {
			cells.compareAndSet(i, null, new Linkage(null, e));
			return cells.get(i);
		}

		/**
		 * A failed Linkage throws the same error instance on every call.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * Errors pass through unchanged, and any other throwable becomes a BootstrapMethodError.
		 * For example, a non-CallSite result raises ClassCastException, which is caught and
		 * wrapped.
		 */
		static Object site(MethodHandle bootstrap, Object caller, Object name, Object type, Object samType, Object impl, Object instantiatedType) {
			Object result;
			try {
				result = bootstrap.invokeWithArguments(new Object[]{caller, name, type, samType, impl, instantiatedType});
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite)result).getTarget().type().equals(type)) {
					throw new WrongMethodTypeException();
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
			return result;
		}

		/**
		 * After checking that the first parameter is a Lookup and that there are at least two
		 * parameters, the bootstrap result is passed through an identity handle of type, so a
		 * value of the wrong class fails and is wrapped.
		 */
		static Object constant(MethodHandle bootstrap, Object caller, Object name, Object type) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class)type).invoke(bootstrap.invokeWithArguments(new Object[]{caller, name, type}));
			} catch (Error error) {
				throw error;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
		 * cause is that exception. An exception not listed below becomes an
		 * IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError)e.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				error = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(e.getMessage());
			}
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		// Rethrows any throwable without declaring it.
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
