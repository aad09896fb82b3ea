/*
 * Annotation holding one string value, with no declared target restriction.
 */
package norverio.annotation.internal;

public @interface ReceiverType
{
	String value();
}
