/*
 * Supplies the fallback text form of any object, either as a new String or appended to a caller's
 * StringBuilder. The String form asks a lambda metafactory for a Function.Of1 that captures the
 * object. Its body, representInto, sends the object and the builder through a call site linked by
 * DynamicLinker.linkExtension under the name "representation". The handle given to that link is
 * this class's appending form, which writes through Representation.reflect. Every method handle
 * and call site is resolved on first use and cached in Linkage's slot array, so later calls skip
 * the lookups.
 */
package norverio.lang;

import norverio.annotation.internal.NorverioModifiers;
import norverio.annotation.internal.NorverioName;
import norverio.annotation.internal.NonNull;
import norverio.annotation.internal.ReceiverType;
import norverio.function.Function;

import java.lang.invoke.CallSite;

@NorverioName("extension_Ljava_lang_Object__")
@NorverioModifiers(262144L)
public class Representation$AnyRepresentation
{

	// Body of the function built by createRepresentationFunction
	private static void representInto(Object object, StringBuilder string)
	{
		// Goes through the linked call site rather than calling representation(Object,
		// StringBuilder) directly, so the target that DynamicLinker.linkExtension returned decides
		// how the object is written.
		invokeRepresentationInto(object, string);
	}

	@NorverioModifiers(262144L)
	public static @NonNull
	@ReceiverType("a")
	String representation(Object object)
	{
		// Builds a one-argument function capturing object and lets Strings.build produce the
		// result; the function's apply receives a StringBuilder and forwards it, with the object,
		// to representInto.
		return Strings.build(createRepresentationFunction(object));
	}

	@NorverioModifiers(262144L)
	public static @ReceiverType("a")
	void representation(Object object, @NonNull StringBuilder string)
	{
		// Writes straight through Representation.reflect with no call site in between; this is the
		// handle invokeRepresentationInto gives the linker, so its (Object, StringBuilder)void
		// shape must stay as representationIntoType describes.
		Representation.reflect(object, string);
	}

/**
 * Lazily resolved link results, one slot per call site or method handle; a slot holds either the
 * resolved value or the LinkageError raised while resolving it, and a cached error is rethrown on
 * every later use instead of retrying.
 */
private static final class Linkage {
static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(6);
final Object value;
final LinkageError error;
Linkage(Object value, LinkageError error) {
this.value = value;
this.error = error;
}
static Linkage keep(int slot, Object value, LinkageError error) {
// compareAndSet keeps only the first result stored in a slot; when two threads resolve at once,
// the loser's value is dropped and both continue with the one read back from the array.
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
/**
 * args start with lookup, name and type, so args[2] is the requested call-site type; a target of
 * any other type is refused here rather than failing later at invokeExact.
 */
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
/**
 * Maps a failed reflective lookup to a LinkageError: a LinkageError cause is returned as is,
 * IllegalAccessException becomes IllegalAccessError, NoSuchMethodException NoSuchMethodError,
 * NoSuchFieldException NoSuchFieldError, and anything else IncompatibleClassChangeError, with the
 * cause or the exception itself attached.
 */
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
/**
 * Rethrows without wrapping: T is inferred as RuntimeException at each call, so checked exceptions
 * escape unchecked, and the return type lets callers write throw pass(...) to end the method.
 */
static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
throw (T) throwable;
}
}
private static void invokeRepresentationInto(java.lang.Object value, java.lang.StringBuilder builder) {
Linkage linkage = Linkage.cells.get(0);
if (linkage == null) try {
linkage = Linkage.keep(0, Linkage.site(linkExtensionHandle(), java.lang.invoke.MethodHandles.lookup(), "representation", representationIntoType(), representationIntoHandle()), null);
} catch (LinkageError error) {
linkage = Linkage.keep(0, null, error);
} try {
((CallSite) linkage.get()).getTarget().invokeExact(value, builder);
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
private static final java.lang.invoke.MethodType representationIntoType() {
Class<?>[] classes = new Class<?>[] {java.lang.Object.class, java.lang.StringBuilder.class};
return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, classes);
}
private static final java.lang.invoke.MethodHandle representationIntoHandle() {
Linkage linkage = Linkage.cells.get(2);
if (linkage == null) try {
// findStatic matches the exact (Object, StringBuilder)void type, so this resolves the two-argument
// representation, not the one-argument overload.
linkage = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findStatic(Representation$AnyRepresentation.class, "representation", representationIntoType()), null);
} catch (ReflectiveOperationException e) {
linkage = Linkage.keep(2, null, Linkage.failure(e));
} catch (LinkageError error) {
linkage = Linkage.keep(2, null, error);
} return (java.lang.invoke.MethodHandle) linkage.get();
}
private static Function.Of1 createRepresentationFunction(java.lang.Object value) {
Linkage linkage = Linkage.cells.get(3);
if (linkage == null) try {
// Metafactory inputs: interface method apply, factory type (Object)Function.Of1 whose one
// parameter is the captured object, erased signature (Object)Object, implementation representInto,
// and instantiated signature (StringBuilder)void, so apply's argument becomes representInto's
// second parameter.
linkage = Linkage.keep(3, Linkage.site(metafactoryHandle(), java.lang.invoke.MethodHandles.lookup(), "apply", representationFunctionType(), applyType(), representIntoHandle(), builderConsumerType()), null);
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
private static final java.lang.invoke.MethodType representationFunctionType() {
Class<?>[] classes = new Class<?>[] {java.lang.Object.class};
return java.lang.invoke.MethodType.methodType(norverio.function.Function.Of1.class, classes);
}
private static final java.lang.invoke.MethodType applyType() {
Class<?>[] classes = new Class<?>[] {java.lang.Object.class};
return java.lang.invoke.MethodType.methodType(java.lang.Object.class, classes);
}
private static final java.lang.invoke.MethodHandle representIntoHandle() {
Linkage linkage = Linkage.cells.get(5);
if (linkage == null) try {
linkage = Linkage.keep(5, java.lang.invoke.MethodHandles.lookup().findStatic(Representation$AnyRepresentation.class, "representInto", representationIntoType()), null);
} catch (ReflectiveOperationException exception) {
linkage = Linkage.keep(5, null, Linkage.failure(exception));
} catch (LinkageError error) {
linkage = Linkage.keep(5, null, error);
} return (java.lang.invoke.MethodHandle) linkage.get();
}
private static final java.lang.invoke.MethodType builderConsumerType() {
Class<?>[] classes = new Class<?>[] {java.lang.StringBuilder.class};
return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, classes);
}
}
