/*
 * Marker annotation applicable to type uses, with no members.
 */
package norverio.annotation.internal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE_USE)
public @interface Primitive
{
}
