/*
 * Renders values as text. of sends the value to a "representation" call site linked by
 * DynamicLinker.linkExtension, with Representation$AnyRepresentation.representation(Object) as the
 * handle given to the linker. reflect writes null, arrays, boxed primitives, strings, characters
 * and big numbers directly, and any other object as its class name and instance fields. Array
 * elements and field values go through linked call sites of type (Object, StringBuilder)void, so
 * the linked target decides how nested values look. Handles and call sites are resolved lazily and
 * cached, errors included, in Linkage's ten slots.
 */
package norverio.lang;

import norverio.annotation.internal.NonNull;
import norverio.annotation.internal.Primitive;
import norverio.function.Function;
import norverio.reflect.Modifiers;

import dyvilx.tools.parsing.lexer.StringLiterals;

import java.lang.invoke.CallSite;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

/**
 * Abstract with a private constructor, so it cannot be instantiated from outside and serves only
 * as a holder of static methods.
 */
public abstract class Representation
{
	// Body of the function built by createReflectFunction
	private static void reflectInto(Object object, StringBuilder string)
	{
		reflect(object, string);
	}

	private Representation()
	{
	}

	public static @NonNull
	String of(@Primitive Object object)
	{
		// The result is whatever the linked target returns; the handle given to the linker leads
		// through another linked call site and, by that path, to reflect.
		return invokeRepresentation(object);
	}

	public static @NonNull
	String reflect(@Primitive Object object)
	{
		// Builds a function capturing object whose apply runs reflectInto on the builder it
		// receives, and lets Strings.build produce the String.
		return Strings.build(createReflectFunction(object));
	}

	public static void reflect(@Primitive Object object, @NonNull StringBuilder string)
	{
		// The class is read from the value itself, so a boxed int arrives as Integer.
		if (object == null)
		{
			string.append("null");
			return;
		}
		reflectNonNull(object, object.getClass(), string);
	}

	private static void reflectNonNull(@Primitive @NonNull Object object, @NonNull Class<? extends @Primitive Object> clazz, @NonNull StringBuilder string)
	{
		if (clazz.isArray())
		{
			reflectArray(object, string);
			return;
		}

		// Matching is by exact runtime class name, so subclasses of BigInteger or BigDecimal fall
		// through to field reflection.
		switch (clazz.getName())
		{
		case "java.lang.Boolean":
		case "java.lang.Short":
		case "java.lang.Integer":
		case "java.lang.Byte":
			string.append(object);
			return;
		case "java.lang.Float":
			// A suffix marks the type: Float 2.5 gives 2.5F, Long 7 gives 7L, Double 1.0 gives
			// 1.0D; Integer, Short, Byte and Boolean get none.
			string.append(object).append("F");
			return;
		case "java.lang.Long":
			string.append(object).append("L");
			return;
		case "java.lang.Double":
			string.append(object).append("D");
			return;
		case "java.lang.Character":
			StringLiterals.appendCharLiteral(object.toString(), string);
			return;
		case "java.lang.String":
			StringLiterals.appendStringLiteral(object.toString(), string);
			return;
		case "java.math.BigInteger":
		case "java.math.BigDecimal":
			// Big numbers become a constructor-style call: BigInteger 42 gives
			// java.math.BigInteger("42").
			string.append(clazz.getName()).append("(\"").append(object).append("\")");
			return;
		}

		reflectFields(object, clazz, string);
	}

	private static void reflectArray(@Primitive @NonNull Object object, @NonNull StringBuilder string)
	{
		// Array.getLength and Array.get box primitive elements, so one path serves int[] as well
		// as Object[].
		int len = Array.getLength(object);
		if (len == 0)
		{
			string.append("[]");
			return;
		}

		string.append("[");
		// The first element is written before the loop so ", " appears only between elements; the
		// first and later elements use separate call sites, slots 6 and 8.
		reflectElement(Array.get(object, 0), string);
		for (int i = 1; i < len; i++)
		{
			string.append(", ");
			reflectNextElement(Array.get(object, i), string);
		}
		string.append("]");
	}

	private static void reflectFields(@Primitive @NonNull Object object, @NonNull Class<? extends @Primitive Object> clazz, @NonNull StringBuilder string)
	{
		// getCanonicalName is null for anonymous and local classes, among others; getName is used
		// then.
		String name = clazz.getCanonicalName();
		string.append(name != null ? name : clazz.getName()).append("(");
		// Walks from the runtime class up through each superclass, so inherited fields follow the
		// subclass's own.
		for (Class<?> curr = clazz; curr != null; curr = curr.getSuperclass())
		{
			Field[] fields = curr.getDeclaredFields();
			int i = 0, len = fields.length;
			// The len guard keeps the do-while from reading fields[0] of an empty array; continue
			// in a do-while jumps to the ++i < len test, so a skipped static field still advances
			// the index.
			if (len > 0) do
			{
				Field field = fields[i];
				if ((field.getModifiers() & Modifiers.STATIC) != 0)
				{
					continue;
				}
				string.append(field.getName()).append(": ");
				try
				{
					// Opens private fields for reading; a field that still cannot be read, for
					// example one the module system blocks, is written as <error> and the listing
					// goes on.
					field.setAccessible(true);
					reflectField(field.get(object), string);
					field.setAccessible(false);
				}
				catch (Exception exception)
				{
					string.append("<error>");
				}
				// Every field, one shown as <error> included, is followed by ", "; the surplus is
				// trimmed after the loop.
				string.append(", ");
			}
			while (++i < len);
		}
		int length = string.length();
		// Drops the trailing ", " left by the last field: p.Point with x 1 and y 2 gives
		// p.Point(x: 1, y: 2, and becomes p.Point(x: 1, y: 2). With no instance fields the
		// character before "(" ends the class name, not a comma, so the result is p.Point().
		if (string.charAt(length - 2) == ',')
		{
			string.delete(length - 2, length);
		}
		string.append(")");
	}

private static final class Linkage {
/**
 * Slots: 0 of's call site, 1 linkExtension handle, 2 AnyRepresentation.representation(Object)
 * handle, 3 reflect function site, 4 metafactory handle, 5 reflectInto handle, 6 first array
 * element site, 7 AnyRepresentation.representation(Object, StringBuilder) handle, 8 later element
 * site, 9 field value site.
 */
static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(10);
final Object value;
final LinkageError error;
Linkage(Object value, LinkageError error) {
this.value = value;
this.error = error;
}
static Linkage keep(int slot, Object value, LinkageError error) {
cells.compareAndSet(slot, null, new Linkage(value, error));
return cells.get(slot);
}
Object get() {
if (this.error != null) {
throw this.error;
} else {
return this.value;
}
}
static Object site(java.lang.invoke.MethodHandle boot, Object... args) {
try {
Object result = boot.invokeWithArguments(args);
if (!(result instanceof java.lang.invoke.CallSite)) {
throw new ClassCastException();
}
if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
throw new java.lang.invoke.WrongMethodTypeException();
}
return result;
} catch (java.lang.Error error) {
throw error;
} catch (java.lang.Throwable e) {
throw new BootstrapMethodError(e);
}
}
static Object constant(java.lang.invoke.MethodHandle boot, Object... args) {
try {
if (!(boot.type().parameterCount() >= 2) || !(boot.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class)) {
throw new BootstrapMethodError();
}
return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
} catch (java.lang.Error error) {
throw error;
} catch (java.lang.Throwable e) {
throw new BootstrapMethodError(e);
}
}
static LinkageError failure(ReflectiveOperationException e) {
if (e.getCause() instanceof java.lang.LinkageError) {
return (LinkageError) e.getCause();
}
LinkageError out = new IncompatibleClassChangeError(e.getMessage());
if (e instanceof IllegalAccessException) {
out = new IllegalAccessError(e.getMessage());
}
if (e instanceof NoSuchMethodException) {
out = new NoSuchMethodError(e.getMessage());
}
if (e instanceof NoSuchFieldException) {
out = new NoSuchFieldError(e.getMessage());
}
out.initCause(e.getCause() == null ? e : e.getCause());
return out;
}
static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
throw (T) throwable;
}
}
private static String invokeRepresentation(java.lang.Object value) {
Linkage linkage = Linkage.cells.get(0);
if (linkage == null) try {
linkage = Linkage.keep(0, Linkage.site(linkExtensionHandle(), java.lang.invoke.MethodHandles.lookup(), "representation", representationType(), anyRepresentationHandle()), null);
} catch (LinkageError error) {
linkage = Linkage.keep(0, null, error);
} try {
return (String) ((CallSite) linkage.get()).getTarget().invokeExact(value);
} catch (java.lang.Throwable exception) {
throw Linkage.pass(exception);
}
}
private static final java.lang.invoke.MethodHandle linkExtensionHandle() {
Linkage linkage = Linkage.cells.get(1);
if (linkage == null) try {
linkage = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(norverio.runtime.DynamicLinker.class, "linkExtension", linkExtensionType()), null);
} catch (ReflectiveOperationException e) {
linkage = Linkage.keep(1, null, Linkage.failure(e));
} catch (LinkageError error) {
linkage = Linkage.keep(1, null, error);
} return (java.lang.invoke.MethodHandle) linkage.get();
}
private static final java.lang.invoke.MethodType linkExtensionType() {
Class<?>[] classes = new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class};
return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, classes);
}
private static final java.lang.invoke.MethodType representationType() {
Class<?>[] classes = new Class<?>[] {java.lang.Object.class};
return java.lang.invoke.MethodType.methodType(java.lang.String.class, classes);
}
private static final java.lang.invoke.MethodHandle anyRepresentationHandle() {
Linkage linkage = Linkage.cells.get(2);
if (linkage == null) try {
linkage = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findStatic(Representation$AnyRepresentation.class, "representation", representationType()), null);
} catch (ReflectiveOperationException e) {
linkage = Linkage.keep(2, null, Linkage.failure(e));
} catch (LinkageError error) {
linkage = Linkage.keep(2, null, error);
} return (java.lang.invoke.MethodHandle) linkage.get();
}
private static Function.Of1 createReflectFunction(java.lang.Object value) {
Linkage linkage = Linkage.cells.get(3);
if (linkage == null) try {
// Metafactory inputs: apply as interface method, (Object)Function.Of1 as factory type capturing
// the value, (Object)Object as erased signature, reflectInto as implementation and
// (StringBuilder)void as instantiated signature, so apply's builder becomes reflectInto's second
// argument.
linkage = Linkage.keep(3, Linkage.site(metafactoryHandle(), java.lang.invoke.MethodHandles.lookup(), "apply", reflectFunctionType(), applyType(), reflectIntoHandle(), builderConsumerType()), null);
} catch (LinkageError error) {
linkage = Linkage.keep(3, null, error);
} try {
return (Function.Of1) ((CallSite) linkage.get()).getTarget().invokeExact(value);
} catch (java.lang.Throwable exception) {
throw Linkage.pass(exception);
}
}
private static final java.lang.invoke.MethodHandle metafactoryHandle() {
Linkage linkage = Linkage.cells.get(4);
if (linkage == null) try {
linkage = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findStatic(norverio.runtime.LambdaMetafactory.class, "metafactory", metafactoryType()), null);
} catch (ReflectiveOperationException exception) {
linkage = Linkage.keep(4, null, Linkage.failure(exception));
} catch (LinkageError error) {
linkage = Linkage.keep(4, null, error);
} return (java.lang.invoke.MethodHandle) linkage.get();
}
private static final java.lang.invoke.MethodType metafactoryType() {
Class<?>[] classes = new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, java.lang.invoke.MethodType.class};
return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, classes);
}
private static final java.lang.invoke.MethodType reflectFunctionType() {
Class<?>[] classes = new Class<?>[] {java.lang.Object.class};
return java.lang.invoke.MethodType.methodType(norverio.function.Function.Of1.class, classes);
}
private static final java.lang.invoke.MethodType applyType() {
Class<?>[] classes = new Class<?>[] {java.lang.Object.class};
return java.lang.invoke.MethodType.methodType(java.lang.Object.class, classes);
}
private static final java.lang.invoke.MethodHandle reflectIntoHandle() {
Linkage linkage = Linkage.cells.get(5);
if (linkage == null) try {
linkage = Linkage.keep(5, java.lang.invoke.MethodHandles.lookup().findStatic(norverio.lang.Representation.class, "reflectInto", reflectIntoType()), null);
} catch (ReflectiveOperationException exception) {
linkage = Linkage.keep(5, null, Linkage.failure(exception));
} catch (LinkageError error) {
linkage = Linkage.keep(5, null, error);
} return (java.lang.invoke.MethodHandle) linkage.get();
}
private static final java.lang.invoke.MethodType reflectIntoType() {
Class<?>[] classes = new Class<?>[] {java.lang.Object.class, java.lang.StringBuilder.class};
return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, classes);
}
private static final java.lang.invoke.MethodType builderConsumerType() {
Class<?>[] classes = new Class<?>[] {java.lang.StringBuilder.class};
return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, classes);
}
private static void reflectElement(java.lang.Object value, java.lang.StringBuilder builder) {
Linkage linkage = Linkage.cells.get(6);
if (linkage == null) try {
// Same link request as slots 8 and 9, but each of the three call sites has its own slot, so they
// are linked and cached separately.
linkage = Linkage.keep(6, Linkage.site(linkExtensionHandle(), java.lang.invoke.MethodHandles.lookup(), "representation", reflectIntoType(), anyRepresentationIntoHandle()), null);
} catch (LinkageError error) {
linkage = Linkage.keep(6, null, error);
} try {
((CallSite) linkage.get()).getTarget().invokeExact(value, builder);
} catch (java.lang.Throwable exception) {
throw Linkage.pass(exception);
}
}
private static final java.lang.invoke.MethodHandle anyRepresentationIntoHandle() {
Linkage linkage = Linkage.cells.get(7);
if (linkage == null) try {
// The two-parameter overload, selected by the (Object, StringBuilder)void type, shared by the
// element and field call sites.
linkage = Linkage.keep(7, java.lang.invoke.MethodHandles.lookup().findStatic(Representation$AnyRepresentation.class, "representation", reflectIntoType()), null);
} catch (ReflectiveOperationException exception) {
linkage = Linkage.keep(7, null, Linkage.failure(exception));
} catch (LinkageError error) {
linkage = Linkage.keep(7, null, error);
} return (java.lang.invoke.MethodHandle) linkage.get();
}
private static void reflectNextElement(java.lang.Object value, java.lang.StringBuilder builder) {
Linkage linkage = Linkage.cells.get(8);
if (linkage == null) try {
linkage = Linkage.keep(8, Linkage.site(linkExtensionHandle(), java.lang.invoke.MethodHandles.lookup(), "representation", reflectIntoType(), anyRepresentationIntoHandle()), null);
} catch (LinkageError error) {
linkage = Linkage.keep(8, null, error);
} try {
((CallSite) linkage.get()).getTarget().invokeExact(value, builder);
} catch (java.lang.Throwable exception) {
throw Linkage.pass(exception);
}
}
private static void reflectField(java.lang.Object value, java.lang.StringBuilder builder) {
Linkage linkage = Linkage.cells.get(9);
if (linkage == null) try {
linkage = Linkage.keep(9, Linkage.site(linkExtensionHandle(), java.lang.invoke.MethodHandles.lookup(), "representation", reflectIntoType(), anyRepresentationIntoHandle()), null);
} catch (LinkageError error) {
linkage = Linkage.keep(9, null, error);
} try {
((CallSite) linkage.get()).getTarget().invokeExact(value, builder);
} catch (java.lang.Throwable exception) {
throw Linkage.pass(exception);
}
}
}
