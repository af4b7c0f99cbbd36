/*
 * Checked compiler error carrying a message, for example when a library fails to load.
 */
package compiler;

public class JccException extends Exception
{
	public JccException(String s)
	{
		super(s);
	}    
}
