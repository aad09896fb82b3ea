/*
 * Adapts a Function.Of0 into a java.lang.Runnable through a CallSite built at run time by the
 * LambdaMetafactory class from norverio.runtime. apply passes the function to runnableSite. On
 * first use, runnableSite resolves the metafactory handle (cell 1) and the static bridge handle
 * run (cell 2), then builds a site typed (Of0)Runnable and stores it in cell 0. The bridge calls
 * apply() and drops its result. Linkage stores each result or failure once and rethrows a stored
 * failure on every later use.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

@NorverioModifiers(262144L)
@NorverioName("extension_Ljava_lang_Runnable__")
public class Runnables
{
	@NorverioModifiers(2359304L)
	@ReceiverType("Ljava/lang/Runnable;")
	public static @NonNull Runnable apply(Function.@NonNull Of0<@Primitive Void> runnable)
	{
		// runnableSite already returns a Runnable, so no cast is needed here.
		return runnableSite(runnable);
	}

	private static Runnable runnableSite(Function.Of0 f)
	{
		// After the first successful resolution, each call reads cell 0 and skips all lookups.
		// Racing threads may resolve twice, but only the first stored Linkage is used.
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				// The method name is "run". Both the erased and instantiated signatures are
				// ()void, matching Runnable.run. Any cached error from the two helper lookups
				// surfaces here and is also stored in cell 0.
				linkage = Linkage.keep(0, Linkage.site(metafactoryHandle(), MethodHandles.lookup(), "run", runnableType(), voidNoArgsType(), lambdaHandle(), voidNoArgsType()));
			} catch (LinkageError error) {
				// The failure is stored, so later calls throw it again without another bootstrap
				// attempt.
				linkage = Linkage.keep(0, error);
			}
		}
		try {
			// invokeExact needs static types matching runnableType exactly, hence the cast on the result.
			// Exceptions from apply() reach the caller unwrapped.
			return (Runnable)((CallSite)linkage.get()).getTarget().invokeExact(f);
		} catch (Throwable t) {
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
				// The reflective exception is mapped to a LinkageError, such as NoSuchMethodError,
				// before storage.
				linkage = Linkage.keep(1, Linkage.failure(exception));
			} catch (LinkageError error) {
				linkage = Linkage.keep(1, error);
			}
		}
		return (MethodHandle)linkage.get();
	}

	private static MethodType metafactoryType()
	{
		// Must match the metafactory parameters exactly, or a NoSuchMethodError ends up in cell 1.
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodType.class, MethodHandle.class, MethodType.class);
	}

	private static MethodType runnableType()
	{
		// Factory type: the captured Of0 goes in and a Runnable comes out. site rejects a target
		// of any other type.
		return MethodType.methodType(Runnable.class, Function.Of0.class);
	}

	private static MethodType voidNoArgsType()
	{
		return MethodType.methodType(void.class);
	}

	private static MethodHandle lambdaHandle()
	{
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				// Found by name and lambdaType. Renaming run or changing its signature caches
				// a NoSuchMethodError in cell 2.
				linkage = Linkage.keep(2, MethodHandles.lookup().findStatic(Runnables.class, "run", lambdaType()));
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
		return MethodType.methodType(void.class, Function.Of0.class);
	}

	/**
	 * Bridge target: f.apply() runs for its side effects, and its value, typed Void, is discarded.
	 */
	private static void run(Function.Of0 f) {
		f.apply();
	}

	// Lazily resolved linkage results, cached per cell; a failure is cached and rethrown on every use.
	private static final class Linkage
	{
		/**
		 * Cell 0 holds the CallSite, 1 the metafactory handle and 2 the bridge handle. Each is set
		 * at most once.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
		final Object value;
		/**
		 * error is non-null only for a failed resolution, and then value is null.
		 */
		final LinkageError error;

		Linkage(Object v, LinkageError e) {
			this.value = v;
			this.error = e;
		}

		/**
		 * Only the first writer to an empty cell wins, and every caller gets back that winner.
		 */
		static Linkage keep(int i, Object v) {
			cells.compareAndSet(i, null, new Linkage(v, null));
			return cells.get(i);
		}

		static Linkage keep(int i, LinkageError e) {
			cells.compareAndSet(i, null, new Linkage(null, e));
			return cells.get(i);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * Fails unless the result is a CallSite whose target type equals type. Errors are rethrown
		 * as they are, and other throwables are wrapped in BootstrapMethodError.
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
		 * Requires at least two bootstrap parameters with a Lookup first, calls the bootstrap with
		 * caller, name and type, and converts the result through an identity handle of type.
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
		 * A LinkageError cause is returned directly. Otherwise the error class follows the
		 * exception type, defaulting to IncompatibleClassChangeError, with the original cause
		 * attached.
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
