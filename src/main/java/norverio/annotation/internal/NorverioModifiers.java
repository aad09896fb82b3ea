/*
 * Annotation carrying a single long value, with no target restriction.
 */
package norverio.annotation.internal;

public @interface NorverioModifiers
{
	long value();
}
