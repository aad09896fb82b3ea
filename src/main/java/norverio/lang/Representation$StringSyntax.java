/*
 * Returns, through apply, the string produced by a call site that DynamicLinker.linkExtension
 * links under the name "representation" with type (Object)String. The handle given to the linker
 * is Representation$AnyRepresentation.representation(Object). The call site and both method
 * handles are resolved on first use and kept in Linkage's three slots.
 */
package norverio.lang;

import norverio.annotation.internal.NorverioModifiers;
import norverio.annotation.internal.NorverioName;
import norverio.annotation.internal.NonNull;
import norverio.annotation.internal.Primitive;
import norverio.annotation.internal.ReceiverType;

import java.lang.invoke.CallSite;

@NorverioName("extension_Ljava_lang_String__")
@NorverioModifiers(262144L)
public class Representation$StringSyntax
{
	@NorverioModifiers(262152L)
	@ReceiverType("Ljava/lang/String;")
	public static @NonNull String apply(@Primitive @NorverioModifiers(4194304L) Object object)
	{
		// The value reaches invokeExact typed as Object, matching the (Object)String type of the
		// call site without a cast.
		return invokeRepresentation(object);
	}

private static final class Linkage {
/**
 * Slots: 0 the representation call site, 1 the linkExtension handle, 2 the
 * AnyRepresentation.representation(Object) handle.
 */
static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(3);
final Object value;
final LinkageError error;
Linkage(Object value, LinkageError error) {
this.value = value;
this.error = error;
}
static Linkage keep(int slot, Object value, LinkageError error) {
// Only the first stored Linkage survives; a thread that loses the race uses the stored one, so all
// callers share one call site or one error.
cells.compareAndSet(slot, null, new Linkage(value, error));
return cells.get(slot);
}
Object get() {
// Errors stay cached, so a failed link rethrows the same error on each call and is never retried.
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
// args[2] is the requested call-site type; a target of another type is refused here rather than
// failing later at invokeExact.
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
 * Maps each reflective lookup failure to a LinkageError of the matching kind, falling back to
 * IncompatibleClassChangeError and keeping the original cause.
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
 * The unchecked cast to T lets a checked throwable leave a method that declares none.
 */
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
// The exact cast to String keeps the invocation's type (Object)String equal to the target's, as
// invokeExact requires.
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
// findStatic picks the one-argument representation overload because the requested type is
// (Object)String.
linkage = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findStatic(Representation$AnyRepresentation.class, "representation", representationType()), null);
} catch (ReflectiveOperationException e) {
linkage = Linkage.keep(2, null, Linkage.failure(e));
} catch (LinkageError error) {
linkage = Linkage.keep(2, null, error);
} return (java.lang.invoke.MethodHandle) linkage.get();
}
}
