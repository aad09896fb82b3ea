package norverio.runtime;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandleProxies;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Links the function objects of Callables, Runnables and Representation. Unlike the JDK's
 * metafactory it takes an impl whose result does not match the interface method, such as a void
 * impl for Function.Of1.apply, whose result is then null.
 */
public final class LambdaMetafactory
{
	private LambdaMetafactory()
	{
	}

	/**
	 * The target takes the captured values (invokedType's parameters) and returns a new instance of
	 * invokedType's return type, whose single method calls impl with the captured values first.
	 */
	public static CallSite metafactory(MethodHandles.Lookup caller, String name, MethodType invokedType, MethodType samType, MethodHandle impl, MethodType instantiatedType) throws ReflectiveOperationException
	{
		// create is private, so this class's own lookup finds it.
		MethodHandle create = MethodHandles.lookup().findStatic(LambdaMetafactory.class, "create", MethodType.methodType(Object.class, Class.class, MethodHandle.class, Object[].class));
		create = MethodHandles.insertArguments(create, 0, invokedType.returnType(), impl);
		// Every call of the target builds a new instance; with nothing captured the array is
		// empty.
		return new ConstantCallSite(create.asCollector(Object[].class, invokedType.parameterCount()).asType(invokedType));
	}

	private static Object create(Class<?> type, MethodHandle impl, Object[] captured)
	{
		// The captured values fill impl's leading parameters. The proxy adapts the rest to the
		// interface's single abstract method. A type that is not such an interface makes it throw
		// IllegalArgumentException.
		return MethodHandleProxies.asInterfaceInstance(type, MethodHandles.insertArguments(impl, 0, captured));
	}
}
