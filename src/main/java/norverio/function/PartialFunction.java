/*
 * A one-argument Function.Of1 that also reports, through isDefined, whether it handles a given
 * argument.
 */
package norverio.function;

import norverio.annotation.internal.Contravariant;
import norverio.annotation.internal.Covariant;
import norverio.annotation.internal.NonNull;
import norverio.annotation.internal.Primitive;

public interface PartialFunction<@Contravariant P1 extends @Primitive Object, @Covariant R extends @Primitive Object> extends Function.@NonNull Of1<P1, R>
{
	boolean isDefined(P1 argument);
}
