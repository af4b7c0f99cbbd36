/*
 * Provides one shared JccVoid instance, created when the class loads.
 */
package runtime;

public class JccVoid
{
	public static JccVoid singleton = new JccVoid();
}
