/*
 * Abstract base for an object type supplied by a library. It holds a name, a name hash that serves
 * as its identity, its JccType, library and object indices, and tables of fields, methods and
 * constants. Subclasses supply the compile-time lookups and the run-time calls and field access.
 */
package common;

import java.util.Hashtable;

public abstract class JccObject
{
	public String jcc_name;
	public int nameHash;
	public JccType type;
	public int iLib;
	public int iObject;
	public Hashtable htFields;
	public Hashtable htMethods;
	public Hashtable htConst;

	public abstract void initCompileTime();

	public abstract JccVar getFieldVar(String sName);

	public abstract Object getConstField(String sName);

	public abstract JccFunction getFunc(String sSpec);

	public abstract boolean CanCastTo(JccObject to);

	public abstract Object callFunc(int iSpec, Object _this[]) throws Exception;

	public abstract void setField(int iNum, Object obj);

	public abstract Object getField(int iNum);

	/**
	 * Equality depends only on nameHash, so two objects with different names but the same hash
	 * count as equal.
	 */
	public boolean equals(Object o)
	{
		if (!(o instanceof JccObject))
			return false;
		JccObject obj = (JccObject) o;
		if (obj.nameHash == nameHash)
			return true;
		return false;
	}

	public int hashCode()
	{
		return 291 + nameHash;
	}
}
