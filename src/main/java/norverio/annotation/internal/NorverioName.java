/*
 * Annotation carrying a single string value, with no target restriction.
 */
package norverio.annotation.internal;

public @interface NorverioName
{
	String value();
}
