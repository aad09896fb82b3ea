package norverio.runtime;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Links extension-method calls that a receiver may override with a method of its own.
 */
public final class DynamicLinker
{
	private DynamicLinker()
	{
	}

	/**
	 * On each call, where the receiver's runtime class has a public instance method called name that
	 * takes the rest of type's parameters and returns type's return type, that method is called on
	 * the receiver; otherwise, and for a null receiver, fallback is called with all the arguments.
	 */
	public static CallSite linkExtension(MethodHandles.Lookup caller, String name, MethodType type, MethodHandle fallback) throws ReflectiveOperationException
	{
		// dispatch is private, so this class's own lookup finds it, not the caller's.
		MethodHandle dispatch = MethodHandles.lookup().findStatic(DynamicLinker.class, "dispatch", MethodType.methodType(Object.class, String.class, MethodType.class, MethodHandle.class, Object[].class));
		dispatch = MethodHandles.insertArguments(dispatch, 0, name, type, fallback);
		// Arguments are boxed into Object[], and asType restores the site's exact type. The site
		// never relinks, so the search runs on every call.
		return new ConstantCallSite(dispatch.asCollector(Object[].class, type.parameterCount()).asType(type));
	}

	private static Object dispatch(String name, MethodType type, MethodHandle fallback, Object[] arguments) throws Throwable
	{
		Object receiver = arguments[0];
		if (receiver != null)
		{
			try
			{
				// getMethod finds public methods only, inherited ones too, with exactly these
				// parameter classes, the receiver dropped.
				Method method = receiver.getClass().getMethod(name, type.dropParameterTypes(0, 1).parameterArray());
				// The class itself need not be public, so access to its public method is opened.
				if (method.getReturnType() == type.returnType() && !Modifier.isStatic(method.getModifiers()) && method.trySetAccessible())
				{
					// arguments still begin with the receiver, which the instance handle takes
					// first.
					return MethodHandles.lookup().unreflect(method).invokeWithArguments(arguments);
				}
			}
			catch (NoSuchMethodException ignored)
			{
			}
		}
		// Also reached when the method returns another type, is static, or cannot be opened.
		return fallback.invokeWithArguments(arguments);
	}
}
