package norverio.reflect;

public final class Modifiers
{
	// The JVM's static bit, as java.lang.reflect.Field.getModifiers reports it
	public static final int STATIC = 0x0008;

	/**
	 * The private constructor keeps this holder of constants from being instantiated.
	 */
	private Modifiers()
	{
	}
}
