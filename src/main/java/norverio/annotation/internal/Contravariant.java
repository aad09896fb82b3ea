/*
 * Marker annotation for type parameters only, with no members.
 */
package norverio.annotation.internal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE_PARAMETER)
public @interface Contravariant
{
}
