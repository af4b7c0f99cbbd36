/*
 * A named, typed variable; iNum is the local slot number that setlocal and pushlocal emit.
 */
package common;

public class JccVar
{
	public String name;
	public JccType type;
	public int iNum;

	public JccVar(String name, JccType type)
	{
		this.name = name;
		this.type = type;
	}

}
